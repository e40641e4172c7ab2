/*
 * Lets a user report a parking violation by choosing a spot with a long-press on the map, taking a
 * photo with the camera app, and typing a location name and comments. The submit button is enabled
 * only when all four are present. Submit builds a Violation from the chosen coordinates, the name,
 * the current time in milliseconds and the comments, then passes its JSON string to the inherited
 * request task. The overrides at the end supply that task's method, URL, bearer header and image
 * file. After success, a non-cancelable dialog offers to share the photo on Facebook. Each branch
 * ends in postProcessSuccessResponse: at once, after a share-unavailable alert, or from onResume
 * once the share dialog has been shown.
 */
package com.garlabex.parkabled.menu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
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
import com.garlabex.parkabled.json.newdata.Violation;
import com.garlabex.parkabled.menu.fragments.helper.RESTServiceRequest;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;

/**
 * Map taps toggle the height of the map's container, and long-presses choose the location being
 * reported.
 */
public class ReportFragment extends RESTServiceRequest implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener {

    private EditText comments, locName;
    private ImageView snap;
    private GoogleMap mMap;
    private RelativeLayout topLayout;
    private View rootView;
    /**
     * Expanded height of the top layout in physical pixels, computed once in onCreateView from 200
     * density-independent pixels.
     */
    private int pixels;
    /**
     * currentLoc comes from setLocation and only centers the camera; selectedLatlng stays null
     * until a long-press, and while it is null submit stays disabled.
     */
    private LatLng currentLoc, selectedLatlng;
    /**
     * Coordinates sent in the report, seeded from currentLoc during map setup and overwritten by
     * each long-press.
     */
    private double latitudeVal, longitudeVal;
    private BitmapDescriptor selectedMarkerIcon;
    private Button buttonSubmit;
    /**
     * Submit-gating flags, each kept current by its own listener and combined in setButtonVisible.
     */
    private boolean commentsNotEmpty, photoClicked, locNameNotEmpty;
    /**
     * Request code matched in onActivityResult to recognise the camera result.
     */
    private final int CAPTURE_IMAGE = 123;
    private Uri outputFileUri;
    /**
     * Public pictures directory plus a fixed subfolder; each capture is stored here under a
     * timestamp file name.
     */
    private final String dir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES) + "/ParkabledImgs/";
    private File imageFile;
    /**
     * imgFilePath holds the decoded path of the last captured photo, which postOnFB reads to share
     * it.
     */
    private String timeStamp, imgFilePath;
    // set while the Facebook share dialog is showing
    private boolean fromFaceBook;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        if (rootView != null) {
            // Returning the cached view skips map setup and the pixel calculation, which both ran
            // on the first pass.
            return rootView;
        } else {
            try {
                rootView = inflater.inflate(R.layout.fragment_report, container, false);
                topLayout = (RelativeLayout) rootView.findViewById(R.id.auto_lay_rep);
                comments = (EditText) rootView.findViewById(R.id.editText_comments);
                locName = (EditText) rootView.findViewById(R.id.rep_loc_name);
                snap = (ImageView) rootView.findViewById(R.id.thumbnail_vw);
                buttonSubmit = (Button) rootView.findViewById(R.id.save_rep);
                // Starts disabled; only setButtonVisible enables it once every input is present.
                buttonSubmit.setEnabled(false);
                FacebookSdk.sdkInitialize(getActivity().getBaseContext());
                buttonSubmit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // hide the keyboard
                        AppUtils.hideKeyboard(getActivity());
                        // Cleared so that an earlier share attempt cannot make onResume run the
                        // success handling for this new submission.
                        fromFaceBook = false;
                        // Metadata gets null plus the typed location name, and the timestamp is
                        // the current epoch time in milliseconds as a decimal string.
                        Violation nJsonObj = new Violation(new Coordinates(latitudeVal,
                                longitudeVal), new Metadata(null, locName
                                .getText().toString()), Long.toString(new Date()
                                .getTime()), comments.getText().toString());
                        // Only the JSON body is passed here; the photo reaches the request through
                        // getFile.
                        new RESTRequestTask().execute(nJsonObj.getJSONString());
                    }
                });

                // Loaded once and reused for every marker a long-press places.
                selectedMarkerIcon = BitmapDescriptorFactory.fromResource(AppUtils.getSelectedMarker());
                locName.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Recomputed on every edit, so emptying the field disables submit again.
                        locNameNotEmpty = s.length() != 0;
                        setButtonVisible();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                comments.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same rule as the location name: an empty comment field disables submit.
                        commentsNotEmpty = s.length() != 0;
                        setButtonVisible();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Creates the photo folder in advance so that createNewFile in the capture handler
                // has a parent directory; the result of mkdirs is not checked.
                File newdir = new File(dir);
                if (!newdir.exists()) {
                    newdir.mkdirs();
                }
                Button capture = (Button) rootView.findViewById(R.id.photo_rep);
                capture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file name is built from the time to the second, so two captures
                        // within the same second use the same file.
                        SimpleDateFormat dateFormat = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        timeStamp = dateFormat.format(new Date());
                        String file = dir + timeStamp + ".png";
                        imageFile = new File(file);
                        try {
                            // A failure here is only logged, and the camera intent is still sent
                            // with the same URI.
                            imageFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        outputFileUri = Uri.fromFile(imageFile);
                        // putting this in shared preferences
                        ((MainActivity) getActivity()).addPrefsString("imageSource", timeStamp + ".png");
                        Intent cameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write the full image into this file rather
                        // than return a small bitmap in the result intent.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(cameraIntent, CAPTURE_IMAGE);
                    }
                });
            } catch (InflateException e) {
                // inflating failed, return the view as it is
                return rootView;
            }

            // Reached only after the first successful inflation, so menu, map and size setup
            // happen once per cached view.
            setHasOptionsMenu(true);
            setUpMapIfNeeded();
            final float scale = resources.getDisplayMetrics().density;
            // Converts 200 dp to pixels with rounding: at density 1.5 this is (int)(300 + 0.5) =
            // 300, and at 2.625 it is (int)(525.5) = 525.
            pixels = (int) (200 * scale + 0.5f);
            return rootView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // postOnFB sets this flag when the share dialog is shown, so coming back to the fragment
        // afterwards finishes the success flow.
        if (fromFaceBook) {
            // reset so the success handling runs only once
            fromFaceBook = false;
            postProcessSuccessResponse();
        }
    }

    /**
     * Shares the full-size photo; whether the share dialog can show decides if success handling
     * waits for onResume or runs at once after an alert.
     */
    private void postOnFB() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at full resolution from the path that onActivityResult stored.
        Bitmap img = BitmapFactory.decodeFile(imgFilePath, options);
        ShareDialog shareDialog = new ShareDialog(getActivity());
        SharePhoto photo = new SharePhoto.Builder().setBitmap(img).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(
                photo).build();
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            shareDialog.show(content);
            fromFaceBook = true;
        } else {
            AppUtils.showAlert(
                    resources.getString(R.string.facebook_error_title),
                    resources.getString(R.string.facebook_err_msg), getActivity());
            // proceeding with rest of processing after showing alert
            postProcessSuccessResponse();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the camera request with RESULT_OK updates the thumbnail; a cancelled capture leaves
        // photoClicked unchanged.
        if (requestCode == CAPTURE_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                String fileName = ((MainActivity) getActivity()).getPrefs().getString("imageSource", null);
                String fileURI = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES) + "/ParkabledImgs/" + fileName;
                imgFilePath = URLDecoder.decode(fileURI);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image bounds, so the sample size is chosen
                // without loading the full bitmap; the second decode loads the reduced thumbnail.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imgFilePath, options);
                options.inSampleSize = calculateInSampleSize(options, 50, 50);
                options.inJustDecodeBounds = false;
                Bitmap thumbnail = BitmapFactory.decodeFile(imgFilePath, options);
                // photoClicked is set only when the thumbnail view exists, so without it submit
                // stays disabled.
                if (snap != null) {
                    snap.setImageBitmap(thumbnail);
                    photoClicked = true;
                    setButtonVisible();
                }
            }
        }
    }

    /**
     * Returns the largest power of two for which both halved dimensions, divided by it, still
     * exceed the request. For a 4000x3000 photo and 50x50, the halves are 2000 and 1500; at 16
     * they are 125 and 93, which pass, and at 32 they are 62 and 46, which stop the loop. The
     * result is 32, giving a thumbnail of about 125x94.
     */
    private int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images already within the requested size keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // removing the map fragment from the activity so that it is
        // newly created the next time this fragment's view is built;
        // only done for devices below API level 21
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below API 21 the map is looked up in the activity-level manager, the same one
            // getMapFragment uses, so it is removed there.
            Fragment fragment = (getFragmentManager()
                    .findFragmentById(R.id.map_report));
            FragmentTransaction ft = getActivity().getFragmentManager()
                    .beginTransaction();
            ft.remove(fragment);
            try {
                // Commit failures are ignored so that destruction continues.
                ft.commit();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The single gate for submit, called from both text watchers, the photo result and every
     * long-press.
     */
    private void setButtonVisible() {
        buttonSubmit.setEnabled(commentsNotEmpty && photoClicked
                && locNameNotEmpty && (selectedLatlng != null));
    }

    /**
     * Below API 21 the map fragment is found through the activity's fragment manager, and
     * otherwise through the child manager; the cleanup in onDestroy follows the first branch.
     */
    private MapFragment getMapFragment() {
        FragmentManager fm;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            fm = getFragmentManager();
        } else {
            fm = getChildFragmentManager();
        }

        return (MapFragment) fm.findFragmentById(R.id.map_report);
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the
        // map.
        if (mMap == null) {
            // Try to obtain the map from the MapFragment.
            MapFragment frag = getMapFragment();
            // getMap can return null, and then no listeners are attached, so long-press selection
            // and resizing are unavailable.
            mMap = frag.getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                // currentLoc must be set through setLocation before the view is built to center
                // the camera and seed the coordinates; otherwise they stay 0.0 until a long-press.
                if (currentLoc != null) {
                    // current location is there, move the camera to it
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            currentLoc, Constants.ZOOM_LEVEL));

                    latitudeVal = currentLoc.latitude;
                    longitudeVal = currentLoc.longitude;
                }

                mMap.setMyLocationEnabled(true);
                mMap.setOnMapClickListener(this);
                mMap.setOnMapLongClickListener(this);
                mMap.getUiSettings().setMapToolbarEnabled(false);
            }
        }
    }

    public void setLocation(LatLng currentLoc) {
        this.currentLoc = currentLoc;
    }

    /**
     * Toggles the top layout between wrap-content and the fixed pixel height; expanding recenters
     * on the chosen spot when one exists, and collapsing hides the keyboard.
     */
    private void mapResize() {
        ViewGroup.LayoutParams params = topLayout.getLayoutParams();
        if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            params.height = pixels;
            topLayout.setLayoutParams(params);
            if (selectedLatlng != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        selectedLatlng, Constants.ZOOM_LEVEL));
            }
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            topLayout.setLayoutParams(params);
            // hide the keyboard
            AppUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        mapResize();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        latitudeVal = latLng.latitude;
        longitudeVal = latLng.longitude;
        // Clearing first keeps exactly one marker on the map.
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(latLng).icon(
                selectedMarkerIcon));
        selectedLatlng = latLng;
        setButtonVisible();
    }

    @Override
    protected void processSuccess(HttpResponse response) throws Exception {
        // show alert
        showConfirmationAlert();
    }

    private void showConfirmationAlert() {
        Activity act = getActivity();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
        // Setting Dialog Title
        alertDialog.setTitle(resources.getString(R.string.success_str));
        // Setting Dialog Message
        alertDialog.setMessage(getAlertSuccessMessage() + resources.getString(R.string.facebook_msg));
        // Verifying Alert Dialog will not get cancelled
        alertDialog.setCancelable(false);
        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(
                resources.getString(R.string.alrt_YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing yes leads to sharing, and the share outcome decides when
                        // postProcessSuccessResponse runs.
                        postOnFB();
                    }
                });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(
                resources.getString(R.string.alrt_NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing the dialog box
                        dialog.cancel();
                        // proceeding with rest of processing after showing alert
                        postProcessSuccessResponse();
                    }
                });

        // Showing Alert Message
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    protected String getDialogMessage() {
        return resources.getString(R.string.report_park_violation);
    }

    @Override
    protected String getAlertFailedMessage(HttpResponse response) {
        return resources.getString(R.string.report_park_violation_fail);
    }

    @Override
    protected String getAlertSuccessMessage() {
        return resources.getString(R.string.report_park_violation_success);
    }

    @Override
    protected HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        // The bearer token is read from the activity's preferences each time the headers are
        // built.
        headers.put("Authorization",
                "Bearer " + AppUtils.getAccessToken(((MainActivity) getActivity()).getPrefs()));
        return headers;
    }

    @Override
    protected int getRequestType() {
        return Constants.POST_METHOD;
    }

    @Override
    protected String getRequestURL() {
        return "https://backend.example/parkabled/resources/report/send";
    }

    @Override
    protected File getFile() {
        // imageFile is assigned when a capture starts, so it stays null until the camera button
        // has been pressed.
        return imageFile;
    }
}
