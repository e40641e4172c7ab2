/*
 * Keeps the attaching activity's Resources in a protected field, so subclass screens can read
 * strings and other resources whenever they are attached.
 */
package com.garlabex.parkabled.menu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;

/**
 * Base of the screens that MainActivity shows. The resources are taken when the fragment is
 * attached, so they are there in onCreateView.
 */
public class BaseFragment extends Fragment {

    protected Resources resources;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        resources = activity.getResources();
    }
}
