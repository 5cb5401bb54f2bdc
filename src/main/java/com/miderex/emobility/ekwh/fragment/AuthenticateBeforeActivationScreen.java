/*
 * Collects contract credentials and starts a charging session with them. onCreateView reads the
 * charger, charge point name, mileage and optional load-management settings from the arguments.
 * process builds the activation request from those values and the entered credentials, then
 * executes it. When the save-credentials box was checked, the credentials are written to
 * preferences as JSON once the start task asks for its session detail task.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAuthenticateFragment;
import com.miderex.emobility.ekwh.component.LoadManagementSettings;
import com.miderex.emobility.ekwh.component.SessionDetailTask;
import com.miderex.emobility.ekwh.component.StartChargingTask;
import com.miderex.emobility.ekwh.http.JSONEntity;

import ekwh.model.Charger;
import ekwh.model.Credentials;
import ekwh.model.request.ContractActivationRequest;

import java.util.Map;

public class AuthenticateBeforeActivationScreen extends BaseAuthenticateFragment {

    private LoadManagementSettings.Values loadManagedValues;
    private Charger charger;
    private String cpName;
    /**
     * Stays -1 when no mileage argument is given, matching the value the selection screen sends
     * when no mileage was asked for.
     */
    private int mileage = -1;

    public AuthenticateBeforeActivationScreen() {
        super(UseCase.UNKNOWN);
    }

    public AuthenticateBeforeActivationScreen(UseCase useCase) {
        super(useCase);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        final View view = super.onCreateView(inflater, container, savedInstanceState);
        loadManagedValues = (LoadManagementSettings.Values) this.getArguments()
                .getSerializable("EKWH_LOAD_MANAGED_SETTINGS");
        charger = (Charger) this.getArguments().getSerializable("EKWH_CHARGER");
        cpName = this.getArguments().getString("EKWH_CHARGE_POINT_NAME");

        mileage = this.getArguments().getInt("EKWH_MILEAGE", -1);

        return view;
    }

    @Override
    protected void process() {
        // The checkbox state is captured here, so changing it while the request runs does not
        // change whether credentials are saved.
        final StartCharging startCharging = new StartCharging(savedCredentials.isChecked());
        final ContractActivationRequest.Builder builder = new ContractActivationRequest.Builder();
        // Without a charger the name from the arguments is sent as given; with one, the name comes
        // from the charger's matching charge point.
        builder.chargePoint(charger == null ? cpName : charger.getChargePoint(cpName).getName())
                .contractId(getContract())
                .password(getPassword()).mileage(mileage);

        String pushRegId = getBaseActivity().getPushRegistrationId();
        if (!pushRegId.isEmpty()) {
            builder.notificationToken(pushRegId);
        }

        if (getBaseActivity().isPreAuthenticationEnabled()) {
            builder.startDelayMin(3);
        }

        // Load-management settings exist only when the caller supplied them; then all six values
        // are sent and the request is flagged as load managed.
        if (loadManagedValues != null) {
            builder.batteryCapacity(loadManagedValues.getBatteryCapacity())
                    .maxCurrent(loadManagedValues.getMaxChargingCurrent())
                    .minCurrent(loadManagedValues.getMinChargingCurrent())
                    .phases(loadManagedValues.getPhaseCount())
                    .departure(loadManagedValues.getDeparture())
                    .stateOfCharge(loadManagedValues.getStateOfCharge())
                    .loadManaged(true);
        }

        startCharging.execute(builder.build());
    }

    private class StartCharging extends StartChargingTask {

        final boolean saveAfterSuccess;

        private StartCharging(final boolean saveAfterSuccess) {
            super(AuthenticateBeforeActivationScreen.this.getBaseActivity());
            this.saveAfterSuccess = saveAfterSuccess;
        }

        @Override
        public SessionDetailTask getSessionDetailTask() {
            // Saving happens when the start task requests its session detail task, not when
            // process runs, so credentials are stored only if the task reaches that call. Logo,
            // charging current and booking duration get the fixed values "-" and -1, and
            // everything is serialized under EKWH_CREDENTIALS.
            if (saveAfterSuccess) {
                Map<String, Object> serializedJsonMap = new Credentials.Builder()
                        .setContractId(AuthenticateBeforeActivationScreen.this.getContract())
                        .setPassword(AuthenticateBeforeActivationScreen.this.getPassword())
                        .setEncodedLogo("-").setChargingCurrent(-1).setBookingDuration(-1).build();

                getBaseActivity().getPreferenceEditor().putString(
                        "EKWH_CREDENTIALS",
                        JSONEntity.parseSimpleMapEntity(serializedJsonMap)
                                .toEntityString()).commit();
            }

            return new SessionDetailTask(AuthenticateBeforeActivationScreen.this);
        }
    }

}
