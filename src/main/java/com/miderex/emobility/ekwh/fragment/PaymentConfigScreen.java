/*
 * Lets the user pick a charging duration and a current rate for a charge point, shows the
 * resulting price split into net, VAT and total, and starts a prepaid activation once the agb
 * checkbox is ticked. The arguments supply the payment type, the prepaid rates, the charge point
 * name and its address. calculatePrice turns the two spinner selections into totalPrice, which
 * onClick sends as the amount. PrepaidTask posts the activation request; on success a credit card
 * payment moves straight to CreditcardPaymentScreen, while PayPal needs a second request,
 * PayPalPaymentTask, whose reply either raises an alert or opens PayPalPaymentScreen.
 */
package com.miderex.emobility.ekwh.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderex.emobility.ekwh.LegalAgreement;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.CurrentRateArrayAdapter;
import com.miderex.emobility.ekwh.component.DurationArrayAdapter;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.data.PaymentType;
import com.miderex.emobility.ekwh.http.RestClient;
import com.miderex.emobility.ekwh.http.XmlEntity;
import com.miderex.emobility.ekwh.util.FormatUtils;

import ekwh.model.CurrentRate;
import ekwh.model.Duration;
import ekwh.model.PayOneRequestConfig;
import ekwh.model.PaymentConfig;
import ekwh.model.payone.PayOneRequestConstants;
import ekwh.model.request.PayPalPaymentRequest;
import ekwh.model.request.PrePaidActivationRequest;
import ekwh.model.response.ActivationResponse;
import ekwh.model.response.PayPalPaymentResponse;
import ekwh.model.response.PrepaidRatesResponse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener, but onClick only reacts to the proceed button.
 */
public class PaymentConfigScreen extends PaymentBaseScreen implements View.OnClickListener {

    private String chargerAddress;
    private String cpName;
    private TextView result;
    private TextView vat;
    private TextView total;
    /**
     * Gross price rounded to two decimals, written by calculatePrice and read later by onClick and
     * by PrepaidTask when it builds the next screen's arguments.
     */
    private double totalPrice;
    private Spinner duration;
    private Spinner current;
    private Button proceed;
    private CheckBox agb;
    /**
     * Comes from the arguments and supplies both the VAT percentage and the list of current rates
     * for the second spinner.
     */
    private PrepaidRatesResponse prepaidRatesResponse;
    private PaymentType paymentType;
    /**
     * Each spinner reports its first selection by itself; these flags swallow that first callback
     * because init has already calculated the price, and every later callback recalculates.
     */
    private boolean initDuration = false;
    private boolean initCurrent = false;

    public PaymentConfigScreen() {
        super(UseCase.UNKNOWN);
    }

    public PaymentConfigScreen(UseCase useCase) {
        super(useCase);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_payment_config, container, false);
        init(view, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        // Unticking agb on every resume also disables proceed through its listener, so coming back
        // to this screen asks for the agreement again.
        super.onResume();
        getBaseActivity().hideProgressOverlay();
        agb.setChecked(false);
    }

