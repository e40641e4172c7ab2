/*
 * Tests the parking spots of the main map against the test server's spot store. It covers which
 * spots get markers and with which icons, how markers follow camera moves and server changes,
 * selecting and voting on a spot, adding a spot and sending a report with a photo. The tests edit
 * server.spots directly and then drag the map so the app fetches again. They find a marker by
 * comparing its position with the coordinates stored for a spot id. Markers do not appear at once
 * after a launch or a drag, so most checks are conditions passed to waitUntil.
 */
package com.garlabex.parkabled;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.garlabex.parkabled.menu.fragments.LoginFragment;
import com.garlabex.parkabled.menu.fragments.MainMapFragment;
import com.garlabex.parkabled.menu.fragments.NewParkingFragment;
import com.garlabex.parkabled.menu.fragments.ReportFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

public class SpotTest extends AppTestBase {

    /**
     * Reads the exact doubles the server holds for the spot, so that marker() can match positions
     * with equals.
     */
    private LatLng position(String spotId) {
        JsonObject coordinates = server.spots.get(spotId).getAsJsonObject("coordinates");
        return new LatLng(coordinates.get("latitude").getAsDouble(), coordinates.get("longitude").getAsDouble());
    }

    /** The marker of a spot on the main map, or null. */
    private Marker marker(String spotId) {
        // Matching is by exact position, so a spot that is drawn inside a cluster has no marker of
        // its own and gives null.
        for (Marker marker : mainMap().getMarkers()) {
            if (marker.getPosition().equals(position(spotId))) {
                return marker;
            }
        }
        return null;
    }

    private void openMapWithSpots() throws Exception {
        launch();
        waitForSpots();
    }

    private void waitForSpots() throws Exception {
        waitUntil("the spots within 5 km", new Callable<Boolean>() {
            public Boolean call() {
                // Five is the count expected for the server's starting spots around the launch
                // position; spot 6 stays off the map (see openTheMap).
                return mainMap().getMarkers().size() == 5;
            }
        });
    }

    private void tapMarker(String spotId) {
        // The anchor point is the bottom edge of the marker's box, which Rect.contains leaves out,
        // so the tap goes 5 pixels higher to land inside the icon.
        Point point = mainMap().getProjection().toScreenLocation(position(spotId));
        tap(view(R.id.map), point.x, point.y - 5);
    }

    private void assertIcon(int drawable, String spotId) {
        assertEquals(BitmapDescriptorFactory.fromResource(drawable), marker(spotId).getIcon());
    }

    @Test
    public void openTheMap() throws Exception {
        openMapWithSpots();
        assertIcon(R.drawable.parking_marker, "1");
        assertIcon(R.drawable.parking_unverified, "2");
        assertIcon(R.drawable.parking_unverified, "4");
        // Swords is 13 km away
        assertNull(marker("6"));
    }

    /** A spot put on the server, as it keeps them. */
    private void addSpot(int id, double latitude, double longitude, String votes) {
        // The name becomes "<id>, Dame Lane, Dublin" with one location and a deletion total of 3,
        // so votes of "3" make the spot count as deleted (see ParkingMarkerTest).
        server.spots.put(String.valueOf(id), JsonParser.parseString("{\"id\": \"" + id + "\", \"coordinates\":"
                + " {\"latitude\": " + latitude + ", \"longitude\": " + longitude + "}, \"metadata\": {\"NAME\":"
                + " \"" + id + ", Dame Lane, Dublin\", \"NUM_OF_LOCATIONS\": \"1\", \"REMOVAL_VOTES\": \"" + votes + "\","
                + " \"TOTAL_REMOVAL_VOTES_TO_DELETE\": \"3\"}}").getAsJsonObject());
    }

    @Test
    public void openTheMapAgainInARecreatedActivity() throws Exception {
        // Robolectric's setup() takes the activity through create, start, resume and visible, as a
        // launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitForSpots();
        // recreate() replaces the activity as a configuration change does, so the field must be
        // read again from the controller.
        controller.recreate();
        activity = controller.get();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MainMapFragment) {
                // The map screen must be attached to the new activity and not left on the
                // destroyed one, and its own MapFragment's map must load the five spots again.
                assertSame(activity, fragment.getView().getContext());
                final GoogleMap map = ((MapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
                waitUntil("the spots on the new map", new Callable<Boolean>() {
                    public Boolean call() {
                        return map.getMarkers().size() == 5;
                    }
                });
            }
        }
    }

