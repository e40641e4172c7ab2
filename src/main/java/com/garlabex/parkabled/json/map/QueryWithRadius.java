package com.garlabex.parkabled.json.map;

import com.google.gson.Gson;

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
		// The radius is always 5000, and callers cannot change it.
		return gson.toJson(new QueryWithRadius(5000, new Coordinates(lat, lng)));
	}
}
