/*
 * Drives the charging-start flows through the UI helpers of AppTest. A charge point is picked by
 * typed name, QR scan, map or favourites, and is then activated by contract, load management or
 * coupon. The private helpers chain together: activationTypes opens a charge point and reads the
 * type spinner, proceedWith picks a type, and assertSessionShown checks the session screen that
 * results. Each test starts the app fresh against the backend reset before every test, and relies
 * on seeded charge points such as BER-0001-1 and seeded contracts such as DE-EKW-C00001-1.
 */
package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.miderex.emobility.ekwh.fragment.ActivationTypeSelectionScreen;
import com.miderex.emobility.ekwh.fragment.AuthenticateBeforeActivationScreen;
import com.miderex.emobility.ekwh.fragment.ChargePointDetailScreen;
import com.miderex.emobility.ekwh.fragment.ChargerDetailScreen;
import com.miderex.emobility.ekwh.fragment.ChargerFinderScreen;
import com.miderex.emobility.ekwh.fragment.CouponScreen;
import com.miderex.emobility.ekwh.fragment.FavouritesScreen;
import com.miderex.emobility.ekwh.fragment.LoadManagementScreen;
import com.miderex.emobility.ekwh.fragment.SelectChargePointScreen;
import com.miderex.emobility.ekwh.fragment.SessionDetailScreen;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J11 to J15: pick a charge point and start charging with contract, load management or coupon. */
public class ActivationJobsTest extends AppTest {

    /** Opens the activation-type screen of the charge point and returns the offered types. */
    private List<Object> activationTypes(String name) {
        // Leaves the activation-type screen on top, so callers can go on with proceedWith or
        // inspect rg_load_managed; a test that wants another charge point calls back() three times
        // first.
        openChargePoint(name);
        click(R.id.btn_activate);
        assertTrue(top() instanceof ActivationTypeSelectionScreen);
        Adapter adapter = ((Spinner) view(R.id.sp_activation_type)).getAdapter();
        List<Object> types = new ArrayList<Object>();
        // The items are copied out of the adapter so the list can be compared directly with
        // Arrays.asList; for BER-0002-2, for example, it holds only "Contract" and "Coupon".
        for (int i = 0; i < adapter.getCount(); i++) {
            types.add(adapter.getItem(i));
        }
        return types;
    }

    /**
     * The position indexes the same adapter that activationTypes read: 0 is the first offered type
     * (Contract at the charge points used here) and 1 is the second (Coupon).
     */
    private void proceedWith(int position) {
        ((Spinner) view(R.id.sp_activation_type)).setSelection(position);
        click(R.id.btn_proceed_activation);
    }

    /** The session screen after an activation at the charge point, and the session stored (Back). */
    private void assertSessionShown(String cpName) {
        // The screen can appear before its loading ends, so the toast, title and status are read
        // only once both progress indicators are hidden.
        waitFor(SessionDetailScreen.class);
        waitForProgress();
        assertEquals(string(R.string.MSG_SESSION_ACQUIRED), toast());
        assertEquals(string(R.string.CHEV_PROC_TTL).toUpperCase(), text(R.id.ab_title));
        assertEquals(cpName, text(R.id.tv_cp_name));
        // The shown status is passed as the assertion message, so a failure reports what was
        // displayed.
        assertTrue(text(R.id.tv_status), text(R.id.tv_status).startsWith("Starting at "));
        // The test sees that the session was stored through the current-sessions menu entry, which
        // must be enabled after leaving the session screen.
        back();
        assertTrue("session stored", view(R.id.menu_current_charging_sessions).isEnabled());
    }

    /**
     * Reads the message of the alert dialog on screen, then dismisses it with its neutral button
     * so the next step acts on the screen underneath.
     */
    private void assertInfoDialog(int message) {
        assertEquals(string(message), dialogMessage());
        press(DialogInterface.BUTTON_NEUTRAL);
    }

