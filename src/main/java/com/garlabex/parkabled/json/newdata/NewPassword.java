/*
 * Packs an email and a password into a flat JSON object through Gson, keyed by field name.
 */
package com.garlabex.parkabled.json.newdata;

import com.google.gson.Gson;

public class NewPassword {
	
	private String password, email;
	
	public NewPassword(String emailID, String password1) {
		email = emailID;
		password = password1;
	}
	
	public String getJSONString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
