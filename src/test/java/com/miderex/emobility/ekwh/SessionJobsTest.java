/*
 * Tests the charging-session jobs end to end through MainActivity: booking and reservation expiry,
 * the current-sessions list, session details, stopping and load-managed reconfiguration. Each test
 * logs in, drives the real screens with the shared AppTest helpers, and reads back what the app
 * shows, what StandInBackend recorded, and what the shadowed AlarmManager and NotificationManager
 * hold. StandInBackend is static and shared, so reset() and age() change every session it knows.
 * The private helpers force a layout on the sessions ListView so its rows exist as child views,
 * find rows by charge point name, and book or open rows through the UI.
 */
package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderex.emobility.ekwh.fragment.ActivationTypeSelectionScreen;
import com.miderex.emobility.ekwh.fragment.LoadManagementScreen;
import com.miderex.emobility.ekwh.fragment.SessionDetailScreen;

import java.util.Calendar;
import java.util.concurrent.Callable;

import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * J18-J22: reservation and its expiry, the current-sessions list, session details, stop and
 * reconfigure, run from MainActivity against the stand-in backend with the seed's contract
 * DE-EKW-C00001-1 (booking right, 30 min bookings, 32 A). Sessions start as the user starts them
 * (charge point by name, contract activation with the saved credentials, pre-authentication on:
 * the stand-in starts charging 3 minutes later). Time passes for the stand-in's sessions through
 * StandInBackend.age, which moves their start back.
 */
public class SessionJobsTest extends AppTest {

