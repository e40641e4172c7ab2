package com.garlabex.parkabled.menu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.GridBasedAlgorithm;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.garlabex.parkabled.MainActivity;
import com.garlabex.parkabled.R;
import com.garlabex.parkabled.json.map.AsyncParams;
import com.garlabex.parkabled.json.map.ParkingMarker;
import com.garlabex.parkabled.json.map.QueryWithCoordinates;
import com.garlabex.parkabled.json.map.QueryWithRadius;
import com.garlabex.parkabled.menu.fragments.helper.MapDragListener;
import com.garlabex.parkabled.menu.fragments.helper.MapFragmentWrapper;
import com.garlabex.parkabled.menu.fragments.helper.SearchHelper;
import com.garlabex.parkabled.menu.fragments.helper.VoteServiceRequest;
import com.garlabex.parkabled.utils.AppUtils;
import com.garlabex.parkabled.utils.Constants;
import com.garlabex.parkabled.utils.HTTPUtils;
import com.garlabex.parkabled.utils.LocationFinder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * The fragment used to show all the parking spaces on a map.
 * All parking spaces are dynamically loaded from the server and
 * user can vote to keep or remove parking spaces. 
 */

public class MainMapFragment extends BaseFragment 
							 implements GoogleMap.OnMapClickListener, GoogleMap.OnMapLoadedCallback{

	private ClusterManager<ParkingMarker> mClusterManager;
	private LatLngBounds curLatLngBnds;
	private LatLng currentLoc;	
	private GoogleMap mMap;
	private static String API_KEY;
	private MapDragListener mapState;
							 	
	private final HashMap<String, ParkingMarker> markerIDMap = new HashMap<String, ParkingMarker>();
	private ParkingMarker selectedMarker = null;
	public boolean unVerifiedMarkerSelected;
	
	private TextView statusMsg;
	private BitmapDescriptor selectedMarkerIcon;
	private BitmapDescriptor markerIcon;
	private BitmapDescriptor greyMarkerIcon;
	private String loadingMsg;
	
	Button btnParkExist;
	Button btnParkNotExist;
	private Button btnParkIgnore;
	
	LinearLayout topLay;
	
	private SearchHelper searchHelper;
	private AutoCompleteTextView autoComplTxtView;
	private View rootView;

	
	/**
	 * Sets the current location.
	 * 
	 * @param currentLoc the location to set
	 */
	public void setLocation(LatLng currentLoc){
		this.currentLoc = currentLoc;
	}
	
	
	/**
	 * Called to have the fragment instantiate its user interface view.
	 * This will be called between onCreate(Bundle) and onActivityCreated(Bundle). 
	 * This will set the "rootView".
  	 * 
	 * @param inflater LayoutInflater object that can be used to inflate any 
	 * 				   views in the fragment.
	 * @param container The parent view that the fragment's UI should be 
	 * 					attached to. The fragment should not add the view itself, 
	 * 					but this can be used to generate the LayoutParams of the view.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed 
	 * 							 from a previous saved state as given here.
	 * @return Return the View for the fragment's UI, or null.
	 *  
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// With setRetainInstance(true) the fields survive re-creation; onDestroyView drops the view
		// that belongs to the old activity. A second call on the same view returns it and skips
		// all setup below, so listeners are attached only once.
		if (rootView == null) { 
			try{
				rootView = inflater.inflate(R.layout.fragment_main, container, false);

				
				autoComplTxtView = (AutoCompleteTextView)rootView.findViewById(R.id.auto_search);
				// Suggestions start after the first typed character.
				autoComplTxtView.setThreshold(1);
				statusMsg = (TextView)rootView.findViewById(R.id.map_msg_load_status);
				
				selectedMarkerIcon = BitmapDescriptorFactory.fromResource(AppUtils.getSelectedMarker());
				markerIcon = BitmapDescriptorFactory.fromResource(AppUtils.getMarker());
				greyMarkerIcon = BitmapDescriptorFactory.fromResource(AppUtils.getUnverifiedMarker());
				// API_KEY is static, so every inflation overwrites the single value shared by all
				// instances.
				API_KEY = resources.getString(R.string.search_autocomplete_key);
				
				topLay = (LinearLayout)rootView.findViewById(R.id.mi_top);
				btnParkExist = (Button)rootView.findViewById(R.id.mi_vote_btn);
				btnParkNotExist = (Button)rootView.findViewById(R.id.mi_delete_btn);
				btnParkIgnore = (Button)rootView.findViewById(R.id.mi_ignore_btn);
				
			    } catch (InflateException e) {     
			    	return rootView;
			    }
			
			loadingMsg = resources.getString(R.string.loading_data);
			
			// mMap must be assigned before setupSearch, because SearchHelper receives the map
			// reference when it is constructed. If getMap() still returns null here, the helper is
			// built with a null map.
			setUpMapIfNeeded();
			setRetainInstance(true);
			// Without this, onCreateOptionsMenu is not called and the search action does not
			// appear.
			setHasOptionsMenu(true);
			setupSearch();
			
			btnParkExist.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					showConfirmationAlert("https://spots.example/api/resources/locations/vote/add", 
							resources.getString(R.string.alrt_exist));
				}
			});
			
			btnParkNotExist.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					showConfirmationAlert("https://spots.example/api/resources/locations/vote/remove", 
							resources.getString(R.string.alrt_notexist));
				}
			});
			
			btnParkIgnore.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Only the voting bar is hidden; the marker stays selected and highlighted.
					topLay.setVisibility(View.INVISIBLE);
				}
			});
	    }
	    return rootView;
	}
	
	
	/**
	 * The instance is retained, but its view, map and listeners belong to the activity that is
	 * going away: they are dropped here, and the next onCreateView builds them for the new one.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView = null;
		mMap = null;
		selectedMarker = null;
		// the new map's cluster manager starts empty, so every spot is added again
		markerIDMap.clear();
	}
	
	
	/**
	 * Display a confirmation alert to add a vote or to remove a vote of a parking space
	 * @param URL The URL of the service to call
	 * @param msg The msg to be appended
	 */
	private void showConfirmationAlert(final String URL, String msg){
		Activity act = getActivity();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
		alertDialog.setTitle(R.string.alrt_vote_confirm);
		alertDialog.setMessage(resources.getString(R.string.alrt_vote_msg) + msg);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		alertDialog.setCancelable(false);
		
		alertDialog.setPositiveButton(R.string.alrt_proceed, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// selectedMarker is read when Proceed is pressed, not when the dialog opens. The
				// vote goes to whatever is selected at that moment.
				VoteServiceRequest voteRequest = new VoteServiceRequest((MainActivity) getActivity(), 
						resources, URL, selectedMarker, MainMapFragment.this);
				voteRequest.execute(selectedMarker.getJSONString());
			}
		});
		
		alertDialog.setNegativeButton(R.string.alrt_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = alertDialog.create();

		
		alert.show();
	}
	
	
	/**
	 * Checks if the marker has any removal votes.
	 * @param parkingMarker the marker to check
	 * @return true if marker is unverified (removal votes are above 0)
	 */
	private boolean isMarkerUnverified(ParkingMarker parkingMarker) {
		// Zero removal votes means verified, and any positive count marks the spot unverified and
		// grey.
		return parkingMarker.getRemovalVoteCount()>0;
	}
	
	
	/**
	 * Setup search fields
	 */
	private void setupSearch(){
		searchHelper = new SearchHelper(autoComplTxtView, getActivity(), mMap, API_KEY);
		searchHelper.setAutoCompleteTextViewListeners();
		searchHelper.removeAutoCompleteText();
	}

	
	/**
	 * Called when the Fragment is visible to the user. 
	 * This is generally tied to Activity.onResume of the containing Activity's lifecycle.
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}


	/**
	 * Returns the map fragment
	 * @return the generic reference to the map fragment
	 */
	private MapFragmentWrapper getMapFragmentWrapper() {
		FragmentManager fm;
		// Below API 21 the map fragment is looked up in the activity's manager, and from 21 in
		// this fragment's child manager. R.id.map must be registered in the matching one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			fm = getFragmentManager();
		} else {
			fm = getChildFragmentManager();
		}
		
		return (MapFragmentWrapper) fm.findFragmentById(R.id.map);	
	}


	/**
	 * Create the map object and attach the required listeners, if not done yet
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			MapFragmentWrapper frag = getMapFragmentWrapper();
			mMap = frag.getMap();
			// getMap() may return null while the map is not ready. mMap then stays null and the
			// setup is retried from onResume.
			if (mMap != null) {
				
				
				// The camera is centred on the known location at zoom 16. Without one, the map
				// keeps its default camera until onMapLoaded.
				if (currentLoc != null)
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLoc,Constants.ZOOM_LEVEL));
				
				
				mMap.setMyLocationEnabled(true);
				mMap.setOnMapLoadedCallback(this);
				// add listener for map touch event
				mMap.setOnMapClickListener(this);
								
				mClusterManager = new ClusterManager<ParkingMarker>(getActivity(), mMap);
				
				// add listener for markers
				mMap.setOnMarkerClickListener(mClusterManager);
				
				mClusterManager.setAlgorithm(new GridBasedAlgorithm<ParkingMarker>());
				mClusterManager.setRenderer(new ParkingSlotRenderer(getActivity(), mMap, mClusterManager));
				mapState = new MapDragListener(mMap, frag, getActivity()){
					@Override
					public void onMapStoppedMoving() {
							LatLngBounds newLatLngBnds = mMap.getProjection()
												.getVisibleRegion().
												latLngBounds;
							
							// Reload only when the new visible region reaches past the last loaded
							// bounds, that is when either corner lies outside them. Zooming in or
							// panning inside them sends no request. curLatLngBnds stays null until
							// onMapLoaded sets it, so no bounds query runs before the first radius
							// lookup.
							if (curLatLngBnds != null && 
									(!curLatLngBnds.contains(newLatLngBnds.northeast) 
									|| !curLatLngBnds.contains(newLatLngBnds.southwest))){
								
								// update to the new coordinates
								curLatLngBnds = newLatLngBnds;
								
								// add markers
								addMarkersByLatLng(curLatLngBnds);
							
							}
					}
				};
				
				// add custom listener to click on spaces
				mClusterManager.setOnClusterItemClickListener
					(new ClusterManager.OnClusterItemClickListener<ParkingMarker>() {
					
					/**
					 * Highlights the clicked (not clustered) marker and shows the
					 * voting bar if the marker is unverified
					 * @param parkingMarker the selected marker
					 * @return 	Returns "false" to indicate that this listeners event will be passed to 
					 * 			the default listeners which show the info window and move the camera. 
					 * @see ParkingMarker
					 * @see ClusterManager
					 */
					@Override
					public boolean onClusterItemClick(ParkingMarker parkingMarker) {
						
						if (selectedMarker != null){
							
							// Any failure while restoring the previous marker's icon drops the old
							// selection instead of aborting the click. This can happen when that
							// marker was removed or re-rendered.
							try{
								if (unVerifiedMarkerSelected)
									selectedMarker.marker.setIcon(greyMarkerIcon);
								else
									selectedMarker.marker.setIcon(markerIcon);	
							} catch (Exception p_err){
								selectedMarker = null;
								unVerifiedMarkerSelected = false;
							}
							
						}
						parkingMarker.marker.setIcon(selectedMarkerIcon);
						parkingMarker.marker.setTitle(parkingMarker.getName());
						parkingMarker.marker.setSnippet(resources.getString(R.string.total_spaces) 
								+ parkingMarker.getNumberOfParking());						
						selectedMarker = parkingMarker;
						
						unVerifiedMarkerSelected = isMarkerUnverified(parkingMarker);
						
						if (unVerifiedMarkerSelected)
							topLay.setVisibility(View.VISIBLE);
						else
							topLay.setVisibility(View.INVISIBLE);
						
						// false lets the default handling show the info window and move the camera
						// to the marker.
						return false;
					}
				});
			}
		}
	}

	
	/**
	 * Used to set a correct icon to the marker
	 * @param parkingMarker the marker to change the icon for
	 */
	private void setMarkerIcon(ParkingMarker parkingMarker) {
		boolean removeFlag = (parkingMarker.getRemovalVoteCount()>0);
		// The selected marker keeps its highlighted icon. Only the flag changes, so that
		// deselecting later restores the right colour.
		// A spot shown inside a cluster has no marker of its own; it gets its icon from the new
		// count when it is rendered.
		if (parkingMarker == selectedMarker)
			unVerifiedMarkerSelected = removeFlag;
		else if (parkingMarker.marker == null)
			return;
		else if (removeFlag)
			parkingMarker.marker.setIcon(greyMarkerIcon);
		else
			parkingMarker.marker.setIcon(markerIcon);	
	}

	
	/**
	 * Used to remove a marker from the map
	 * @param parkingMarker the marker to be removed
	 */
	private void removeMarker(ParkingMarker parkingMarker) {
		// A null argument is allowed, because the server can report deletion of an id that is not
		// in markerIDMap. The item is removed from the cluster manager, from the map and from the
		// id map, so later responses treat the id as new.
		if (parkingMarker != null){
			mClusterManager.removeItem(parkingMarker);
			if (parkingMarker.marker != null)
				parkingMarker.marker.remove();
			markerIDMap.remove(parkingMarker.getId());
		}
	}
	

	/**
	 * Executes this method when the map has been fully loaded
	 * @see GoogleMap.OnMapLoadedCallback#onMapLoaded()
	 */
	@Override
	public void onMapLoaded() {
		// fall back to the default location if none was set
		if (currentLoc == null)
			currentLoc = LocationFinder.getDublinLocation(getActivity(), false);
		
		// If no location can be found at all, nothing is loaded, and curLatLngBnds stays null so
		// map drags never trigger a lookup either.
		if (currentLoc != null){
			// this needs to be remembered for future lookups
			curLatLngBnds = mMap.getProjection().getVisibleRegion().latLngBounds;

			// the event needs to be set for the cluster manager to function
			mMap.setOnCameraChangeListener(mClusterManager);
			
			// initialize the markers for our first lookup			
			addMarkersStartup(currentLoc.latitude, currentLoc.longitude);
		}
	}


	/**
	 * Used to initial request and adds markers based on the input current latitude
	 * and longitude
	 * 
	 * @param curLat	current location's latitude
	 * @param curLng	current locations longitude
	 */
	private void addMarkersStartup(double curLat, double curLng){
		String reqParam = QueryWithRadius.getJSONString(
				curLat, 
                curLng);
				
		AsyncParams asyncParams = new AsyncParams();
		asyncParams.jsonInputParam = reqParam;
		asyncParams.url = "https://spots.example/api/resources/locations/query/radius";
		
		// run the lookup on a separate thread
		new ParkingSpotsLoadTask().execute(asyncParams);

	}
	
	
	/**
	 * Requests and adds markers within the input LatLngBounds provided
	 * @param latLngBnds the LatLngBounds to add markers for
	 */
	private void addMarkersByLatLng(LatLngBounds latLngBnds) {		
		// get the top right and bottom left coordinates from the bounds
		double trLat = latLngBnds.northeast.latitude;
		double trLng = latLngBnds.northeast.longitude;
		
		double blLat = latLngBnds.southwest.latitude;
		double blLng = latLngBnds.southwest.longitude;
		
		// The argument order is north lat, west lng, south lat, east lng, and it must match
		// QueryWithCoordinates. For example, NE (53.36,-6.24) with SW (53.33,-6.28) gives 53.36,
		// -6.28, 53.33, -6.24.
		String reqParam = QueryWithCoordinates.getJSONString(
								trLat, 
								blLng, 
								blLat, 
								trLng);

		AsyncParams asyncParams = new AsyncParams();
		asyncParams.jsonInputParam = reqParam;
		asyncParams.url = "https://spots.example/api/resources/locations/query/boundaries";
		
		// run the lookup on a separate thread
		new ParkingSpotsLoadTask().execute(asyncParams);

	}
	
	
	/**
	 * An asynchronous operation used to fetch parking spaces
	 * 
	 * @see android.os.AsyncTask
	 */
	private class ParkingSpotsLoadTask extends AsyncTask<AsyncParams, String, AsyncParams> {
        
        /**
         * Runs on the UI thread before {@link #doInBackground}.
         *
         * @see #onPostExecute
         * @see #doInBackground
         */
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                statusMsg.setText(loadingMsg);
        }

        /** 
         * Override this method to perform a computation on a background thread. 
         * The specified parameters are the parameters passed to {@link #execute} by the caller of this task.
         * This method can call {@link #publishProgress} to publish updates on the UI thread.
         * @param args the parameters to be set to the AsyncParams object
         * @return the asyncParams
         * @see AsyncParams
         */
        @Override
        protected AsyncParams doInBackground(AsyncParams... args) {
                AsyncParams asyncParams = args[0];
                // The network call runs off the UI thread. The same params object is returned with
                // the output filled in, or null on failure.
                asyncParams.jsonOutputParam = getJSONFromUrl(asyncParams.url, asyncParams.jsonInputParam);
                return asyncParams;
        }

        
        /** 
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         * 
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param resultParam The result of the operation computed by {@link #doInBackground}. 
         * 					  must be a non null argument
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object) 
         */
        @Override
        protected void onPostExecute(AsyncParams resultParam) {
                // A null or blank body means a non-200 status or a failed request, and the markers
                // already shown are left as they are. The status text is cleared in both branches.
                if (resultParam.jsonOutputParam != null && resultParam.jsonOutputParam.trim().length() != 0){
                        ParkingMarker[] respCoord = ParkingMarker.getParkingMarkers(resultParam.jsonOutputParam);

                        boolean addedMarkers = false;
                        // Entries are merged by id. A deleted entry removes the local marker, or
                        // does nothing if that id was never loaded. An unknown id is added. A
                        // known id is updated only when REMOVAL_VOTES differs, so changes to other
                        // fields of a loaded spot are not applied.
                        for (ParkingMarker resp : respCoord) {
                                
                                ParkingMarker localMrk = markerIDMap.get(resp.getId());
                                if (resp.isDeleted()){
                                    removeMarker(localMrk);
                                } else if (localMrk == null){
                        			mClusterManager.addItem(resp);
                        			markerIDMap.put(resp.getId(), resp);                            
                                    addedMarkers = true;
                                } else if (!localMrk.metadata.REMOVAL_VOTES.equals(resp.metadata.REMOVAL_VOTES)){
                                	localMrk.metadata.REMOVAL_VOTES = resp.metadata.REMOVAL_VOTES;
                                	setMarkerIcon(localMrk);
                                }
                        }
                        
                        // redraw the markers
                        if (addedMarkers)
                        	mClusterManager.cluster();
                        
                        statusMsg.setText("");
                }
                else
                        statusMsg.setText("");
        }
	}
	
	/**
	 * The render class for the parking spaces (individual and clustered)
	 * 
	 * @see DefaultClusterRenderer
	 * @see GoogleMap.OnCameraChangeListener
	 */
	private class ParkingSlotRenderer extends DefaultClusterRenderer<ParkingMarker> 
									implements GoogleMap.OnCameraChangeListener {


		/**
		 * Creates the renderer.
		 * @param context The context.
		 * @param map The map to add clusters to.
		 * @param clusterManager The cluster manager to cluster markers from.
		 */
		public ParkingSlotRenderer(Context context, GoogleMap map,
				ClusterManager<ParkingMarker> clusterManager) {
			super(context, map, clusterManager);
		}

		/** 
         * Called after a ClusterItem has been rendered.
         * @param clusterItem the cluster item
         * @param marker the marker of the clustered item
         * @see Marker
         */
		@Override
		protected void onClusterItemRendered(ParkingMarker clusterItem,
				Marker marker) {
			// Items get their Marker only when rendered individually. The click and icon code
			// relies on this field and is guarded where it may be null or stale.
			clusterItem.marker = marker;
		}
		
		
		/** 
         * Called before a ClusterItem is rendered.
         * @param parkMarker the cluster item to be rendered
         * @param markerOptions The markerOptions used to create the Marker
         * @see MarkerOptions
         */
		@Override
		protected void onBeforeClusterItemRendered(ParkingMarker parkMarker, MarkerOptions markerOptions) {
			
			// An item with any removal vote starts grey, and one with zero votes starts with the
			// normal icon.
			if (isMarkerUnverified(parkMarker))
				markerOptions.icon(greyMarkerIcon);
			else
				markerOptions.icon(markerIcon);
        }
						
		
		/** 
		 * Forwards camera changes to the map drag listener, if it has been set
		 * 
		 * @param cameraPosition the position of the camera view on the map
		 * 
		 * @see GoogleMap.OnCameraChangeListener
		 * @see CameraPosition
		 */
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			if (mapState != null)
				mapState.onCameraChange();
			
		}
	}


	/** 
	 * Called when the map is touched; clears the selected spot and the search text.
	 *
	 * @param point the touched location on the map
	 */
	@Override
	public void onMapClick(LatLng point) {
		clearSelectedSpot();
		searchHelper.removeAutoCompleteText();
	}

	private void clearSelectedSpot(){
		if (selectedMarker != null){
			try{
				if (unVerifiedMarkerSelected)
					selectedMarker.marker.setIcon(greyMarkerIcon);
				else
					selectedMarker.marker.setIcon(markerIcon);	
			} catch (Exception p_err){
				selectedMarker = null;
			}
		}
		// The flag is reset after the icon is restored, because the restore step reads it.
		unVerifiedMarkerSelected = false;
		topLay.setVisibility(View.INVISIBLE);
		selectedMarker = null;
	}
	
	/**
	 * The helper method used send the http request to the server and get the data from it

	 * @param url the url of the service to call
	 * @param jsonParam the json input required by the service.
	 * @return the response String
	 */
	private String getJSONFromUrl(String url, String jsonParam) {
		String jsonData = null;
		try {
			HttpResponse httpResponse = HTTPUtils.getHttpPostResponse(url, jsonParam, null, null);
			// Checks if the response is ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
				jsonData = HTTPUtils.getBodyFromResponse(httpResponse);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// null is returned for any non-200 status or request exception, and callers must treat it
		// as no data.
		return jsonData;
	}

	/** 
	 * Initialize the contents of the Activity's options menu. You 
	 * should place your menu items in to menu. 
	 * This is only called once, the first time the options menu is displayed. 
	 *
	 * @param menu The menu used to inflate the options menu.
     * @param inflater The MenuInflater used to inflate the options menu.
	 * @see MenuItem
	 * @see Menu
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_menu, menu);
    }

	
	/** 
	* This hook is called whenever an item in your options menu is selected.	 
	* @param item The menu item that was selected.
	*		
	* @return boolean Return false to allow normal menu processing to
     *         proceed, true to consume it here.
   	   
   	 * @see MenuItem
   	 * @see Menu
   	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// Handle item selection
		switch (item.getItemId()) {
        case R.id.action_search:
        	// Opening or closing search first drops the current selection and the voting bar.
        	clearSelectedSpot();
        	// The first press shows the field, and a press while it is visible calls
        	// removeAutoCompleteText instead.
        	if (autoComplTxtView.getVisibility()==View.INVISIBLE){
        		autoComplTxtView.setSelected(true);
        		autoComplTxtView.setVisibility(View.VISIBLE);
        	} else
            	searchHelper.removeAutoCompleteText();
            break;
      	default:
      		retVal = super.onOptionsItemSelected(item);
            break;
		}
		return retVal;
	}
	
	
	

}
