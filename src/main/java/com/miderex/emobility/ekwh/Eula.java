/*
 * Shows a one-time licence dialog until the user accepts it, and stores acceptance as a boolean in
 * the private "eula" preferences. The dialog text comes from an asset named by the device
 * language, with the plain "EULA" asset used when no localized one exists. Accepting saves the
 * flag and, if the activity implements OnEulaAgreedTo, calls it back. Refusing or cancelling
 * finishes the activity.
 */
package com.miderex.emobility.ekwh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Eula {

    /**
     * Callers that implement this learn when the user accepts, since show returns before the user
     * answers.
     */
    interface OnEulaAgreedTo {
        void onEulaAgreedTo();
    }

    private static final String PREFERENCES_EULA = "eula";

    /**
     * Acceptance is stored under this exact key, so renaming it makes every user accept again.
     */
    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted.april.2016";

    private static final String ASSET_EULA = "EULA";

    /**
     * Returns true if already accepted. Returns false after opening the dialog, and the caller
     * must then wait for the callback.
     */
    public static boolean show(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
        if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.EULA_TITLE);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.EULA_ACCEPT, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    accept(preferences);
                    if (activity instanceof OnEulaAgreedTo) {
                        ((OnEulaAgreedTo) activity).onEulaAgreedTo();
                    }
                }
            });
            builder.setNegativeButton(R.string.EULA_REFUSE, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    refuse(activity);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling, e.g. with the back button, counts as refusal, so the user cannot
                    // dismiss the dialog and keep using the activity.
                    refuse(activity);
                }
            });
            builder.setMessage(readEula(activity));
            builder.create().show();
            return false;
        }
        return true;
    }

    private static void accept(SharedPreferences preferences) {
        // commit writes at once, so the flag is saved before the callback runs.
        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    }

    private static void refuse(Activity activity) {
        activity.finish();
    }

    private static String getEulaAsset(Activity activity) {
        // For a German locale this gives "EULA-de".
        return ASSET_EULA + "-" + activity.getResources().getConfiguration().locale.getLanguage();
    }

    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        try {
            String eulaAssetName = Eula.getEulaAsset(activity);
            InputStream eulaInputStream;
            try {
                eulaInputStream = activity.getAssets().open(eulaAssetName);
            } catch (IOException e) {
                // If the fallback is also missing, its IOException reaches the outer catch and the
                // dialog shows empty text.
                eulaInputStream = activity.getAssets().open(ASSET_EULA);
                Log.w(Constants.TAG, "EULA: " + eulaAssetName + " not found");
            }
            in = new BufferedReader(new InputStreamReader(eulaInputStream));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // Every line, the last one too, ends with a newline.
                builder.append(line).append('\n');
            }
            return builder;
        } catch (IOException e) {
            return "";
        } finally {
            // in is still null if neither asset opened; closeStream checks for that.
            Eula.closeStream(in);
        }
    }

    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

}
