/*
 * Shows a login form built on the shared authenticate layout, with an extra skip button and
 * login-specific texts. process sends the contract id and password through an AuthenticateTask and
 * closes the screen on success. The progress overlay is shown by this screen, not by the task, and
 * close removes the fragment and hides that overlay again. The skip button closes the screen
 * without logging in.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.base.BaseAuthenticateFragment;
import com.miderex.emobility.ekwh.component.AuthenticateTask;

import ekwh.model.request.LoginRequest;

public class LoginScreen extends BaseAuthenticateFragment {

    private Button skipButton;

    public LoginScreen() {
        // Created with a null use case, unlike the other screens, which pass a UseCase value.
        super(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the base class view, so the contract and password fields and their click handling
        // come from BaseAuthenticateFragment.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        skipButton = (Button) view.findViewById(R.id.btn_skip);
        skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(this);

        TextView label = (TextView) view.findViewById(R.id.tv_auth_label);
        label.setText(R.string.LGN_FLT_TTL);

        TextView info = (TextView) view.findViewById(R.id.tv_auth_info);
        info.setText(R.string.LGN_INF);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The base handler runs first for every click, and the skip case is handled after it.
        super.onClick(view);
        if (view.equals(skipButton)) {
            hideKeyboard(contract);
            hideKeyboard(password);
            close();
        }
    }

    @Override
    protected void process() {
        if (getBaseActivity().isNetworkAvailable()) {
            LoginRequest request = new LoginRequest.Builder()
                    .contractId(getContract())
                    .password(getPassword())
                    .build();
            
            // The checked state of savedCredentials decides what the task does with the entered
            // credentials; on success the screen closes itself.
            AuthenticateTask authenticate = new AuthenticateTask(this, contract, password,
                    savedCredentials.isChecked()) {
                @Override
                public void afterSuccess() {
                    LoginScreen.this.close();
                }
            };
            // The task runs without its own overlay, and this screen shows the overlay right after
            // starting it.
            authenticate.withoutOverlay().execute(request);
            getBaseActivity().showProgressOverlay();
        } else {
            getBaseActivity().showNetworkUnavailableToast();
        }
    }

    /**
     * Removes this fragment and hides the progress overlay shortly afterwards.
     */
    private void close() {
        // The fragment may already be detached when the task callback arrives; in that case
        // nothing is done. The answer may come while the app is in the background, after the
        // state was saved.
        if (getBaseActivity() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            getBaseActivity().hideProgressOverlayWithDelay(100L);
        }
    }

}
