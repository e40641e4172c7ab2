/*
 * Shows a login form whose submit button is enabled only while both the username and password
 * fields hold text. Submitting hides the keyboard, calls the activity's cleanup and starts a REST
 * task. The overridden hooks below supply that request's GET method, URL, Basic authorization
 * header and the dialog and alert texts. On success, the response's refresh and access tokens are
 * stored, the typed username is saved to preferences and the navigation items are reset.
 */
package com.garlabex.parkabled.menu.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;
import com.garlabex.parkabled.menu.fragments.helper.RESTServiceRequest;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class LoginFragment extends RESTServiceRequest {
	
	private EditText userName, password;
	/**
	 * Each text watcher updates only its own flag, so the button check always sees the latest
	 * state of both fields.
	 */
	private boolean userNameNotEmpty, passwordNotEmpty;
	private Button buttonSubmit;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootview = inflater.inflate(R.layout.fragment_login, container, false);
		// The view returned by the superclass is discarded; the inflated login layout is what this
		// method returns.
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		
		TextView textView = (TextView) rootview.findViewById(R.id.forgot_pwd);
		textView.setClickable(true);
		
		textView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View viewIn)
			{
				((MainActivity) getActivity()).switchToResetPasswordFragment();
			}
		});
		
		buttonSubmit = (Button)rootview.findViewById(R.id.save_login);
		// Starts disabled because both fields start empty and no watcher has fired yet.
		buttonSubmit.setEnabled(false);
		
		userName = (EditText)rootview.findViewById(R.id.login_username);
		password = (EditText)rootview.findViewById(R.id.login_pwd);

		userName.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed from the whole current text on every change, so deleting the last
				// character sets it back to false.
				userNameNotEmpty = s.length() != 0;
				setButtonVisible();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});

		password.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordNotEmpty = s.length() != 0;
				setButtonVisible();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});

		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				// On every click the keyboard is hidden and the activity cleaned up before a new
				// request task is started.
				AppUtils.hideKeyboard(getActivity());
				((MainActivity) getActivity()).cleanup();
				new RESTRequestTask().execute();
			}
		});

		return rootview;
	}
	
	@Override
	protected void cleanup()
	{
		// Setting empty text fires both watchers, which clears both flags and disables the submit
		// button again.
		password.setText("");
		userName.setText("");
	}
	
	private void setButtonVisible() {
		buttonSubmit.setEnabled(userNameNotEmpty && passwordNotEmpty);
	}
	
	@Override
	protected String getDialogMessage() {
		return resources.getString(R.string.authenticating);
	}
	
	@Override
	protected String getAlertFailedMessage(HttpResponse result) {
		// The response is ignored, so every failure shows the same login-failed text.
		return resources.getString(R.string.login_failed);
	}
	
	@Override
	protected String getAlertSuccessMessage() {
		return resources.getString(R.string.successfully_logged);
	}

	@Override
	protected HashMap<String, String> getHeaders() {
		HashMap<String, String> headers=new HashMap<String, String>();
		// Built from the fields' text at the moment the headers are requested; getBytes() uses the
		// platform default charset.
		String loginStr = userName.getText().toString()+":"+password.getText().toString();
		// Basic scheme: "user:pass" in Base64 on one line, e.g. "a:b" becomes "YTpi".
		headers.put("authorization", "Basic "+ Base64.encodeToString(loginStr.getBytes(), Base64.NO_WRAP));
		return headers;
	}

	@Override
	protected int getRequestType() {
		return Constants.GET_METHOD;
	}

	@Override
	protected String getRequestURL() {
		return "https://backend.example/parkabled/resources/user/login";
	}
	
	@Override
	protected void preProcessSuccessResponse(HttpResponse response) throws Exception {
		MainActivity act = (MainActivity) getActivity();
		// Both tokens are read from this successful response before the username is saved and the
		// navigation is rebuilt.
		AppUtils.storeRefreshToken(act, response);
		AppUtils.storeAccessToken(act, response);
		act.addPrefsString("username", userName.getText().toString());
		act.resetNavigationItems();
	}
}
