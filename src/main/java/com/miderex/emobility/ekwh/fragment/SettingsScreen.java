/*
 * Settings menu that opens the credentials, vehicle or favourites screen on the back stack, or
 * starts the debug activity from a developer button made visible only when the activity reports
 * debug mode.
 */
package com.miderex.emobility.ekwh.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.miderex.emobility.ekwh.DebugActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;

public class SettingsScreen extends BaseFragment implements View.OnClickListener {

    private Button customerSettings;
    private Button vehicleSettings;
    private Button favourites;

    private ImageButton developerSettings;


    public SettingsScreen(UseCase useCase) {
        super(useCase);
    }

    /**
     * No-argument form that falls back to UseCase.UNKNOWN.
     */
    public SettingsScreen() {
        super(UseCase.UNKNOWN);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.screen_settings, container, false);
        this.init(v, savedInstanceState);
        return v;
    }


    private void init(final View v, final Bundle savedInstanceState) {
        this.getBaseActivity().setTitle(R.string.SP_BTN_PROFILE);
        this.customerSettings = (Button) v.findViewById(R.id.btn_cust_info);
        this.customerSettings.setOnClickListener(this);
        this.vehicleSettings = (Button) v.findViewById(R.id.btn_vehicle_info);
        this.vehicleSettings.setOnClickListener(this);
        this.favourites = (Button) v.findViewById(R.id.btn_favourites);
        this.favourites.setOnClickListener(this);

        this.developerSettings = (ImageButton) v.findViewById(R.id.btn_dev_info);
        // The listener is always attached; whether the button can be pressed depends only on the
        // visibility set below.
        this.developerSettings.setOnClickListener(this);

        // developer settings are only shown in debug mode
        if (this.getBaseActivity().isDebug()) {
            this.developerSettings.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each time the screen comes back to the front, it clears any progress overlay still
        // shown.
        this.getBaseActivity().hideProgressOverlay();
    }


    @Override
    public void onClick(final View v) {
        if (v.equals(this.customerSettings)) {
            // Each target screen is created with UseCase.UNKNOWN and replaces this one, with true
            // passed to replaceFragment.
            this.getBaseActivity().replaceFragment(new CredentialsScreen(UseCase.UNKNOWN), true);
        }

        else if (v.equals(this.vehicleSettings)) {
            this.getBaseActivity().replaceFragment(new VehicleScreen(UseCase.UNKNOWN), true);
        }

        else if (v.equals(this.developerSettings)) {
            // The debug tools open as a separate activity, not as a fragment in this activity.
            this.startActivity(new Intent(this.getBaseActivity(), DebugActivity.class));
        }
        else if (v.equals(this.favourites)) {
            this.getBaseActivity().replaceFragment(new FavouritesScreen(UseCase.UNKNOWN), true);
        }
    }
}
