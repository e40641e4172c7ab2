/*
 * Holds the shared keys, service endpoints and numeric limits read by the app's utility code. The
 * token keys do two jobs: AppUtils reads them from server responses and also stores values in
 * SharedPreferences under the same strings, so renaming one moves where stored tokens are found.
 * The two threshold values are subtracted from server-given lifetimes, so tokens count as expired
 * before the server's own deadline.
 */
package com.garlabex.parkabled.utils;

public class Constants {


  //sign-up request params
  public static final String USERNAME = "username";
  public static final String EMAIL = "email";
  public static final String MESSAGE = "message";
  public static final String RESULT = "result";
  //Global URLs
  public static final String REGISTER_SERVICE_URL = "https://api.service.example/app/resources/user/create";
  public static final String LOGIN_SERVICE_URL = "https://api.service.example/app/resources/user/login";
  public static final String LOGOUT_SERVICE_URL = "https://api.service.example/app/resources/user/logout";
  public static final String ADD_PARKING_SERVICE_URL = "https://api.service.example/app/resources/locations/add/coordinates";
  public static final String ACCESS_TOKEN_SERVICE_URL = "https://api.service.example/app/resources/user/accesstoken";
  public static final String BOUNDARY_QUERY_SERVICE_URL = "https://api.service.example/app/resources/locations/query/boundaries";
  public static final String RADIUS_QUERY_SERVICE_URL = "https://api.service.example/app/resources/locations/query/radius";
  public static final String VOTE_PARKING_EXIST_URL = "https://api.service.example/app/resources/locations/vote/add";
  public static final String REPORT_VIOLATION_URL = "https://api.service.example/app/resources/report/send";
  public static final String REMOVE_PARKING_URL = "https://api.service.example/app/resources/locations/vote/remove";
  public static final String PASSWORD_RESET_REQUEST = "https://api.service.example/app/resources/user/passwordreset/";
  public static final String NEW_PASSWORD_URL = "https://api.service.example/app/resources/user/newpassword/";
  //auth/access tokens
  public static final String AUTHORIZATION_LOWER = "authorization";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String APPLICATION_JSON = "application/json";
  public static final String ACCEPT = "Accept";
  public static final String AUTHORIZATION = "Authorization";
  /**
   * Both the JSON field holding the access token and the preference key it is saved under.
   */
  public static final String ACCESS_TOKEN = "access_token";
  /**
   * Read from the JSON as an Integer number of seconds, but also the preference key for the
   * computed expiry in milliseconds; a missing preference reads as -1, which counts as invalid.
   */
  public static final String ACCESS_TOKEN_EXPIRY = "expires_in";
  /**
   * Checked as a response header name; when present, the REFRESH_TOKEN_EXPIRY header is also read
   * and parsed as whole days.
   */
  public static final String REFRESH_TOKEN = "Refresh_token";
  public static final String REFRESH_TOKEN_EXPIRY = "refresh_token_expires_in_days";
  //default new user location details
  public static final float ZOOM_LEVEL = 16.0f;
  public static final String IMG_SRC = "imageSource";
  public static final String SP_TOKEN = "sptoken";
  public static final String BASIC = "Basic ";
  public static final String BEARER = "Bearer ";
  public static final String FILE = "file";
  public static final String REFRESH_TOKEN_LOWER = "refresh_token";
  /**
   * Days cut from the refresh lifetime: a header value of 30 stores an expiry 29 days from now.
   */
  public static final int DAYS_THRESHOLD_FOR_REFRESH_KEY = 1;
  /**
   * Seconds cut from expires_in: 1800 gives 1800 - 900 = 900, so the token expires 15 minutes from
   * now; any value under 900 gives an expiry already past.
   */
  public static final int SECS_THRESHOLD_FOR_ACCESS_KEY = 15 * 60; // 15 minutes
  public static final int POST_METHOD = 0;
  public static final int GET_METHOD = 1;
  public static final int INITIAL_SEARCH_RADIUS = 5 * 1000; // in metres
  public static final String GEOMETRY = "geometry";
  public static final String LOCATION = "location";
  public static final String LAT = "lat";
  public static final String LNG = "lng";
  public static final String REPORT_REQUEST = "reportRequest";
  public static final String REFERENCE = "reference";
  //GOOGLE PLACE API RELATED---------------------------------
  public static final String PREDICTIONS = "predictions";
  //SHARED PREFRENCES
  public static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
  public static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
  public static final String DESCRIPTION = "description";

}
