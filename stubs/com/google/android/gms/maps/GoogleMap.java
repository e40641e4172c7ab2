/*
 * Stand-in for the Google Maps Android API of Google Play services (a renderer on a device, which
 * cannot be had here). A GoogleMap belongs to one MapView: it keeps the camera and the markers and
 * calls the app's listeners the way the host does.
 */
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /** Markers are drawn this many dp square, anchored at the middle of their bottom edge. */
    static final int MARKER_DP = 32;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    Marker infoWindowMarker;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** A snapshot of the camera and the view's size, safe to read on another thread. */
    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** Read by tests: the markers on the map, as the host draws them. */
    public List<Marker> getMarkers() {
        // The published GoogleMap has no getMarkers. This stub adds it and returns a copy, so
        // changing the returned list leaves the map's markers as they are.
        return new ArrayList<Marker>(markers);
    }

    /** Called by Marker when it changes or is removed. */
    public void onMarkerChanged(Marker marker, boolean removed) {
        if (removed) {
            markers.remove(marker);
        }
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no device location here to show.
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    void onLoaded() {
        if (mapLoadedCallback != null) {
            mapLoadedCallback.onMapLoaded();
        }
    }

    /** Where a marker is drawn, and where a tap hits it. */
    Rect markerBounds(Projection projection, Marker marker) {
        Point point = projection.toScreenLocation(marker.getPosition());
        // Every marker gets the same 32 dp square whatever size its icon has, while the Maps API
        // takes the hit area from the icon itself.
        int size = (int) (MARKER_DP * view.getResources().getDisplayMetrics().density);
        return new Rect(point.x - size / 2, point.y - size, point.x + size / 2, point.y);
    }

    /** A tap hits the topmost marker under it, or else is a click on the map. */
    void onTap(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (markerBounds(projection, marker).contains(x, y)) {
                // A listener that returns false leaves the host to show the info window.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // When the listener returns false, the Maps API also moves the camera to the
                    // marker. This stub only shows the info window and leaves the camera where it
                    // is.
                    infoWindowMarker = marker;
                    view.invalidate();
                }
                return;
            }
        }
        infoWindowMarker = null;
        view.invalidate();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    void onLongPress(int x, int y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point(x, y)));
        }
    }

    /** A drag moves the camera by the distance the finger moved. */
    void onDrag(float distanceX, float distanceY) {
        Projection projection = getProjection();
        LatLng target = projection.fromScreenLocation(new Point(
                Math.round(view.getWidth() / 2f + distanceX), Math.round(view.getHeight() / 2f + distanceY)));
        moveCamera(CameraUpdateFactory.newLatLngZoom(target, camera.zoom));
    }
}
