/*
 * Tests push notifications, vehicle and CO2 settings, developer settings, location and Play
 * Services notices and crash reports through MainActivity, checking what the screens show and what
 * StandInBackend received. Some tests change process-wide statics (BaseRequestBuilder.baseUri,
 * GooglePlayServicesUtil availability, ACRA fields, the default uncaught exception handler) and
 * put them back, in finally blocks where possible, so later tests start from the normal state.
 * Helpers broadcast a GCM intent to post a push notification, follow its tap into MainActivity,
 * walk through DebugActivity's preferences, and return to the main menu by pressing back until no
 * screen or alert is left.
 */
package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miderex.emobility.ekwh.fragment.ActivationTypeSelectionScreen;
import com.miderex.emobility.ekwh.fragment.ChargerDetailScreen;
import com.miderex.emobility.ekwh.fragment.ChargerFinderScreen;
import com.miderex.emobility.ekwh.fragment.EnergyContributionScreen;
import com.miderex.emobility.ekwh.fragment.LoadManagementScreen;
import com.miderex.emobility.ekwh.fragment.PaymentConfigScreen;
import com.miderex.emobility.ekwh.fragment.SessionDetailScreen;
import com.miderex.emobility.ekwh.fragment.SettingsScreen;
import com.miderex.emobility.ekwh.fragment.VehicleScreen;

import ekwh.model.request.BaseRequestBuilder;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.StandInBackend;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push notifications, settings, CO2 settings, developer settings, location and Play Services
 * notices, crash reports (J23, J26-J30), each run from MainActivity as a user does.
 */
public class SettingsJobsTest extends AppTest {

    // ---------------------------------------------------------------- J23

