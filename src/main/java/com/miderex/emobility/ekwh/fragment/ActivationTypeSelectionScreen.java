/*
 * Lets the user choose how to activate a charge point, then sends that choice on to the right next
 * step. The charger and charge point name come from the fragment arguments. The load-managed radio
 * switches between a single contract button and a spinner with a proceed button. Contract
 * activation can pass through a mileage dialog, then either opens the load-management screen,
 * sends a start-charging request with saved credentials, or asks for credentials first. Coupon
 * activation opens its own screen, and the two direct-payment types first fetch prepaid rates in a
 * background task, then open the payment configuration with that response.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.MileageDialog;
import com.miderex.emobility.ekwh.component.SessionDetailTask;
import com.miderex.emobility.ekwh.component.StartChargingTask;
import com.miderex.emobility.ekwh.data.PaymentType;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.Charger;
import ekwh.model.request.ContractActivationRequest;
import ekwh.model.request.PrepaidRatesGetRequest;
import ekwh.model.response.PrepaidRatesResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActivationTypeSelectionScreen extends BaseFragment {

    private Button contractActivation;
    private Button proceedActivation;
    private RadioGroup loadManagedGroup;
    private RadioButton loadManaged;
    private Spinner activationType;

    /**
     * Both are read once in init, and every charge point lookup in this class goes through
     * charger.getChargePoint(cpName), so both must be set before the other methods run.
     */
    private Charger charger;
    private String cpName;

    public ActivationTypeSelectionScreen(UseCase useCase) {
        super(useCase);
    }

    /**
     * Android fragments need a constructor with no arguments to be recreated; this one uses
     * UseCase.UNKNOWN, and the annotation silences the warning that nothing here calls it.
     */
    @SuppressWarnings("unused")
    public ActivationTypeSelectionScreen() {
        super(UseCase.UNKNOWN);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_activation_type_selection, container, false);
        init(view, savedInstanceState);

        return view;
    }

    private void init(View view, final Bundle savedInstanceState) {
        getBaseActivity().setTitle(R.string.CHEV_TTL);

        // The arguments bundle is dereferenced directly, so the screen must be created with a
        // bundle holding both the charge point name and the charger.
        Bundle bundle = getArguments();
        cpName = bundle.getString("EKWH_CHARGE_POINT_NAME");
        charger = (Charger) bundle.getSerializable("EKWH_CHARGER");

        setAddress(view);
        setTitle(view);

        loadManagedGroup = (RadioGroup) view.findViewById(R.id.rg_load_managed);

        // The load-managed choice is made visible only for charge points that report load
        // management; otherwise the group keeps whatever visibility the layout gives it.
        if (charger.getChargePoint(cpName).isLoadManaged()) {
            loadManagedGroup.setVisibility(View.VISIBLE);
        }


        loadManaged = (RadioButton) view.findViewById(R.id.rb_load_managed);
        // Each later change of the radio switches which activation controls are visible, through
        // initLoadManaged.
        loadManaged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                initLoadManaged(b);
            }
        });

        activationType = (Spinner) view.findViewById(R.id.sp_activation_type);
        initActivationTypes();
        proceedActivation = (Button) view.findViewById(R.id.btn_proceed_activation);
        proceedActivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request is built on every click, but only the two direct-payment positions
                // use it.
                final PrepaidRatesGetRequest request = new PrepaidRatesGetRequest.Builder()
                        .chargePoint(cpName).build();

                // Positions follow the order built in initActivationTypes: 0 contract, 1 coupon, 2
                // credit card, 3 PayPal. Positions 2 and 3 exist only when direct payment is
                // available, and any other position does nothing.
                final int position = activationType.getSelectedItemPosition();
                switch (position) {
                    case 0:
                        contractActivation();
                        break;
                    case 1:
                        couponActivation();
                        break;
                    case 2:
                        checkIfChargingPossible(request, PaymentType.CREDIT_CARD);
                        break;
                    case 3:
                        checkIfChargingPossible(request, PaymentType.PAY_PAL);
                        break;
                }
            }
        });

        contractActivation = (Button) view.findViewById(R.id.btn_contract_activation);
        contractActivation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contractActivation();
            }
        });


        // Hides the pre-authentication section when the activity has it disabled; the same flag
        // later decides whether activation requests carry a start delay.
        if (!getBaseActivity().isPreAuthenticationEnabled()) {
            view.findViewById(R.id.rl_pre_auth).setVisibility(View.GONE);
        }

        // Runs only after all three controls are found, so the visible controls match the radio's
        // initial checked state; the listener fires only on later changes.
        initLoadManaged(loadManaged.isChecked());
    }

    private void initActivationTypes() {
        final String[] activationTypes = getResources().getStringArray(
                R.array.CHEV_ACTIVATION_TYPES);
        List<String> spinnerArray = new ArrayList<String>();
        // Adds the first two labels one at a time and, with direct payment, indices 2 and 3 as one
        // block, so the spinner holds two or four entries. With direct payment the resource array
        // must hold at least four entries.
        spinnerArray.addAll(Arrays.asList(activationTypes).subList(0, 1));
        spinnerArray.addAll(Arrays.asList(activationTypes).subList(1, 2));

        if (charger.getChargePoint(cpName).isDirectPaymentAvailable()) {
            spinnerArray.addAll(Arrays.asList(activationTypes).subList(2, 4));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseActivity(),
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activationType.setAdapter(adapter);
    }

    private void checkIfChargingPossible(final PrepaidRatesGetRequest request,
                                         final PaymentType paymentType) {
        // Runs asynchronously; navigation happens only in PrepaidRatesTask.onRestPostSuccessExe
        // once the rates arrive.
        new PrepaidRatesTask(getBaseActivity(), paymentType).execute(request);
    }

    /**
     * Keeps exactly one activation path visible at a time: load-managed activation offers only the
     * contract button, and the other case offers the spinner with its proceed button.
     */
    private void initLoadManaged(boolean managed) {
        if (managed) {
            activationType.setVisibility(View.GONE);
            proceedActivation.setVisibility(View.GONE);
            contractActivation.setVisibility(View.VISIBLE);
        } else {
            activationType.setVisibility(View.VISIBLE);
            proceedActivation.setVisibility(View.VISIBLE);
            contractActivation.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the chosen payment type, the charge point name, an address built the same way as in
     * setAddress, and the fetched rates to PaymentConfigScreen.
     */
    private void prepaidActivation(final PaymentType paymentType,
                                   final PrepaidRatesResponse prepaidRatesResponse) {
        final PaymentConfigScreen screen = new PaymentConfigScreen(useCase);
        screen.getArguments().putSerializable("EKWH_PAYMENT_TYPE", paymentType);
        screen.getArguments().putString("EKWH_CHARGE_POINT_NAME",
                charger.getChargePoint(cpName).getName());
        screen.getArguments().putString("EKWH_CHARGER_ADDRESS",
                charger.getStreet() + ", " + charger.getZipCodeAndCity());
        screen.getArguments().putSerializable("EKWH_PREPAIDRATES", prepaidRatesResponse);
        this.getBaseActivity().replaceFragment(screen, true);
    }

    private void couponActivation() {
        final CouponScreen screen = new CouponScreen(useCase);
        screen.getArguments()
                .putString("EKWH_CHARGE_POINT_NAME", charger.getChargePoint(cpName).getName());
        screen.getArguments().putSerializable("EKWH_CHARGER", charger);
        this.getBaseActivity().replaceFragment(screen, true);
    }

    /**
     * When the activity asks for mileage, activation waits for the dialog's action and uses the
     * mileage entered there. Otherwise it proceeds at once with -1, the same value the
     * authentication screen falls back to when no mileage is given.
     */
    private void contractActivation() {

        if (getBaseActivity().showMileageDialog()) {

            final MileageDialog mileageDialog = new MileageDialog(getBaseActivity());
            mileageDialog.setOnActionListener(new MileageDialog.OnActionListener() {
                @Override
                public void onAction(final MileageDialog source) {
                    activate(source.getMileage());
                }
            });

            mileageDialog.show();
        } else {
            activate(-1);
        }
    }

    /**
     * The result depends on the group's checked state even when the group is hidden, so it is true
     * only if the load-managed radio is the checked one.
     */
    private boolean isLoadManagedSelected() {
        return loadManagedGroup.getCheckedRadioButtonId() == loadManaged.getId();
    }

    /**
     * Picks one of three paths in this order. A load-managed selection goes to
     * LoadManagementScreen, saved credentials with a charger send the activation request directly,
     * and anything else goes to AuthenticateBeforeActivationScreen. Both screens receive the
     * charger, name and mileage through setPassingParameters.
     */
    private void activate(int mileage) {
        if (isLoadManagedSelected()) {
            final LoadManagementScreen screen = new LoadManagementScreen(useCase);
            setPassingParameters(screen, mileage);

            this.getBaseActivity().replaceFragment(screen, true);
        } else if (getBaseActivity().credentialsSaved() && charger != null) {
            StartCharging startCharging = new StartCharging();

            ContractActivationRequest.Builder builder = new ContractActivationRequest.Builder();
            builder.chargePoint(charger.getChargePoint(cpName).getName())
                    .contractId(getBaseActivity().getCredentials().getContractId())
                    .mileage(mileage)
                    .password(getBaseActivity().getCredentials().getPassword());

            // The push token is attached only when non-empty, so the request never carries an
            // empty token.
            String pushRegId = getBaseActivity().getPushRegistrationId();
            if (!pushRegId.isEmpty()) {
                builder.notificationToken(pushRegId);
            }

            // With pre-authentication enabled the request asks for a startDelayMin of 3.
            if (getBaseActivity().isPreAuthenticationEnabled()) {
                builder.startDelayMin(3);
            }

            startCharging.execute(builder.build());
        } else {
            AuthenticateBeforeActivationScreen screen = new AuthenticateBeforeActivationScreen(
                    useCase);
            setPassingParameters(screen, mileage);

            this.getBaseActivity().replaceFragment(screen, true);
        }
    }

    /**
     * These keys are the ones AuthenticateBeforeActivationScreen reads back: EKWH_CHARGER,
     * EKWH_CHARGE_POINT_NAME and EKWH_MILEAGE.
     */
    private void setPassingParameters(Fragment screen, int mileage) {
        screen.getArguments().putSerializable("EKWH_CHARGER", charger);
        screen.getArguments().putString("EKWH_CHARGE_POINT_NAME",
                charger.getChargePoint(cpName).getName());

        screen.getArguments().putInt("EKWH_MILEAGE", mileage);
    }

    private void setAddress(View view) {
        final TextView address = (TextView) view.findViewById(R.id.tv_cp_address);
        // Joins the street with zip code and city, e.g. "Main St 1" and "12345 Town" give "Main St
        // 1, 12345 Town".
        address.setText(charger.getStreet() + ", " + charger.getZipCodeAndCity());
    }

    private void setTitle(View view) {
        final TextView info = (TextView) view.findViewById(R.id.tv_cp_info);
        // The CHEV_INFO string is formatted with the charge point name and rendered as HTML.
        info.setText(Html.fromHtml(getString(R.string.CHEV_INFO,
                charger.getChargePoint(cpName).getName())));
    }

    /**
     * Fetches prepaid rates behind a progress overlay and keeps the payment type that started it,
     * so the result can be passed on with it.
     */
    private class PrepaidRatesTask extends RestAsyncTask<PrepaidRatesGetRequest, PrepaidRatesResponse> {

        private final PaymentType paymentType;

        public PrepaidRatesTask(final MainActivity activity, final PaymentType paymentType) {
            super(activity, BaseAsyncTask.Type.PROGRESS_OVERLAY);
            this.paymentType = paymentType;
        }

        @Override
        protected PrepaidRatesResponse doInBack(final RestClient client,
                                                final PrepaidRatesGetRequest arg) {
            return arg.execute(client);
        }

        @Override
        protected void onRestPostSuccessExe(final PrepaidRatesResponse response) {
            // Skips navigation when the activity is gone, for example when the fragment was
            // detached while the request ran.
            final MainActivity activity = getBaseActivity();

            if (activity != null) {
                prepaidActivation(paymentType, response);
            }
        }

    }

    /**
     * Supplies the SessionDetailTask that StartChargingTask asks for, bound to this fragment.
     */
    private class StartCharging extends StartChargingTask {

        private StartCharging() {
            super(ActivationTypeSelectionScreen.this.getBaseActivity());
        }

        @Override
        public SessionDetailTask getSessionDetailTask() {
            return new SessionDetailTask(ActivationTypeSelectionScreen.this);
        }

    }

}
