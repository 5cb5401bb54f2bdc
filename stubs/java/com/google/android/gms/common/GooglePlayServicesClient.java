/*
 * Stand-in for Google Play services' GooglePlayServicesClient (the real library is not available
 * here): the two callback interfaces a client reports its connection through.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * The real interface also declares connect, disconnect and isConnected; this one declares none.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
