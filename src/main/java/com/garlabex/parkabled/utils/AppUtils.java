package com.garlabex.parkabled.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for map markers, place-search URLs, dialogs and the stored access and refresh
 * tokens. Token expiries are kept in preferences as absolute epoch milliseconds, with -1 meaning
 * none stored.
 */
public class AppUtils {

  //Google place api related URLs
  private static final String AUTOCOMPLETE_SERV_URL = "https://maps.googleapis.com/maps/api/place/autocomplete/json?types=geocode&components=country:ie";
  /**
   * The reference and key are appended to this as given.
   */
  private static final String PLACEDETAILS_SERV_URL = "https://maps.googleapis.com/maps/api/place/details/json?sensor=false";

  /***
   * @return
   *         returns marker for "parking spot selected" state
   */
  public static int getSelectedMarker() {
    return R.drawable.parking_select;
  }

  /***
   * @return
   *         returns marker for "parking spot verified" state
   */
  public static int getMarker() {
    return R.drawable.parking_marker;
  }

  /***
   * @return
   *         returns marker for "parking spot yet to be verified" state
   */
  public static int getUnverifiedMarker() {
    return R.drawable.parking_unverified;
  }

  /**
   * @return
   *         Google place auto-complete request URL for the given input and api key,
   *         or null if the input could not be encoded
   */
  public static String getAutoCompleteURL(String input, String apiKey) {

    String encodedUrl = null;
    try {
      // This asks only for geocode predictions inside Ireland. Only the user input is URL-encoded;
      // the key is appended as given. If encoding fails, the method returns null, so callers must
      // check for it.
      encodedUrl = AUTOCOMPLETE_SERV_URL + "&input=" + URLEncoder.encode(input, "utf8") + "&key="+apiKey;
    } catch (UnsupportedEncodingException ex) {
      Log.e("Exception ", "URLEncoder exception", ex);
    }
    return encodedUrl;
  }

  public static String getPlaceDetailsURL(String reference, String apiKey) {
    // The reference is not encoded here, so the caller must pass a value that is already URL-safe.
    return PLACEDETAILS_SERV_URL + "&reference=" + reference + "&key="+apiKey;
  }

  public static void showAlert(String title, String msg, Activity activity) {

    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

    alertDialog.setTitle(title);
    alertDialog.setMessage(msg);
    // With cancelable off, back and outside taps do nothing; only the OK button closes the dialog.
    alertDialog.setCancelable(false);
    alertDialog.setPositiveButton(R.string.alrt_OK,
        new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });

