/*
 * Stand-in for the VisibleRegion of the Google Maps Android API: the bounds the map view shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    /**
     * The real class also carries the four corner points.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
