/*
 * Reuses BaseAuthenticateFragment's login form to change the stored contract credentials. process
 * logs in with the entered values through AuthenticateTask and closes the screen on success.
 * onEmpty clears the stored credentials and closes. Closing hides the keyboard for both fields and
 * pops the back stack on a later message-loop turn.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAuthenticateFragment;
import com.miderex.emobility.ekwh.component.AuthenticateTask;

import ekwh.model.request.LoginRequest;

public class CredentialsScreen extends BaseAuthenticateFragment {

    public CredentialsScreen(UseCase useCase) {
        super(useCase);
    }

    public CredentialsScreen() {
        super(UseCase.UNKNOWN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base fragment builds the form. This screen only hides its label and replaces the
        // info text.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getBaseActivity().setTitle(R.string.PFL_BTN_CUST_INF);

        view.findViewById(R.id.tv_auth_label).setVisibility(View.GONE);

        ((TextView) view.findViewById(R.id.tv_auth_info)).setText(R.string.PFL_CUST_INF);

        return view;
    }

    @Override
    protected void process() {
        LoginRequest loginRequest = new LoginRequest.Builder()
                .contractId(getContract())
                .password(getPassword())
                .build();

        // The task receives both input fields and whether the save-credentials box is ticked. Its
        // afterSuccess is overridden so a successful login closes this screen.
        AuthenticateTask authenticateTask = new AuthenticateTask(this, contract, password, savedCredentials.isChecked()) {

            @Override
            public void afterSuccess() {
                CredentialsScreen.this.close();
            }
        };
        // The task's own overlay is turned off, and the activity's progress overlay is shown right
        // after the task starts.
        authenticateTask.withoutOverlay()
                .execute(loginRequest);
        getBaseActivity().showProgressOverlay();
    }

    @Override
    protected void onEmpty() {
        // Submitting with empty fields removes the saved credentials instead of logging in.
        getBaseActivity().clearCredentials();
        close();
    }

    private void close() {
        hideKeyboard(contract);
        hideKeyboard(password);
        final MainActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            // The pop is posted to a Handler, so it runs after the current callback returns rather
            // than during it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    baseActivity.getSupportFragmentManager().popBackStack();
                }
            });
        }
    }
    
    /**
     * True only when stored credentials exist with both values and both equal the current input
     * exactly (case-sensitive).
     */
    private boolean wasNotChanged() {
        return this.credentials != null
                && this.credentials.getContractId() != null && this.credentials.getPassword() != null
                && this.credentials.getContractId().equals(getContract()) && this.credentials.getPassword().equals(getPassword());
    }
}
