/*
 * Tests the map's search field in the running app. The first test types queries and waits until
 * the autocomplete lists the expected number of places. It then picks a suggestion, checks that
 * the camera moves to it, and checks that a tap on the map clears and hides the field. The second
 * test checks that the search action on the new-parking screen swaps the field with that screen's
 * message.
 */
package com.garlabex.parkabled;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.garlabex.parkabled.menu.fragments.NewParkingFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends AppTestBase {

    /** Types into the search field and waits for the places listed. */
    private void search(final AutoCompleteTextView field, String text, final int places) throws Exception {
        field.requestFocus();
        field.setText(text);
        waitUntil("the places listed", new Callable<Boolean>() {
            public Boolean call() {
                // The popup must be showing exactly when places is above zero, so a query with no
                // match, such as Cork below, also waits for the popup to close.
                return field.getAdapter().getCount() == places && field.isPopupShowing() == places > 0;
            }
        });
    }

    @Test
    public void searchAPlace() throws Exception {
        launch();
        AutoCompleteTextView field = view(R.id.auto_search);
        clickAction(R.id.action_search);
        assertEquals(View.VISIBLE, field.getVisibility());

        search(field, "DUBLIN c", 1);
        // The suggestions sit in a popup window outside the activity's views, so the list is
        // reached through Robolectric's shadow of the application.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Dublin Castle, Dame Street, Dublin, Ireland", field.getText().toString());
        waitUntil("the camera on the place", new Callable<Boolean>() {
            public Boolean call() {
                return mainMap().getCameraPosition().equals(new CameraPosition(new LatLng(53.3429, -6.2674), 16));
            }
        });

        search(field, "Dublin", 5);
        search(field, "Cork", 0);
        // Later searches that list places without one being picked must leave the camera where the
        // picked castle put it.
        assertEquals(new LatLng(53.3429, -6.2674), mainMap().getCameraPosition().target);

        // A tap at (10, 300) on the map, away from any marker, must clear the query and hide the
        // field.
        tap(view(R.id.map), 10, 300);
        assertEquals("", field.getText().toString());
        assertEquals(View.INVISIBLE, field.getVisibility());
    }

    @Test
    public void newParkingScreenTogglesTheSearch() throws Exception {
        launchLoggedIn();
        // Menu entry 4 is the new-parking screen, looked up on the next line.
        select(4);
        View field = screen(NewParkingFragment.class).getView().findViewById(R.id.auto_search);
        clickAction(R.id.action_search);
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.new_park_msg).getVisibility());
        clickAction(R.id.action_search);
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.new_park_msg).getVisibility());
    }
}