    @Test
    public void pushRegistersSubscribesAndOpensTheSessionItNames() throws Exception {
        // After login the app registers for push and subscribes its token with StandInBackend; the
        // test waits until exactly one subscriber exists.
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        waitUntil(subscribed());
        String token = StandInBackend.subscribers().iterator().next();
        // The id is stored with the app version, so every resume subscribes it again.
        StandInBackend.reset();
        // The reset clears the subscribers, and pause then resume must subscribe the same stored
        // token again.
        controller.pause().resume();
        waitUntil(subscribed());
        assertEquals(token, StandInBackend.subscribers().iterator().next());

        startSession("BER-0001-1");
        // activations() maps each session id to the parameters sent on activation; the only entry
        // is the session just started.
        Map.Entry<String, Map<String, String>> session = StandInBackend.activations().entrySet().iterator().next();
        assertEquals(token, session.getValue().get("notificationToken"));
        assertEquals("MOBILE_PUSH_GOOGLE", session.getValue().get("notificationType"));
        home();

        // GCM delivers a push about the session; the tap on its notification opens the session.
        tapNotification(push(session.getKey(), "CHARGE_SESSION_STARTED"), false);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The status text is filled only after the details load, so the wait needs both
                // the screen and a non-empty status.
                return top() instanceof SessionDetailScreen && text(R.id.tv_status).length() > 0;
            }
        });
        assertEquals("BER-0001-1", text(R.id.tv_cp_name));

        // An ended session the app does not know gives only the notice (here the app starts anew).
        tapNotification(push("S-9999999", "CHARGE_SESSION_ENDED"), true);
        assertEquals(string(R.string.MSG_SESSION_EXPIRED), toast());
    }

    // ---------------------------------------------------------------- J26

    @Test
    public void vehicleSettingsActOnActivationsAndKeepEditedVehicleData() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        vehicleSettings();
        // The load-management settings stay hidden until a load-managed activation has stored
        // vehicle data.
        assertEquals(View.GONE, view(R.id.fl_lm_settings).getVisibility());
        // Both clicks toggle the boxes: pre-authentication goes off and the mileage dialog goes
        // on, as the checks on the sent parameters show.
        click(R.id.cb_pre_auth);
        click(R.id.cb_mileage_dialog);
        home();

        // Load-managed charging asks for the mileage and stores the vehicle data it is given.
        startActivation("BER-0002-2");
        click(R.id.rb_load_managed);
        click(R.id.btn_contract_activation);
        // The mileage dialog comes up because of the box ticked above; its value is sent with the
        // activation as "mileage".
        go(R.id.et_mileage, "12000");
        assertTrue(top() instanceof LoadManagementScreen);
        proceedWithVehicleData();
        Map<String, String> sent = StandInBackend.activations().values().iterator().next();
        assertEquals("12000", sent.get("mileage"));
        // With pre-authentication off, no start delay is sent.
        assertFalse("pre-authentication is off", sent.containsKey("startDelayMins"));
        home();

        vehicleSettings();
        // The earlier load-managed activation stored vehicle data, so the section is now shown and
        // prefilled with its battery capacity.
        assertEquals(View.VISIBLE, view(R.id.fl_lm_settings).getVisibility());
        assertEquals("40", text(R.id.ed_battery_cap));
        type(R.id.ed_battery_cap, "60");
        click(R.id.btn_save);
        assertTrue(top() instanceof SettingsScreen);
        // Reopening the vehicle screen shows that the saved capacity and the pre-authentication
        // choice were both kept.
        click(R.id.btn_vehicle_info);
        assertEquals("60", text(R.id.ed_battery_cap));
        assertFalse(((CheckBox) view(R.id.cb_pre_auth)).isChecked());
    }

    // ---------------------------------------------------------------- J27

    @Test
    public void co2SettingsAreSavedAndOutOfRangeValuesRejected() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        vehicleSettings();
        click(R.id.tv_pfl_ev_co_ttl);
        assertTrue(top() instanceof EnergyContributionScreen);
        ((Spinner) view(R.id.sp_fuel_type)).setSelection(1);
        idle();
        assertEquals("2.6", text(R.id.ed_fuel_co_con));
        type(R.id.ed_fuel_con, "6");
        type(R.id.ed_electric_con, "15.5");
        click(R.id.btn_save);
        assertTrue(top() instanceof VehicleScreen);

        click(R.id.tv_pfl_ev_co_ttl);
        assertEquals(string(R.string.PFL_EV_CO_VAL_DIESEL),
                ((Spinner) view(R.id.sp_fuel_type)).getSelectedItem().toString());
        assertEquals("6", text(R.id.ed_fuel_con));
        assertEquals("15.5", text(R.id.ed_electric_con));
        assertEquals("2.6", text(R.id.ed_fuel_co_con));

        // 25 is outside the accepted range for fuel consumption, so saving shows the validation
        // dialog and the screen stays open.
        type(R.id.ed_fuel_con, "25");
        click(R.id.btn_save);
        assertEquals(string(R.string.PFL_EV_CO_INF_VALIDATION), dialogMessage());
        assertTrue(top() instanceof EnergyContributionScreen);
    }

    // ---------------------------------------------------------------- J28

    @Test
    public void developerSettingsRedirectRequestsMockTheConnectionAndTestPayOne() throws Exception {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        // StandInBackend.start returns its base URI; swapping "/api" for "/elsewhere" points
        // requests at a path it does not serve, which answers "Unknown resource".
        String standIn = StandInBackend.start();
        developerSettings(standIn.replace("/api", "/elsewhere"), true);
        click(R.id.menu_activate);
        go(R.id.et_cp_name, "BER-0001-2");
        waitUntil(alertShown());
        assertEquals("Unknown resource", alert());

        // At the next start (a new process begins with the built-in URI) the setting applies again.
        BaseRequestBuilder.baseUri = string(R.string.pk_default_base_uri);
        start();
        click(R.id.menu_activate);
        go(R.id.et_cp_name, "BER-0001-2");
        waitUntil(alertShown());
        assertEquals("Unknown resource", alert());
        home();

        // The correct URI is saved now; the boxes are not clicked, so they stay ticked from the
        // first call.
        developerSettings(standIn, false);
        startActivation("BER-0001-2");
        assertTrue(top() instanceof ActivationTypeSelectionScreen);
        // The connection drops; with the mock connection the payment is still prepared.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection; with the mock connection ticked, the
        // app goes on anyway.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((Spinner) view(R.id.sp_activation_type)).setSelection(2);
        click(R.id.btn_proceed_activation);
        waitFor(PaymentConfigScreen.class);
        click(R.id.cb_agb);
        click(R.id.btn_proceed_activation);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !StandInBackend.activations().isEmpty();
            }
        });
        // The "test" mode is sent because the test-payment box is ticked in the developer
        // settings.
        assertEquals("test", StandInBackend.activations().values().iterator().next().get("mode"));
    }

    // ---------------------------------------------------------------- J29

    @Test
    public void locationNoticeOpensLocationSettingsAndMissingPlayServicesBlockTheMap() throws Exception {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, opening the finder fails to get a location, shows a toast and
        // posts a notice whose tap opens the location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(R.id.menu_find_charge_points);
        assertEquals(string(R.string.LOC_ACQ_FAILED_TOAST), toast());
        assertTrue(top() instanceof ChargerFinderScreen);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notice's content intent and reading the next started activity checks where
        // the tap leads.
        shadowOf(notifications).getNotification(Constants.EKWH_LOCATION_PROVIDER_NOTIFICATION_ID).contentIntent.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        home();

        try {
            // SERVICE_MISSING is a code Play Services shows a resolution dialog for; the finder
            // screen must not open (top() is null).
            GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
            click(R.id.menu_find_charge_points);
            Dialog error = ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing());
            assertNull(top());
            error.dismiss();
            // A code Play Services offers no dialog for (9, SERVICE_INVALID) gives the toast.
            GooglePlayServicesUtil.setAvailability(9);
            click(R.id.menu_find_charge_points);
            assertEquals(string(R.string.GOOGLE_PLAY_SERVICE_ERROR), toast());
            assertNull(top());
        } finally {
            // Availability is static, so it is set back to SUCCESS even if an assertion fails, or
            // later tests would lose the map.
            GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        }
    }

    // ---------------------------------------------------------------- J30

    /** On a small low-density phone the charger map is too small for its padding. */
    @Test
    @Config(qualifiers = "ldpi")
    public void chargerMapFailureIsReportedByEmail() throws Exception {
        // ACRA replaces the default uncaught exception handler, so the previous one is kept and
        // restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            newProcessForAcra();
            // A fresh start, skipping login and setting a fixed location so the finder lists
            // nearby chargers.
            start();
            click(R.id.btn_skip);
            fix(52.52, 13.41);
            click(R.id.menu_find_charge_points);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    ListView list = (ListView) view(R.id.lv_charger_list_view);
                    return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
                }
            });
            // Opening the first charger crashes in ChargerDetailScreen.initMoveCamera on this ldpi
            // configuration; the app shows a generic error and stays off the detail screen.
            clickItem(R.id.lv_charger_list_view, 0);
            assertEquals(string(R.string.MSG_UNKNOWN_ERROR), alert());
            assertFalse(top() instanceof ChargerDetailScreen);

            // The e-mail app's part: it receives ACRA's report.
            final Application app = RuntimeEnvironment.getApplication();
            final Intent[] mail = new Intent[1];
            // The report is sent asynchronously, so the test polls the started activities until
            // the send intent appears.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    mail[0] = shadowOf(app).getNextStartedActivity();
                    return mail[0] != null;
                }
            });
            assertEquals(Intent.ACTION_SEND, mail[0].getAction());
            assertEquals(Constants.ERROR_REPORT_EMAIL, mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            // The report text holds the stack trace, which names the failing method.
            assertTrue(mail[0].getStringExtra(Intent.EXTRA_TEXT).contains("ChargerDetailScreen.initMoveCamera"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Callable<Boolean> subscribed() {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one subscriber: the app's single token, subscribed once.
                return StandInBackend.subscribers().size() == 1;
            }
        };
    }

    private Callable<Boolean> alertShown() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return alert() != null;
            }
        };
    }

    /** Back to the main menu. */
    private void home() {
        // Backs out one level at a time until neither a screen nor an alert is open, which is the
        // main menu.
        while (top() != null || alert() != null) {
            back();
        }
    }

    private Notification push(String sessionId, String type) {
        Application app = RuntimeEnvironment.getApplication();
        // Mimics a GCM delivery: the RECEIVE action with the app's package as category reaches the
        // app's receiver, carrying the session id, the type and the message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("sessionId", sessionId).putExtra("pushNotificationType", type).putExtra("message", type));
        // idle() lets the receiver post the notification before the NotificationManager shadow is
        // read.
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(Constants.EKWH_PUSH_NOTIFICATION_ID);
        assertNotNull("no push notification", notification);
        return notification;
    }

    /** The tap: a running MainActivity (singleTop) gets the intent as a new one, otherwise it starts. */
    private void tapNotification(Notification notification, boolean appStarts) throws Exception {
        // The PendingIntent's started activity is read back from the shadow, and the test then
        // delivers it itself.
        notification.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        if (appStarts) {
            start(open);
        } else {
            controller.newIntent(open);
            idle();
        }
    }

    /** Main menu, start charging, the charge point typed by name: its detail, then its activation choices. */
    private void startActivation(String chargePoint) {
        openChargePoint(chargePoint);
        click(R.id.btn_activate);
    }

    /** Settings, developer button, DebugActivity: the base URI typed, the two boxes ticked or left. */
    private void developerSettings(String baseUri, boolean tickBoxes) {
        click(R.id.menu_profile);
        assertEquals(View.VISIBLE, view(R.id.btn_dev_info).getVisibility());
        click(R.id.btn_dev_info);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent from the developer button builds DebugActivity, so the preferences run inside
        // it as on a device.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        ListView list = debug.getListView();
        // Clicking item 0 opens the base URI preference's edit dialog; the positive button saves
        // the typed text.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        EditTextPreference uri = (EditTextPreference) debug.findPreference(debug.getString(R.string.pk_base_uri));
        uri.getEditText().setText(baseUri);
        ((AlertDialog) uri.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        if (tickBoxes) {
            // Items 1 and 2 are checkbox preferences, and each click toggles one; calling with
            // false leaves their state as it was.
            for (int i = 1; i <= 2; i++) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        // Leaving DebugActivity returns to the settings screen, and home() then goes back to the
        // main menu.
        debug.onBackPressed();
        idle();
        home();
    }

    /**
     * Robolectric keeps a library's statics from test to test, so ACRA would still belong to the
     * first test's application; a device starts the app in a new process: ACRA is forgotten and
     * the application created again.
     */
    private static void newProcessForAcra() throws Exception {
        // Clearing these private static fields makes ACRA look uninitialised, as in a new process.
        for (String name : new String[] {"mApplication", "configProxy", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Running the application's onCreate again initialises ACRA against the current
        // application.
        RuntimeEnvironment.getApplication().onCreate();
    }
}
