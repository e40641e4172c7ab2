/*
 * Completes typed place text in an AutoCompleteTextView and moves the camera to the chosen place.
 * setAutoCompleteTextViewListeners installs an adapter whose Filter fetches predictions on the
 * filter thread and publishes them on the UI thread. Each prediction is a map holding a
 * description, which is shown, and a reference. Choosing a row starts a PlaceDetailsTask, which
 * looks up the location of that reference in the background and moves the map camera on the UI
 * thread. Both network paths log their failures and give back an empty list or null, so the UI is
 * never changed by an error.
 */
package com.garlabex.parkabled.menu.fragments.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;
import com.garlabex.parkabled.utils.HTTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Place search in an AutoCompleteTextView: typed text is completed with Google Places
 * predictions, and choosing one moves the map's camera there.
 */
public class SearchHelper {

    private final AutoCompleteTextView autoComplTxtView;
    private final Activity activity;
    private final GoogleMap map;
    private final String apiKey;

    public SearchHelper(AutoCompleteTextView autoComplTxtView, Activity activity, GoogleMap map, String apiKey) {
        this.autoComplTxtView = autoComplTxtView;
        this.activity = activity;
        this.map = map;
        this.apiKey = apiKey;
    }

    public void setAutoCompleteTextViewListeners() {
        // The items are HashMaps rather than strings, so getView below sets the text itself.
        // Without it the row would show the map's toString.
        final ArrayAdapter<HashMap<String, String>> adapter = new ArrayAdapter<HashMap<String, String>>(
                activity, android.R.layout.simple_list_item_1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                // Shows only the DESCRIPTION value; the REFERENCE value stays hidden for the click
                // handler.
                view.setText(getItem(position).get(Constants.DESCRIPTION));
                return view;
            }

            @Override
            public Filter getFilter() {
                return new Filter() {
                    // Runs on the filter's own thread, off the UI thread.
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults results = new FilterResults();
                        // A null constraint leaves values null and count 0, so publishResults then
                        // simply empties the list.
                        if (constraint != null) {
                            List<HashMap<String, String>> predictions = getPredictions(constraint.toString());
                            results.values = predictions;
                            results.count = predictions.size();
                        }
                        return results;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // The list is cleared first, so results from an earlier query never mix
                        // with the new ones.
                        clear();
                        if (results.values != null) {
                            addAll((List<HashMap<String, String>>) results.values);
                        }
                    }
                };
            }
        };
        autoComplTxtView.setAdapter(adapter);
        autoComplTxtView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new task is made for each click because an AsyncTask instance can run only
                // once. It takes the reference from the row the user tapped.
                new PlaceDetailsTask().execute(adapter.getItem(position).get(Constants.REFERENCE));
            }
        });
    }

    public void removeAutoCompleteText() {
        autoComplTxtView.setText("");
        autoComplTxtView.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes a blocking network call, so it must run off the UI thread, as performFiltering does.
     * It never returns null. On any exception it returns what it has parsed so far: if the third
     * entry lacks a key, the first two are kept.
     */
    private List<HashMap<String, String>> getPredictions(String input) {
        List<HashMap<String, String>> predictions = new ArrayList<HashMap<String, String>>();
        try {
            String body = HTTPUtils.getBodyFromResponse(
                    HTTPUtils.getHttpGetResponse(AppUtils.getAutoCompleteURL(input, apiKey), null));
            // Expects a top-level JSON object with the predictions array under
            // Constants.PREDICTIONS. Any other shape throws and falls through to the catch block.
            JSONArray jPredictions = new JSONObject(body).getJSONArray(Constants.PREDICTIONS);
            for (int i = 0; i < jPredictions.length(); i++) {
                JSONObject jPrediction = jPredictions.getJSONObject(i);
                HashMap<String, String> prediction = new HashMap<String, String>();
                prediction.put(Constants.DESCRIPTION, jPrediction.getString(Constants.DESCRIPTION));
                prediction.put(Constants.REFERENCE, jPrediction.getString(Constants.REFERENCE));
                predictions.add(prediction);
            }
        } catch (Exception e) {
            Log.d("Place search Error", e.toString());
        }
        return predictions;
    }

    /**
     * Asks the place details of a reference and moves the camera to its location.
     */
    private class PlaceDetailsTask extends AsyncTask<String, Void, LatLng> {

        @Override
        protected LatLng doInBackground(String... reference) {
            // Stays null when the request or the parsing fails, and onPostExecute treats null as
            // doing nothing.
            LatLng latLng = null;
            try {
                String body = HTTPUtils.getBodyFromResponse(
                        HTTPUtils.getHttpGetResponse(AppUtils.getPlaceDetailsURL(reference[0], apiKey), null));
                // Descends through the nested RESULT, GEOMETRY and LOCATION objects. A missing
                // level throws JSONException, which is caught below.
                JSONObject location = new JSONObject(body).getJSONObject(Constants.RESULT)
                        .getJSONObject(Constants.GEOMETRY).getJSONObject(Constants.LOCATION);
                latLng = new LatLng(location.getDouble(Constants.LAT), location.getDouble(Constants.LNG));
            } catch (Exception e) {
                Log.d("Place details Error", e.toString());
            }
            return latLng;
        }

        @Override
        protected void onPostExecute(LatLng latLng) {
            // On failure the camera stays where it was and the keyboard stays open.
            if (latLng != null) {
                // moveCamera jumps to the place without animation, at the fixed
                // Constants.ZOOM_LEVEL.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, Constants.ZOOM_LEVEL));
                AppUtils.hideKeyboard(activity);
            }
        }
    }
}
