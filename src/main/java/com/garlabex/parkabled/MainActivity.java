/*
 * Hosts a navigation drawer and swaps one screen at a time into the content container by drawer
 * position: 0 map, 1 register, 2 login, 3 logout, 4 new parking, 5 report, 6 reset password, 7 new
 * password. Login state lives in a private preferences file that the token checks, logout and
 * cleanup read and clear. Positions 4 and 5 check the stored tokens first and send the user to the
 * login screen when the refresh token is no longer valid. A VIEW intent with a Uri opens the new
 * password screen with that Uri. Logout and access token refresh run as background tasks.
 */
package com.garlabex.parkabled;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.model.LatLng;
import com.garlabex.parkabled.menu.fragments.BaseFragment;
import com.garlabex.parkabled.menu.fragments.LoginFragment;
import com.garlabex.parkabled.menu.fragments.MainMapFragment;
import com.garlabex.parkabled.menu.fragments.NewParkingFragment;
import com.garlabex.parkabled.menu.fragments.NewPasswordFragment;
import com.garlabex.parkabled.menu.fragments.RegisterFragment;
import com.garlabex.parkabled.menu.fragments.ReportFragment;
import com.garlabex.parkabled.menu.fragments.ResetPasswordFragment;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.HTTPUtils;
import com.garlabex.parkabled.utils.LocationFinder;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class MainActivity extends Activity 
	implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment mNavigationDrawerFragment;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	public CharSequence mTitle;

	/**
	 * -1 matches no drawer position, so the first selection is always switched, position 0
	 * included.
	 */
	private int currentPos = -1;
	/**
	 * The fragment now in the container, which the next switch hides if it is the map and removes
	 * otherwise.
	 */
	private BaseFragment currentFrag;
	/**
	 * One map instance is kept and reused on each visit, so it is not rebuilt when the user
	 * returns to it.
	 */
	private MainMapFragment mainFrag;
	private SharedPreferences prefs;
	/**
	 * Becomes true once the map has been added to the container; after that the map is only shown
	 * again, never added a second time.
	 */
	private boolean mapAdded;
	/**
	 * The Uri from the launching intent, kept until position 7 hands it to the new password
	 * screen.
	 */
	private Uri data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainFrag = new MainMapFragment();
		// The map gets a starting location before it is first shown.
		mainFrag.setLocation(LocationFinder.getDublinLocation(this, true));
		prefs = getSharedPreferences("Parkabled-Prefs", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		mTitle = getTitle();

		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));
		mNavigationDrawerFragment.closeDrawer();

		// Get intent, action and data
		Intent intent = getIntent();
		String action = intent.getAction();
		data = intent.getData();

		if (Intent.ACTION_VIEW.equals(action)) {
			if(data != null) {
				switchToNewPasswordFragment();
			}
		}
	}
	
	private LatLng getCurrentLocation() {
		return LocationFinder.getCurrentLocation(this, true);
	}

	public SharedPreferences getPrefs(){
		return prefs;
	}

	public void addPrefsString(String key, String value) {
		// commit writes synchronously, so the value is stored before the method returns.
		prefs.edit().putString(key, value).commit();
	}

	public void addPrefsLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// update the main content by replacing fragments
		if(currentPos != position){
			BaseFragment objFragment = null;
			switch(position){
			case 0:
				objFragment = mainFrag;
				break;
			case 1:
				objFragment = new RegisterFragment();
				break;
			case 2:
				objFragment = new LoginFragment();
				break;
			case 3:
				// Logout returns without switching fragments, so the current screen and its position stay.
				doLogout();
				return;
			case 4:
				// On false, reAuthenticate has already switched to the login screen, so returning
				// here avoids a second switch.
				if(validateTokens()){
					NewParkingFragment newParkFrag = new NewParkingFragment();
					// The location is read when the item is selected and passed to the new screen.
					newParkFrag.setLocation(getCurrentLocation());
					objFragment = newParkFrag;
				}else{
					return;
				}
				break;
			case 5:
				if(validateTokens()){
					ReportFragment reportFrag = new ReportFragment();
					reportFrag.setLocation(getCurrentLocation());
					objFragment = reportFrag;
				}else{
					return;
				}
				break;
			case 6:
				objFragment = new ResetPasswordFragment();
				break;
			case 7:
				NewPasswordFragment newPwdFrag = new NewPasswordFragment();
				// The Uri may be null when this position is reached other than through the VIEW
				// intent.
				newPwdFrag.setData(data);
				objFragment = newPwdFrag;
			default:
			}
			switchFragment(position, objFragment);
		}
	}
	
	/**
	 * Other screens are removed when left, but the map is hidden, so it is added to the container
	 * only once. The position of the screen shown is recorded here.
	 */
	private void switchFragment(int position, BaseFragment objFragment){
		currentPos = position;
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
		boolean isMap = objFragment instanceof MainMapFragment;
		// Example: with the map added and shown, choosing login hides the map and adds login;
		// choosing the map again removes login and shows the hidden map.
		if(isMap && mapAdded){
			if(currentFrag != null){
				fragTransaction.remove(currentFrag);
			}
			fragTransaction.show(objFragment);
		}else{
			if(currentFrag != null){
				if(currentFrag instanceof MainMapFragment){
					fragTransaction.hide(currentFrag);
				}else{
					fragTransaction.remove(currentFrag);
				}
			}

			fragTransaction.add(R.id.container, objFragment);
		}
		currentFrag = objFragment;
		// Set after the first add, so later visits to the map take the show branch.
		if(objFragment instanceof MainMapFragment){
			mapAdded = true;
		}
		fragTransaction.commit();
		// The title is chosen from the position after the commit and then applied to the action
		// bar.
		onSectionAttached(position);
		restoreActionBar();
	}

	public void switchToResetPasswordFragment() {
		// Going through drawer selection means nothing happens if the reset screen is already
		// current.
		onNavigationDrawerItemSelected(6);
	}

	private void switchToNewPasswordFragment() {
		onNavigationDrawerItemSelected(7);
	}


	public void resetNavigationItems(){
		mNavigationDrawerFragment.itemAdapter.notifyDataSetChanged();
	}
	
	/**
	 * With an invalid refresh token the user is sent to login and false is returned; with only an
	 * expired access token a background refresh starts and true is returned at once, without
	 * waiting for the new token.
	 */
	private boolean validateTokens(){
		boolean result;
		if(!AppUtils.isRefreshTokenValid(prefs)){
			// Re-login.
			reAuthenticate();
			result = false;
		}else{
			if(!AppUtils.isAccessTokenValid(prefs)){
				// refresh Access token.
				refreshAccessToken();
			}
			result = true;
		}
		return result;
	}
	
	public void refreshAccessToken() {
		new TokenRefreshTask().execute();
	}
	
	public boolean isUserLoggedin(){
		// A user counts as logged in only while the "username" key exists; cleanup removes it.
		return prefs.contains("username");
	}

	public void reAuthenticate(){
		String message;
		// The message is picked before cleanup, since cleanup removes "username" and this check
		// would then always be false.
		if(isUserLoggedin()){
			message = getString(R.string.session_expired);
		}else{
			message = getString(R.string.relogin);
		}
		cleanup();
		resetNavigationItems();
		AppUtils.showAlert(getString(R.string.authentication), 
				message, this);
		// Calls switchFragment directly, skipping the same-position check, so a fresh login screen
		// replaces the current one even at position 2.
		switchFragment(2, new LoginFragment());
	}
	
	public void switchToMap(){
		// The keyboard is hidden before the switch so it does not stay over the map.
		AppUtils.hideKeyboard(this);
		onNavigationDrawerItemSelected(0);
	}
	
	private void doLogout(){
		resetNavigationItems();
		// The token is read here, before cleanup removes it.
		new LogoutTask().execute(AppUtils.getAccessToken(prefs));
		AppUtils.showAlert(getString(R.string.logout), 
				getString(R.string.logout_success), this);
		cleanup();
	}
	
	/**
	 * Removes the five login keys, each with its own synchronous commit; keys not present are left
	 * as they are.
	 */
	public void cleanup(){
		prefs.edit().remove("access_token").commit();
		prefs.edit().remove("Refresh_token").commit();
		prefs.edit().remove("refresh_token_expires_in_days").commit();
		prefs.edit().remove("expires_in").commit();
		prefs.edit().remove("username").commit();
	}
	
	/**
	 * The numbers follow the drawer positions; any other number leaves the previous title in
	 * place.
	 */
	private void onSectionAttached(int number) {
		switch (number) {
		case 0:
			mTitle = getString(R.string.app_name);
			break;
		case 1:
			mTitle = getString(R.string.title_section1);
			break;
		case 2:
			mTitle = getString(R.string.title_section2);
			break;
		case 3:
			mTitle = getString(R.string.title_section3);
			break;
		case 4:
			mTitle = getString(R.string.title_section4);
			break;
		case 5:
			mTitle = getString(R.string.title_section5);
			break;
		case 6:
			mTitle = getString(R.string.title_section6);
			break;
		case 7:
			mTitle = getString(R.string.title_section7);
			break;
		}
	}

	private void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(mTitle);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		if (!mNavigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			getMenuInflater().inflate(R.menu.global, menu);
			// Reapplies the current title whenever the global menu is inflated.
			restoreActionBar();
			result = true;
		}else{
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if(id == R.id.action_home){
			switchToMap();
			result = true;
		}else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Sends the access token as a Bearer header to the logout endpoint; the response is ignored,
	 * any exception is only logged, and the returned empty string is not used.
	 */
	private class LogoutTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... accessTokens) {
			try {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Bearer " + 
						accessTokens[0]);
				HTTPUtils.getHttpGetResponse("https://server.example/parkabled/resources/user/logout", headers);
			} catch (Exception e) {
				Log.d("Logout Error", e.toString());
			}
			return "";
		}
	}

	/**
	 * Requests a new access token in the background; on any exception the response stays null and
	 * nothing is stored.
	 */
	private class TokenRefreshTask extends AsyncTask<String, Void, HttpResponse> {

		@Override
		protected HttpResponse doInBackground(String... params) {
			HttpResponse response = null;
			try {
				HashMap<String, String> headers = new HashMap<String, String>();
				// The refresh token is read from preferences on the background thread when the
				// task runs.
				headers.put("refresh_token", 
						AppUtils.getRefreshToken(prefs));
				response = HTTPUtils.getHttpGetResponse("https://server.example/parkabled/resources/user/accesstoken", headers);
			} catch (Exception e) {
				Log.d("Access token Task Error", e.toString());
			}
			return response;
		}

		@Override
		protected void onPostExecute(HttpResponse response){
			super.onPostExecute(response);
			// onPostExecute runs on the UI thread; a JSON error while storing the token is only
			// printed.
			if(response != null){
				try {
					AppUtils.storeAccessToken(MainActivity.this, response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
