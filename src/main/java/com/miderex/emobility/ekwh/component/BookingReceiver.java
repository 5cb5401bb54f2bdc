/*
 * Handles the expiry alarm scheduled by BookTask. It reads the Charger from the intent, takes the
 * name of its first charge point and asks MainActivity.processReservationSession whether a
 * reservation for that name has expired. A high-priority notification with LED and vibration is
 * posted only when that check returns true.
 */
package com.miderex.emobility.ekwh.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.miderex.emobility.ekwh.Constants;
import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;

import ekwh.model.Charger;

public class BookingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Charger charger = (Charger) intent.getExtras().getSerializable("EKWH_CHARGER");
        final String message = context.getString(R.string.RES_MSG_EXPIRED_TEXT);
        // Only the first charge point in the map's iteration order is used, e.g. a charger with
        // points A then B is checked for A alone.
        final String cpName = charger.getChargePoints().iterator().next().getValue().getName();

        boolean reservationExpired = MainActivity.processReservationSession(context, cpName);
        if (reservationExpired) {
            // setDefaults(0) turns off the default sound, vibration and lights, so only the
            // explicit LED and vibration settings apply; the LED is set to 300 ms on and 1000 ms
            // off.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setDefaults(0)
                    .setPriority(Notification.PRIORITY_MAX).setLights(Constants.NOTIFICATION_LED_COLOR, 300, 1000)
                    .setAutoCancel(true).setVibrate(Constants.NOTIFICATION_VIBRATION_PATTERN)
                    .setSmallIcon(R.drawable.ic_stat_icon_e_mobility)
                    .setContentTitle(context.getString(R.string.RES_MSG_EXPIRED_HEADER))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(message, cpName)));
            Notification notification = mBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed notification id, so a later expiry replaces an earlier notification instead
            // of stacking a new one.
            mNotificationManager.notify(Constants.EKWH_RESERVATION_EXPIRED_NOTIFICATION_ID, notification);
        }
    }
}
