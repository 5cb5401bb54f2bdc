/*
 * Shows whether a payment succeeded, using the payment type and result flag from the arguments,
 * and shows the charge point name and address when both are present. On success with an activation
 * reply in the arguments, StoreSessionTask fetches that session and saves it in the local sessions
 * table. The single button either returns to the previous screen after a failure or, after a
 * success, shows the started session and clears the whole back stack.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.data.PaymentType;
import com.miderex.emobility.ekwh.data.Session;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.ChargingSession;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.response.ActivationResponse;
import ekwh.model.response.SessionResponse;

public class PaymentResultScreen extends BaseFragment {

    private PaymentType paymentType;
    /**
     * Read from the arguments in init; the button uses it to choose between going back and showing
     * the session.
     */
    private boolean resultSuccess;
    private String chargerAddress;
    /**
     * Null when the arguments carry no reply; then the button of a successful result does nothing
     * and no session is stored.
     */
    private ActivationResponse activationResponse;

    /**
     * The payment type and result travel in the arguments, which a recreated screen gets back.
     */
    public PaymentResultScreen(PaymentType paymentType, boolean resultSuccess, UseCase useCase) {
        super(useCase);
        getArguments().putSerializable("EKWH_PAYMENT_TYPE", paymentType);
        getArguments().putBoolean("EKWH_PAYMENT_SUCCESS", resultSuccess);
    }

    /**
     * Used when the system recreates the screen; its saved arguments still hold type and result.
     */
    public PaymentResultScreen() {
        super(UseCase.UNKNOWN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_payment_result, container, false);
        init(view, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any progress overlay still showing, so none stays over the result.
        getBaseActivity().hideProgressOverlay();
    }

    private void init(View view, Bundle savedInstanceState) {
        paymentType = (PaymentType) getArguments().getSerializable("EKWH_PAYMENT_TYPE");
        resultSuccess = getArguments().getBoolean("EKWH_PAYMENT_SUCCESS");
        view.findViewById(R.id.btn_view_session).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity baseActivity = getBaseActivity();
                if (baseActivity != null) {
                    // After a failure only one screen is popped and the title is cleared.
                    if (!resultSuccess) {
                        baseActivity.popBackStack();
                        baseActivity.setTitle(null);
                    } else if (activationResponse != null) {
                        // The session is handed over before the back stack is cleared and the
                        // screen reset.
                        baseActivity.updateSessionAndShow(activationResponse.getSessionId(), "CHARGE_SESSION_STARTED");
                        baseActivity.popWholeBackStack();
                        baseActivity.resetScreen();
                    }
                }
            }
        });

        ((TextView) view.findViewById(R.id.tv_pt_title)).setText(paymentType.getTitleLabelId());
        String message;
        if (resultSuccess) {
            message = getString(R.string.PT_SUCCESS_PAYMENT);
        } else {
            message = getString(R.string.PT_ERROR_PAYMENT);
        }
        ((TextView) view.findViewById(R.id.tv_pt_result)).setText(message);

        Bundle bundle = getArguments();
        chargerAddress = bundle.getString("EKWH_CHARGER_ADDRESS");
        String cpName = bundle.getString("EKWH_CHARGE_POINT_NAME");
        if (cpName != null && chargerAddress != null) {
            getBaseActivity().setTitle(getString(R.string.CP_TTL, cpName));
            setAddress(view);
        }
        activationResponse = (ActivationResponse) bundle.getSerializable("EKWH_ACTIVATION_RESPONSE");
        // The session is stored only after a success, as soon as the view is built.
        if (activationResponse != null && resultSuccess) {
            SessionGetRequest sessionGetRequest = new SessionGetRequest.Builder().sessionId(activationResponse.getSessionId()).build();
            new StoreSessionTask().execute(sessionGetRequest);
        }
    }

    private void setAddress(View view) {
        ((TextView) view.findViewById(R.id.tv_cp_address)).setText(chargerAddress);
    }

    /**
     * Fetches the session by id, writes it to the local database and then shows a toast.
     */
    private class StoreSessionTask extends RestAsyncTask<SessionGetRequest, SessionResponse> {

        private StoreSessionTask() {
            super(PaymentResultScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_BAR);
        }

        @Override
        protected SessionResponse doInBack(RestClient client, SessionGetRequest param) {
            return param.execute(client);
        }

        @Override
        protected void onRestPostSuccessExe(SessionResponse sessionResponse) {
            MainActivity mainActivity = getBaseActivity();
            // The screen may have no activity by the time the reply arrives; then nothing is
            // stored.
            if (mainActivity != null) {
                ChargingSession chargingSession = sessionResponse.getChargingSession();
                Session session = Session.getSession(chargingSession);
                RuntimeExceptionDao<Session, String> sessionsDao = mainActivity.getDbHelper().getSessionsDao();
                // createOrUpdate inserts the session or replaces a stored one with the same id, so
                // repeated fetches do not duplicate it.
                sessionsDao.createOrUpdate(session);
                mainActivity.showToast(R.string.MSG_SESSION_ACQUIRED, Toast.LENGTH_LONG, false);
            }
        }
    }
}
