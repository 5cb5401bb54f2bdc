/*
 * Base class for the UI tests: each test launches MainActivity with Robolectric and drives it
 * through view ids, while the app's network tasks run on real threads against StandInBackend.
 * pointAtStandIn runs before every test and writes the backend's URIs into the default
 * preferences, so they are set before any start() builds the activity. Nearly every helper ends by
 * idling the main looper, and the wait helpers poll through waitUntil, alternating looper runs
 * with real sleeps, because results arrive from other threads. Views are looked up in the activity
 * and then in the latest dialog, and top() takes the current screen to be the last added fragment
 * in frame_content.
 */
package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.miderex.emobility.ekwh.fragment.ChargePointDetailScreen;
import com.miderex.emobility.ekwh.fragment.LoginScreen;
import com.miderex.emobility.ekwh.fragment.SessionDetailScreen;
import com.miderex.emobility.ekwh.fragment.VehicleScreen;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import backend.StandInBackend;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user does: MainActivity through the manifest, against the stand-in backend
 * that the developer settings point it at, with the EULA accepted through its button.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Both fields are replaced by start and recreate; the helpers read activity, so they always
     * act on the latest instance.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void pointAtStandIn() {
        String base = StandInBackend.start();
        StandInBackend.reset();
        // commit() writes synchronously, so the URIs are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pk_base_uri", base)
                .putString("pk_payone_uri", StandInBackend.payOneUri())
                .commit();
        // A new run of the app: ORMLite's static helper, held by an earlier test's activity, is not reused.
        OpenHelperManager.setHelper(null);
    }

    /** Starts the app and accepts the EULA; the login screen then shows unless credentials are saved. */
    protected void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected void start(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs the posted
        // work, so the EULA dialog is showing if there is one, and its positive button accepts it.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        if (dialog() != null) {
            press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Starts the app and logs in with a contract of the seed, saving the credentials. */
    protected void startLoggedIn(String contractId, String password) {
        start();
        login(contractId, password);
    }

    /** On the login screen: the contract id and password typed, then the login. */
    protected void login(String contractId, String password) {
        type(R.id.contract_id, contractId);
        type(R.id.contract_password, password);
        // The login runs off the main thread, so the helper polls until another screen replaces
        // LoginScreen and then until no progress shows.
        click(R.id.btn_authenticate);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !(top() instanceof LoginScreen);
            }
        });
        waitForProgress();
    }

    protected void idle() {
        // Runs every main-looper task that is due now, without moving the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: tasks run on real threads against the stand-in. */
    protected void waitUntil(Callable<Boolean> condition) {
        // The limit is 15 s of real time. Each round idles, checks the condition, fails once the
        // time is up, sleeps 20 ms of real time and then advances the looper clock by 20 ms so
        // that delayed posts run too. The AssertionError from assertTrue is not an Exception, so
        // it passes through the catch unchanged; only exceptions from the condition or the sleep
        // are wrapped.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The system re-creates the activity from its saved state, as on a turn of the device. */
    protected void recreate() {
        // The old activity is destroyed and a new one is built from its saved state, so activity
        // must be reassigned or the helpers would keep using the destroyed instance.
        controller.recreate();
        activity = controller.get();
        idle();
    }

    protected void waitForProgress() {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both the full-screen overlay and the action-bar progress must be hidden; if
                // either view is missing, the NullPointerException is wrapped as an AssertionError
                // by waitUntil.
                return activity.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE
                        && activity.findViewById(R.id.rl_ab_progress).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** Waits for the running tasks, then lets a refresh deliver its result (posted 5 ms later). */
    protected void settle() {
        waitForProgress();
        // Ten milliseconds of looper time cover the 5 ms delay of the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
    }

    protected void waitFor(final Class<?> screen) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(top());
            }
        });
    }

    /** On the load-management screen: a vehicle's data, then the new session's screen. */
    protected void proceedWithVehicleData() {
        // A maximum current of 16 and a minimum of 6 keep the maximum above the minimum, so the
        // screen accepts the data.
        type(R.id.ed_battery_cap, "40");
        type(R.id.ed_max_current, "16");
        type(R.id.ed_min_current, "6");
        click(R.id.btn_proceed);
        waitFor(SessionDetailScreen.class);
        waitForProgress();
    }

    protected void back() {
        // Calls onBackPressed directly instead of sending a key event.
        activity.onBackPressed();
        idle();
    }

    /** The map of the screen on top (the stand-in's GoogleMap). */
    protected GoogleMap map() {
        // The cast fails if the screen on top has no SupportMapFragment with the id map.
        return ((SupportMapFragment) top().getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The device's part: a GPS fix. */
    protected void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Accuracy and both timestamps are set so the fix is complete; elapsedRealtimeNanos comes
        // from Robolectric's clock, and simulateLocation passes the fix to the manager's
        // listeners.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    /** Main menu "start charging", the charge point's name typed, Go: the charge point's details. */
    protected void openChargePoint(String name) {
        click(R.id.menu_activate);
        go(R.id.et_cp_name, name);
        waitFor(ChargePointDetailScreen.class);
        waitForProgress();
    }

    /** Activates the charge point with the contract (the first activation type): the session's details. */
    protected void startSession(String name) {
        openChargePoint(name);
        click(R.id.btn_activate);
        // Without touching the spinner, the activation uses whatever type is selected by default.
        click(R.id.btn_proceed_activation);
        waitFor(SessionDetailScreen.class);
        waitForProgress();
    }

    protected void vehicleSettings() {
        click(R.id.menu_profile);
        click(R.id.btn_vehicle_info);
        assertTrue(top() instanceof VehicleScreen);
    }

    protected Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment top = null;
        if (fragments != null) {
            for (Fragment f : fragments) {
                // The last added fragment in frame_content wins; null entries and a null list are
                // skipped, and the method returns null when no screen is found.
                if (f != null && f.isAdded() && f.getId() == R.id.frame_content) {
                    top = f;
                }
            }
        }
        return top;
    }

    protected View view(int id) {
        View v = activity.findViewById(id);
        // If the activity lacks the id, the latest dialog is searched even after it was dismissed;
        // the result is null if neither has the view.
        if (v == null && ShadowDialog.getLatestDialog() != null) {
            v = ShadowDialog.getLatestDialog().findViewById(id);
        }
        return v;
    }

    protected void click(int id) {
        // Throws a NullPointerException when the view is missing from both the activity and the
        // dialog.
        view(id).performClick();
        idle();
    }

    protected void clickItem(int listId, int position) {
        ListView list = (ListView) view(listId);
        // getView with a null convertView builds a fresh row for the position, and the position is
        // also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Sets the text only, with no editor action, unlike go().
     */
    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    /** Types the text and presses the keyboard's Go key. */
    protected void go(int id, String text) {
        TextView field = (TextView) view(id);
        field.setText(text);
        // Sends IME_ACTION_GO to the field's editor-action handling, the same path the keyboard's
        // Go key takes.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String alert() {
        // Returns null while the alert overlay is hidden, so a test can tell no alert from an
        // empty message.
        return activity.findViewById(R.id.alert_overlay).getVisibility() == View.VISIBLE ? text(R.id.alert_tv_alert_message) : null;
    }

    /** The alert dialog on screen, or null. */
    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // DatePickerDialog and TimePickerDialog are AlertDialogs, so the casts in pickDate and the
        // tests can use this method.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String dialogMessage() {
        assertNotNull("no dialog", dialog());
        return shadowOf(dialog()).getMessage().toString();
    }

    protected void waitForDialog() {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null;
            }
        });
    }

    protected void press(int button) {
        // Fails with a NullPointerException when no alert dialog is showing.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Taps the date field and picks the day in the date picker it opens. */
    protected void pickDate(View date, Calendar day) {
        date.performClick();
        idle();
        ((DatePickerDialog) dialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
    }
}
