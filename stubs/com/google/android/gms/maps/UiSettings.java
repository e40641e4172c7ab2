/*
 * Stand-in for the UiSettings of the Google Maps Android API. The stand-in map has no toolbar.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * Does nothing here; the real call shows or hides the map toolbar.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