    @Test
    public void moveTheMap() throws Exception {
        openMapWithSpots();
        // With REMOVAL_VOTES at 3, spot 5 is expected to drop out after the next fetch. New spot 7
        // takes its place, so the count stays at five.
        server.spots.get("5").getAsJsonObject("metadata").addProperty("REMOVAL_VOTES", "3");
        addSpot(7, 53.3445, -6.2660, "0");
        // A 30-pixel horizontal drag moves the camera, which makes the app fetch the spots of the
        // new region.
        drag(view(R.id.map), 100, 200, 130, 200);
        waitUntil("the spots of the new region", new Callable<Boolean>() {
            public Boolean call() {
                return marker("7") != null && marker("5") == null;
            }
        });
        assertEquals(5, mainMap().getMarkers().size());
    }

    @Test
    public void moveTheMapWithAChangedSpotInACluster() throws Exception {
        // Five spots 0.00001 degrees of latitude apart, from 53.34611 to 53.34615, are close
        // enough to share one cluster marker. Six markers are expected: the usual five plus the
        // cluster.
        for (int id = 11; id <= 15; id++) {
            addSpot(id, 53.3460 + id * 0.00001, -6.2660, "0");
        }
        launch();
        waitUntil("the spots and the cluster", new Callable<Boolean>() {
            public Boolean call() {
                return mainMap().getMarkers().size() == 6;
            }
        });
        // 11 to 15 are one cluster: 13 has no marker of its own
        assertNull(marker("13"));
        // A clustered spot changes on the server. Its new state must be kept after the refetch
        // even though it has no marker of its own yet.
        server.spots.get("13").getAsJsonObject("metadata").addProperty("REMOVAL_VOTES", "1");
        // 7 shows when the answer has been merged
        addSpot(7, 53.3445, -6.2660, "0");
        drag(view(R.id.map), 100, 200, 130, 200);
        waitUntil("the spots of the new region", new Callable<Boolean>() {
            public Boolean call() {
                return marker("7") != null;
            }
        });
        // At zoom 21 the 0.00001-degree spacing is wide enough for spot 13 to leave the cluster.
        mainMap().moveCamera(CameraUpdateFactory.newLatLngZoom(position("13"), 21));
        waitUntil("the spot out of its cluster", new Callable<Boolean>() {
            public Boolean call() {
                return marker("13") != null;
            }
        });
        // The icon must show the state merged after the drag, not the state the spot had when the
        // cluster formed.
        assertIcon(R.drawable.parking_unverified, "13");
    }

    @Test
    public void selectASpot() throws Exception {
        openMapWithSpots();
        tapMarker("5");
        assertIcon(R.drawable.parking_select, "5");
        // The leading space is left after ParkingMarker drops the text before the name's first
        // comma.
        assertEquals(" Temple Bar, Dublin", marker("5").getTitle());
        assertEquals("Total spaces: 1", marker("5").getSnippet());
        assertEquals(View.VISIBLE, view(R.id.mi_top).getVisibility());

        // Selecting another spot gives 5 its own icon back and moves the selection icon to 3. For
        // spot 3 the panel mi_top stays hidden.
        tapMarker("3");
        assertIcon(R.drawable.parking_select, "3");
        assertIcon(R.drawable.parking_unverified, "5");
        assertEquals(View.INVISIBLE, view(R.id.mi_top).getVisibility());

        // A tap at (10, 10) hits no marker, so it is a map click that ends the selection and
        // restores 3's normal icon.
        tap(view(R.id.map), 10, 10);
        assertIcon(R.drawable.parking_marker, "3");
    }

    private String votes(String spotId) {
        return server.spots.get(spotId).getAsJsonObject("metadata").get("REMOVAL_VOTES").getAsString();
    }

