/*
 * Stand-in for Google Maps' BitmapDescriptor (the real library is not available here): a marker
 * icon, kept as the bitmap or the drawable resource id it was made from. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;
    final int resourceId;

    BitmapDescriptor(final Bitmap bitmap, final int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }
}
