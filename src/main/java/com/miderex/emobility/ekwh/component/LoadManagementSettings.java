/*
 * Binds a phase-count spinner and three numeric fields found in a given view. It fills them from a
 * VehicleSettings and reads them back as text, ints, a new VehicleSettings or a Values bundle. The
 * int getters parse the raw field text, so validate should come first. validate reports the first
 * empty field in the order battery, min, max, then max below min, and returns null when all checks
 * pass.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.http.JSONEntity;

import ekwh.model.VehicleSettings;

import java.io.Serializable;

/**
 * Component which provides the ability to enter LoadManagement settings.<br>
 * The input views are looked up in the {@link View} passed to the constructor.
 */
public class LoadManagementSettings {
  private ArrayAdapter<CharSequence> adapter;
  private Spinner phaseCount;
  private EditText batteryCapacity, minCurrent, maxCurrent;
  private final Context context;
  private final View view;

  public LoadManagementSettings(Context context, View view) {
    this.context = context;
    this.view = view;
    initialize();
  }

  private void initialize() {
    phaseCount = (Spinner) view.findViewById(R.id.sp_phase_count);
    // Entries come from the phases string array, and getPhaseCount parses the selected entry with
    // Integer.valueOf, so each entry must be integer text.
    adapter = ArrayAdapter.createFromResource(context, R.array.phases, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    phaseCount.setAdapter(adapter);

    batteryCapacity = (EditText) view.findViewById(R.id.ed_battery_cap);
    maxCurrent = (EditText) view.findViewById(R.id.ed_max_current);
    minCurrent = (EditText) view.findViewById(R.id.ed_min_current);
  }

  public void updateSettings(VehicleSettings vehicleSettings) {
    // A null settings object leaves the fields as they are.
    if (vehicleSettings != null) {
      batteryCapacity.setText(vehicleSettings.getBatteryCapacity());
      maxCurrent.setText(vehicleSettings.getMaxCurrent());
      minCurrent.setText(vehicleSettings.getMinCurrent());
      // The stored phases value is looked up by equality among the spinner entries, so it must
      // match an entry's text exactly.
      phaseCount.setSelection(adapter.getPosition(vehicleSettings.getPhases()));
    }
  }

  /**
   * Returns the live field, so callers act directly on the on-screen view.
   */
  public EditText getBatteryCapacityEt() {
    return batteryCapacity;
  }

  public EditText getMinCurrentEt() {
    return minCurrent;
  }

  public EditText getMaxCurrentEt() {
    return maxCurrent;
  }

  public int getBatteryCapacity() {
    // Integer.valueOf throws NumberFormatException on empty or non-numeric text, so these getters
    // need validated input.
    return Integer.valueOf(getValue(batteryCapacity));
  }

  public int getMaxCurrent() {
    return Integer.valueOf(getValue(maxCurrent));
  }

  public int getMinCurrent() {
    return Integer.valueOf(getValue(minCurrent));
  }

  public int getPhaseCount() {
    // getSelectedItem is null when the spinner has no selection, and toString then throws.
    return Integer.valueOf(phaseCount.getSelectedItem().toString());
  }

  private String getValue(EditText eText) {
    return eText.getText().toString();
  }

  /**
   * Validate view state.
   *
   * @return ValidationError, or null if the input is valid
   */
  public ValidationError validate() {
    // The order of checks decides which error wins: with both battery and max empty,
    // BATTERY_CAP_EMPTY is returned, and min is checked before max.
    if (getValue(batteryCapacity).isEmpty()) {
      return ValidationError.BATTERY_CAP_EMPTY;
    } else if (getValue(minCurrent).isEmpty()) {
      return ValidationError.MIN_EMPTY;
    } else if (getValue(maxCurrent).isEmpty()) {
      return ValidationError.MAX_EMPTY;
    } else if (getMaxCurrent() < getMinCurrent()) {
      return ValidationError.MAX_SMALLER_THEN_MIN;
    }
    return null;
  }

  /**
   * Creates a new model from the entered values.
   *
   * @return VehicleSettings
   */
  public VehicleSettings getVehicleSettings() {
    // Passes the raw field strings and the phase count as text into the entity map, so the values
    // are not parsed to ints here.
    return new VehicleSettings(
        JSONEntity.parseSimpleMapEntity(VehicleSettings.getEntityMap(
            getValue(batteryCapacity), getValue(minCurrent),
            getValue(maxCurrent), getPhaseCount() + "")
        )
    );
  }

  public Values getValues() {
    // stateOfCharge and departure are not set here and stay 0 unless the caller sets them.
    return new Values()
        .setBatteryCapacity(getBatteryCapacity())
        .setMaxChargingCurrent(getMaxCurrent())
        .setMinChargingCurrent(getMinCurrent())
        .setPhaseCount(getPhaseCount());
  }

  @Override
  public String toString() {
    // Goes through the int getters, so it needs the same parsable input they do.
    return "LoadManagementSettings{"
        + "phaseCount=" + getPhaseCount()
        + ", batteryCapacity=" + getBatteryCapacity()
        + ", minCurrent=" + getMinCurrent()
        + ", maxCurrent=" + getMaxCurrent()
        + '}';
  }

  /**
   * Implementing Serializable lets a Values instance go into a Bundle or Intent extra. Each setter
   * returns this for chaining.
   */
  public static class Values implements Serializable {
    int stateOfCharge, batteryCapacity;
    int maxChargingCurrent, minChargingCurrent, phaseCount;
    long departure;

    public long getDeparture() {
      return departure;
    }

    public Values setDeparture(long departure) {
      this.departure = departure;
      return this;
    }

    public int getStateOfCharge() {
      return stateOfCharge;
    }

    public Values setStateOfCharge(int stateOfCharge) {
      this.stateOfCharge = stateOfCharge;
      return this;
    }

    public int getBatteryCapacity() {
      return batteryCapacity;
    }

    public Values setBatteryCapacity(int batteryCapacity) {
      this.batteryCapacity = batteryCapacity;
      return this;
    }

    public int getMaxChargingCurrent() {
      return maxChargingCurrent;
    }

    public Values setMaxChargingCurrent(int maxChargingCurrent) {
      this.maxChargingCurrent = maxChargingCurrent;
      return this;
    }

    public int getMinChargingCurrent() {
      return minChargingCurrent;
    }

    public Values setMinChargingCurrent(int minChargingCurrent) {
      this.minChargingCurrent = minChargingCurrent;
      return this;
    }

    public int getPhaseCount() {
      return phaseCount;
    }

    public Values setPhaseCount(int phaseCount) {
      this.phaseCount = phaseCount;
      return this;
    }
  }

  /**
   * All possible validation errors.
   */
  public enum ValidationError {
    BATTERY_CAP_EMPTY(R.string.LM_MSG_CHARGESESSION_BATTERYCAPACITY_REQUIRED),
    MAX_EMPTY(R.string.LM_MSG_CHARGESESSION_MAXCURRENTREQUIRED),
    MIN_EMPTY(R.string.LM_MSG_CHARGESESSION_MINCURRENTREQUIRED),
    MAX_SMALLER_THEN_MIN(R.string.LM_MSG_CHARGESESSION_MINCURRENTGREATERTHANMAXCURRENT);

    /**
     * Holds the id of the string resource with the message for this error.
     */
    int resourceId;

    ValidationError(int stringRes) {
      this.resourceId = stringRes;
    }

    public int getStringResource() {
      return resourceId;
    }
  }
}
