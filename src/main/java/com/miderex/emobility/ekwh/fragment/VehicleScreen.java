/*
 * Lets the user change two stored preferences, open help dialogs, edit load-management vehicle
 * settings and go to the energy-contribution screen. Each checkbox commits its preference key
 * through the activity's preference editor whenever it changes. The listeners are attached before
 * the initial state is set, so loading a stored value can fire them. The load-management block
 * appears only when the activity returns vehicle settings. Saving writes them as JSON under
 * EKWH_VEHICLE_SETTINGS, then close hides the keyboards and pops the back stack.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.component.LoadManagementSettings;

import ekwh.model.VehicleSettings;

/**
 * Vehicle configuration screen.
 * 
 */
public class VehicleScreen extends BaseFragment {
	
	/**
	 * Stays null when no vehicle settings exist; close is reached only from the save button, which
	 * is wired up only when this is set.
	 */
	private LoadManagementSettings settings;

	public VehicleScreen(UseCase useCase) {
		super(useCase);
	}

	public VehicleScreen() {
		super(UseCase.UNKNOWN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_vehicle_settings, container, false);
		
		getBaseActivity().setTitle(R.string.PFL_BTN_EV_INF);
		
		CheckBox mCheckBoxPreAuth = (CheckBox) view.findViewById(R.id.cb_pre_auth);
		// Because the listener is attached first, the setChecked call below fires it when the
		// stored value is true and commits that same value again.
		mCheckBoxPreAuth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// The check skips the write when the fragment has no activity at that moment.
		    	if (getBaseActivity() != null) {
					getBaseActivity().getPreferenceEditor().putBoolean("EKWH_USE_PRE_AUTHENTICATION", isChecked)
							.commit();
				}
		    }
		});
		mCheckBoxPreAuth.setChecked(getBaseActivity().isPreAuthenticationEnabled());
		
		CheckBox mCheckBoxMileageDialog = (CheckBox) view.findViewById(R.id.cb_mileage_dialog);
		mCheckBoxMileageDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if (getBaseActivity() != null) {
					getBaseActivity().getPreferenceEditor().putBoolean("EKWH_SHOW_MILEAGE_DIALOG", isChecked)
							.commit();
				}
		    }
		});
		mCheckBoxMileageDialog.setChecked(getBaseActivity().showMileageDialog());

		/*
		 * Info 
		 */
		ImageView preAuthInfo = (ImageView) view.findViewById(R.id.iv_info_pre_auth);
		preAuthInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap creates a new dialog and shows it under the class-name tag.
				InfoDialog dialog = new InfoDialog(getString(R.string.PFL_EV_MSG_PA_1));
				dialog.show(getFragmentManager(), InfoDialog.class.getSimpleName());
			}
		});
		
		ImageView mileageDialogInfo = (ImageView) view.findViewById(R.id.iv_mileage_info);
		mileageDialogInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InfoDialog dialog = new InfoDialog(getString(R.string.PFL_MSG_MILEAGE_INFO));
				dialog.show(getFragmentManager(), InfoDialog.class.getSimpleName());
			}
		});
		
		/*
		 * Load management settings
		 */
		VehicleSettings vehicleSettings = getBaseActivity().getVehicleSettings();
		final View vehicleSettingsView = view.findViewById(R.id.fl_lm_settings);
		
		if (vehicleSettings != null) {
			// LoadManagementSettings receives the whole screen view, so it can reach the input
			// fields inside that layout.
			settings = new LoadManagementSettings(getBaseActivity(), view);
			settings.updateSettings(vehicleSettings);

			vehicleSettingsView.setVisibility(View.VISIBLE);
			
			Button save = (Button) view.findViewById(R.id.btn_save);
			save.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The value is committed before close() pops this screen, so the stored JSON
					// is updated by the time the previous screen is shown.
					getBaseActivity().getPreferenceEditor().putString("EKWH_VEHICLE_SETTINGS", 
							settings.getVehicleSettings().toJson()).commit();
					close();
				}
			});
			
		} else {
			vehicleSettingsView.setVisibility(View.GONE);

		}
		
		/*
		 * EV energy contribution
		 */
		View evConTextView = view.findViewById(R.id.tv_pfl_ev_co_ttl);
		evConTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The next screen receives this screen's use case.
				getBaseActivity().replaceFragment(new EnergyContributionScreen(useCase), true);
				
			}
		});
		
		return view;
	}

	
	/**
	 * The keyboard is hidden for each of the three input fields before popping the back stack, so
	 * it does not stay open over the previous screen.
	 */
	private void close() {
		hideKeyboard(settings.getBatteryCapacityEt());
		hideKeyboard(settings.getMaxCurrentEt());
		hideKeyboard(settings.getMinCurrentEt());
		if (getBaseActivity() != null) {
			getBaseActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
