/*
 * Collects the settings for a load-managed charging session (vehicle settings, planned departure
 * and current state of charge), then either starts the session or passes the values on to
 * authentication. onCreateView sets the departure default, reads charger, charge point name and
 * mileage from the fragment arguments, and wires the views. The date and time pickers change the
 * single plannedDeparture calendar in place, and it is read again only when proceed is pressed.
 * onClick validates the settings and calls activate, which either sends a
 * ContractActivationRequest through StartCharging or forwards everything to
 * AuthenticateBeforeActivationScreen.
 */
package com.miderex.emobility.ekwh.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.component.LoadManagementSettings;
import com.miderex.emobility.ekwh.component.SessionDetailTask;
import com.miderex.emobility.ekwh.component.StartChargingTask;

import ekwh.model.Charger;
import ekwh.model.request.ContractActivationRequest;

import java.text.DateFormat;
import java.util.Calendar;

public class LoadManagementScreen extends BaseFragment implements View.OnClickListener {
    /**
     * Shared by both pickers and by activate. Seconds and milliseconds are zeroed once in initDate
     * and never changed afterwards, so every departure sent is a whole minute.
     */
    private Calendar plannedDeparture;
    private TextView time;
    private TextView date;
    private TextView chargingStatus;
    private SeekBar chargingStatusScroll;

    /**
     * Created in init from the stored vehicle settings; it supplies the validation and the
     * battery, current and phase values for the request.
     */
    private LoadManagementSettings settings;

    // parameters for passing them to next screen correctly
    private Charger charger;
    private String cpName;
    /**
     * Stays -1 when the arguments carry no mileage, and -1 is then passed on unchanged to the
     * request or the next screen.
     */
    private int mileage = -1;

    public LoadManagementScreen() {
        super(UseCase.UNKNOWN);
    }

    public LoadManagementScreen(UseCase useCase) {
        super(useCase);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the framework attaches the
        // returned view.
        View view = inflater.inflate(R.layout.screen_load_management, container, false);

        // initialize parameters from bundle
        initDate(); // must be called before init, because init initializes update*() methods
        initChargingParameters();
        // The date and time labels are filled from plannedDeparture inside init, so
        // plannedDeparture must already exist at this point.
        init(view, savedInstanceState);
        return view;
    }

    private void initChargingParameters() {
        // getArguments() is used without a null check, so this screen must be created with an
        // arguments bundle. A missing charger is allowed and leads activate into the
        // authentication branch.
        charger = (Charger) getArguments().getSerializable("EKWH_CHARGER");
        cpName = getArguments().getString("EKWH_CHARGE_POINT_NAME");
        mileage = getArguments().getInt("EKWH_MILEAGE", -1);
    }

    private void initDate() {
        plannedDeparture = Calendar.getInstance();
        // The default departure is two hours ahead, rounded down to the hour. For example, at
        // 14:37 adding two hours gives 16:37, and zeroing the minutes gives 16:00.
        plannedDeparture.add(Calendar.HOUR_OF_DAY, 2);
        plannedDeparture.set(Calendar.MINUTE, 0);
        plannedDeparture.set(Calendar.SECOND, 0);
        plannedDeparture.set(Calendar.MILLISECOND, 0);
    }
    
    private void init(View view, Bundle savedInstanceState) {
        getBaseActivity().setTitle(R.string.LM_TTL);

        // to load previously saved values
        settings = new LoadManagementSettings(getBaseActivity(), view);
        // Fills the input fields with the vehicle settings the activity currently holds before any
        // listener is attached.
        settings.updateSettings(getBaseActivity().getVehicleSettings());

        Button proceed = (Button) view.findViewById(R.id.btn_proceed);
        proceed.setOnClickListener(this);

        date = (TextView) view.findViewById(R.id.tv_planned_depart_date);
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {
                                // The new date is first tried on a copy that keeps the current
                                // time of day, so a rejected choice leaves plannedDeparture
                                // untouched.
                                Calendar original = Calendar.getInstance();
                                original.setTimeInMillis(plannedDeparture.getTimeInMillis());
                                original.set(Calendar.YEAR, year);
                                original.set(Calendar.MONTH, monthOfYear);
                                original.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // Only a moment at or after now is accepted. Picking today's date
                                // with a departure time that has already passed is refused even
                                // though the date itself is valid.
                                if (original.compareTo(Calendar.getInstance()) >= 0) {
                                    plannedDeparture.set(Calendar.YEAR, year);
                                    plannedDeparture.set(Calendar.MONTH, monthOfYear);
                                    plannedDeparture.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                    updateDate();
                                } else {
                                    InfoDialog dialog = new InfoDialog(getString(
                                            R.string.LM_MSG_CHARGESESSION_PLANNEDENDMUSTBEFUTURE));
                                    dialog.show(getFragmentManager(),
                                            InfoDialog.class.getSimpleName());
                                }
                            }

                        },
                        plannedDeparture.get(Calendar.YEAR),
                        plannedDeparture.get(Calendar.MONTH),
                        plannedDeparture.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        updateDate();

