/*
 * Stand-in for Google Play services' GoogleCloudMessaging (the real library is not available
 * here): register hands out a registration id made from this app's package name and the sender
 * ids, the same for every call with the same senders.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String packageName;

    private GoogleCloudMessaging(final String packageName) {
        this.packageName = packageName;
    }

    public static synchronized GoogleCloudMessaging getInstance(final Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getPackageName());
        }
        return instance;
    }

    /**
     * Never fails here; the real one throws IOException when the service can't be reached.
     */
    public String register(final String... senderIds) throws IOException {
        final String key = packageName + "/" + Arrays.toString(senderIds);
        // The same package and senders always give the same UUID here; the real id is issued by
        // the GCM servers.
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
    }
}