    @Test
    public void typedNamePicksTheChargePoint() {
        start();
        click(R.id.btn_skip);
        click(R.id.menu_activate);
        // Whitespace alone counts as no name: a toast appears and the selection screen stays on
        // top.
        go(R.id.et_cp_name, "   ");
        assertEquals(string(R.string.CP_NAME_MISSING), toast());
        assertTrue(top() instanceof SelectChargePointScreen);
        // A name with a forbidden character is refused, pasted into the empty field too.
        type(R.id.et_cp_name, "BER-0001-1?");
        // The field is still empty after setText, so the whole text was refused rather than only
        // the '?' dropped.
        assertEquals("", text(R.id.et_cp_name));
        go(R.id.et_cp_name, "BER-0001-1");
        waitFor(ChargePointDetailScreen.class);
        assertEquals("CHARGE POINT BER-0001-1", text(R.id.ab_title));
    }

    /** J11: the charge point's answer comes while the app is in the background; back in front, its screen shows. */
    @Test
    public void typedNameAnsweredInTheBackgroundOpensTheChargePoint() {
        start();
        click(R.id.btn_skip);
        click(R.id.menu_activate);
        // Pressing Go and sending the activity to the background both happen inside a block
        // synchronized on StandInBackend.class, so the activity is already stopped when the lookup
        // is awaited below.
        synchronized (StandInBackend.class) {
            go(R.id.et_cp_name, "BER-0001-1");
            controller.pause().stop();
        }
        // top() reads the fragment manager, so the charge point screen can be detected while the
        // activity is still stopped.
        waitFor(ChargePointDetailScreen.class);
        // Restart and resume bring the activity back to the front; idle() runs the pending work so
        // the title is read from the shown screen.
        controller.restart().resume();
        idle();
        assertEquals("CHARGE POINT BER-0001-1", text(R.id.ab_title));
    }

    @Test
    public void qrScanPicksTheChargePoint() {
        start();
        // A scanner activity is registered for the SCAN action with the default category, so the
        // app's scan intent resolves to an activity that can be started for a result.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        click(R.id.btn_skip);
        click(R.id.menu_activate);

        // A cancelled scan and a code in a form the app does not accept both give QR_SCAN_ERROR;
        // ShadowToast.reset() clears the first toast, so the second assertion checks a new toast
        // and not the old one.
        scan(Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.QR_SCAN_ERROR), toast());
        ShadowToast.reset();
        scan(Activity.RESULT_OK, "DE*821*E0002*2");
        assertEquals(string(R.string.QR_SCAN_ERROR), toast());
        assertTrue(top() instanceof SelectChargePointScreen);

