/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the real library is not available
 * here). Play services count as present (SUCCESS) unless a test says otherwise with
 * setAvailability.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private static int availability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    /**
     * For tests: the code isGooglePlayServicesAvailable answers from now on. It is static, so a
     * test that changes it sets it back to ConnectionResult.SUCCESS when done.
     */
    public static void setAvailability(final int resultCode) {
        availability = resultCode;
    }

    public static int isGooglePlayServicesAvailable(final Context context) {
        // The context is not looked at; the real method checks the Play services installed on the
        // device.
        return availability;
    }

    /**
     * A dialog telling the user what to do for the codes a user can fix (missing, too old,
     * disabled); null for any other code. requestCode is not used: the dialog only informs.
     */
    public static Dialog getErrorDialog(final int errorCode, final Activity activity, final int requestCode) {
        final String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                message = "This app needs Google Play services. Please install it.";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                message = "This app needs a newer version of Google Play services. Please update it.";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                message = "This app needs Google Play services. Please enable it.";
                break;
            default:
                return null;
        }
        // Unlike here, the real dialog's button starts installing, updating or enabling the
        // services.
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
