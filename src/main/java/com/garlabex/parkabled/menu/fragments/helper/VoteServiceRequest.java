/*
 * Posts a vote about a parking marker as JSON, with the stored access token, and updates the
 * marker and map fragment from the reply. It runs as an AsyncTask with a progress dialog. The body
 * is sent in the background, and the result is routed by status code on the UI thread. A 200
 * response refreshes the selected marker's removal-vote count and the fragment's unverified flag,
 * then shows a success alert. A 401 response follows the same token-recovery rules as
 * RESTServiceRequest. Other codes, or no response, show a failure alert, with the server message
 * added for a 400.
 */
package com.garlabex.parkabled.menu.fragments.helper;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;
import com.garlabex.parkabled.json.map.ParkingMarker;
import com.garlabex.parkabled.menu.fragments.MainMapFragment;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.HTTPUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteServiceRequest extends AsyncTask<String, Void, HttpResponse> {
    private ProgressDialog pDialog;
    private MainActivity activity = null;
    private final Resources resources;
    private String url;
    ParkingMarker selectedMarker;
    MainMapFragment mapFrag;

    public VoteServiceRequest(MainActivity activity, Resources resources, String url, ParkingMarker selectedMarker, MainMapFragment mapFrag){
        this.activity = activity;
        this.resources = resources;
        this.url = url;
        this. selectedMarker = selectedMarker;
        this.mapFrag = mapFrag;
    }

    private void processUnauthorized() {
        SharedPreferences prefs = activity.getPrefs();
        if (!AppUtils.isRefreshTokenValid(prefs))
            activity.reAuthenticate();
        else if (!AppUtils.isAccessTokenValid(prefs)) {
            activity.refreshAccessToken();
            AppUtils.showAlert(resources.getString(R.string.failed_str),
                    resources.getString(R.string.token_expired),
                    activity);
        }
    }

    /**
     * Parses the reply as a marker and copies its removal-vote count onto the selected marker. Any
     * count above zero marks the selection as unverified in the fragment.
     */
    private void postProcessSuccessResponse(HttpResponse response) {
        String coordJSON = HTTPUtils.getBodyFromResponse(response);
        ParkingMarker respCoord = ParkingMarker.getParkingMarker(coordJSON);
        selectedMarker.setRemovalVoteCount(respCoord.metadata.REMOVAL_VOTES);
        mapFrag.unVerifiedMarkerSelected = respCoord.getRemovalVoteCount() > 0;
    }

    private void processFailure(HttpResponse response) {
        // A missing response maps to code 0, so it gets the plain message without any body
        // parsing.
        int code = response != null ? response.getStatusLine().getStatusCode() : 0;
        String errMsg = "Information sending failed";
        // Example: a 400 response with body {"message":"x"} gives "Information sending failed :
        // x". If the body is not JSON or lacks "message", the base text is kept.
        if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
            String jsonMsg = HTTPUtils.getBodyFromResponse(response);
            if (jsonMsg != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonMsg);
                    String msg = jObj.getString("message");
                    errMsg += " : " + msg;
                } catch (JSONException e) {
                }
            }
        }
        AppUtils.showAlert(resources.getString(R.string.failed_str),
                errMsg, activity);
    }

    /**
     * The token is read from preferences on each call, and this runs from doInBackground, so a
     * token refreshed before execution is picked up.
     */
    private HashMap<String, String> getHeaders(){
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(
                "Authorization",
                "Bearer " + AppUtils.getAccessToken(activity.getPrefs()));
        return headers;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Sending information...");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(true);
        pDialog.show();
    }

    @Override
    protected HttpResponse doInBackground(String... json) {
        HttpResponse response = null;
        try {

            // Only the first argument is sent. There is no file part.
            response = HTTPUtils.getHttpPostResponse(url, json[0],
                    getHeaders(), null);
        } catch (Exception e) {
            Log.d("Service Request Error", e.toString());
        }
        return response;
    }

    @Override
    protected void onPostExecute(HttpResponse response) {
        super.onPostExecute(response);
        if (response == null) {
            pDialog.dismiss();
            processFailure(null);
            return;
        }
        // Read outside the try, so a response without a status line is not caught here.
        int respCode = response.getStatusLine().getStatusCode();
        try {
            if (respCode == HttpURLConnection.HTTP_OK) {
                pDialog.dismiss();
                postProcessSuccessResponse(response);
                AppUtils.showAlert(resources.getString(R.string.success_str),
                        "Information sent successfully.", activity);
            } else if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                pDialog.dismiss();
                processUnauthorized();
            } else {
                pDialog.dismiss();
                processFailure(response);
            }
        } catch (Exception e) {
            Log.d("Service response Error", e.toString());
            pDialog.dismiss();
        }
    }


}
