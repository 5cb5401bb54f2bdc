package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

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

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void pointAtStandIn() {
        String base = StandInBackend.start();
        StandInBackend.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pk_base_uri", base)
                .putString("pk_payone_uri", StandInBackend.payOneUri())
                .commit();
        // A new run of the app: ORMLite's static helper, held by an earlier test's activity, is not reused.
        OpenHelperManager.setHelper(null);
    }

    /** Starts the app and accepts the EULA; the login screen then shows unless credentials are saved. */
    protected MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        Dialog eula = ShadowDialog.getLatestDialog();
        if (eula instanceof AlertDialog && eula.isShowing()) {
            ((AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
        return activity;
    }

    /** Starts the app and logs in with the seed's contract, saving the credentials. */
    protected MainActivity startLoggedIn(String contractId, String password) {
        start();
        type(R.id.contract_id, contractId);
        type(R.id.contract_password, password);
        click(R.id.btn_authenticate);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !(top() instanceof com.miderex.emobility.ekwh.fragment.LoginScreen);
            }
        });
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: tasks run on real threads against the stand-in. */
    protected void waitUntil(Callable<Boolean> condition) {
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

    protected void waitForProgress() {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.progress_overlay).getVisibility() != View.VISIBLE
                        && activity.findViewById(R.id.rl_ab_progress).getVisibility() != View.VISIBLE;
            }
        });
    }

    protected void waitFor(final Class<?> screen) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isInstance(top());
            }
        });
    }

    protected void back() {
        activity.onBackPressed();
        idle();
    }

    /** The map of the screen on top (the stand-in's GoogleMap). */
    protected GoogleMap map() {
        return ((SupportMapFragment) top().getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The device's part: a GPS fix. */
    protected void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    protected Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Fragment top = null;
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f.isAdded() && f.getId() == R.id.frame_content) {
                    top = f;
                }
            }
        }
        return top;
    }

    protected View view(int id) {
        View v = activity.findViewById(id);
        if (v == null && ShadowDialog.getLatestDialog() != null) {
            v = ShadowDialog.getLatestDialog().findViewById(id);
        }
        return v;
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String alert() {
        return activity.findViewById(R.id.alert_overlay).getVisibility() == View.VISIBLE ? text(R.id.alert_tv_alert_message) : null;
    }
}
