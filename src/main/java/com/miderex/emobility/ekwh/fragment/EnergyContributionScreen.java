/*
 * Lets the user edit four numbers for a CO2 comparison between a fuel-burning and an electric
 * vehicle, plus a fuel type, and saves them as one preference entry. onCreateView attaches a text
 * watcher and a focus listener to each field; both call the generic isInputInvalid, which shows or
 * clears an inline range error. It then fills the fields from the activity's Co2Savings and builds
 * the unit labels. The save button checks all four fields again, and only when every one is in
 * range does it serialize them under "EKWH_CO2_SAVINGS" and pop the back stack. After the first
 * selection, picking a fuel type overwrites the fuel CO2 field with a preset value.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.data.FuelType;
import com.miderex.emobility.ekwh.http.JSONEntity;

import ekwh.model.Co2Savings;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculations for energy saving.
 */
public class EnergyContributionScreen extends BaseFragment {

    /**
     * Lets FuelTypeListener ignore its first onItemSelected callback, so the co2Fuel value
     * restored by initCo2Savings is not replaced by a preset.
     */
    private boolean init = true;

    private EditText consumptionFuel;
    private EditText consumptionElectric;
    private EditText co2Fuel;
    private EditText co2Electric;
    private Spinner fuelType;

    public EnergyContributionScreen() {
        super(UseCase.UNKNOWN);
    }

    public EnergyContributionScreen(UseCase useCase) {
        super(useCase);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_energy_contribution, container, false);
        getBaseActivity().setTitle(R.string.PFL_EV_CO_TTL);

