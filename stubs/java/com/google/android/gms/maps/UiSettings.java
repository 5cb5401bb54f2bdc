/*
 * Stand-in for Google Maps' UiSettings (the real library is not available here): the map's
 * controls and gestures. Only the my-location button is remembered (GoogleMap's test click
 * checks it); the map has no other controls or gestures, so those settings are not kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(final boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    /**
     * Ignored in this stub, unlike Google Maps, where this shows or hides the zoom buttons.
     */
    public void setZoomControlsEnabled(final boolean enabled) {
    }

    public void setZoomGesturesEnabled(final boolean enabled) {
    }

    public void setRotateGesturesEnabled(final boolean enabled) {
    }

    public void setTiltGesturesEnabled(final boolean enabled) {
    }
}
