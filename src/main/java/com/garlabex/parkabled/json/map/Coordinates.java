/*
 * Holds a latitude and longitude pair that is fixed at construction and read only through getters;
 * Gson writes both fields as keys.
 */
package com.garlabex.parkabled.json.map;

public class Coordinates {

	/**
	 * Gson uses these field names as the JSON keys of every coordinates object.
	 */
	private double latitude;
	private double longitude;

	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
