/*
 * Stand-in for Google Maps' BitmapDescriptor (the real library is not available here): a marker
 * icon, kept as the bitmap it was made from (null for a drawable resource). Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(final Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
