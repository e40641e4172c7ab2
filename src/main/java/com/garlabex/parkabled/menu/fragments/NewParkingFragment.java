/*
 * Lets the user mark a parking spot on a Google map and submit it, with a location name and a
 * parking number, as a POST request through the inherited request task. The view is built once and
 * cached in rootView, and the map, search box and text watchers are wired up only on that first
 * creation. A long-press stores the coordinates and draws a single marker, and the two watchers
 * track whether each field has text. Each of these calls setButtonVisible, which enables Save only
 * when all three are present. setLocation must run before the view is created for the first camera
 * move to use it, and a plain tap on the map toggles the height of the top panel.
 */
package com.garlabex.parkabled.menu.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;
import com.garlabex.parkabled.json.map.Coordinates;
import com.garlabex.parkabled.json.map.Metadata;
import com.garlabex.parkabled.json.newdata.NewParking;
import com.garlabex.parkabled.menu.fragments.helper.RESTServiceRequest;
import com.garlabex.parkabled.menu.fragments.helper.SearchHelper;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;

import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Listens to both taps and long-presses on the map itself; setUpMapIfNeeded registers this
 * instance for both.
 */
public class NewParkingFragment extends RESTServiceRequest implements
        GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

    private GoogleMap mMap;
    private RelativeLayout topLayout;

    /**
     * Coordinates sent on submit; they are seeded from currentLoc when the map is set up and
     * overwritten on each long-press.
     */
    private double latitudeVal;
    private double longitudeVal;

    /**
     * Non-null only between a long-press and cleanup; it is one of the three conditions for
     * enabling Save.
     */
    private LatLng selectedLatlng;

    private View rootView;

    private AutoCompleteTextView autoComplTxtView;

    private BitmapDescriptor selectedMarkerIcon;

    private TextView tapMapMsg;

    private EditText locName;
    private EditText parkNum;
    private Button buttonSubmit;
    /**
     * Track whether each field currently holds text; they are updated on every edit rather than
     * read at submit time.
     */
    private boolean locNameNotEmpty;
    private boolean parkNumNotEmpty;

    /**
     * Static, so the key read in onCreateView is shared by all instances of this fragment.
     */
    private static String API_KEY;

    /**
     * Expanded height of the top panel in pixels, computed from 200 dp in onCreateView.
     */
    private int pixels;

    /**
     * Position for the first camera move; it is set through setLocation and read only when the map
     * is first obtained.
     */
    private LatLng currentLoc;
    private SearchHelper searchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view means the map, listeners and search were already set up, so they are not
        // wired a second time.
        if (rootView != null) {
            return rootView;
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_new_parking, container, false);

            topLayout = (RelativeLayout) rootView
                    .findViewById(R.id.auto_lay_newpark);

            autoComplTxtView = (AutoCompleteTextView) rootView
                    .findViewById(R.id.auto_search);

            tapMapMsg = (TextView) rootView.findViewById(R.id.new_park_msg);

            // Suggestions are requested from the first typed character.
            autoComplTxtView.setThreshold(1);


            locName = (EditText) rootView.findViewById(R.id.newpark_loc_name);
            parkNum = (EditText) rootView.findViewById(R.id.newpark_prk_num);
            buttonSubmit = (Button) rootView.findViewById(R.id.save_newpark);

            // Save starts disabled; only setButtonVisible turns it on.
            buttonSubmit.setEnabled(false);

            selectedMarkerIcon = BitmapDescriptorFactory.fromResource(AppUtils.getSelectedMarker());

            locName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Recomputed on every edit, so deleting the last character disables Save
                    // again.
                    locNameNotEmpty = s.length() != 0;
                    setButtonVisible();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            parkNum.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same rule as the name field: any edit re-evaluates emptiness and the button
                    // state.
                    parkNumNotEmpty = s.length() != 0;
                    setButtonVisible();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });



            buttonSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.hideKeyboard(getActivity());

                    // Sends the coordinates of the last long-press, which must exist for the
                    // button to be enabled, together with both field texts, serialized to a JSON
                    // string.
                    NewParking nJsonObj = new NewParking(new Coordinates(latitudeVal,longitudeVal),
                            new Metadata(parkNum.getText().toString(), locName.getText().toString()));
                    new RESTRequestTask().execute(nJsonObj.getJSONString());
                }
            });

        } catch (InflateException e) {
            // On an inflation error the method returns whatever rootView holds, skipping the key
            // lookup, map setup and search setup below.
            return rootView;
        }

        API_KEY = resources.getString(R.string.search_autocomplete_key);

        setHasOptionsMenu(true);

        // The map is set up before setupSearch because SearchHelper receives the mMap reference
        // when it is constructed.
        setUpMapIfNeeded();

        setupSearch();

        float scale = resources.getDisplayMetrics().density;
        // Converts 200 dp to pixels with rounding: at density 2.0, 200 * 2.0 + 0.5 = 400.5,
        // truncated to 400; at density 1.5 the result is 300.
        pixels = (int) (200 * scale + 0.5f);

        return rootView;
    }

    /**
     * Builds the helper around the autocomplete box, the map and the key, then starts with the
     * search text removed and the tap-the-map hint shown.
     */
    private void setupSearch() {
        searchHelper = new SearchHelper(autoComplTxtView, getActivity(),
                mMap, API_KEY);
        searchHelper.setAutoCompleteTextViewListeners();
        searchHelper.removeAutoCompleteText();
        tapMapMsg.setVisibility(View.VISIBLE);
    }

    private void setButtonVisible() {
        // Save needs both text fields non-empty and a long-pressed location; if any one is
        // missing, the button is disabled.
        buttonSubmit.setEnabled(parkNumNotEmpty && locNameNotEmpty && selectedLatlng!= null);
    }

    private MapFragment getMapFragment() {
        FragmentManager fm = null;

        // Before Lollipop the map fragment is looked up in this fragment's own manager; from
        // Lollipop on, it is looked up in the child fragment manager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fm = getFragmentManager();
        } else {
            fm = getChildFragmentManager();
        }

        return (MapFragment) fm.findFragmentById(R.id.map_newpark);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Before Lollipop the map fragment is removed explicitly when this fragment is destroyed,
        // and any exception thrown by the commit is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Fragment fragment = (getFragmentManager()
                    .findFragmentById(R.id.map_newpark));
            FragmentTransaction ft = getActivity().getFragmentManager()
                    .beginTransaction();
            ft.remove(fragment);
            try {
                ft.commit();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.frag_newpark_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the search box: if it is hidden, it is shown and the hint is hidden; otherwise
        // the helper removes the search text and the hint returns. Either way the event is
        // reported as handled.
        if (item.getItemId() == R.id.action_search) {
            if (autoComplTxtView.getVisibility() == View.INVISIBLE) {
                autoComplTxtView.setSelected(true);
                autoComplTxtView.setVisibility(View.VISIBLE);
                tapMapMsg.setVisibility(View.INVISIBLE);
            } else {
                searchHelper.removeAutoCompleteText();
                tapMapMsg.setVisibility(View.VISIBLE);
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    private void setUpMapIfNeeded() {

        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            MapFragment frag = getMapFragment();
            mMap = frag.getMap();

            // If the map is not available, the method returns without moving the camera or
            // registering listeners, and mMap stays null.
            if (mMap == null)
                return;

            // Centers on the known location and seeds the submit coordinates with it, so they hold
            // a value before any long-press.
            if (currentLoc != null) {
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(currentLoc, Constants.ZOOM_LEVEL));
                latitudeVal = currentLoc.latitude;
                longitudeVal = currentLoc.longitude;
            }

            mMap.setMyLocationEnabled(true);
            mMap.setOnMapClickListener(this);
            mMap.setOnMapLongClickListener(this);
            mMap.getUiSettings().setMapToolbarEnabled(false);

        }
    }

    @Override
    protected void cleanup() {
        if(mMap!=null) {
            mMap.clear();
        }
        selectedLatlng = null;
        locName.setText("");
        parkNum.setText("");
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A short tap never selects a location; it only resizes the top panel.
        mapResize();
    }

    public void setLocation(LatLng currentLoc) {
        this.currentLoc = currentLoc;
    }

    private void mapResize() {

        // Toggles the top panel between wrap-content and the fixed pixel height. For example, at
        // density 2.0 a wrap-content panel becomes 400 px tall and the camera re-centers on the
        // selected marker if there is one; the next tap restores wrap-content and hides the
        // keyboard.
        ViewGroup.LayoutParams params = topLayout.getLayoutParams();
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = pixels;
            topLayout.setLayoutParams(params);
            if (selectedLatlng != null)
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(selectedLatlng, Constants.ZOOM_LEVEL));

        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            topLayout.setLayoutParams(params);
            AppUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // A long-press is the only way a location is chosen: it overwrites the submit coordinates,
        // closes the search, clears the map so only one marker remains, and re-evaluates Save.
        latitudeVal = latLng.latitude;
        longitudeVal = latLng.longitude;

        searchHelper.removeAutoCompleteText();
        tapMapMsg.setVisibility(View.VISIBLE);

        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(latLng).icon(selectedMarkerIcon));
        selectedLatlng = latLng;
        setButtonVisible();
    }

    @Override
    protected String getDialogMessage() {
        return resources.getString(R.string.add_new_parking_spot);
    }

    @Override
    protected String getAlertFailedMessage(HttpResponse response) {
        // The failure text is the same whatever the response status.
        return resources.getString(R.string.add_new_parking_spot_failed);
    }

    @Override
    protected String getAlertSuccessMessage() {
        return resources.getString(R.string.add_new_parking_spot_success);
    }

    @Override
    protected HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // Sends the stored access token as a Bearer token; the cast requires the host activity to
        // be MainActivity.
        headers.put("Authorization","Bearer "+AppUtils.getAccessToken(((MainActivity)getActivity()).getPrefs()));
        return headers;
    }

    @Override
    protected int getRequestType() {
        return Constants.POST_METHOD;
    }

    @Override
    protected String getRequestURL() {
        return "https://api.example/app/resources/locations/add/coordinates";
    }
}