        time = (TextView) view.findViewById(R.id.tv_planned_depart_time);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                Calendar original = Calendar.getInstance();
                                original.setTimeInMillis(plannedDeparture.getTimeInMillis());
                                original.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                original.set(Calendar.MINUTE, minute);
                                // The copy keeps zero seconds, so choosing the current minute is
                                // rejected once that minute has begun. At 14:37:20, picking 14:37
                                // gives 14:37:00, which is before now.
                                if (original.compareTo(Calendar.getInstance()) >= 0) {
                                    plannedDeparture.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    plannedDeparture.set(Calendar.MINUTE, minute);
                                    updateTime();
                                } else {
                                    InfoDialog dialog = new InfoDialog(getString(
                                            R.string.LM_MSG_CHARGESESSION_PLANNEDENDMUSTBEFUTURE));
                                    dialog.show(getFragmentManager(),
                                            InfoDialog.class.getSimpleName());
                                }
                            }
                        },
                        plannedDeparture.get(Calendar.HOUR_OF_DAY),
                        plannedDeparture.get(Calendar.MINUTE),
                        true);
                timePickerDialog.show();
            }
        });
        updateTime();

        chargingStatus = (TextView) view.findViewById(R.id.tv_charging_status);
        chargingStatusScroll = (SeekBar) view.findViewById(R.id.sb_charging_status);
        // Fills the label once from the bar's initial progress, because the listener only reacts
        // to later changes.
        updateChargingStatus(chargingStatusScroll.getProgress());
        chargingStatusScroll.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change, whether the user or code moved the bar, since fromUser is
                // ignored.
                updateChargingStatus(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // no action
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // no action
            }
        });
    }

    private void updateDate() {
        // Both labels use the default locale's SHORT style and always reflect the current
        // plannedDeparture.
        date.setText(DateFormat.getDateInstance(DateFormat.SHORT)
                .format(plannedDeparture.getTime()));
    }

    private void updateTime() {
        time.setText(DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(plannedDeparture.getTime()));
    }

    private void updateChargingStatus(int value) {
        // Shows the raw progress with a percent sign; for example, 45 becomes "45 %".
        chargingStatus.setText(value + " %");
    }

    @Override
    public void onClick(View v) {
        // A null result means the input is valid; otherwise the error's string resource is shown
        // and nothing is submitted.
        LoadManagementSettings.ValidationError error = settings.validate();
        if (error == null) {
            // The vehicle settings are written only when none are stored yet, so later submissions
            // do not overwrite the first saved set. commit() writes synchronously before
            // activation starts.
            if (getBaseActivity().getPreferences().getString("EKWH_VEHICLE_SETTINGS", null)
                    == null) {
                getBaseActivity().getPreferenceEditor()
                        .putString("EKWH_VEHICLE_SETTINGS",
                                settings.getVehicleSettings().toJson())
                        .commit();
            }
            // All three numeric inputs lose the keyboard before the next step replaces or covers
            // this screen.
            hideKeyboard(settings.getBatteryCapacityEt());
            hideKeyboard(settings.getMaxCurrentEt());
            hideKeyboard(settings.getMinCurrentEt());
            activate();
        } else {
            InfoDialog dialog = new InfoDialog(getString(error.getStringResource()));
            dialog.show(getFragmentManager(), InfoDialog.class.getSimpleName());
        }
    }

    private void activate() {
        // Starting directly needs both saved credentials and a charger to resolve the charge point
        // name; if either is missing, the user goes through authentication first.
        if (getBaseActivity().credentialsSaved() && charger != null) {
            StartCharging task = new StartCharging();
            ContractActivationRequest.Builder builder =
                    new ContractActivationRequest.Builder();
            builder.chargePoint(charger.getChargePoint(cpName).getName())
                    .contractId(getBaseActivity().getCredentials().getContractId())
                    .mileage(mileage)
                    .password(getBaseActivity().getCredentials().getPassword())
                    .batteryCapacity(settings.getBatteryCapacity())
                    .maxCurrent(settings.getMaxCurrent())
                    .minCurrent(settings.getMinCurrent())
                    .phases(settings.getPhaseCount())
                    .departure(plannedDeparture.getTimeInMillis())
                    .stateOfCharge(chargingStatusScroll.getProgress())
                    .loadManaged(true);

            String pushRegId = getBaseActivity().getPushRegistrationId();
            // A notification token is added only when a non-empty push registration id exists; an
            // empty id leaves the field unset.
            if (!pushRegId.isEmpty()) {
                builder.notificationToken(pushRegId);
            }
            if (getBaseActivity().isPreAuthenticationEnabled()) {
                // With pre-authentication enabled, the request asks for a start delay of 3.
                builder.startDelayMin(3);
            }

            task.execute(builder.build());
        } else {
            AuthenticateBeforeActivationScreen screen =
                    new AuthenticateBeforeActivationScreen(useCase);
            // The authentication screen gets the state of charge and departure as they are now, so
            // the request can be rebuilt after login without this screen's views.
            LoadManagementSettings.Values values = settings.getValues()
                    .setStateOfCharge(chargingStatusScroll.getProgress())
                    .setDeparture(plannedDeparture.getTimeInMillis());
            setPassingParameters(screen, mileage, values);
            getBaseActivity().replaceFragment(screen, true);
        }
    }

    /**
     * This writes into screen.getArguments(), so the screen must already have an arguments bundle.
     * The charge point name is resolved through the charger from cpName, or is cpName as given
     * when no charger was passed.
     */
    private void setPassingParameters(Fragment screen, int mileage,
                                      LoadManagementSettings.Values values) {
        screen.getArguments().putSerializable("EKWH_LOAD_MANAGED_SETTINGS", values);
        screen.getArguments().putSerializable("EKWH_CHARGER", charger);
        screen.getArguments().putString("EKWH_CHARGE_POINT_NAME",
                charger == null ? cpName : charger.getChargePoint(cpName).getName());
        screen.getArguments().putInt("EKWH_MILEAGE", mileage);
    }

    /**
     * Binds the charging task to the hosting activity and makes it continue with a session-detail
     * task owned by this fragment.
     */
    private class StartCharging extends StartChargingTask {

        private StartCharging() {
            super(LoadManagementScreen.this.getBaseActivity());
        }

        @Override
        public SessionDetailTask getSessionDetailTask() {
            return new SessionDetailTask(LoadManagementScreen.this);
        }
    }

}
