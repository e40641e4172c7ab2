/*
 * Builds the JSON body for a search over a rectangle given by its top-left and bottom-right
 * corners.
 */
package com.garlabex.parkabled.json.map;

import com.google.gson.Gson;

public class QueryWithCoordinates 
{
	private Coordinates topLeftCoordinates;
	private Coordinates bottomRightCoordinates;
	
	public QueryWithCoordinates(Coordinates topLeftCoordinates, Coordinates bottomRightCoordinates){
		this.topLeftCoordinates = topLeftCoordinates;
		this.bottomRightCoordinates = bottomRightCoordinates;
	}

	/**
	 * Gson names the JSON keys after the two fields; each corner is built from latitude first,
	 * then longitude.
	 */
	public static String getJSONString(double tlLat, double tlLng, double brLat, double brLng){
		Gson gson = new Gson();
		return gson.toJson(new QueryWithCoordinates(
				new Coordinates(tlLat, tlLng), new Coordinates(brLat, brLng)));
	}
	
}
