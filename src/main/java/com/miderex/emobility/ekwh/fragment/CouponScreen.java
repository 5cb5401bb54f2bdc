/*
 * Lets the user enter a coupon for the charge point named in the arguments and activate it. The
 * keyboard's Go action trims and checks the text, builds a CouponActivationRequest and runs
 * CouponTask. On success, the task stores the formatted charge time in preferences and starts
 * SessionDetailTask for the returned session id. On failure, it returns focus to the field. The
 * field is prefilled from an active coupon filter, and it gets focus and the soft keyboard on each
 * resume.
 */
package com.miderex.emobility.ekwh.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.SessionDetailTask;
import com.miderex.emobility.ekwh.data.FilterCriteria;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.request.CouponActivationRequest;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.response.ActivationResponse;

public class CouponScreen extends BaseFragment {
    
    private String chargePointName;
    /**
     * Holds the last trimmed code submitted with Go; it is written only by the editor action
     * listener.
     */
    private String coupon;
    private EditText couponText;
    
    public CouponScreen(UseCase useCase) {
        super(useCase);
    }

    public CouponScreen() {
        super(UseCase.UNKNOWN);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.screen_coupon, container, false);
        
        init(view, savedInstanceState);
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Relies on init having set couponText from onCreateView, which runs before onResume.
        this.couponText.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(this.couponText, InputMethodManager.SHOW_IMPLICIT);
    }

    private void init (View view, Bundle savedInstanceState) {
        
        // Views
        this.chargePointName = getArguments().getString("EKWH_CHARGE_POINT_NAME");
        
        // The charge point name is passed as a format argument to the title string.
        getBaseActivity().setTitle(getString(R.string.CP_TTL, this.chargePointName));
        
        // Coupon
        this.couponText = (EditText) view.findViewById(R.id.et_coupon);
        
        this.couponText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                
                // Only the Go action triggers activation; every other action falls through to
                // return false.
                if (actionId == EditorInfo.IME_ACTION_GO) {

                    // Coupon
                    coupon = (textView.getText() != null) ? textView.getText().toString().trim() : null;
                    if (coupon == null || coupon.isEmpty()) {
                        getBaseActivity().showToast(R.string.CHEV_COUPON_INF, Toast.LENGTH_SHORT, false);
                        
                        return false;
                    }
                    
                    // Focus
                    hideFocusOfEditText(couponText);
                    // Focus and keyboard are dropped before the request runs.
                    hideKeyboard(couponText);
                    
                    // request
                    CouponActivationRequest.Builder builder = new CouponActivationRequest.Builder()
                    .chargePoint(chargePointName)
                    .couponCode(coupon);
                    if (getBaseActivity().isPreAuthenticationEnabled()) {
                        // The 3-minute start delay is added only when pre-authentication is
                        // enabled on the activity.
                        builder.startDelayMins(3);
                    }
                    String pushRegId = getBaseActivity().getPushRegistrationId();
                    // Requires a non-null registration id. An empty id means the request is sent
                    // without a notification token.
                    if (!pushRegId.isEmpty()) {
                        builder.notificationToken(pushRegId);
                    }
                    CouponActivationRequest request = builder.build();

                    // Task
                    CouponTask task = new CouponTask();
                    task.execute(request);
                }

                // The event is never consumed, even after a request starts.
                return false;
            }
        });
        
        // Fill out filter value
        FilterCriteria fc = getBaseActivity().getFilterCriteria();
        // When the filter's coupon is active, its value must be non-null; an empty value leaves
        // the field as it is.
        if (fc != null && fc.isCouponActive() && !fc.getCouponValue().isEmpty()) {
            this.couponText.setText(fc.getCouponValue());
        }
    }
    
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //                                          TASKS                                             //
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private class CouponTask extends RestAsyncTask<CouponActivationRequest, ActivationResponse> {
        
        private CouponTask() {
            // The progress overlay covers the screen while the request runs.
            super(CouponScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
        }
        
        @Override
        protected ActivationResponse doInBack(RestClient restClient, CouponActivationRequest request) {
            return request.execute(restClient);
        }
        
        @Override
        protected void onRestPostSuccessExe(ActivationResponse activationResponse) {
            // Toast
            if (getBaseActivity() != null) {
                // The toast is skipped when detached, but storing and the session lookup below
                // still run.
                getBaseActivity().showToast(R.string.MSG_SESSION_ACQUIRED, Toast.LENGTH_LONG, false);
            }
            
            // Store the formatted charge time inside preferences
            storeCouponInfo(activationResponse);
            
            // Session details
            SessionGetRequest sessionGetRequest = new SessionGetRequest.Builder()
            .sessionId(activationResponse.getSessionId())
            .build();
            // The session lookup is chained from the success handler, so it only runs after
            // activation succeeded, using the session id from the response.
            SessionDetailTask sessionDetailTask = new SessionDetailTask(CouponScreen.this);
            sessionDetailTask.execute(sessionGetRequest);
        }

        @Override
        protected void onRestPostFailureExe(ActivationResponse activationResponse) {
            // On failure, focus returns to the field so the user can correct the code and press Go
            // again.
            requestFocusOfEditText(couponText);
        }
        
        /**
         * Stores the server's formatted charge time under a fixed preference key. commit writes
         * synchronously, and nothing is stored while detached.
         */
        private void storeCouponInfo(ActivationResponse activationResponse) {
            if (getBaseActivity() != null) {
                getBaseActivity().getPreferenceEditor()
                        .putString(
                                "EKWH_COUPON_FORMATTED_TIME",
                                activationResponse.getFormattedChargeTime())
                        .commit();
            }
        }
    }
}
