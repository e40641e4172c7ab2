package com.garlabex.parkabled.json.map;

// Used to pass input and output object to Async tasks.
// This can only hold a single input and output JSON String.
public class AsyncParams {

	/**
	 * Fields are public and set directly by callers; url is the request target.
	 */
	public String url;
	public String jsonInputParam;
	public String jsonOutputParam;
}