        ImageView coInfo = (ImageView) v.findViewById(R.id.iv_co_inf);
        coInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InfoDialog(getString(R.string.PFL_EV_CO_INF_2)).show(getFragmentManager(), InfoDialog.class.getSimpleName());
            }
        });

        consumptionFuel = (EditText) v.findViewById(R.id.ed_fuel_con);
        // Integer bounds make isInputInvalid parse this field with Integer.valueOf, so text like
        // "5.5" counts as invalid here, while the other three fields use Double bounds and accept
        // decimals.
        consumptionFuel.addTextChangedListener(new MinMaxTextWatcher<>(1, 20, consumptionFuel));
        consumptionFuel.setOnFocusChangeListener(new OnFocusChange<>(1, 20));

        consumptionElectric = (EditText) v.findViewById(R.id.ed_electric_con);
        consumptionElectric.addTextChangedListener(new MinMaxTextWatcher<>(0.1, 50.0, consumptionElectric));
        consumptionElectric.setOnFocusChangeListener(new OnFocusChange<>(0.1, 50.0));

        co2Fuel = (EditText) v.findViewById(R.id.ed_fuel_co_con);
        co2Fuel.addTextChangedListener(new MinMaxTextWatcher<>(0.1, 5.0, co2Fuel));
        co2Fuel.setOnFocusChangeListener(new OnFocusChange<>(0.1, 5.0));

        co2Electric = (EditText) v.findViewById(R.id.ed_electric_co);
        co2Electric.addTextChangedListener(new MinMaxTextWatcher<>(0.1, 5.0, co2Electric));
        co2Electric.setOnFocusChangeListener(new OnFocusChange<>(0.1, 5.0));

        fuelType = (Spinner) v.findViewById(R.id.sp_fuel_type);
        fuelType.setOnItemSelectedListener(new FuelTypeListener());

        // Labels are added in FuelType.values() order, so spinner position equals enum ordinal;
        // saving, initCo2Savings and FuelTypeListener all convert between the two by that index.
        List<CharSequence> fts = new ArrayList<>();
        for (FuelType ft : FuelType.values()) {
            fts.add(getString(ft.getResId()));
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getBaseActivity(),
                android.R.layout.simple_spinner_item, fts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fuelType.setAdapter(adapter);

        // Runs after the adapter is set, because it selects a spinner position, and after the
        // watchers are attached, so each restored value is range-checked and flagged as it is
        // written.
        initCo2Savings();

        generateLabel(v, R.id.tv_fuel_con_label, R.string.PFL_EV_CO_LBL_CONV, R.string.PFL_EV_CO_LBL_CONS_CONV_UNIT);
        generateLabel(v, R.id.tv_electric_con_label, R.string.PFL_EV_CO_LBL_EV, R.string.PFL_EV_CO_LBL_CONS_EV_UNIT);
        generateLabel(v, R.id.tv_fuel_co_label, R.string.PFL_EV_CO_LBL_CONV, R.string.PFL_EV_CO_LBL_CO2_UNIT);
        generateLabel(v, R.id.tv_electric_co_label, R.string.PFL_EV_CO_LBL_EV, R.string.PFL_EV_CO_LBL_CO2_EV_UNIT);

        Button save = (Button) v.findViewById(R.id.btn_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks with showError false, so no new inline errors are set here; the dialog is
                // the only feedback apart from errors the watchers already showed.
                if (isInputInvalid()) {
                    new InfoDialog(getString(R.string.PFL_EV_CO_INF_VALIDATION)).show(getFragmentManager(), InfoDialog.class.getSimpleName());
                } else {
                    // The fuel type is stored as the enum name, which matches the FuelType.valueOf
                    // lookup in initCo2Savings. The numbers are stored as the raw field text.
                    getBaseActivity().getPreferenceEditor().putString("EKWH_CO2_SAVINGS",
                            JSONEntity.parseSimpleMapEntity(Co2Savings.getEntityMap(
                                    FuelType.values()[fuelType.getSelectedItemPosition()].name(), consumptionFuel.getText().toString(),
                                    consumptionElectric.getText().toString(), co2Fuel.getText().toString(),
                                    co2Electric.getText().toString())).toEntityString()).commit();
                    getBaseActivity().getSupportFragmentManager().popBackStack();
                }
                // Runs on both paths, including the invalid case where the screen stays open.
                hideKeyboard(consumptionFuel);
                hideKeyboard(consumptionElectric);
                hideKeyboard(co2Fuel);
                hideKeyboard(co2Electric);
            }
        });

        return v;
    }

    /**
     * The bounds must match those given to the watchers and focus listeners in onCreateView. The
     * check stops at the first invalid field.
     */
    private boolean isInputInvalid() {
        return isInputInvalid(consumptionFuel, 1, 20, false)
                || isInputInvalid(consumptionElectric, 0.1, 50.0, false)
                || isInputInvalid(co2Fuel, 0.1, 5.0, false)
                || isInputInvalid(co2Electric, 0.1, 5.0, false);
    }

    private void generateLabel(View v, int id, int typeId, int unitId) {
        ((TextView) v.findViewById(id)).setText(this.getTypeWithUnit(typeId, unitId));
    }

    /**
     * Needs the fields and the spinner adapter set up first; FuelType.valueOf throws
     * IllegalArgumentException if the stored name is not a FuelType constant.
     */
    private void initCo2Savings() {
        Co2Savings co2Savings = getBaseActivity().getCo2Savings();
        consumptionFuel.setText("" + co2Savings.getConsumptionFuel());
        consumptionElectric.setText("" + co2Savings.getConsumptionElectric());
        co2Fuel.setText("" + co2Savings.getCo2Fuel());
        co2Electric.setText("" + co2Savings.getCo2Electric());
        fuelType.setSelection(FuelType.valueOf(co2Savings.getFuelType()).ordinal());
    }

    private String getTypeWithUnit(int typeId, int unitId) {
        return this.getString(typeId) + " " + this.getString(unitId);
    }

    /**
     * The runtime class of min picks the parser: Integer bounds parse as int, Double bounds as
     * double, and any other Number type leaves invalid false. Empty or non-numeric text throws
     * NumberFormatException and counts as invalid. Bounds are inclusive: with 1..20, "20" passes
     * but "21" and "7.5" fail, and with 0.1..5.0, "0.05" fails. With showError set, the field gets
     * a red range message built from min and max, or has its error cleared.
     */
    private <T extends Number> boolean isInputInvalid(EditText s, T min, T max, boolean showError) {
        boolean invalid;
        try {
            invalid = false;
            if (min instanceof Integer) {
                int value = Integer.valueOf(s.getText().toString());
                invalid = value < min.intValue() || value > max.intValue();
            }
            if (min instanceof Double) {
                double value = Double.valueOf(s.getText().toString());
                invalid = value < min.doubleValue() || value > max.doubleValue();
            }
        } catch (NumberFormatException e) {
            invalid = true;
        }
        if (showError) {
            if (invalid) {
                s.setError(Html.fromHtml("<font color='red'>" + getString(R.string.PFL_EV_CO_VAL_IN_RANGE_MSG, "" + min, "" + max) + "</font>"));
            } else {
                s.setError(null);
            }
        }
        return invalid;
    }

    /**
     * Checks a field when it loses focus but skips empty text; edits that leave the field empty
     * are still flagged by MinMaxTextWatcher.
     */
    class OnFocusChange<T extends Number> implements View.OnFocusChangeListener {

        final T min;
        final T max;

        OnFocusChange(T min, T max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (v instanceof EditText) {
                    EditText et = (EditText) v;
                    Editable e = et.getText();
                    if (e.length() > 0) {
                        isInputInvalid(et, min, max, true);
                    }
                    Log.i("ekwh", "" + v);
                }
            }
        }
    }

    /**
     * Checks the field again after every change, including programmatic setText calls from
     * initCo2Savings and FuelTypeListener, and updates its inline error.
     */
    class MinMaxTextWatcher<T extends Number> implements TextWatcher {

        final T min;
        final T max;
        final EditText editText;

        MinMaxTextWatcher(T min, T max, EditText editText) {
            this.min = min;
            this.max = max;
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            isInputInvalid(editText, min, max, true);
        }
    }

    /**
     * Applies a CO2 preset to co2Fuel when the user picks another fuel type; the first callback
     * only clears init.
     */
    class FuelTypeListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (init) {
                init = false;
            } else {
                // The position indexes FuelType.values(), matching the adapter order. PETROL and
                // GAS both set 2.3 and DIESEL sets 2.6; any other type leaves the field as it is.
                // The new text goes through the co2Fuel watcher and is checked against 0.1..5.0.
                FuelType ft = FuelType.values()[position];
                switch (ft) {
                    case PETROL:
                    case GAS:
                        co2Fuel.setText("2.3");
                        break;
                    case DIESEL:
                        co2Fuel.setText("2.6");
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // ignore
        }
    }
}
