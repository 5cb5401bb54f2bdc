/*
 * Collects credentials and books the given charge point with them. process builds a booking
 * request from the name in the arguments and the entered contract id and password. It runs the
 * request through BookTask together with the charger, and pops the back stack when the user clicks
 * the resulting info dialog.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAuthenticateFragment;
import com.miderex.emobility.ekwh.component.BookTask;
import com.miderex.emobility.ekwh.component.InfoDialog;

import ekwh.model.Charger;
import ekwh.model.request.BookingRequest;

public class AuthenticateBeforeReservationScreen extends BaseAuthenticateFragment {

    private Charger charger;
    private String cpName;

    public AuthenticateBeforeReservationScreen(UseCase useCase) {
        super(useCase);
    }

    public AuthenticateBeforeReservationScreen() {
        super(UseCase.UNKNOWN);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        charger = (Charger) this.getArguments().getSerializable("EKWH_CHARGER");
        cpName = this.getArguments().getString("EKWH_CHARGE_POINT_NAME");

        return view;
    }

    @Override
    protected void process() {
        // Unlike the activation screen, the name is taken straight from the arguments instead of
        // being resolved through the charger.
        final BookingRequest.Builder builder = new BookingRequest.Builder()
                .chargePoint(cpName)
                .contractId(getContract())
                .password(getPassword());

        final MainActivity baseActivity = getBaseActivity();

        // Without an attached activity the booking request is not sent at all.
        if (baseActivity != null) {
            new BookTask(baseActivity, charger).setOnClickCallback(new InfoDialog.OnClickCallback() {

                @Override
                public void onClick() {
                    baseActivity.getSupportFragmentManager().popBackStack();
                }
            }).execute(builder.build());
        }
    }

}
