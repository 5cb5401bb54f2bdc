/*
 * Robolectric tests that drive MainActivity through its account flows: the first-start EULA, login
 * with and without saved credentials, and moving around by main menu, side menu and back. They
 * also cover contract details and changing or clearing stored credentials. They rely on helpers
 * inherited from AppTest and on a backend that answers fixed contract ids and passwords. restart
 * destroys and recreates the activity, so its assertions check only what the app itself persisted.
 */
package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miderex.emobility.ekwh.fragment.ChargerFinderScreen;
import com.miderex.emobility.ekwh.fragment.ContractDetailScreen;
import com.miderex.emobility.ekwh.fragment.CredentialsScreen;
import com.miderex.emobility.ekwh.fragment.LoginScreen;
import com.miderex.emobility.ekwh.fragment.SelectChargePointScreen;
import com.miderex.emobility.ekwh.fragment.SettingsScreen;

import java.io.InputStream;
import java.util.Scanner;

import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * J1 EULA, J2 login, J3 moving around, J24 contract details, J25 stored credentials.
 */
public class AccountJobsTest extends AppTest {

    @Test
    public void eulaRefusedOrBackedOutFinishesTheAppAndAcceptedIsKept() throws Exception {
        // A refusal is not remembered: each firstStartEula builds a new activity and still finds
        // the dialog showing.
        AlertDialog eula = firstStartEula();
        // The title view is found through the platform's "alertTitle" id by name, since it has no
        // constant in android.R.id.
        assertEquals(string(R.string.EULA_TITLE),
                ((TextView) eula.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"))).getText().toString());
        InputStream asset = activity.getAssets().open("EULA");
        // The \\A delimiter makes Scanner return the whole asset as one token, which is compared
        // trimmed against the dialog's message.
        String text = new Scanner(asset, "UTF-8").useDelimiter("\\A").next();
        asset.close();
        assertEquals(text.trim(), ((TextView) eula.findViewById(android.R.id.message)).getText().toString().trim());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        eula = firstStartEula();
        // Back goes through the dialog itself, and idle lets the resulting finish run before the
        // check.
        eula.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());

        eula = firstStartEula();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        assertTrue(top() instanceof LoginScreen);

        // After the reset, a null latest dialog proves the new activity opened no EULA, because
        // the acceptance was persisted.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(top() instanceof LoginScreen);
    }

    @Test
    public void loginWithSaveShowsLogoAndIsUsedAtNextStart() {
        start();
        assertTrue(top() instanceof LoginScreen);
        assertEquals(View.VISIBLE, view(R.id.btn_skip).getVisibility());
        assertTrue(((CheckBox) view(R.id.cb_save_credentials)).isChecked());
        assertFalse(logoShows());
        login("DE-EKW-C00001-1", "secret1");
        assertTrue(logoShows());
        assertEquals(View.VISIBLE, view(R.id.menu_profile).getVisibility());

        // At the next start the saved credentials log in without the login screen, so top() is
        // null and the logo is back.
        restart();
        assertNull(top());
        assertTrue(logoShows());
    }

    /** J2: the login answer comes while the app is in the background; back in front, the login screen is gone. */
    @Test
    public void loginAnsweredInTheBackgroundClosesTheLoginScreen() {
        start();
        type(R.id.contract_id, "DE-EKW-C00001-1");
        type(R.id.contract_password, "secret1");
        // The click and the pause and stop run inside one synchronized block on the backend class,
        // so anything synchronizing on that class waits until the activity is stopped.
        synchronized (StandInBackend.class) {
            click(R.id.btn_authenticate);
            controller.pause().stop();
        }
        // The pending login completes while the activity is stopped. Restart and resume then show
        // whether its answer was applied once the app is in front again.
        waitForProgress();
        controller.restart().resume();
        idle();
        assertNull(top());
        assertTrue(logoShows());
    }

    @Test
    public void skipOrLoginWithoutSaveAsksAgainAtNextStart() {
        start();
        // Skipping leaves the start screen without a logo and stores nothing, so the next start
        // shows the login screen again.
        click(R.id.btn_skip);
        assertNull(top());
        assertFalse(logoShows());
        restart();
        assertTrue(top() instanceof LoginScreen);

        ((CheckBox) view(R.id.cb_save_credentials)).setChecked(false);
        login("DE-EKW-C00002-2", "secret2");
        assertTrue(logoShows());
        restart();
        assertTrue(top() instanceof LoginScreen);
        assertEquals("", text(R.id.contract_id));
    }

    @Test
    public void emptyFieldOrWrongPasswordKeepsTheLoginScreen() {
        start();
        type(R.id.contract_id, "DE-EKW-C00001-1");
        // Focus is moved to the password first, so the later focus check proves the empty contract
        // id field took focus back.
        view(R.id.contract_password).requestFocus();
        click(R.id.btn_authenticate);
        assertTrue(view(R.id.contract_id).isFocused());
        // An overlay that never becomes visible shows that no request went out for the missing
        // password.
        assertNotEquals("nothing sent", View.VISIBLE, view(R.id.progress_overlay).getVisibility());
        assertNull(alert());
        assertTrue(top() instanceof LoginScreen);

        type(R.id.contract_password, "wrong");
        view(R.id.contract_password).requestFocus();
        click(R.id.btn_authenticate);
        waitForProgress();
        // A rejected login shows the server's text, with the generic error header in brackets as
        // the alert code, and focus returns to the contract id.
        assertEquals("Invalid contract id or password", alert());
        assertEquals("(" + string(R.string.ALERT_HEADER_ERROR) + ")", text(R.id.alert_tv_alert_code));
        assertTrue(view(R.id.contract_id).isFocused());
        assertTrue(top() instanceof LoginScreen);
        assertFalse(logoShows());
    }

    @Test
    public void mainMenuSideMenuAndBackMoveAround() {
        start();
        ListView sideMenu = (ListView) view(R.id.side_menu_list);
        // Five entries in this label order. Each row is inflated through the adapter to compare
        // its label text.
        assertEquals(5, sideMenu.getAdapter().getCount());
        int[] labels = {R.string.SP_BTN_SP, R.string.SP_BTN_CURR_PROC, R.string.SP_BTN_FIND_CP, R.string.SP_BTN_STRT_CHRG,
                R.string.SP_BTN_PROFILE};
        for (int i = 0; i < labels.length; i++) {
            TextView label = (TextView) sideMenu.getAdapter().getView(i, null, sideMenu).findViewById(R.id.side_menu_label);
            assertEquals(string(labels[i]), label.getText().toString());
        }
        pickSideMenu(UseCase.SETTINGS);
        assertTrue("ignored while the login screen shows", top() instanceof LoginScreen);
        click(R.id.btn_skip);

        View sessions = view(R.id.menu_current_charging_sessions);
        // Without a login the current-sessions tile is disabled and opens nothing, while the side
        // menu entry answers with a toast instead.
        assertFalse(sessions.isEnabled());
        click(R.id.menu_current_charging_sessions);
        assertNull(top());
        pickSideMenu(UseCase.CURRENT_CHARGING_SESSIONS);
        assertEquals(string(R.string.SES_NO_CURRENT_SESSIONS), toast());
        assertNull(top());

        click(R.id.menu_profile);
        assertTrue(top() instanceof SettingsScreen);
        assertEquals(string(R.string.SP_BTN_PROFILE).toUpperCase(), text(R.id.ab_title));
        click(R.id.menu_activate);
        assertTrue("menu acts only with an empty back stack", top() instanceof SettingsScreen);
        click(R.id.ab_back_button);
        assertNull(top());
        // Back to the start screen hides the action bar title area again, as INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, view(R.id.rl_ab_title_content).getVisibility());

        click(R.id.menu_activate);
        assertTrue(top() instanceof SelectChargePointScreen);
        back();
        assertNull(top());

        click(R.id.menu_find_charge_points);
        assertTrue(top() instanceof ChargerFinderScreen);
        waitForProgress();
        // Side menu picks replace the current screen instead of stacking: after the finder,
        // Settings leaves one back stack entry, and START_SCREEN empties it.
        pickSideMenu(UseCase.SETTINGS);
        assertTrue(top() instanceof SettingsScreen);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        pickSideMenu(UseCase.ACTIVATE);
        assertTrue(top() instanceof SelectChargePointScreen);
        pickSideMenu(UseCase.START_SCREEN);
        assertNull(top());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void contractDetailsShowTheStoredLimits() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        openCredentialsScreen();
        click(R.id.tv_show_contract_info);
        assertTrue(top() instanceof ContractDetailScreen);
        assertEquals("DE-EKW-C00001-1", text(R.id.tv_contract_id));
        // The detail rows show the limits of the logged-in contract, each read from the row's
        // value view.
        assertEquals("32A (AC)", row(R.id.inc_con_charging_current));
        assertEquals("30 min", row(R.id.inc_con_booking_duration));
        assertEquals("No", row(R.id.inc_con_timebased_charging));
    }

    @Test
    public void changedCredentialsReplaceTheStoredOnes() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        openCredentialsScreen();
        assertEquals("DE-EKW-C00001-1", text(R.id.contract_id));
        // Reached from the profile, the credentials screen hides skip and prefills the stored
        // contract id.
        assertEquals(View.GONE, view(R.id.btn_skip).getVisibility());
        type(R.id.contract_id, "DE-EKW-C00002-2");
        type(R.id.contract_password, "secret2");
        click(R.id.btn_authenticate);
        // The change is answered asynchronously, so the test waits for SettingsScreen before going
        // back.
        waitFor(SettingsScreen.class);
        back();
        assertTrue(logoShows());
        assertEquals(View.GONE, view(R.id.progress_overlay).getVisibility());

        restart();
        assertNull(top());
        openCredentialsScreen();
        assertEquals("DE-EKW-C00002-2", text(R.id.contract_id));
        click(R.id.tv_show_contract_info);
        assertEquals("DE-EKW-C00002-2", text(R.id.tv_contract_id));
        // The second contract has no booking duration, so that row is GONE rather than showing a
        // value.
        assertEquals(View.GONE, view(R.id.inc_con_booking_duration).getVisibility());
        assertEquals("Yes", row(R.id.inc_con_timebased_charging));
    }

