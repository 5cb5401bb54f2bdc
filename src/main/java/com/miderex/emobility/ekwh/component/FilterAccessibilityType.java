/*
 * One page of the filter dialog, for accessibility and coupon options. When its view is created,
 * it looks up the checkboxes and the coupon field, ticks them from the given FilterCriteria if
 * there is one, and wires the info labels to open an InfoDialog. The owner reads the widgets back
 * through the getters, which return null until onCreateView has run. Toggling the coupon checkbox
 * is reported to the shared OnChangeListener so the owner can adjust the other page.
 */
package com.miderex.emobility.ekwh.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.data.FilterCriteria;

public class FilterAccessibilityType extends Fragment {
  /**
   * May be null; the widgets then keep the states from the layout.
   */
  private final FilterCriteria filterCriteria;
  /**
   * Also called when init ticks the coupon box from the stored criteria, because the listener is
   * attached before that.
   */
  private final FilterDialog.OnChangeListener onChangeListener;

  private CheckBox freeAccess;

  // true: display charge points which offer paid access
  private CheckBox paidAccess;

  // true: display restricted charge points
  private CheckBox restrictedAccess;

  private EditText coupon;

  private CheckBox couponActive;

  public FilterAccessibilityType(FilterCriteria filterCriteria, FilterDialog.OnChangeListener onChangeListener) {
    this.filterCriteria = filterCriteria;
    this.onChangeListener = onChangeListener;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.page_filter_cp_access, container, false);
    init(view, savedInstanceState);
    return view;
  }

  private void init(View view, Bundle savedInstanceState) {
    this.freeAccess = (CheckBox) view.findViewById(R.id.cb_acc_free);
    this.paidAccess = (CheckBox) view.findViewById(R.id.cb_acc_paid);
    this.restrictedAccess = (CheckBox) view.findViewById(R.id.cb_acc_restricted);
    this.coupon = (EditText) view.findViewById(R.id.et_flr_coupon);
    this.couponActive = (CheckBox) view.findViewById(R.id.cb_coupoon_active);
    couponActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires for both ticking and unticking; the listener decides what to do with the new
        // state.
        onChangeListener.onChange(FilterAccessibilityType.this, couponActive);
      }
    });

    // Resolved once while the view is built; the click handler only shows it.
    final String infoAcc = this.getString(R.string.FLR_INF_ACC);
    TextView accInfo = (TextView) view.findViewById(R.id.tv_flr_ttl_acc);
    accInfo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        new InfoDialog(infoAcc).show(getChildFragmentManager(), InfoDialog.class.getSimpleName());

      }
    });

    final String infoCoupon = this.getString(R.string.FLR_COUP_TTL);
    TextView couponInfo = (TextView) view.findViewById(R.id.tv_flr_ttl_coupon);
    couponInfo.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        new InfoDialog(infoCoupon).show(getChildFragmentManager(), InfoDialog.class
            .getSimpleName());

      }
    });

    // Each access box is ticked only if its value is in the stored accessibility set.
    if (filterCriteria != null) {
      freeAccess
          .setChecked(filterCriteria.getAccessibility().contains(FilterCriteria.Accessibility.FREE_ACCESS));
      paidAccess.setChecked(filterCriteria.getAccessibility().contains(FilterCriteria.Accessibility.PAID_ACCESS));
      restrictedAccess.setChecked(filterCriteria.getAccessibility()
          .contains(FilterCriteria.Accessibility.RESTRICTED));

      coupon.setText(filterCriteria.getCouponValue());
      couponActive.setChecked(filterCriteria.isCouponActive());
    }
  }

  /**
   * These getters hand out the live widgets, so callers read the current on-screen state.
   */
  public CheckBox getFreeAccess() {
    return freeAccess;
  }

  public CheckBox getPaidAccess() {
    return paidAccess;
  }

  public CheckBox getRestrictedAccess() {
    return restrictedAccess;
  }

  public EditText getCoupon() {
    return coupon;
  }

  public CheckBox getCouponActive() {
    return couponActive;
  }

}