        // Only this URL-shaped code leads to a charge point, which the app resolves to BER-0002-2.
        scan(Activity.RESULT_OK, "https://qr.example/cp?id=+49*821*0002*2&v=1");
        waitFor(ChargePointDetailScreen.class);
        assertEquals("CHARGE POINT BER-0002-2", text(R.id.ab_title));
    }

    /** Taps the scan button and plays the scanner app, which answers with the code (null: cancelled). */
    private void scan(int resultCode, String code) {
        click(R.id.ib_select_from_qr);
        // The app must have started the scan for a result with the SCAN action; the answer is then
        // delivered back against that same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        Intent result = new Intent();
        // With a null code no extras are added, as from a scanner that was cancelled.
        if (code != null) {
            result.putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        idle();
    }

    @Test
    public void mapAndFavouritesPickTheChargePoint() {
        start();
        click(R.id.btn_skip);
        // A GPS fix is simulated before the map opens; the test then polls until the finder is on
        // top and has at least one marker, because markers arrive asynchronously.
        fix(52.5200, 13.4050);
        click(R.id.menu_activate);
        click(R.id.ib_select_on_map);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return top() instanceof ChargerFinderScreen && !map().getMarkers().isEmpty();
            }
        });
        for (Marker marker : map().getMarkers()) {
            // Only the marker titled "Invalidenstrasse 1" is used: first the marker is clicked,
            // then its info window, which opens that charger's details.
            if ("Invalidenstrasse 1".equals(marker.getTitle())) {
                map().clickMarker(marker);
                map().clickInfoWindow(marker);
            }
        }
        waitFor(ChargerDetailScreen.class);
        // The charger is made a favourite here, so it can be found in the favourites list at
        // position 0 later; row 1 of its charge point list is BER-0001-2.
        click(R.id.ib_make_favourite);
        clickItem(R.id.lv_cp_list, 1);
        waitFor(ChargePointDetailScreen.class);
        assertEquals("CHARGE POINT BER-0001-2", text(R.id.ab_title));

        // Three backs leave the charge point details, the charger details and the finder,
        // returning to the selection screen.
        back();
        back();
        back();
        assertTrue(top() instanceof SelectChargePointScreen);
        click(R.id.ib_select_from_fav);
        waitFor(FavouritesScreen.class);
        waitForProgress();
        clickItem(R.id.lv_favourites, 0);
        waitFor(ChargerDetailScreen.class);
        // Row 0 of the same charger's list gives BER-0001-1, which shows that the favourite leads
        // to the charger picked on the map.
        clickItem(R.id.lv_cp_list, 0);
        waitFor(ChargePointDetailScreen.class);
        assertEquals("CHARGE POINT BER-0001-1", text(R.id.ab_title));
    }

    @Test
    public void activationTypesFollowTheChargePoint() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        // BER-0001-2 offers four types and no load-management choice, while BER-0002-2 offers only
        // Contract and Coupon but shows the load-managed radio group.
        assertEquals(Arrays.<Object>asList("Contract", "Coupon", "Credit card", "PayPal"), activationTypes("BER-0001-2"));
        assertEquals(View.GONE, view(R.id.rg_load_managed).getVisibility());
        back();
        back();
        back();

        assertEquals(Arrays.<Object>asList("Contract", "Coupon"), activationTypes("BER-0002-2"));
        assertEquals(View.VISIBLE, view(R.id.rg_load_managed).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_proceed_activation).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_contract_activation).getVisibility());
        // Choosing load managed hides the type spinner and the proceed button and shows the
        // contract activation button in their place.
        click(R.id.rb_load_managed);
        assertEquals(View.GONE, view(R.id.sp_activation_type).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_proceed_activation).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_contract_activation).getVisibility());
    }

    @Test
    public void contractActivationWithSavedCredentials() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        // The open connection count is taken before the activation so it can be compared with the
        // count after the session is stored.
        int databases = openDatabases();
        activationTypes("BER-0001-1");
        // The contract credentials saved by startLoggedIn are used, so no authentication screen
        // comes in between.
        proceedWith(0);
        assertSessionShown("BER-0001-1");
        // Storing the session leaves no database connection of its own open.
        assertEquals(databases, openDatabases());
    }

    @Test
    public void contractActivationAsksMileageAndCredentials() {
        start();
        click(R.id.btn_skip);
        vehicleSettings();
        ((CheckBox) view(R.id.cb_mileage_dialog)).setChecked(true);
        back();
        back();

        activationTypes("BER-0004-2");
        proceedWith(0);
        Dialog mileage = ShadowDialog.getLatestDialog();
        assertTrue(mileage.isShowing());
        // An empty mileage sets the field's error and keeps the dialog open; the number 12345 is
        // accepted and closes it.
        go(R.id.et_mileage, "");
        assertEquals(string(R.string.PT_INPUT_REQUIRED), ((TextView) view(R.id.et_mileage)).getError().toString());
        assertTrue(mileage.isShowing());
        go(R.id.et_mileage, "12345");
        assertFalse(mileage.isShowing());

        assertTrue(top() instanceof AuthenticateBeforeActivationScreen);
        // With login skipped no credentials are saved, so authenticating with empty fields leaves
        // the screen in place.
        click(R.id.btn_authenticate);
        assertTrue(top() instanceof AuthenticateBeforeActivationScreen);
        type(R.id.contract_id, "DE-EKW-C00002-2");
        type(R.id.contract_password, "secret2");
        click(R.id.btn_authenticate);
        assertSessionShown("BER-0004-2");
    }

    @Test
    public void loadManagedActivation() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        activationTypes("BER-0002-2");
        click(R.id.rb_load_managed);
        click(R.id.btn_contract_activation);
        assertTrue(top() instanceof LoadManagementScreen);

        // Yesterday is refused with an info dialog and the shown date stays the same; adding 3
        // days gives the day after tomorrow, which is accepted and changes the shown date.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        String shownDate = text(R.id.tv_planned_depart_date);
        pickDate(view(R.id.tv_planned_depart_date), day);
        assertInfoDialog(R.string.LM_MSG_CHARGESESSION_PLANNEDENDMUSTBEFUTURE);
        assertEquals(shownDate, text(R.id.tv_planned_depart_date));
        day.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(view(R.id.tv_planned_depart_date), day);
        assertFalse(shownDate.equals(text(R.id.tv_planned_depart_date)));
        click(R.id.tv_planned_depart_time);
        ((TimePickerDialog) dialog()).updateTime(8, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        // The expected text is 8:30 formatted in the default locale's short time style; the fixed
        // date only supplies a calendar to format.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new GregorianCalendar(2020, 0, 1, 8, 30).getTime()),
                text(R.id.tv_planned_depart_time));

        ((SeekBar) view(R.id.sb_charging_status)).setProgress(40);
        // Battery capacity is required first; after that, a maximum current of 6 below a minimum
        // of 16 is refused, and raising the maximum to 32 lets the activation through.
        assertEquals("40 %", text(R.id.tv_charging_status));
        click(R.id.btn_proceed);
        assertInfoDialog(R.string.LM_MSG_CHARGESESSION_BATTERYCAPACITY_REQUIRED);
        type(R.id.ed_battery_cap, "40");
        type(R.id.ed_max_current, "6");
        type(R.id.ed_min_current, "16");
        click(R.id.btn_proceed);
        assertInfoDialog(R.string.LM_MSG_CHARGESESSION_MINCURRENTGREATERTHANMAXCURRENT);
        type(R.id.ed_max_current, "32");
        click(R.id.btn_proceed);
        waitFor(SessionDetailScreen.class);
        // Only a load-managed session shows the profile container.
        assertEquals(View.VISIBLE, view(R.id.rl_profile_container).getVisibility());
        assertSessionShown("BER-0002-2");
    }

    @Test
    public void couponActivation() {
        start();
        click(R.id.btn_skip);
        activationTypes("BER-0001-1");
        proceedWith(1);
        assertTrue(top() instanceof CouponScreen);
        // A blank code gives a toast; an unknown code gives the alert overlay with the backend's
        // message, which Back closes while leaving the coupon screen on top.
        go(R.id.et_coupon, " ");
        assertEquals(string(R.string.CHEV_COUPON_INF), toast());
        go(R.id.et_coupon, "NOPE");
        waitForProgress();
        assertEquals("Unknown coupon code", alert());
        back();
        assertTrue(top() instanceof CouponScreen);
        // FREE60 is accepted, and the session shows the coupon box with a duration of one hour,
        // 01:00:00.
        go(R.id.et_coupon, "FREE60");
        waitFor(SessionDetailScreen.class);
        assertEquals(View.VISIBLE, view(R.id.rl_coupon_wrapper).getVisibility());
        assertEquals("01:00:00", text(R.id.tv_coupon_duration));
        assertSessionShown("BER-0001-1");
    }

    private static int openDatabases() {
        // Calls SQLiteDatabase's static getActiveDatabases by reflection; the size of its list is
        // the number of database connections that are currently active.
        return ReflectionHelpers.<List<?>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases").size();
    }
}
