/*
 * onCreateView puts the map's own view inside a new MapLayout and returns that layout, and
 * setTouchListener hands a listener to the layout. setTouchListener must therefore run after
 * onCreateView, because mapLayout is null before then.
 */
package com.garlabex.parkabled.menu.fragments.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;

/**
 * A map fragment whose view is wrapped in a MapLayout, so that a listener sees the raw touches on
 * the map.
 */
public class MapFragmentWrapper extends MapFragment {

    private MapLayout mapLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapLayout = new MapLayout(getActivity());
        mapLayout.addView(super.onCreateView(inflater, container, savedInstanceState));
        return mapLayout;
    }

    public void setTouchListener(MapLayout.OnTouchListener onTouchListener) {
        mapLayout.setTouchListener(onTouchListener);
    }
}
