/*
 * Wraps coordinates and metadata and serializes them with Gson into one JSON object keyed by the
 * field names coordinates and metadata.
 */
package com.garlabex.parkabled.json.newdata;

import com.google.gson.Gson;
import com.garlabex.parkabled.json.map.Coordinates;
import com.garlabex.parkabled.json.map.Metadata;

public class NewParking {
	
	private Coordinates coordinates;
	private Metadata metadata;

	public NewParking(Coordinates coords, Metadata metadataIn) {
		coordinates = coords;
		metadata = metadataIn;
	}
	
	public String getJSONString() {
		Gson gson = new Gson();
		// Gson leaves out null fields by default, so a null metadata produces no metadata key.
		return gson.toJson(this);
	}
}
