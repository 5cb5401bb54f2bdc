/*
 * Sends a booking request behind a progress overlay. On success it records the reservation as a
 * Session in the local database, schedules an alarm for when the reservation expires and shows a
 * confirmation dialog. The expiry time is the current time plus the booking interval from the
 * response; it is used both for the alarm and as the displayed end time of the session. On failure
 * the top back stack entry is popped. The dialog callback takes effect only if setOnClickCallback
 * is called before the task runs.
 */
package com.miderex.emobility.ekwh.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.data.Session;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.Charger;
import ekwh.model.request.BookingRequest;
import ekwh.model.response.BookingResponse;

import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BookTask extends RestAsyncTask<BookingRequest, BookingResponse> {

    /**
     * Supplies the street and zip/city for the session and travels in the alarm intent, so the
     * receiver knows which charger the expiry belongs to.
     */
    private final Charger charger;

    private InfoDialog.OnClickCallback onClickCallback;

    public BookTask(MainActivity activity, final Charger charger) {
        super(activity, BaseAsyncTask.Type.PROGRESS_OVERLAY);
        this.charger = charger;
    }

    @Override
    protected BookingResponse doInBack(RestClient restClient, BookingRequest params) {
        return params.execute(restClient);
    }

    @Override
    protected void onRestPostSuccessExe(BookingResponse bookingResponse) {

        MainActivity activity = getBaseActivity();
        if (activity != null) {

            final int bookingInterval = bookingResponse.getBookingInterval();
            // The interval is in minutes, e.g. 15 gives the current time plus 900000 ms.
            final long when = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(bookingInterval);

            // A random UUID serves as the session id, so each booking creates its own row.
            Session session = new Session(UUID.randomUUID().toString());
            final String chargePointName = bookingResponse.getChargePointName();
            session.setChargePointName(chargePointName);
            session.setStreet(charger.getStreet());
            session.setZipAndCity(charger.getZipCodeAndCity());
            session.setReserved(true);
            // Stores the expiry clock time in the device's short time format, e.g. a 15-minute
            // booking made at 14:05 stores "14:20" in a 24-hour locale.
            session.setDuration(formatTime(when));

            activity.getDbHelper().getSessionsDao().create(session);

            // notify BookingReceiver when the reservation expires; a request code per charge point
            // keeps each reservation's alarm and charger apart
            Intent myIntent = new Intent(activity, BookingReceiver.class);
            myIntent.putExtra("EKWH_CHARGER", charger);
            // With flags 0 and otherwise equal intents, a second booking on the same charge point
            // name gets the existing PendingIntent back, and set then replaces its earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, chargePointName.hashCode(), myIntent, 0);
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

            // The message format receives the charge point name and then the interval in minutes,
            // in that order.
            new InfoDialog(String.format(activity.getString(R.string.RES_MSG_SUCCESS_TEXT), chargePointName, bookingInterval)).setOnClickCallback(onClickCallback).show(
                    activity.getSupportFragmentManager(), InfoDialog.class.getSimpleName());
        }

    }

    @Override
    protected void onRestPostFailureExe(BookingResponse bookingResponse) {
        // Popping the back stack removes the most recent fragment transaction after a failed
        // request.
        if (baseActivity != null) {
            baseActivity.getSupportFragmentManager().popBackStack();
        }
    }

    private String formatTime(final long when) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(when));
    }

    /**
     * Returns this so the call can be chained between construction and execution.
     */
    public BookTask setOnClickCallback(InfoDialog.OnClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
        return this;
    }

}
