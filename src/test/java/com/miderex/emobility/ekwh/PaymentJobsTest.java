/*
 * Walks prepaid charging from the activation-type screen through the price configuration to a
 * credit card or PayPal payment. The app then reaches the result screen and opens the started
 * session. openPaymentScreen, chooseDuration and acceptTermsAndProceed must run in that order,
 * because each expects the screen the previous one left on top. payAtCheckout acts as the browser:
 * it reads the redirect page loaded into the web view and fetches the checkout page itself. It
 * then hands the checkout page's return URL to the app's WebViewClient.
 * StandInBackend.setPayOneApproves switches the payment answer between declined and approved.
 */
package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;

import com.miderex.emobility.ekwh.fragment.ActivationTypeSelectionScreen;
import com.miderex.emobility.ekwh.fragment.CreditcardPaymentScreen;
import com.miderex.emobility.ekwh.fragment.PayPalPaymentScreen;
import com.miderex.emobility.ekwh.fragment.PaymentConfigScreen;
import com.miderex.emobility.ekwh.fragment.PaymentResultScreen;
import com.miderex.emobility.ekwh.fragment.SessionDetailScreen;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import backend.StandInBackend;

import org.junit.Test;

/**
 * Prepaid charging paid by credit card (J16) or PayPal (J17), from the activation-type screen of
 * charge point BER-0001-2 (16 A at 3.50 EUR/h), against the stand-in backend and its PayOne part.
 */
public class PaymentJobsTest extends AppTest {

    /**
     * Captures the single-quoted target of a script redirect in a page.
     */
    private static final Pattern SCRIPT_URL = Pattern.compile("location.href='([^']*)'");

    @Test
    public void creditCardPaymentDeclinedThenApprovedStartsTheSession() {
        // Position 2 of the activation types is credit card.
        openPaymentScreen(2);
        assertEquals("Pay by credit card", text(R.id.tv_pc_title));
        // 120 min preselected: 7.00 gross, 5.88 net, 1.12 VAT.
        assertEquals("7.00 EUR", text(R.id.tv_pt_price_calculation));
        // 280 min at 3.50 EUR/h is 16.33 EUR, sent as 1633 cents (100 * 16.33 is 1632.99... as a double).
        chooseDuration(280);
        // The gross of 16.33 divided by 1.19 gives a net of 13.72; the remaining 2.61 is the VAT.
        assertEquals("13.72 EUR", text(R.id.tv_pt_price_calculation_before));
        assertEquals("2.61 EUR", text(R.id.tv_pt_vat));
        assertEquals("16.33 EUR", text(R.id.tv_pt_price_calculation));
        assertEquals("incl. 19% VAT", text(R.id.tv_pt_label));

        acceptTermsAndProceed();
        waitWithoutAlertFor(CreditcardPaymentScreen.class);
        // 280 minutes are shown as 04:40 h.
        assertEquals("04:40 h", text(R.id.tv_cc_duration));
        assertEquals("16A (3.5 EUR/h)", text(R.id.tv_cc_current));
        assertEquals("16.33 EUR", text(R.id.tv_cc_total));

        click(R.id.btn_proceed_activation);
        // Submitting the empty form marks each required field and leaves the screen in place.
        for (int id : new int[] {R.id.et_credit_card_number, R.id.et_credit_card_cvc, R.id.et_credit_card_first_name,
                R.id.et_credit_card_last_name}) {
            assertEquals("This field is required.", ((EditText) view(id)).getError().toString());
        }
        assertTrue(top() instanceof CreditcardPaymentScreen);

        type(R.id.et_credit_card_number, "4111111111111111");
        type(R.id.et_credit_card_cvc, "123");
        type(R.id.et_credit_card_first_name, "Erika");
        type(R.id.et_credit_card_last_name, "Mustermann");
        click(R.id.btn_proceed_activation);
        waitForProgress();
        // The first attempt is declined, since approval is only switched on later.
        assertEquals("The payment was declined. Please choose another payment method.", alert());
        assertEquals("(2001)", text(R.id.alert_tv_alert_code));
        click(R.id.alert_btn_ok);
        assertTrue(top() instanceof CreditcardPaymentScreen);

        StandInBackend.setPayOneApproves(true);
        // A new CVC is typed before the second attempt, which is then approved.
        type(R.id.et_credit_card_cvc, "012");
        click(R.id.btn_proceed_activation);
        waitWithoutAlertFor(PaymentResultScreen.class);
        assertEquals("Your payment was successful. Charging can start now.", text(R.id.tv_pt_result));
        assertSessionStoredAndShown();
    }

