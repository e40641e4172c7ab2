/*
 * Detects when the map has stopped moving and calls the subclass's onMapStoppedMoving once per
 * stop. Touch events from the wrapper and camera-change calls feed shared flags and a single
 * restartable timer. When a finger lifts, or the camera changes with no finger down, the current
 * camera position is recorded and a 500 ms timer is restarted. If the camera still equals that
 * record when the timer fires, the map counts as stopped. Any later touch or camera change clears
 * the stopped state, so the next settle fires again.
 */
package com.garlabex.parkabled.menu.fragments.helper;

import android.app.Activity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.Timer;
import java.util.TimerTask;

public abstract class MapDragListener {
    /**
     * Quiet period in milliseconds. Every new touch-up or untouched camera change restarts it.
     */
    private static final int SETTLE_TIME = 500;

    private Timer delayTimer;
    /**
     * Snapshot compared against the live camera when the timer fires. It is reset to null when
     * movement resumes after a stop.
     */
    private CameraPosition lastCamPosition;
    /**
     * True between ACTION_DOWN and ACTION_UP. While set, camera changes do not start the settle
     * timer, so a held drag never counts as stopped.
     */
    private boolean mapTouched = false;
    /**
     * Guards stopMap so that a single settle triggers the callback only once.
     */
    private boolean mapStopped = false;

    private GoogleMap mMap;
    private Activity activity;

    public MapDragListener(GoogleMap map, MapFragmentWrapper mapFragWrapper,
                           Activity activity) {
        mMap = map;
        this.activity = activity;

        mapFragWrapper.setTouchListener(new MapLayout.OnTouchListener() {

            @Override
            public void onActionDown() {
                onActionDownOnMap();
                mapMove();

            }

            @Override
            public void onActionUp() {
                onActionUpOnMap();
                processDelayTime();
            }

        });
    }

    /**
     * Must be forwarded from the map's camera-change callback. Example: a fling keeps calling this
     * after the finger lifts, and each call restarts the 500 ms timer. The stop is reported only
     * 500 ms after the last change.
     */
    public void onCameraChange() {
        mapMove();
        if (!mapTouched)
            processDelayTime();
    }

    private void updateCamPosition() {
        // Runs on the UI thread because the map is read there. If this is already the UI thread,
        // it runs before the timer is scheduled.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                lastCamPosition = mMap.getCameraPosition();
            }
        });
    }

    private void processDelayTime() {
        updateCamPosition();
        // Only one pending check may exist. The older one is dropped, so only the latest movement
        // counts.
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer.purge();
        }
        delayTimer = new Timer();
        delayTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer fires on a background thread, so the camera is
                                    // read and the callback made on the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CameraPosition currentPosition = mMap.getCameraPosition();
                                            if (currentPosition.equals(lastCamPosition))
                                                stopMap();
                                        }
                                    });
                                }

                            }, SETTLE_TIME
        );
    }

    private synchronized void onActionUpOnMap() {
        if (mapTouched)
            mapTouched = false;
    }

    private void onActionDownOnMap() {
        // Only the first down in a gesture cancels the pending check. A repeat down while already
        // touched changes nothing.
        if (!mapTouched) {
            if (delayTimer != null) {
                delayTimer.cancel();
                delayTimer.purge();
            }
            mapTouched = true;
        }
    }

    private void mapMove() {
        // Does nothing unless a stop was already reported, so ordinary movement doesn't disturb a
        // pending timer.
        if (mapStopped) {
            if (delayTimer != null) {
                delayTimer.cancel();
                delayTimer.purge();
            }
            mapStopped = false;
            lastCamPosition = null;
        }
    }

    private void stopMap() {
        if (!mapStopped) {
            mapStopped = true;
            onMapStoppedMoving();
        }
    }

    public abstract void onMapStoppedMoving();

}