    private void init(final View view, Bundle savedInstanceState) {
        final Bundle bundle = getArguments();
        // The arguments must hold a payment type; its label ids set the title here and the button
        // text further down.
        paymentType = (PaymentType) bundle.getSerializable("EKWH_PAYMENT_TYPE");
        ((TextView) view.findViewById(R.id.tv_pc_title)).setText(paymentType.getTitleLabelId());

        final TextView currentInfo = (TextView) view.findViewById(R.id.tv_pt_current_info);
        currentInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InfoDialog(getString(R.string.PT_CURRENT_INFO)).show(getChildFragmentManager(),InfoDialog.class.getSimpleName());
            }
        });
        result = (TextView) view.findViewById(R.id.tv_pt_price_calculation_before);
        vat = (TextView) view.findViewById(R.id.tv_pt_vat);
        total = (TextView) view.findViewById(R.id.tv_pt_price_calculation);

        duration = (Spinner) view.findViewById(R.id.sp_duration_min);
        duration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initDuration) {
                    calculatePrice();
                } else {
                    initDuration = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        current = (Spinner) view.findViewById(R.id.sp_current_a);
        current.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (initCurrent) {
                    calculatePrice();
                } else {
                    initCurrent = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
        agb = (CheckBox) view.findViewById(R.id.cb_agb);
        agb.setChecked(false);
        agb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                proceed.setEnabled(isChecked);
            }
        });
        ImageView agbInfo = (ImageView) view.findViewById(R.id.iv_agb_info);
        agbInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LegalAgreement.show(getBaseActivity());
            }
        });
        proceed = (Button) view.findViewById(R.id.btn_proceed_activation);
        // Starts disabled because agb was just unticked.
        proceed.setEnabled(agb.isChecked());
        proceed.setText(getString(paymentType.getButtonLabelId()));
        proceed.setOnClickListener(this);

        prepaidRatesResponse = (PrepaidRatesResponse) bundle.getSerializable("EKWH_PREPAIDRATES");
        chargerAddress = bundle.getString("EKWH_CHARGER_ADDRESS");
        cpName = bundle.getString("EKWH_CHARGE_POINT_NAME");
        // Without both name and address the spinners get no adapters and the price fields are not
        // filled in.
        if (cpName != null && chargerAddress != null) {
            getBaseActivity().setTitle(getString(R.string.CP_TTL, cpName));
            setAddress(view);
            setDurationAdapter(duration);
            // Index 11 of the 10-minute steps is 120 minutes.
            duration.setSelection(11);
            setCurrentAdapter(current);
            current.setSelection(0);
            // Called directly because the spinners' first selection callbacks are ignored.
            calculatePrice();
            ((TextView) view.findViewById(R.id.tv_pt_label)).setText(getVat());
        }
    }

    /**
     * Truncates the VAT to a whole percent, e.g. 19.0 gives 19%; any exception while reading it,
     * such as a missing response, shows the not-available text instead.
     */
    private String getVat() {
        try {
            return getString(R.string.PT_VAT, Double.valueOf(prepaidRatesResponse.getVat()).intValue() + "%");
        } catch (Exception e) {
            return getString(R.string.PT_VAT, getString(R.string.NOT_AVAILABLE));
        }
    }

    /**
     * Gross price is minutes / 60 times the rate value, so the rate applies per hour, e.g. 120
     * minutes at 2.5 gives 5.00. The net part divides by 1 + VAT/100 and rounds half up: with VAT
     * 19, 5.00 / 1.19 = 4.2016 gives 4.20, and the VAT shown is the rest, 0.80.
     */
    private void calculatePrice() {
        Duration duration = (Duration) this.duration.getSelectedItem();
        CurrentRate currentRate = (CurrentRate) this.current.getSelectedItem();
        // A null rate means nothing is selected, for instance when the rate list is empty; then
        // every field shows not available and proceed stays disabled whatever agb says.
        if (currentRate != null) {
            double durationValue = duration.getDurationInMinutes();
            double current = currentRate.getValue();
            totalPrice = BigDecimal.valueOf(durationValue / 60 * current).setScale(2, RoundingMode.HALF_UP).doubleValue();
            double result = BigDecimal.valueOf(totalPrice / (1 + prepaidRatesResponse.getVat() / 100.0)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            // Taken as the difference so that net and VAT add up to the total instead of each
            // being rounded on its own.
            double vat = totalPrice - result;
            this.result.setText(getValue(result));
            this.vat.setText(getValue(vat));
            total.setText(getValue(totalPrice));
            // Re-enables the button after an earlier empty-rate calculation may have disabled it,
            // but still only when agb is ticked.
            proceed.setEnabled(agb.isChecked());
        } else {
            result.setText(R.string.NOT_AVAILABLE);
            vat.setText(R.string.NOT_AVAILABLE);
            total.setText(R.string.NOT_AVAILABLE);
            proceed.setEnabled(false);
        }
    }

    private String getValue(double value) {
        return getString(R.string.PT_VALUE_EUR, FormatUtils.formattedPriceValue(value));
    }

    private void setAddress(View view) {
        ((TextView) view.findViewById(R.id.tv_cp_address)).setText(chargerAddress);
    }

    private void setDurationAdapter(Spinner spinner) {
        List<Duration> spinnerArray = new ArrayList<Duration>();
        // 72 entries from 10 to 720 minutes in steps of 10.
        for (int i = 10; i <= 720; i += 10) {
            spinnerArray.add(new Duration(i));
        }
        DurationArrayAdapter adapter = new DurationArrayAdapter(getBaseActivity(), android.R.layout.simple_spinner_item, spinnerArray);
        spinner.setAdapter(adapter);
    }

    private void setCurrentAdapter(Spinner spinner) {
        // The current spinner lists exactly the rates from the prepaid response; an empty list
        // leaves no selection, and calculatePrice then shows not available.
        CurrentRateArrayAdapter adapter = new CurrentRateArrayAdapter(getBaseActivity(), android.R.layout.simple_spinner_item, prepaidRatesResponse.getCurrentRateList());
        spinner.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(proceed)) {
            PrePaidActivationRequest.Builder builder = new PrePaidActivationRequest.Builder();
            builder
                    .chargePoint(cpName)
                    .currentRate((CurrentRate) current.getSelectedItem())
                    .duration((Duration) duration.getSelectedItem());
            // An empty registration id is left out of the request rather than sent as an empty
            // token.
            String pushRegId = getBaseActivity().getPushRegistrationId();
            if (!pushRegId.isEmpty()) {
                builder.notificationToken(pushRegId);
            }
            // Payment types other than these two set no payment method on the request.
            if (paymentType.equals(PaymentType.PAY_PAL)) {
                builder.payPal();
            } else if (paymentType.equals(PaymentType.CREDIT_CARD)) {
                builder.creditCard();
            }
            // The amount is derived from the same totalPrice shown in the total field, passed
            // through getPrice.
            builder.mode(getPayOneMode())
                    .narrativeText(cpName)
                    .amount("" + getPrice(totalPrice));
            PrePaidActivationRequest request = builder.build();
            // The task receives the payment type so it can choose the follow-up step once the
            // activation succeeds.
            PrepaidTask task = new PrepaidTask(paymentType);
            task.execute(request);
        }
    }

    /**
     * Sends the activation request through the client and, on success, picks the next step by
     * payment type.
     */
    private class PrepaidTask extends RestAsyncTask<PrePaidActivationRequest, ActivationResponse> {

        private final PaymentType paymentType;

        private PrepaidTask(PaymentType paymentType) {
            super(PaymentConfigScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
            this.paymentType = paymentType;
        }

        @Override
        protected ActivationResponse doInBack(RestClient client, PrePaidActivationRequest request) {
            // Logs the request before sending it and hands the client's reply to
            // onRestPostSuccessExe.
            Log.i("ekwh", request.toString());
            return request.execute(client);
        }

        @Override
        protected void onRestPostSuccessExe(final ActivationResponse activationResponse) {
            if (PaymentType.CREDIT_CARD.equals(paymentType)) {
                CreditcardPaymentScreen screen = new CreditcardPaymentScreen(useCase);
                Bundle arguments = screen.getArguments();
                arguments.putString("EKWH_CHARGE_POINT_NAME", cpName);
                arguments.putString("EKWH_CHARGER_ADDRESS", chargerAddress);
                arguments.putSerializable("EKWH_ACTIVATION_RESPONSE", activationResponse);
                // The selections and the total are read when the reply arrives, not when proceed
                // was pressed.
                arguments.putSerializable("EKWH_PAYMENT_CONFIG", new PaymentConfig()
                        .setCurrent((CurrentRate) current.getSelectedItem())
                        .setDuration((Duration) duration.getSelectedItem())
                        .setTotal(totalPrice));
                getBaseActivity().replaceFragment(screen, true);
            } else if (PaymentType.PAY_PAL.equals(paymentType)) {
                // The activation reply carries the settings the PayPal request is built from.
                PayOneRequestConfig config = activationResponse.getPayOneRequestConfig();
                PayPalPaymentRequest.Builder b = new PayPalPaymentRequest.Builder(getPayOneMode());
                String language = getBaseActivity().getBaseApplication().getLanguage();
                // Only the first two characters are kept, e.g. de-DE becomes de; the country then
                // maps en to GB and uppercases any other code, so de gives DE.
                if (language.length() > 2) {
                    language = language.substring(0, 2);
                }
                // The session id goes in as param, the app name as last name and the app version
                // as first name.
                b
                        .portalId(config.getPortalId())
                        .aid(config.getAid())
                        .mid(config.getMid())
                        .hash(config.getHash())
                        .reference(config.getExternalReference())
                        .narrativeText(cpName)
                        .param(activationResponse.getSessionId())
                        .lastName(getString(R.string.APP_NAME))
                        .firstName(getBaseActivity().getVersionName())
                        .language(language)
                        .country("en".equals(language) ? "GB" : language.toUpperCase())
                        .amount(getPrice(totalPrice));
                // The activation reply is handed on so that the PayPal screen receives it too.
                new PayPalPaymentTask(activationResponse).execute(b.build());
            }
        }
    }

    /**
     * Sends the PayPal request; a reply pointing to the error URL raises an alert with its code
     * and message and keeps the user on this screen, otherwise the reply's content and content
     * type open PayPalPaymentScreen.
     */
    private class PayPalPaymentTask extends RestAsyncTask<PayPalPaymentRequest, PayPalPaymentResponse> {

        private final ActivationResponse activationResponse;

        private PayPalPaymentTask(final ActivationResponse activationResponse) {
            super(PaymentConfigScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
            this.activationResponse = activationResponse;
        }

        @Override
        protected PayPalPaymentResponse doInBack(RestClient client, PayPalPaymentRequest request) {
            Log.i("ekwh", request.toString());
            return request.execute(client);
        }

        @Override
        protected void onRestPostSuccessExe(PayPalPaymentResponse response) {
            PayPalError error = parseError(response);
            if (error != null) {
                getBaseActivity().showAlertOverlay(error.code, error.message);
            } else {
                PayPalPaymentScreen screen = new PayPalPaymentScreen(useCase);
                Bundle arguments = screen.getArguments();
                arguments.putString("EKWH_CHARGE_POINT_NAME", cpName);
                arguments.putString("EKWH_CHARGER_ADDRESS", chargerAddress);
                arguments.putString("EKWH_PAY_ONE_REDIRECT", response.getContent());
                arguments.putString("EKWH_PAY_ONE_REDIRECT_CONTENT_TYPE", response.getContentType());
                arguments.putSerializable("EKWH_ACTIVATION_RESPONSE", activationResponse);
                getBaseActivity().replaceFragment(screen, true);
            }
        }

        /**
         * Reads the text of the first script element in the XML reply and cuts out what lies
         * between its first and last single quote, e.g. go('U?errorcode=7') yields U?errorcode=7.
         * Only when that string starts with ERROR_URL are its errorcode and customermessage query
         * values returned; otherwise the result is null.
         */
        public PayPalError parseError(PayPalPaymentResponse response) {
            PayPalError result = null;
            String sourceUrl = ((XmlEntity) response.getSourceEntity()).getDocument().getElementsByTagName("script").item(0).getTextContent();
            int start = sourceUrl.indexOf("'") + 1;
            int end = sourceUrl.lastIndexOf("'");
            sourceUrl = sourceUrl.substring(start, end);
            if (sourceUrl.startsWith(PayOneRequestConstants.ERROR_URL)) {
                Uri uri = Uri.parse(sourceUrl);
                result = new PayPalError(uri.getQueryParameter("errorcode"), uri.getQueryParameter("customermessage"));
            }
            return result;
        }

        /**
         * Holds the error code and customer message that showAlertOverlay displays.
         */
        private class PayPalError {

            private final String code;
            private final String message;

            private PayPalError(String code, String message) {
                this.code = code;
                this.message = message;
            }
        }
    }
}
