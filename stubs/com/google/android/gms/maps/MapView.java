/*
 * Stand-in for the map view of the Google Maps Android API: draws the markers of its GoogleMap on a
 * plain background and turns touches into taps, long presses and drags. It reports the map loaded
 * once it is first laid out.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Package-private, and without the lifecycle methods (onCreate, onResume and so on) that the
 * public MapView needs forwarded to it.
 */
class MapView extends View {

    final GoogleMap map = new GoogleMap(this);
    private final GestureDetector gestureDetector;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean loaded;

    MapView(Context context) {
        super(context);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.onTap((int) e.getX(), (int) e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress((int) e.getX(), (int) e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.onDrag(distanceX, distanceY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && right > left) {
            loaded = true;
            post(new Runnable() {
                @Override
                public void run() {
                    map.onLoaded();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(232, 228, 216));
        Projection projection = map.getProjection();
        for (Marker marker : map.markers) {
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(getResources()) : null;
            if (icon != null) {
                canvas.drawBitmap(icon, null, map.markerBounds(projection, marker), null);
            }
        }
        Marker shown = map.infoWindowMarker;
        if (shown != null && shown.getTitle() != null) {
            Rect bounds = map.markerBounds(projection, shown);
            // Title and snippet are drawn as bare text above the marker, where the Maps API shows
            // them in an info window bubble.
            canvas.drawText(shown.getTitle(), bounds.left, bounds.top - 2 * textPaint.getTextSize(), textPaint);
            if (shown.getSnippet() != null) {
                canvas.drawText(shown.getSnippet(), bounds.left, bounds.top - textPaint.getTextSize() / 2, textPaint);
            }
        }
    }
}
