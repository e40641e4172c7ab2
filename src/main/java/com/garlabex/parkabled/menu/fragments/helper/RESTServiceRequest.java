/*
 * Base fragment for screens that send one HTTP request in the background and react to its status
 * code. Subclasses supply the method, URL, headers, dialog text and alert messages, and may
 * override the hooks. An inner AsyncTask shows a progress dialog, sends the request off the UI
 * thread, then on the UI thread routes 200 to processSuccess, 401 to processUnauthorized, and
 * everything else to processFailure. By default, success shows an alert, runs cleanup and switches
 * to the map.
 */
package com.garlabex.parkabled.menu.fragments.helper;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;
import com.garlabex.parkabled.menu.fragments.BaseFragment;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;
import com.garlabex.parkabled.utils.HTTPUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;

public abstract class RESTServiceRequest extends BaseFragment {

    protected abstract int getRequestType();

    protected abstract String getDialogMessage();

    protected abstract String getRequestURL();

    /**
     * Create and execute it from the fragment while it is attached, because getActivity is used
     * both before and after the request.
     */
    public class RESTRequestTask extends AsyncTask<String, Void, HttpResponse> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());

            pDialog.setMessage(getDialogMessage());
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected HttpResponse doInBackground(String... json) {
            HttpResponse response = null;
            try {
                // anything but a POST is a GET
                if (getRequestType() == Constants.POST_METHOD) {
                    response = HTTPUtils.getHttpPostResponse(getRequestURL(),
                            json != null ? json[0] : null, getHeaders(), getFile());
                } else {
                    response = HTTPUtils.getHttpGetResponse(getRequestURL(),
                            getHeaders());
                }
            } catch (Exception e) {
                Log.d("Service Request Error", e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            super.onPostExecute(response);
            AppUtils.hideKeyboard(getActivity());
            // A null response reaches getAlertFailedMessage as null, so subclasses must accept
            // null there.
            if (response == null) {
                pDialog.dismiss();
                processFailure(null);
                return;
            }
            try {
                int respCode = response.getStatusLine().getStatusCode();
                if (respCode == HttpURLConnection.HTTP_OK) {
                    pDialog.dismiss();
                    processSuccess(response);
                } else if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    pDialog.dismiss();
                    processUnauthorized();
                } else {
                    pDialog.dismiss();
                    processFailure(response);
                }
            } catch (Exception e) {
                pDialog.dismiss();
                AppUtils.showAlert(resources.getString(R.string.failed_str),
                        resources.getString(R.string.server_error),
                        getActivity());
            }
        }
    }

    /**
     * The order is parse or store through the hook, then show the alert, then clean up and
     * navigate. An exception in the hook skips the alert and navigation.
     */
    protected void processSuccess(HttpResponse response) throws Exception {
        preProcessSuccessResponse(response);
        AppUtils.showAlert(resources.getString(R.string.success_str),
                getAlertSuccessMessage(), getActivity());
        postProcessSuccessResponse();
    }

    protected void processUnauthorized() {
        MainActivity activity = (MainActivity) getActivity();
        SharedPreferences prefs = activity.getPrefs();
        // An expired refresh token forces a new login. Otherwise an expired access token triggers
        // a refresh, and the user is told to retry. If both tokens are still valid, nothing is
        // shown.
        if (!AppUtils.isRefreshTokenValid(prefs))
            activity.reAuthenticate();
        else if (!AppUtils.isAccessTokenValid(prefs)) {
            activity.refreshAccessToken();
            AppUtils.showAlert(resources.getString(R.string.failed_str),
                    resources.getString(R.string.token_expired),
                    getActivity());
        }
    }

    protected void preProcessSuccessResponse(HttpResponse response)
            throws Exception {
    }

    /**
     * Subclasses can override this to stay on the current screen. By default, cleanup runs first,
     * then the activity goes back to the map.
     */
    protected void postProcessSuccessResponse() {
        cleanup();
        ((MainActivity) getActivity()).switchToMap();
    }

    protected void cleanup() {
    }

    private void processFailure(HttpResponse response) {
        AppUtils.showAlert(resources.getString(R.string.failed_str),
                getAlertFailedMessage(response), getActivity());
    }

    protected abstract HashMap<String, String> getHeaders();

    protected abstract String getAlertSuccessMessage();

    protected abstract String getAlertFailedMessage(HttpResponse response);

    /**
     * Only POST requests use this. Returning null sends no file.
     */
    protected File getFile() {
        return null;
    }

}
