/*
 * One page of the filter dialog, for current type, payment and contract options. When its view is
 * built, it looks up the checkboxes, keeps the AC and DC boxes mutually exclusive, reports changes
 * of the cid box to the shared OnChangeListener, and wires the info labels to InfoDialog. If a
 * FilterCriteria is given, the boxes are set from it. The owner then reads the widgets back
 * through the getters, which stay null until onCreateView runs.
 */
package com.miderex.emobility.ekwh.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.data.FilterCriteria;

public class FilterChargePointType extends Fragment {
  private final FilterCriteria filterCriteria;
  private final FilterDialog.OnChangeListener onChangeListener;

  private CheckBox currentAc;
  private CheckBox currentDc;
  private CheckBox free;
  private CheckBox cid;
  private CheckBox free_of_charge;

  private CheckBox directPayment;

  public FilterChargePointType(FilterCriteria filterCriteria, FilterDialog.OnChangeListener onChangeListener) {
    this.filterCriteria = filterCriteria;
    this.onChangeListener = onChangeListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.page_filter_cp_type, container, false);
    init(view, savedInstanceState);
    return view;
  }

  private void init(View view, Bundle savedInstanceState) {

    this.currentAc = (CheckBox) view.findViewById(R.id.cb_ac);
    this.currentDc = (CheckBox) view.findViewById(R.id.cb_dc);
    // Ticking AC unticks DC and the reverse. Unticking either leaves the other alone, so both may
    // be off but these listeners never leave both on.
    currentAc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          // isChecked is true here, so this always unticks the other box.
          currentDc.setChecked(!isChecked);
        }

      }
    });
    currentDc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          currentAc.setChecked(!isChecked);
        }

      }
    });

    this.free = (CheckBox) view.findViewById(R.id.cb_free);
    this.cid = (CheckBox) view.findViewById(R.id.cb_cid);
    this.directPayment = (CheckBox) view.findViewById(R.id.cb_direct_payment);

    // Attached before the boxes are set from the criteria, so a stored cid value that ticks the
    // box also notifies the listener.
    cid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        onChangeListener.onChange(FilterChargePointType.this, cid);

      }
    });
    this.free_of_charge = (CheckBox) view.findViewById(R.id.cb_free_of_charge);

    TextView cpInfo = (TextView) view.findViewById(R.id.tv_flr_ttl_cp);
    cpInfo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The message string is looked up on each click rather than captured when the view is
        // built.
        new InfoDialog(getString(R.string.FLR_INF_CP)).show(getChildFragmentManager(),
            InfoDialog.class.getSimpleName());
      }
    });

    TextView contractInfo = (TextView) view.findViewById(R.id.tv_flr_ttl_contract);
    contractInfo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        new InfoDialog(getString(R.string.FLR_INF_CONTRACT)).show(getChildFragmentManager(),
            InfoDialog.class.getSimpleName());
      }
    });

    if (filterCriteria != null) {
      free.setChecked(filterCriteria.isOnlyFree());
      cid.setChecked(filterCriteria.isCid());
      free_of_charge.setChecked(filterCriteria.isFreeOfCharge());
      directPayment.setChecked(filterCriteria.isDirectPayment());
      // Both are cleared first so that only the stored type, or neither when it is null, ends up
      // ticked.
      currentAc.setChecked(false);
      currentDc.setChecked(false);
      if (filterCriteria.getCurrentType() != null) {
        // An AC or DC value ticks its box; any other value matches no case and leaves both
        // unticked.
        switch (filterCriteria.getCurrentType()) {
          case AC:
            currentAc.setChecked(true);
            break;
          case DC:
            currentDc.setChecked(true);
            break;
        }
      }
    }
  }

  /**
   * Live widgets, read by the dialog when the filter is saved.
   */
  public CheckBox getCurrentAc() {
    return currentAc;
  }

  public CheckBox getCurrentDc() {
    return currentDc;
  }

  public CheckBox getFree() {
    return free;
  }

  public CheckBox getCid() {
    return cid;
  }

  public CheckBox getFreeOfCharge() {
    return free_of_charge;
  }

  public CheckBox getDirectPayment() {
    return directPayment;
  }

}
