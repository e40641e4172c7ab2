/*
 * A FrameLayout that reports touch-down and touch-up to one listener before the normal dispatch. A
 * map can be wrapped in it so that drags can be seen.
 */
package com.garlabex.parkabled.menu.fragments.helper;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapLayout extends FrameLayout {
    private OnTouchListener onTouchListener;

    public MapLayout(Context context) {
        super(context);
    }

    public void setTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only DOWN and UP are reported. MOVE and CANCEL pass through silently. The event still
        // reaches the children, so the map's own gestures keep working.
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                onTouchListener.onActionDown();
                break;

            case MotionEvent.ACTION_UP:
                onTouchListener.onActionUp();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    public interface OnTouchListener {
        void onActionDown();

        void onActionUp();
    }

}