    @Test
    public void payPalPaymentReturnsToTheResultScreen() throws Exception {
        // Declined at PayPal's checkout: the error return.
        openPaymentScreen(3);
        assertEquals("Pay with PayPal", text(R.id.tv_pc_title));
        chooseDuration(280);
        acceptTermsAndProceed();
        payAtCheckout();
        assertEquals("Your payment was not successful.", text(R.id.tv_pt_result));

        // Approved: the success return.
        StandInBackend.setPayOneApproves(true);
        click(R.id.btn_view_session);
        // The activity is already running, so openPaymentScreen skips the start.
        openPaymentScreen(3);
        chooseDuration(280);
        acceptTermsAndProceed();
        payAtCheckout();
        assertEquals("Your payment was successful. Charging can start now.", text(R.id.tv_pt_result));
        assertSessionStoredAndShown();
    }

    /** J17: the system recreates the app on the result screen (a process restore): the screen keeps its payment. */
    @Test
    public void resultScreenIsKeptWhenTheAppIsRecreated() throws Exception {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        StandInBackend.setPayOneApproves(true);
        openPaymentScreen(3);
        acceptTermsAndProceed();
        payAtCheckout();
        // Re-creation must restore the result screen with its payment title and outcome.
        recreate();
        assertEquals("Pay with PayPal", text(R.id.tv_pt_title));
        assertEquals("Your payment was successful. Charging can start now.", text(R.id.tv_pt_result));
    }

    /** From the main menu to the activation-type screen of BER-0001-2, then the payment type at this position. */
    private void openPaymentScreen(int position) {
        // Starts and skips login only on the first call; later calls continue in the running
        // activity.
        if (activity == null) {
            start();
            click(R.id.btn_skip);
        }
        openChargePoint("BER-0001-2");
        click(R.id.btn_activate);
        assertTrue(top() instanceof ActivationTypeSelectionScreen);
        ((Spinner) view(R.id.sp_activation_type)).setSelection(position);
        idle();
        click(R.id.btn_proceed_activation);
        waitWithoutAlertFor(PaymentConfigScreen.class);
        waitForProgress();
    }

    private void chooseDuration(int minutes) {
        ((Spinner) view(R.id.sp_duration_min)).setSelection(minutes / 10 - 1);
        idle();
    }

    /** Proceed stays off until the terms box is ticked; the info icon shows the legal agreement. */
    private void acceptTermsAndProceed() {
        // Proceed is disabled until the terms box is ticked.
        assertFalse(view(R.id.btn_proceed_activation).isEnabled());
        click(R.id.iv_agb_info);
        AlertDialog agreement = dialog();
        assertEquals("Terms and conditions", shadowOf(agreement).getTitle().toString());
        assertTrue(dialogMessage().startsWith("Terms and conditions for prepaid charging"));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(agreement.isShowing());
        click(R.id.cb_agb);
        assertTrue(view(R.id.btn_proceed_activation).isEnabled());
        click(R.id.btn_proceed_activation);
    }

    /**
     * Plays the browser in PayPalPaymentScreen's web view: follows the PayOne redirect page the app
     * loaded to the stand-in's checkout page, then hands its return URL to the screen's client.
     */
    private void payAtCheckout() throws Exception {
        waitWithoutAlertFor(PayPalPaymentScreen.class);
        WebView webView = (WebView) view(R.id.wv_pay_pal);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String checkout = scriptUrl(shadowOf(webView).getLastLoadData().data);
        // False, so the web view loads the checkout page itself rather than the app handling it.
        assertFalse(client.shouldOverrideUrlLoading(webView, checkout));
        HttpsURLConnection connection = (HttpsURLConnection) new URL(checkout).openConnection();
        String page;
        InputStream in = connection.getInputStream();
        try {
            // The \A delimiter makes next() return the whole stream as one string.
            page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
        // Finishing the page load must hide the progress overlay.
        client.onPageFinished(webView, checkout);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.progress_overlay).getVisibility());
        // True, so the app takes over the return URL and shows the result screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, scriptUrl(page)));
        waitWithoutAlertFor(PaymentResultScreen.class);
        assertEquals("Pay with PayPal", text(R.id.tv_pt_title));
    }

    private static String scriptUrl(String page) {
        Matcher m = SCRIPT_URL.matcher(page);
        assertTrue(page, m.find());
        // The URL comes from HTML, so &amp; is turned back into & before it is used.
        return m.group(1).replace("&amp;", "&");
    }

    /** The result screen stored the session (toast); "view session" opens it. */
    private void assertSessionStoredAndShown() {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Polls for the toast because the session is stored asynchronously after payment.
                return "The charging session has been started.".equals(toast());
            }
        });
        click(R.id.btn_view_session);
        waitWithoutAlertFor(SessionDetailScreen.class);
        waitForProgress();
        assertEquals("BER-0001-2", text(R.id.tv_cp_name));
        assertTrue(text(R.id.tv_status), text(R.id.tv_status).startsWith("Charging at"));
        assertNull(alert());
    }

    private void waitWithoutAlertFor(final Class<?> screen) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Failing inside the poll stops the test as soon as an alert appears instead of
                // waiting for a timeout.
                assertNull(alert());
                return screen.isInstance(top());
            }
        });
        assertNotNull(top());
    }
}
