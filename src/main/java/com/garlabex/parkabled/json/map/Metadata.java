/*
 * Holds a parking spot's name, location count and removal vote fields as strings, and turns the
 * vote strings into ints.
 */
package com.garlabex.parkabled.json.map;

public class Metadata {

	public String NAME;
	public String NUM_OF_LOCATIONS;
	public String REMOVAL_VOTES;
	public String TOTAL_REMOVAL_VOTES_TO_DELETE;
	
	public Metadata(String numOfLocations, String name){
		NUM_OF_LOCATIONS = numOfLocations;
		NAME = name;
	}
	
	public String getName() {
		return NAME;
	}

	public void setName(String name) {
		this.NAME = name;
	}

	public int getRemovalVoteCount(){
		int removalVotes = 0;
		// A null, empty or blank vote string counts as 0; any other value goes to parseInt, which
		// throws NumberFormatException if it is not a number.
		if(REMOVAL_VOTES != null && REMOVAL_VOTES.trim().length() != 0){
			removalVotes = Integer.parseInt(REMOVAL_VOTES);
		}
		return removalVotes;
	}
	
	public int getTotalRemovalVoteCount(){
		int totalRemovalVoteCount = 0;
		if(TOTAL_REMOVAL_VOTES_TO_DELETE != null && TOTAL_REMOVAL_VOTES_TO_DELETE.trim().length() != 0){
			totalRemovalVoteCount = Integer.parseInt(TOTAL_REMOVAL_VOTES_TO_DELETE);
		}
		return totalRemovalVoteCount;
	}
	
	public String getNumberOfParking(){
		return NUM_OF_LOCATIONS;
	}
}
