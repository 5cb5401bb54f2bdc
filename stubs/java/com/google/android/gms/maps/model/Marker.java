/*
 * Stand-in for Google Maps' Marker (the real library is not available here). Made only by
 * GoogleMap.addMarker, from a copy of the options at that moment (the icon is kept, not drawn);
 * its id ("m0", "m1", ...) is unique on its map. Equal only to itself.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final String id;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    /**
     * For GoogleMap.addMarker only.
     */
    public Marker(final GoogleMap map, final String id, final MarkerOptions options) {
        this.map = map;
        this.id = id;
        // A null position is kept as it is here, unlike Google Maps, where addMarker throws if no
        // position was set.
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * For tests (reading markers).
     */
    public String getTitle() {
        return title;
    }

    /**
     * For tests (reading markers): the icon's bitmap, or null for a resource or the default icon.
     */
    public Bitmap getIcon() {
        return icon == null ? null : icon.bitmap;
    }

    /**
     * The map asks its info window adapter for this marker's window; see GoogleMap.getInfoWindow.
     */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }
}
