/*
 * Turns an incoming push broadcast into a system notification. onReceive ignores messages without
 * a notification type. Otherwise it copies the session id and type into an intent for
 * MainActivity, wraps it in a PendingIntent and posts a high-priority notification with the
 * message text. Every post uses the same notification id, so a new message replaces the one still
 * shown.
 */
package com.miderex.emobility.ekwh.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.miderex.emobility.ekwh.Constants;
import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;

/**
 * Receives GCM push messages (action com.google.android.c2dm.intent.RECEIVE) and posts a
 * notification whose tap opens MainActivity with the message's session id and type.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras or a type there is nothing to open, so no notification is shown.
        if (extras == null || extras.getString(Constants.PUSH_NOTIFICATION_TYPE) == null) {
            return;
        }

        Intent open = new Intent(context, MainActivity.class);
        open.putExtra(Constants.PUSH_SESSION_ID, extras.getString(Constants.PUSH_SESSION_ID));
        open.putExtra(Constants.PUSH_NOTIFICATION_TYPE, extras.getString(Constants.PUSH_NOTIFICATION_TYPE));
        // A running MainActivity receives the extras through onNewIntent.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping opens the latest message's session and type.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);

        String message = extras.getString("message");
        // setDefaults(0) turns off the default sound, vibration and lights, so the explicit LED
        // blink (300 ms on, 1000 ms off) and vibration pattern apply. BigTextStyle shows a long
        // message in full when expanded.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setDefaults(0)
                .setPriority(Notification.PRIORITY_MAX).setLights(Constants.NOTIFICATION_LED_COLOR, 300, 1000)
                .setAutoCancel(true).setVibrate(Constants.NOTIFICATION_VIBRATION_PATTERN)
                .setSmallIcon(R.drawable.ic_stat_icon_e_mobility)
                .setContentTitle(context.getString(R.string.APP_NAME))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(Constants.EKWH_PUSH_NOTIFICATION_ID, mBuilder.build());
    }
}
