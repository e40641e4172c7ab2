package com.garlabex.parkabled.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.garlabex.parkabled.R;

/**
 * Looks up a device location from the network or GPS providers. When nothing is known, it falls
 * back to a fixed point in Dublin.
 */
public class LocationFinder {

  // One listener for every request, so that a new request replaces the one still waiting
  private static final LocationListener LOCATION_LISTENER = new LocationListen();
  //Dublin location details
  private static final LatLng DUBLIN_LOC = new LatLng(53.344177, -6.264471);

  /**
   * Returns the current location.
   * getting location using Network Provider or GPS.
   * Uses the Location Manager class to get the location
   *
   * @param mContext
   *          The Activity mContext
   * @param showAlert
   *          : check for the show / hide alert dialog for network / GPS settings
   * @return
   *         Returns Current Location as LatLng, or the Dublin location if none is known
   */
  public static LatLng getCurrentLocation(Activity mContext, boolean showAlert) {

    // getting LocationManager
    LocationManager locationManager = (LocationManager) mContext.getApplicationContext()
        .getSystemService(Context.LOCATION_SERVICE);

    Location location = getLocation(locationManager, mContext, showAlert);
    // Null covers no enabled provider, no cached fix, a missing LocationManager, and any exception
    // caught in getLocation.
    if (location == null) {
      return DUBLIN_LOC;
    } else {
      // Brief explanation on why you use a LatLng: units of measurement for latitude and
      // longitude are degrees so you need this additional granularity (compared to integer)
      // to get as close to your actual location as possible.
      return new LatLng(location.getLatitude(), location.getLongitude());
    }
  }

  /**
   * Function to get the Dublin location.
   * Checks whether Network Provider or GPS is enabled, optionally showing the settings alert
   * when neither is.
   *
   * @param mContext
   *          The parent Activity mContext
   * @param showAlert
   *          : check for the show / hide alert dialog for network / GPS settings
   * @return
   *         Returns Dublin Location
   */
  public static LatLng getDublinLocation(Activity mContext, boolean showAlert) {
    // Every branch returns DUBLIN_LOC. The provider check is made only so the settings alert can
    // be shown when both providers are off.
    LocationManager locationManager = (LocationManager) mContext.getApplicationContext()
        .getSystemService(Context.LOCATION_SERVICE);

    if (locationManager == null) {
      return DUBLIN_LOC;
    } else if (isLocationServiceEnabled(locationManager, mContext, showAlert)) {
      return DUBLIN_LOC;
    } else {
      return DUBLIN_LOC;
    }
  }

  private static boolean isLocationServiceEnabled(LocationManager locationManager, Activity mContext,
      boolean showAlert) {
    // The settings alert is shown only when both providers are disabled and showAlert is true.
    boolean isLocationServiceEnabled = false;
    // getting GPS status
    boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    // getting network status
    boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    if (isGPSEnabled || isNetworkEnabled) {
      isLocationServiceEnabled = true;
    } else {
      // no network provider is enabled
      if (showAlert) {
        // Showing Alert Dialog
        showSettingsAlert(mContext);
      }
    }
    return isLocationServiceEnabled;
  }

  /***
   * Function to get the location details.
   * getting location using Network Provider or GPS.
   * Uses the Location Manager class to get the location
   *
   * @param mContext
   *          The parent Activity mContext
   * @param showAlert
   *          : check for the show / hide alert dialog for network / GPS settings
   * @return
   *         Returns Location information
   */
  private static Location getLocation(LocationManager locationManager, Activity mContext, boolean showAlert) {

    // On any failure this stays null, and the exception is only printed, so callers see the same
    // result as "no fix".
    Location location = null;
    try {
      if (locationManager != null) {
        // getting GPS status
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // This repeats the provider check and may show the settings alert itself when showAlert is
        // true.
        if (isLocationServiceEnabled(locationManager, mContext, showAlert)) {
          // first get location from Network Provider
          if (isNetworkEnabled) {
            // A single update is requested so the provider produces a fresh fix and then stops. The
            // value returned is still only the cached last-known location, which can be null or old.
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, LOCATION_LISTENER, null);

            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          }
          // If GPS enabled, get latitude/longitude using GPS Services
          if (isGPSEnabled) {
            // The network provider takes priority. GPS is asked only when the network gave no
            // cached fix.
            if (location == null) {
              locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, LOCATION_LISTENER, null);

              location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return location;
  }

  /***
   * this is a location listener implementation without any action
   * to resolve the 'MANDATORY instance creation' of listener withour any action
   * while doing requestSingleUpdate()
   */
  private static class LocationListen implements LocationListener {

    @Override
    public void onLocationChanged(Location location) {
      //no action required
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      //no action required
    }

    @Override
    public void onProviderEnabled(String provider) {
      //no action required
    }

    @Override
    public void onProviderDisabled(String provider) {
      //no action required
    }
  }

  /***
   * Function to show settings alert dialog.
   * launches the device Settings activity, through this the user has flexibility to choose between
   * the network / GPS
   *
   * @param mContext
   *          The parent Activity mContext
   */
  private static void showSettingsAlert(final Activity mContext) {
    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
    // Setting Dialog Title
    alertDialog.setTitle(mContext.getResources().getString(R.string.location_settings));
    // Setting Dialog Message
    alertDialog.setMessage(mContext.getResources().getString(R.string.location_settings_msg));
    // On pressing Settings button
    alertDialog.setPositiveButton(mContext.getResources().getString(R.string.settings),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mContext.startActivity(intent);
          }
        });
    // on pressing cancel button
    alertDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
    // Showing Alert Message
    alertDialog.show();
  }

}
