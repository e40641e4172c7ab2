/*
 * Stand-in for the BitmapDescriptor of the Google Maps Android API: a marker image, from a
 * drawable resource or a bitmap. Two descriptors of the same resource are equal.
 */
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * The real descriptor has no such getter; here the resource is decoded on the first call and
     * the bitmap kept.
     */
    public Bitmap getBitmap(Resources resources) {
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, resourceId);
        }
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && (o == this
                || resourceId != 0 && ((BitmapDescriptor) o).resourceId == resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId != 0 ? resourceId : System.identityHashCode(this);
    }
}
