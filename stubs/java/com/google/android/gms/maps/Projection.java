/*
 * Stand-in for Google Maps' Projection (the real library is not available here): the region the
 * map showed when GoogleMap.getProjection was called.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * There are no screen-point conversions here, unlike the real class.
 */
public final class Projection {

    private final VisibleRegion visibleRegion;

    Projection(final VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
