/*
 * Runs a login request in the background behind a progress overlay and, in the same background
 * step, fetches the logo the response points to over HTTPS. Before the call, the UI callbacks hide
 * the keyboard and clear focus from both fields. On success they store the saved-credentials flag
 * and show the logo. When useDefault is set, they also save the contract, password, logo and
 * returned booking constraints as a JSON string in preferences. Subclasses supply afterSuccess,
 * which runs last on success; on failure the contract field takes focus again.
 */
package com.miderex.emobility.ekwh.component;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;

import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.http.JSONEntity;
import com.miderex.emobility.ekwh.http.RestClient;
import com.miderex.emobility.ekwh.util.IOUtils;

import ekwh.model.Credentials;
import ekwh.model.request.LoginRequest;
import ekwh.model.response.LoginResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class AuthenticateTask extends RestAsyncTask<LoginRequest, LoginResponse> {

    private final EditText contract;
    private final EditText password;
    private final BaseFragment baseFragment;
    /**
     * Decides whether credentials and constraints are persisted after a successful login; it is
     * also written as the saved-credentials preference flag.
     */
    private final boolean useDefault;

    public AuthenticateTask(final BaseFragment baseFragment, final EditText contract, final EditText password,
            final boolean useDefault) {
        super(baseFragment.getActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
        this.baseFragment = baseFragment;
        this.contract = contract;
        this.password = password;
        this.useDefault = useDefault;
    }

    @Override
    protected LoginResponse doInBack(RestClient restClient, LoginRequest params) {
        // The logo is fetched only after a successful login; a failed response is returned
        // unchanged for the failure callback.
        LoginResponse response = params.execute(restClient);
        if (response.isSuccess()) {
            try {
                URL url = new URL(response.getLogoUrl());
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                InputStream is = httpsURLConnection.getInputStream();
                byte[] logo = IOUtils.getBytesFromInputStream(is);
                response.setLogo(logo);
            } catch (IOException ex) {
                Log.e("ekwh", "", ex);
            }
        }
        return response;
    }

    @Override
    protected void onPreExe() {
        baseFragment.hideKeyboard(contract);
        baseFragment.hideKeyboard(password);
        baseFragment.hideFocusOfEditText(contract);
        baseFragment.hideFocusOfEditText(password);
    }

    @Override
    protected void onRestPostSuccessExe(LoginResponse loginResponse) {
        if (getBaseActivity() != null) {
            // Written on every successful login, so turning useDefault off switches saved
            // credentials off at the next login.
            getBaseActivity().getPreferenceEditor().putBoolean("EKWH_USE_SAVED_CREDENTIALS", useDefault).commit();
        }
        // "-" is what gets stored as the logo when no logo bytes arrived.
        String encodedLogo = "-";
        byte[] logo = loginResponse.getLogo();
        if ((getBaseActivity() != null) && (logo != null)) {
            // The Base64 text is stored in preferences, while the raw bytes are also decoded to a
            // Bitmap for immediate display.
            encodedLogo = Base64.encodeToString(logo, Base64.DEFAULT);

            Bitmap imageBitmap = BitmapFactory.decodeByteArray(logo, 0, logo.length);
            getBaseActivity().setLogo(imageBitmap);
        }

        if ((getBaseActivity() != null) && useDefault) {
            // Reads the current EditText contents, so the saved values are what the user typed for
            // this login.
            final Credentials.Builder builder = new Credentials.Builder().setContractId(this.getContract())
                    .setPassword(this.getPassword()).setEncodedLogo(encodedLogo)
                    .setBookingAuthorized(loginResponse.isBookingAuthorized());

            // Constraints may be absent; then charging current, booking duration and time-based
            // charging are simply not set on the builder.
            if (loginResponse.getConstraints() != null) {
                builder.setChargingCurrent(loginResponse.getConstraints().getChargingCurrent())
                        .setBookingDuration(loginResponse.getConstraints().getBookingDurationMinutes())
                        .setTimebasedCharging(loginResponse.getConstraints().getTimebasedCharging());
            }
            // The Credentials are flattened to a simple-map JSON string and saved under
            // EKWH_CREDENTIALS with a synchronous commit.
            String jsonMap = JSONEntity.parseSimpleMapEntity(builder.build()).toEntityString();
            getBaseActivity().getPreferenceEditor().putString("EKWH_CREDENTIALS", jsonMap)
                    .commit();
        }
        // Called even when the activity is gone and nothing was stored.
        afterSuccess();
    }

    @Override
    protected void onRestPostFailureExe(LoginResponse loginResponse) {
        // Focus goes back to the contract field so the user can try again.
        baseFragment.requestFocusOfEditText(contract);
    }

    private String getContract() {
        return contract.getText().toString();
    }

    private String getPassword() {
        return password.getText().toString();
    }

    public abstract void afterSuccess();
}
