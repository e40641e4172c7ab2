/*
 * Maps parking spot JSON to objects with Gson and exposes them as clustering items placed at their
 * coordinates.
 */
package com.garlabex.parkabled.json.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.maps.android.clustering.ClusterItem;

public class ParkingMarker implements ClusterItem
{
	private String id;
	public Metadata metadata;
	private Coordinates coordinates;
	/**
	 * Gson skips transient fields, so the map marker and the truncation flag are never read from
	 * or written to JSON.
	 */
	public transient Marker marker;
	transient boolean nameTruncated;

	public static ParkingMarker[] getParkingMarkers(String jsonStr){
		Gson gson = new Gson();
		return gson.fromJson(jsonStr, ParkingMarker[].class);
	}
	
	public static ParkingMarker getParkingMarker(String jsonStr){
		Gson gson = new Gson();
		return gson.fromJson(jsonStr, ParkingMarker.class);
	}
	
	public String getId() {
		return id;
	}

	public boolean isDeleted(){
		// Example: 3 votes against a total of 3 counts as deleted, 2 of 3 does not; when neither
		// count is set, 0 >= 0 makes it true.
		return metadata.getRemovalVoteCount() >= metadata.getTotalRemovalVoteCount();
	}
	
	public String getName() {
		String name = metadata.getName();
		// The name is cut once and written back to the metadata, so later calls return the stored
		// short name. Example: "12, Main Street" has its comma at index 2 and becomes " Main
		// Street", leading space kept; a comma at index 0 leaves the name unchanged.
		if(!nameTruncated){
			int index = name.indexOf(",");
			if(index > 0){
				name = name.substring(name.indexOf(",")+1);
			}
			nameTruncated = true;
			metadata.setName(name);
		}
		return name;
	}

	public int getRemovalVoteCount(){
		return metadata.getRemovalVoteCount();
	}
	
	public void setRemovalVoteCount(String removalVoteCount) {
		metadata.REMOVAL_VOTES = removalVoteCount;
	}
	
	public String getNumberOfParking(){
		return metadata.getNumberOfParking();
	}
	
	public double getLongitude() {
		return coordinates.getLongitude();
	}
	
	public double getLatitude() {
		return coordinates.getLatitude();
	}
	

	@Override
	public LatLng getPosition() {
		return new LatLng(getLatitude(), getLongitude());
	}
	
	/**
	 * If getName has been called, the serialized metadata carries the shortened name.
	 */
	public String getJSONString(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