    @Test
    public void bothFieldsEmptyClearTheStoredCredentials() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        openCredentialsScreen();
        // Emptying both fields logs out without a request. Settings returns at once, the logo
        // disappears, and the next start shows an empty login form with contract info hidden.
        type(R.id.contract_id, "");
        type(R.id.contract_password, "");
        click(R.id.btn_authenticate);
        assertTrue(top() instanceof SettingsScreen);
        back();
        assertNull(top());
        assertFalse(logoShows());

        restart();
        assertTrue(top() instanceof LoginScreen);
        assertEquals("", text(R.id.contract_id));
        assertEquals(View.GONE, view(R.id.tv_show_contract_info).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** A first start: the EULA dialog shows, nothing has been answered yet. */
    private AlertDialog firstStartEula() {
        // Resetting drops dialogs from earlier activities, so getLatestDialog can only return one
        // opened by the new activity.
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        return eula;
    }

    /** The app closed and started again. */
    private void restart() {
        // A full pause, stop and destroy before start means only state the app persisted reaches
        // the new instance.
        controller.pause().stop().destroy();
        start();
    }

    private boolean logoShows() {
        ImageView logo = (ImageView) view(R.id.ab_logo);
        // Visibility alone is not enough: the view must hold a BitmapDrawable whose bitmap is 48
        // pixels wide.
        return logo.getVisibility() == View.VISIBLE && logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 48;
    }

    private void openCredentialsScreen() {
        click(R.id.menu_profile);
        // Profile opens Settings, whose customer info button leads on to the credentials screen.
        click(R.id.btn_cust_info);
        assertTrue(top() instanceof CredentialsScreen);
    }

    private void pickSideMenu(UseCase useCase) {
        ListView sideMenu = (ListView) view(R.id.side_menu_list);
        for (int i = 0; i < sideMenu.getAdapter().getCount(); i++) {
            // Items are compared by identity with the UseCase constant, so the click follows the
            // adapter's order rather than a fixed position. A case missing from the menu fails the
            // test.
            if (sideMenu.getAdapter().getItem(i) == useCase) {
                clickItem(R.id.side_menu_list, i);
                return;
            }
        }
        throw new AssertionError(useCase + " not in the side menu");
    }

    private String row(int id) {
        ViewGroup row = (ViewGroup) view(id);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The value sits in each row's second child, and a hidden row fails before its text is
        // read.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }
}
