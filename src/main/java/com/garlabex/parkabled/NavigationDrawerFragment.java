/*
 * Shows a six-row drawer list and turns each tap into selectItem, which closes the drawer and
 * reports the row position to the holding activity. The activity must implement
 * NavigationDrawerCallbacks, because onAttach casts it, and it must be a MainActivity, because the
 * adapter asks it for the login state. Until setUp hands over the DrawerLayout and the drawer
 * view, closeDrawer does nothing and isDrawerOpen returns false.
 */
package com.garlabex.parkabled;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The navigation drawer. Its list position is the screen position that MainActivity switches to:
 * 0 the map, then title_section1 to title_section5.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity that holds the drawer.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Register and Log in are enabled only while logged out, Log out only while logged in, so the
	 * activity calls notifyDataSetChanged when that changes.
	 */
	public ArrayAdapter<String> itemAdapter;

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement the interface makes this cast throw
		// ClassCastException at attach time.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onAttach has already set mCallbacks here, but setUp has not run yet, so the
		// selectItem(0) below only reports position 0 and closes nothing.
		super.onCreate(savedInstanceState);
		// The app opens on the map.
		selectItem(0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ListView drawerListView = (ListView) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		// The array order fixes the positions: 0 is the app name, then sections 1 to 5. isEnabled
		// below depends on positions 1, 2 and 3 keeping their place.
		itemAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, new String[]{
						getString(R.string.app_name),
						getString(R.string.title_section1),
						getString(R.string.title_section2),
						getString(R.string.title_section3),
						getString(R.string.title_section4),
						getString(R.string.title_section5)}) {

			@Override
			public boolean areAllItemsEnabled() {
				// Returning false makes the ListView ask isEnabled for each row instead of
				// treating every row as tappable.
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				// The login state is read again on every call, so the rows change only when the
				// list asks again, such as after notifyDataSetChanged.
				boolean loggedIn = ((MainActivity) getActivity()).isUserLoggedin();
				// Example: when logged in, rows 1 and 2 are disabled and row 3 is enabled; when
				// logged out it is the reverse. Rows 0, 4 and 5 are always enabled.
				if (position == 1 || position == 2) {
					return !loggedIn;
				} else if (position == 3) {
					return loggedIn;
				}
				return true;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Gives the row view the same enabled state the list uses, so a disabled row also
				// looks disabled.
				view.setEnabled(isEnabled(position));
				return view;
			}
		};
		drawerListView.setAdapter(itemAdapter);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return drawerListView;
	}

	/**
	 * The view found by fragmentId is the drawer that closeDrawer and isDrawerOpen pass to the
	 * DrawerLayout.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
	}

	private void selectItem(int position) {
		closeDrawer();
		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	public void closeDrawer() {
		// mDrawerLayout stays null until setUp has run.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}
}
