/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (the real library is not available here).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(final Bitmap image) {
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor fromResource(final int resourceId) {
        // The resource id is ignored here, unlike Google Maps, which uses that image as the icon.
        return new BitmapDescriptor(null);
    }
}
