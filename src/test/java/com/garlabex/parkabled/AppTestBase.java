/*
 * Base class for the Robolectric tests of MainActivity. Before each test it starts a BackendServer
 * and points HTTPUtils at it through SERVER_PROPERTY; after each test it stops the server and
 * clears the property. The helpers launch the activity and then act on it as a user would: typing,
 * clicking, tapping drawer rows, touching views and pressing alert buttons. Each helper afterwards
 * lets the paused main looper run, so the UI settles before the next assertion. waitUntil and
 * alert also give background threads real time to finish network work.
 */
package com.garlabex.parkabled;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewRootImpl;
import android.widget.ListView;
import android.widget.TextView;

import com.garlabex.parkabled.json.newdata.RegisterJSON;
import com.garlabex.parkabled.menu.fragments.MainMapFragment;
import com.garlabex.parkabled.utils.Constants;
import com.garlabex.parkabled.utils.HTTPUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendServer;

/**
 * Starts the stand-in server, points the app at it, and works the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer(0);
        server.start();
        // Set before any launch, so the app's first requests already go to this server with their
        // own paths and queries.
        System.setProperty(HTTPUtils.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so that the next test, or other code, no longer reaches this server.
        System.clearProperty(HTTPUtils.SERVER_PROPERTY);
    }

    /** Starts the app from the manifest's launcher intent, as a phone does. */
    protected MainActivity launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Uses the launcher intent, which carries the component that launch(Intent) reads.
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    protected MainActivity launch(Intent intent) throws Exception {
        // The activity class comes from the intent's component, so the intent must name one
        // explicitly.
        Class<MainActivity> type = (Class<MainActivity>) Class.forName(intent.getComponent().getClassName());
        // As on a phone, the window manager shows the started activity's window and focuses it.
        activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        ((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        // Gives the main looper 200 ms, so the first screen is in place before the test acts.
        idle(200);
        return activity;
    }

    /** Lets the main looper run for the given time. */
    protected static void idle(long millis) {
        // Advances the main looper's clock, running every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper and waits for background work until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds of real time. Each round runs 20 ms of looper time and then
        // sleeps 10 ms, so background threads can finish. The condition is checked first, so a
        // condition that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            idle(20);
            Thread.sleep(10);
        }
    }

    /** The alert that the app shows next, waited for. */
    protected static AlertDialog alert() throws Exception {
        waitUntil("an alert", new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog is an AlertDialog subclass, so progress dialogs are skipped to
                // wait for the message alert.
                return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses a button of the alert. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets the button's click handling and any screen change run before returning.
        idle(100);
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected String title() {
        return activity.getActionBar().getTitle().toString();
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * setText fires the field's text watchers, so listeners see the change as they would when the
     * user types.
     */
    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected void click(int id) {
        view(id).performClick();
        idle(100);
    }

    /** Taps an item of the drawer's list. */
    protected void select(int position) {
        ListView list = (ListView) view(R.id.navigation_drawer);
        // Builds the row view through the adapter, then clicks it as if the user had tapped that
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(100);
    }

    protected void clickAction(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle(100);
    }

    /** The screen of that type that is shown. */
    protected <T extends Fragment> T screen(Class<T> type) {
        // Returns only a visible fragment of that type, the first one found, or null when none is
        // shown.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The map of the given map fragment id on the screen shown. */
    protected GoogleMap map(Class<? extends Fragment> screenType, int mapId) {
        // Looks the map fragment up in the screen's child fragment manager; screen returns null
        // when no fragment of that type is visible.
        return ((MapFragment) screen(screenType).getChildFragmentManager().findFragmentById(mapId)).getMap();
    }

    protected GoogleMap mainMap() {
        return map(MainMapFragment.class, R.id.map);
    }

    protected static void touch(View view, int action, long downTime, float x, float y) {
        // The event is recycled after dispatch, so one touch call makes exactly one event.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected static void tap(View view, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, downTime, x, y);
        touch(view, MotionEvent.ACTION_UP, downTime, x, y);
        idle(100);
    }

    protected static void longPress(View view, float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, downTime, x, y);
        // Holds the press for long-press timeout plus tap timeout plus 100 ms of looper time, so
        // the long-press callback fires before the release.
        idle(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
        touch(view, MotionEvent.ACTION_UP, downTime, x, y);
        idle(100);
    }

    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, downTime, fromX, fromY);
        // Ten moves, 10 ms apart, along a straight line. Example: from (0, 0) to (100, 50), step 3
        // is at (30, 15).
        for (int step = 1; step <= 10; step++) {
            idle(10);
            touch(view, MotionEvent.ACTION_MOVE, downTime,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10);
        }
        touch(view, MotionEvent.ACTION_UP, downTime, toX, toY);
        idle(100);
    }

    /** A user made on the server, as the app's register request makes one. */
    protected void registerOnServer(String username, String password, String email) throws Exception {
        // No file, so the user is sent as a plain JSON body.
        HTTPUtils.getHttpPostResponse(Constants.REGISTER_SERVICE_URL,
                new RegisterJSON(username, password, email).getJSONString(), null, null);
    }

    /** Starts the app logged in as alice, a user on the server. */
    protected void launchLoggedIn() throws Exception {
        registerOnServer("alice", "secret", "alice@example.com");
        launch();
        logIn("alice", "secret");
    }

    /** Logs in through the login screen and closes the success alert. */
    protected void logIn(String username, String password) throws Exception {
        select(2);
        type(R.id.login_username, username);
        type(R.id.login_pwd, password);
        click(R.id.save_login);
        // Presses the first alert whatever its message says, so callers must log in with a user
        // that exists.
        press(alert(), AlertDialog.BUTTON_POSITIVE);
    }
}
