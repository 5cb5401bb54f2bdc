package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.data.PaymentType;

import ekwh.model.payone.PayOneRequestConstants;

public class PayPalPaymentScreen extends BaseFragment {
    /**
     * Holds the arguments so that showResult can copy them into the result screen.
     */
    private Bundle bundle;

    public PayPalPaymentScreen(UseCase useCase) {
        super(useCase);
    }

    public PayPalPaymentScreen() {
        super(UseCase.UNKNOWN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_paypal_payment, container, false);
        init(view, savedInstanceState);
        return view;
    }

    private void init(View view, Bundle savedInstanceState) {
        WebView wv = (WebView) view.findViewById(R.id.wv_pay_pal);
        wv.setWebChromeClient(new PayPalWebChromeClient());
        wv.setWebViewClient(new PayPalWebViewClient());

        WebSettings settings = wv.getSettings();
        // JavaScript is enabled for the payment page, while form data and passwords are not stored
        // by the WebView.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

        bundle = getArguments();
        String data = bundle.getString("EKWH_PAY_ONE_REDIRECT");
        String mimeType = bundle.getString("EKWH_PAY_ONE_REDIRECT_CONTENT_TYPE");
        // The page is loaded only when both the content and its MIME type were passed. Otherwise
        // the view stays empty and no overlay is shown.
        if (data != null && mimeType != null) {
            getBaseActivity().showProgressOverlay();
            wv.loadData(data, mimeType, null);
        }
    }

    private class PayPalWebChromeClient extends WebChromeClient {

    }

    private class PayPalWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            //hide loading image
            if (url.startsWith("https://")) {
                MainActivity activity = getBaseActivity();
                if (activity != null) {
                    activity.hideProgressOverlay();
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            MainActivity activity = getBaseActivity();
            if (activity != null) {
                // On a load error the screen leaves itself and shows the error code and
                // description as an alert.
                activity.popBackStack();
                activity.showAlertOverlay("" + errorCode, description);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself. The success, error and
            // back URLs are handled here, and every other URL loads normally.
            boolean result = true;
            if (url.startsWith(PayOneRequestConstants.SUCCESS_URL)) {
                stopLoading(view);
                showResult(true);
            } else if (url.startsWith(PayOneRequestConstants.ERROR_URL)) {
                stopLoading(view);
                showResult(false);
            } else if (url.startsWith(PayOneRequestConstants.BACK_URL)) {
                stopLoading(view);
                getBaseActivity().popBackStack();
            } else {
                result = false;
            }
            return result;
        }

    }

    private void stopLoading(WebView view) {
        view.stopLoading();
        // Loading about:blank replaces the payment page, so nothing from it keeps running after
        // the redirect is caught.
        view.loadUrl("about:blank");
    }

    private void showResult(boolean success) {
        PaymentResultScreen fragment =
                new PaymentResultScreen(PaymentType.PAY_PAL, success, UseCase.UNKNOWN);
        // The new screen receives every original argument, including the redirect data, on top of
        // its own arguments.
        fragment.getArguments().putAll(bundle);

        MainActivity activity = getBaseActivity();
        if (activity != null) {
            // The whole back stack is cleared first, so going back from the result does not return
            // to the payment page.
            activity.popWholeBackStack();
            activity.replaceFragment(fragment, true);
        }
    }
}
