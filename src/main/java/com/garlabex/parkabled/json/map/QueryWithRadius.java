package com.garlabex.parkabled.json.map;

import com.google.gson.Gson;
import com.garlabex.parkabled.utils.Constants;

public class QueryWithRadius 
{
	private double radius;
	private Coordinates centralCoordinates;
	public QueryWithRadius(double radius, Coordinates centralCoordinates){
		this.radius = radius;
		this.centralCoordinates = centralCoordinates;
	}
	public static String getJSONString(double lat, double lng){
		Gson gson = new Gson();
		// The radius is always the initial one, and callers cannot change it.
		return gson.toJson(new QueryWithRadius(Constants.INITIAL_SEARCH_RADIUS, new Coordinates(lat, lng)));
	}
}
