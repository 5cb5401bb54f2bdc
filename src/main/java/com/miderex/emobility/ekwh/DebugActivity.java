/*
 * Debug settings screen, loaded from R.xml.settings_debug, plus static helpers that read those
 * settings. Changing the base URI preference also updates BaseRequestBuilder.baseUri straight
 * away. The static getters read the default shared preferences, which is where PreferenceActivity
 * saves these values. They need no running instance of this activity.
 */
package com.miderex.emobility.ekwh;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ekwh.model.request.BaseRequestBuilder;

public final class DebugActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_debug);
        final Preference baseUri = findPreference(getString(R.string.pk_base_uri));
        // Copying into the static field makes later requests use the new URI without a restart.
        // Returning true lets the preference save the value.
        baseUri.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                BaseRequestBuilder.baseUri = newValue.toString();
                return true;
            }
        });
    }

    /**
     * If the key has never been set, the value comes from the pk_default_base_uri resource.
     */
    public static String getBaseUri(Context context) {
        String key = context.getResources().getString(R.string.pk_base_uri);
        String defaultValue = context.getResources().getString(R.string.pk_default_base_uri);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static boolean isMockConnection(Context context) {
        boolean result = false;
        // A null context gives false rather than an exception, and so does a key that was never
        // set.
        if (context != null) {
            String key = context.getResources().getString(R.string.pk_mock_connection);
            result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
        }
        return result;
    }

    public static boolean isPayOneTestModeEnabled(Context context) {
        boolean result = false;
        // Same null and default handling as isMockConnection.
        if (context != null) {
            String key = context.getResources().getString(R.string.pk_payone_test_mode);
            result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
        }
        return result;
    }

}
