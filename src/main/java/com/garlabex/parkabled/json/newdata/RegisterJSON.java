/*
 * Packs username, password and email into one flat JSON object through Gson, keyed by the field
 * names.
 */
package com.garlabex.parkabled.json.newdata;

import com.google.gson.Gson;

public class RegisterJSON {
	
	private String username, password, email;
	
	public RegisterJSON(String userName, String pass, String emailID) {
		email = emailID;
		password = pass;
		username = userName;
	}
	
	public String getJSONString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
