/*
 * Stand-in for the MapFragment of the Google Maps Android API: its view is the map, and getMap()
 * is that view's GoogleMap once the view is created.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(getActivity());
        map = view.map;
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