    /** J18: book two points, confirmation, reservation rows, a refused second booking, each expiry alarm. */
    @Test
    public void bookingIsConfirmedListedAndExpiresWithTheAlarm() throws Exception {
        // Every test starts from a logged-in main menu with the same contract, so the session list
        // starts empty.
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        openChargePoint("BER-0001-1");
        click(R.id.btn_book);
        waitForDialog();
        assertEquals("Charge point BER-0001-1 is reserved for you for 30 minutes.", dialogMessage());
        // Booking must schedule an AlarmManager alarm for the expiry; the shadow lets the test
        // read it and fire it without waiting.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // 30 minutes is 30 × 60000 = 1,800,000 ms from now; the 60000 ms tolerance absorbs the
        // time between the booking and this line.
        assertEquals(System.currentTimeMillis() + 30 * 60000L, alarm.triggerAtTime, 60000);
        press(DialogInterface.BUTTON_NEUTRAL);

        // The point is now reserved: a second booking is refused with the server's message.
        click(R.id.btn_book);
        // The refusal comes from the server, so the test waits for the request to finish before
        // reading the alert.
        waitForProgress();
        assertTrue(alert(), alert().startsWith("Charge point BER-0001-1 is reserved until "));
        // Two backs close the charge point detail and return to the main menu, where the next
        // reservation starts.
        back();
        back();
        reserve("BER-0002-2");

        click(R.id.menu_current_charging_sessions);
        // Both reservations are listed, so the list has exactly two rows and no charging session
        // yet.
        assertEquals(2, list().getCount());
        assertEquals("Reservation", rowText(row("BER-0001-1"), R.id.tv_type));
        assertEquals("Reservation", rowText(row("BER-0002-2"), R.id.tv_type));

        // The system fires each alarm at its time: BookingReceiver removes that row and posts its notice.
        assertEquals(2, alarms.getScheduledAlarms().size());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] points = {"BER-0001-1", "BER-0002-2"};
        for (int i = 0; i < points.length; i++) {
            // Sending the alarm's PendingIntent stands in for the system firing it; idle() lets
            // the receiver run before the counts are read.
            alarms.getNextScheduledAlarm().operation.send();
            idle();
            // The stored sessions drop by one per alarm: 1 after the first (i = 0), 0 after the
            // second (i = 1).
            assertEquals(1 - i, activity.getDbHelper().getSessionsDao().countOf());
            // Reads the first notification the shadow holds; the message check with points[i]
            // requires it to be the expiry notice just posted for this charge point.
            Notification notice = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Reservation expired", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Your reservation of charge point " + points[i] + " has expired.",
                    notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        }
        back();
        // With no stored sessions left, the main menu's sessions entry is disabled.
        assertFalse(view(R.id.menu_current_charging_sessions).isEnabled());
    }

    /** J19: sessions and reservations listed; open either; forget one; a session the server lost goes. */
    @Test
    public void sessionsListOpensRowsAndForgetsThem() throws Exception {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        reserve("BER-0001-2");
        startSession("BER-0001-1");
        back();

        // The reservation was made first and the session second; rows are found by name below, so
        // the test does not depend on the list order.
        click(R.id.menu_current_charging_sessions);
        assertEquals(2, list().getCount());
        int session = row("BER-0001-1");
        int reservation = row("BER-0001-2");
        assertEquals("Charging session", rowText(session, R.id.tv_type));
        assertEquals("Reservation", rowText(reservation, R.id.tv_type));
        assertEquals("Invalidenstrasse 1", rowText(session, R.id.tv_street));

        // A charging session row opens its details, while a reservation row opens the activation
        // choice so charging can start at the reserved point.
        clickItem(R.id.current_charging_sessions, session);
        waitFor(SessionDetailScreen.class);
        assertEquals("BER-0001-1", text(R.id.tv_cp_name));
        back();
        clickItem(R.id.current_charging_sessions, row("BER-0001-2"));
        waitFor(ActivationTypeSelectionScreen.class);
        assertEquals("Choose how to start charging at charge point BER-0001-2.", text(R.id.tv_cp_info));
        back();

        // A long press asks before removing the row, and only this device's list changes; the
        // server is not asked.
        longClickRow(row("BER-0001-2"));
        assertEquals("Remove this session from the list on this device?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list().getCount());
        assertEquals("BER-0001-1", rowText(0, R.id.tv_cp_name));

        // The stand-in starts afresh and no longer knows the session: the row is removed.
        StandInBackend.reset();
        clickItem(R.id.current_charging_sessions, 0);
        waitForProgress();
        assertTrue(alert(), alert().contains("not found"));
        assertEquals(0, list().getCount());
    }

    /** J19: answers that come after the app was left and closed: a session, a reservation's charger, a lost session. */
    @Test
    public void answersAfterTheAppClosedAreLeft() throws Exception {
        // Each openRowAndClose taps a row and destroys the activity before the answer arrives;
        // start() relaunches the app for the next case.
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        reserve("BER-0001-2");
        startSession("BER-0001-1");
        back();
        openRowAndClose("BER-0001-1");
        start();
        openRowAndClose("BER-0001-2");
        start();
        // The last case is a session StandInBackend has forgotten, whose not-found answer also
        // reaches a closed app.
        StandInBackend.reset();
        openRowAndClose("BER-0001-1");
    }

    /** J20: the details, a refresh with grown values, the CO2 saving from the CO2 settings. */
    @Test
    public void sessionDetailsRefreshAndShowTheCo2Saving() throws Exception {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        vehicleSettings();
        click(R.id.tv_pfl_ev_co_ttl);
        ((Spinner) view(R.id.sp_fuel_type)).setSelection(1);
        idle();
        type(R.id.ed_fuel_con, "10");
        type(R.id.ed_electric_con, "20");
        type(R.id.ed_fuel_co_con, "2.6");
        type(R.id.ed_electric_co, "0.3");
        click(R.id.btn_save);
        // Two backs leave the CO2 settings and the vehicle screen so the session starts from the
        // main menu.
        back();
        back();

        startSession("BER-0001-1");
        assertEquals("BER-0001-1", text(R.id.tv_cp_name));
        assertEquals("Invalidenstrasse 1", text(R.id.tv_street));
        assertEquals("10115 Berlin", text(R.id.tv_zip_city));
        // With pre-authentication the charge starts three minutes later, so right after starting
        // the duration and energy are still zero.
        assertTrue(text(R.id.tv_status), text(R.id.tv_status).startsWith("Starting at "));
        assertEquals("00:00:00", text(R.id.tv_duration));
        assertEquals("0.00 kWh", text(R.id.tv_consumption));

        // Ten minutes later the session has charged for seven at 22 kW.
        StandInBackend.age(10 * 60000L);
        click(R.id.btn_refresh_activation);
        // The refresh answers asynchronously, so the test polls until the duration changes from
        // zero.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !text(R.id.tv_duration).equals("00:00:00");
            }
        });
        assertTrue(text(R.id.tv_duration), text(R.id.tv_duration).matches("00:07:\\d\\d"));
        assertEquals("Charging at 22.0 kW", text(R.id.tv_status));
        double kwh = Double.parseDouble(text(R.id.tv_consumption).replace(" kWh", ""));
        // 22 kW for 7 minutes is 22 × 7 / 60 ≈ 2.567 kWh; the 0.4 kWh tolerance covers up to 59
        // extra seconds (22 / 60 ≈ 0.367 kWh).
        assertEquals(22 * 7 / 60.0, kwh, 0.4);

        // Diesel, 10 l and 2.6 kg per litre against 20 kWh and 0.3 kg per kWh: 1 kg saved per kWh.
        click(R.id.iv_consumption_info);
        waitForDialog();
        // Diesel emits 10 × 2.6 = 26 kg per 100 km and the electric car 20 × 0.3 = 6 kg, so 20 kg
        // saved per 20 kWh gives 1 kg per kWh and the kilograms equal the kWh. stripTrailingZeros
        // matches the dialog's form, for example 2.50 becomes "2.5".
        String saved = new java.math.BigDecimal(Double.toString(kwh)).stripTrailingZeros().toPlainString();
        assertEquals("With this session you saved " + saved + " kg of CO2 compared with a Diesel car. Counted: 10 l/100 km"
                + " and 2.6 kg CO2 per litre for the Diesel car, 20.0 kWh/100 km and 0.3 kg CO2 per kWh for the electric"
                + " vehicle.", dialogMessage());
    }

    /** J21: stop after the confirmation; the row goes and the final details are read-only. */
    @Test
    public void stopEndsTheSessionAndShowsTheFinalDetails() throws Exception {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        startSession("BER-0001-1");
        StandInBackend.age(10 * 60000L);
        // Keeps the current stop button so the wait below can tell when the screen has been
        // rebuilt with a new view.
        final View stopButton = view(R.id.btn_stop);
        click(R.id.btn_stop);
        assertEquals("Do you really want to stop charging?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.btn_stop) != stopButton;
            }
        });
        // After the rebuild, the final details are still loading, so the progress wait comes
        // before reading them.
        waitForProgress();
        assertEquals("Stopped", text(R.id.tv_status));
        assertEquals("BER-0001-1", text(R.id.tv_cp_name));
        // The final duration is still the seven minutes counted from the delayed start.
        assertTrue(text(R.id.tv_duration), text(R.id.tv_duration).matches("00:07:\\d\\d"));
        assertEquals(View.GONE, view(R.id.btn_stop).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_refresh_activation).getVisibility());
        back();
        // A stopped session leaves no stored session, so the sessions menu entry is disabled
        // again.
        assertFalse(view(R.id.menu_current_charging_sessions).isEnabled());
    }

    /** J22: a past departure is refused, a later one is sent, then load management goes off. */
    @Test
    public void loadManagedSessionChangesDepartureAndSwitchesOff() throws Exception {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        openChargePoint("BER-0002-2");
        click(R.id.btn_activate);
        // Load-managed activation leads to LoadManagementScreen, and only then does the session
        // show the profile container.
        click(R.id.rb_load_managed);
        click(R.id.btn_contract_activation);
        waitFor(LoadManagementScreen.class);
        proceedWithVehicleData();
        assertEquals(View.VISIBLE, view(R.id.rl_profile_container).getVisibility());

        click(R.id.iv_profile_dialog);
        Dialog departure = ShadowDialog.getLatestDialog();
        TextView date = (TextView) departure.findViewById(R.id.tv_planned_depart_date);
        // Keeps the departure shown before editing, so the test can check that a refused date
        // leaves it unchanged.
        String planned = date.getText().toString();
        Calendar day = Calendar.getInstance();
        // Yesterday is in the past and must be refused with a dialog, without changing the date
        // field.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(date, day);
        assertEquals("The planned departure must be in the future.", dialogMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(planned, date.getText().toString());

        day = Calendar.getInstance();
        // Three days ahead is accepted and must differ from the date first shown.
        day.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(date, day);
        String later = date.getText().toString();
        assertFalse(later.equals(planned));
        departure.findViewById(R.id.btn_lm_action).performClick();
        // Sending the new departure updates the session; settle() lets the request and the refresh
        // finish before the dialog is opened again.
        settle();

        // The refreshed session carries the stand-in's new departure into the dialog.
        click(R.id.iv_profile_dialog);
        departure = ShadowDialog.getLatestDialog();
        assertEquals(later, ((TextView) departure.findViewById(R.id.tv_planned_depart_date)).getText().toString());
        // The click toggles the load-managed box off; sending that hides the profile container
        // once the answer arrives.
        departure.findViewById(R.id.cb_load_managed).performClick();
        departure.findViewById(R.id.btn_lm_action).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view(R.id.rl_profile_container).getVisibility() == View.GONE;
            }
        });
    }

    // ---------------------------------------------------------------- helpers

    private ListView list() {
        // A ListView creates child views only when it is measured and laid out, and getChildAt
        // needs those views. The fixed 1080 × 1920 size is enough to lay out every row these tests
        // create.
        ListView list = (ListView) view(R.id.current_charging_sessions);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String rowText(int position, int id) {
        // position is both the adapter index and the child index; this holds only while every row
        // fits on screen, so no row scrolls off.
        return text(list().getChildAt(position), id);
    }

    private int row(String chargePoint) {
        // A linear search by the charge point name shown in each row; list() lays the list out
        // again on each call, so rows added since the last call are found.
        for (int i = 0; i < list().getCount(); i++) {
            if (rowText(i, R.id.tv_cp_name).equals(chargePoint)) {
                return i;
            }
        }
        // Fails the test rather than returning -1, so a missing row is reported with its charge
        // point name.
        throw new AssertionError("no row for " + chargePoint);
    }

    /** Taps the row in the sessions list and closes the app before the stand-in answers. */
    /** Books the charge point, confirms, and goes back to the main menu. */
    private void reserve(String chargePoint) {
        openChargePoint(chargePoint);
        click(R.id.btn_book);
        waitForDialog();
        // The neutral button closes the confirmation; the two backs close the charge point detail
        // and return to the main menu.
        press(DialogInterface.BUTTON_NEUTRAL);
        back();
        back();
    }

    /**
     * Opens the sessions list and taps the row for the given charge point.
     */
    private void openRowAndClose(String chargePoint) {
        click(R.id.menu_current_charging_sessions);
        // The tap and the activity's pause, stop and destroy run while the StandInBackend.class
        // monitor is held, so any StandInBackend code that locks that monitor waits until the
        // activity is gone.
        synchronized (StandInBackend.class) {
            clickItem(R.id.current_charging_sessions, row(chargePoint));
            controller.pause().stop().destroy();
        }
        // Once the lock is released, the waiting request finishes and its answer reaches a
        // destroyed activity; the test passes as long as nothing throws.
        waitForProgress();
    }

    private void longClickRow(int position) {
        ListView list = list();
        // Calls the long-click listener directly with the laid-out child view and its item id, as
        // a real long press would deliver them.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        // idle() lets the confirmation dialog appear before the caller reads it.
        idle();
    }
}