    // Showing Alert Message
    AlertDialog alert = alertDialog.create();
    alert.show();
  }

  public static void hideKeyboard(Activity mContext) {
    View view = mContext.getCurrentFocus();
    // Nothing has focus, so there is no window token to hide the keyboard from; the call does
    // nothing.
    if (view != null) {
      InputMethodManager inputManager = (InputMethodManager) mContext
          .getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /***
   * Computes the expiry time based on the input date(in days from now ).
   * Output is in milliseconds.
   *
   * @param refreshTokenExpiry
   *          : days till the refresh token is expected to expire.
   * @return
   *         Computes the date and returns it in milliseconds.
   */
  public static long computeRefreshTokenExpiry(String refreshTokenExpiry) {
    int days = Integer.parseInt(refreshTokenExpiry);
    Calendar futureDate = new GregorianCalendar();
    // The expiry is recorded one day early, so the token is refreshed before the server drops it.
    // For example, "30" gives now plus 29 days, and "0" gives yesterday, which is already invalid.
    // A non-numeric value throws NumberFormatException.
    futureDate.add(Calendar.DATE, (days - Constants.DAYS_THRESHOLD_FOR_REFRESH_KEY));
    return futureDate.getTimeInMillis();
  }

  /**
   * Computes the expiry time based on the input time in seconds
   *
   * @param accessTokenExpires
   *          : time in seconds from now for the access token to be expired.
   * @return
   *         Computes the date and returns it in milliseconds.
   */
  public static long computeAccessTokenExpiry(int accessTokenExpires) {
    Calendar futureDate = new GregorianCalendar();
    // This subtracts a 15-minute safety margin. For example, expires_in 1800 gives 1800 - 900 =
    // 900, so the token counts as expired 15 minutes after it is stored. Any value under 900 gives
    // a time in the past.
    int deductedSec = accessTokenExpires - Constants.SECS_THRESHOLD_FOR_ACCESS_KEY;
    futureDate.add(Calendar.SECOND, deductedSec);
    return futureDate.getTimeInMillis();
  }

  /**
   * Based on the input token expiry date it computes is still available and valid.
   *
   * @param accessTokenExpires
   *          : time in milli-seconds for the access token to be expired.
   * @return
   *         The computed result indicating the validity in boolean
   */
  private static boolean isTokenValid(long accessTokenExpires) {
    // -1 is the default when nothing is stored, and it always counts as invalid. Otherwise the
    // token is valid only while now is strictly before the expiry.
    if (accessTokenExpires != -1) {
      Calendar futureDate = new GregorianCalendar();
      futureDate.setTimeInMillis(accessTokenExpires);
      Calendar currentDate = new GregorianCalendar();
      return currentDate.compareTo(futureDate) < 0;
    }
    return false;
  }

  public static boolean isRefreshTokenValid(SharedPreferences prefs) {
    return isTokenValid(getRefreshTokenExpiry(prefs));
  }

  public static boolean isAccessTokenValid(SharedPreferences prefs) {
    return isTokenValid(getAccessTokenExpiry(prefs));
  }

  private static long getAccessTokenExpiry(SharedPreferences prefs) {
    return prefs.getLong(Constants.ACCESS_TOKEN_EXPIRY, -1);
  }

  private static long getRefreshTokenExpiry(SharedPreferences prefs) {
    return prefs.getLong(Constants.REFRESH_TOKEN_EXPIRY, -1);
  }

  public static String getAccessToken(SharedPreferences prefs) {
    return prefs.getString(Constants.ACCESS_TOKEN, null);
  }

  public static String getRefreshToken(SharedPreferences prefs) {
    return prefs.getString(Constants.REFRESH_TOKEN, null);
  }

  public static void storeRefreshToken(MainActivity mContext, HttpResponse response) {
    if (response.containsHeader(Constants.REFRESH_TOKEN)) {
      // Only the first header value is used. The expiry header must come with the token header, or
      // the [0] index fails.
      mContext.addPrefsString(Constants.REFRESH_TOKEN, response.getHeaders(Constants.REFRESH_TOKEN)[0].getValue());
      mContext.addPrefsLong(Constants.REFRESH_TOKEN_EXPIRY, AppUtils.computeRefreshTokenExpiry(response
          .getHeaders(Constants.REFRESH_TOKEN_EXPIRY)[0].getValue()));
    }
  }

  public static void storeAccessToken(MainActivity mContext, HttpResponse response) throws JSONException {
    String result = HTTPUtils.getBodyFromResponse(response);

    /**
     * JSON :
     * + Key
     * + Value
     * {
     * "access_token":"<ACCESS_TOKEN>",
     * "expires_in":1800,
     * "token_type":"bearer"
     * }
     */
    if (result != null && result.trim().length() != 0) {
      // A missing key makes get() throw JSONException. A non-integer expires_in makes the Integer
      // cast throw.
      JSONObject  jObject = new JSONObject(result);
      String accessToken = (String) jObject
          .get(Constants.ACCESS_TOKEN);
      if (accessToken != null) {
        mContext.addPrefsString(Constants.ACCESS_TOKEN, accessToken);
      }
      int accessTokenExpires = (Integer) jObject
          .get(Constants.ACCESS_TOKEN_EXPIRY);
      // When expires_in is 0, any previously stored expiry is kept.
      if (accessTokenExpires != 0) {
        mContext.addPrefsLong(Constants.ACCESS_TOKEN_EXPIRY,
            AppUtils.computeAccessTokenExpiry(accessTokenExpires));
      }
    }
  }
}
