/*
 * Serializes a report to JSON through Gson as a nested object, with coordinates and metadata under
 * a location key beside timestamp and comments strings.
 */
package com.garlabex.parkabled.json.newdata;

import com.google.gson.Gson;
import com.garlabex.parkabled.json.map.Coordinates;
import com.garlabex.parkabled.json.map.Metadata;

public class Violation {
	private Location location;
	private String timestamp;
	private String comments;
	
	public Violation(Coordinates coords, Metadata metadata, String timestampIn, String commentsIn)
	{
		location = new Location(coords, metadata);
		timestamp = timestampIn;
		comments = commentsIn;
	}
	
	public String getJSONString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	 /**
	  * Exists only to nest coordinates and metadata one level down in the JSON output.
	  */
	 class Location {
		private Coordinates coordinates;
		private Metadata metadata;
		
		Location(Coordinates coordinates, Metadata metadata) {
			this.coordinates = coordinates;
			this.metadata = metadata;
		}
	}
}