    @Test
    public void vote() throws Exception {
        launchLoggedIn();
        waitForSpots();
        tapMarker("5");
        click(R.id.mi_vote_btn);
        AlertDialog confirm = alert();
        assertEquals("Are you sure that this parking spot exists?", message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog sent = alert();
        assertEquals("Information sent successfully.", message(sent));
        press(sent, AlertDialog.BUTTON_POSITIVE);
        // Confirming that the spot exists leaves REMOVAL_VOTES at 0; only the delete vote below
        // raises it.
        assertEquals("0", votes("5"));

        click(R.id.mi_delete_btn);
        confirm = alert();
        assertEquals("Are you sure that this parking spot does not exist?", message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // The second alert is the notice that the information was sent, as above.
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", votes("5"));

        click(R.id.mi_ignore_btn);
        assertEquals(View.INVISIBLE, view(R.id.mi_top).getVisibility());
    }

    @Test
    public void voteLoggedOutLeadsToLogin() throws Exception {
        // The account exists only on the server and the app starts logged out, so the delete vote
        // ends in the relogin alert. Logging in with the same name and password then returns to
        // the main map.
        registerOnServer("alice", "secret", "alice@example.com");
        openMapWithSpots();
        tapMarker("5");
        click(R.id.mi_delete_btn);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog relogin = alert();
        assertEquals(string(R.string.relogin), message(relogin));
        press(relogin, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(screen(LoginFragment.class));
        assertEquals("1", votes("5"));

        type(R.id.login_username, "alice");
        type(R.id.login_pwd, "secret");
        click(R.id.save_login);
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.app_name), title());
        assertNotNull(screen(MainMapFragment.class));
    }

    @Test
    public void addAParkingSpot() throws Exception {
        launchLoggedIn();
        waitForSpots();
        select(4);
        // opened again, the screen still waits for one GPS fix only, and the fix ends the wait
        select(0);
        select(4);
        // Robolectric's ShadowLocationManager records the listeners the screen registers and can
        // deliver a fix to them.
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, locations.getLocationUpdateListeners().size());
        locations.simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        type(R.id.newpark_loc_name, "4, Parliament Street, Dublin");
        type(R.id.newpark_prk_num, "2");
        // A name and a count are not enough; saving stays disabled until a position is picked on
        // the map.
        assertFalse(view(R.id.save_newpark).isEnabled());

        GoogleMap map = map(NewParkingFragment.class, R.id.map_newpark);
        // The expected position is taken from the same pixel through the map's projection before
        // the long press, so it must equal what the server stores for the new spot 7.
        LatLng pressed = map.getProjection().fromScreenLocation(new Point(180, 150));
        longPress(view(R.id.map_newpark), 180, 150);
        assertEquals(1, map.getMarkers().size());
        assertTrue(view(R.id.save_newpark).isEnabled());

        click(R.id.save_newpark);
        AlertDialog alert = alert();
        assertEquals(string(R.string.add_new_parking_spot_success), message(alert));
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.app_name), title());
        assertEquals(pressed, position("7"));
        assertEquals("4, Parliament Street, Dublin",
                server.spots.get("7").getAsJsonObject("metadata").get("NAME").getAsString());

        // Only a fetch after a camera move brings the new spot onto the main map, where it must
        // show as unverified.
        drag(view(R.id.map), 100, 200, 140, 200);
        waitUntil("the new spot on the map", new Callable<Boolean>() {
            public Boolean call() {
                return marker("7") != null;
            }
        });
        assertIcon(R.drawable.parking_unverified, "7");
    }

    /** Fills the report, takes the photo as a camera app would, and sends it. */
    private byte[] sendReport() throws Exception {
        launchLoggedIn();
        select(5);
        type(R.id.rep_loc_name, "Dame Street");
        type(R.id.editText_comments, "Car without a permit");
        // The location is picked but the photo is still missing, so saving stays off.
        longPress(view(R.id.map_report), 160, 150);
        assertFalse(view(R.id.save_rep).isEnabled());

        click(R.id.photo_rep);
        // Robolectric records the startActivityForResult call instead of starting a camera, and
        // the intent carries the Uri where the app expects the picture.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        byte[] photo;
        // Any bytes can serve as the photo; the drawable's raw bytes let the upload be compared
        // byte for byte later.
        try (InputStream image = activity.getResources().openRawResource(R.drawable.parking_select)) {
            photo = image.readAllBytes();
        }
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            out.write(photo);
        }
        // The result is delivered only after the file is written, so the app finds the picture at
        // its output path.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
        idle(100);
        assertTrue(view(R.id.save_rep).isEnabled());

        click(R.id.save_rep);
        // The report reaches the server only after a delay, so the test waits until the server's
        // report list is no longer empty.
        waitUntil("the report on the server", new Callable<Boolean>() {
            public Boolean call() {
                return !server.reports.isEmpty();
            }
        });
        assertEquals("Car without a permit", server.reports.get(0).get("comments").getAsString());
        return photo;
    }

    @Test
    public void reportAViolation() throws Exception {
        byte[] photo = sendReport();
        // The server must have received exactly the bytes written at the camera's output path.
        assertArrayEquals(photo, server.photos.get(0));
        AlertDialog alert = alert();
        assertEquals("The report was sent. Share the photo on Facebook?", message(alert));
        // Declining the Facebook share returns to the main screen and removes the report screen.
        press(alert, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(string(R.string.app_name), title());
        assertNull(screen(ReportFragment.class));
    }

    @Test
    public void shareAReportWithoutFacebook() throws Exception {
        sendReport();
        // Accepting the share with no Facebook app gives the error alert, and the app still goes
        // back to the main screen.
        press(alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(string(R.string.facebook_err_msg), message(alert()));
        assertEquals(string(R.string.app_name), title());
    }
}
