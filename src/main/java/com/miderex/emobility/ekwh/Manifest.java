/*
 * Permission name constants built from the app package: one for cloud-to-device messages and one
 * for receiving maps data.
 */
package com.miderex.emobility.ekwh;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.miderex.emobility.ekwh.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.miderex.emobility.ekwh.permission.MAPS_RECEIVE";
    }
}
