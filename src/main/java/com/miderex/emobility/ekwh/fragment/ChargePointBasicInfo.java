/*
 * Shows a charge point's accessibility, maximum charging power, plug types and opening hours as
 * rows of labels and values. The charger and name come in through the constructor, and the rows
 * are filled when the view is created. With the no-argument constructor both are null and the
 * attribute block is made invisible.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;

import ekwh.model.Charger;

public class ChargePointBasicInfo extends Fragment {

    /**
     * Final and set only by the constructors, not stored in the arguments, so a fragment rebuilt
     * through the no-argument constructor has neither of them.
     */
    private final Charger charger;
    private final String cpName;

    public ChargePointBasicInfo() {
        charger = null;
        cpName = null;
    }

    public ChargePointBasicInfo(Charger charger, String chargePointName) {
        this.charger = charger;
        this.cpName = chargePointName;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.page_cp_basic_info, container, false);
        setAttributes(view);

        return view;
    }

    private void setAttributes(View view) {
        LinearLayout attributes = (LinearLayout) view.findViewById(R.id.ll_cp_attributes);
        // Needs both values to be non-null; otherwise the block becomes INVISIBLE, which, unlike
        // GONE, keeps its space in the layout.
        if (charger != null && cpName != null) {
            setAttribute(attributes, R.id.inc_cp_access, R.string.CP_LBL_ACCESSIBILITY,
                    charger.getAccessibilityLabel());
            setAttribute(attributes, R.id.inc_cp_max_curr, R.string.CP_LBL_MAX_CURR,
                    charger.getChargePoint(cpName).getMaxChargingPower());
            String plugTypes = charger.getChargePoint(cpName).getPlugTypes();
            // Falls back to the single plug type when the plug types value is null or empty.
            if (plugTypes == null || plugTypes.isEmpty()) {
                plugTypes = charger.getChargePoint(cpName).getPlugType();
            }
            setAttribute(attributes, R.id.inc_cp_plug_type, R.string.CP_LBL_PLUG, plugTypes);
            setAttribute(attributes, R.id.inc_cp_open_hours, R.string.CP_LBL_OPENING_HOURS,
                    charger.getOpeningHours());

            final LinearLayout llOpenHours = (LinearLayout) attributes
                    .findViewById(R.id.inc_cp_open_hours);
            final TextView tvOpenHours = (TextView) llOpenHours
                    .findViewById(R.id.tv_cp_attr_value);
            // opening hours may span several lines
            tvOpenHours.setSingleLine(false);
        } else {
            attributes.setVisibility(View.INVISIBLE);
        }
    }

    private void setAttribute(final LinearLayout attributes,
                              final int incAttributeResource,
                              final int attributeKeyResource,
                              final String value) {
        // Each included row must hold the label TextView as child 0 and the value TextView as
        // child 1. A null or blank value shows "-", e.g. "  " becomes "-".
        final LinearLayout attributeType = (LinearLayout) attributes.findViewById(incAttributeResource);
        ((TextView) attributeType.getChildAt(0)).setText(getString(attributeKeyResource));
        ((TextView) attributeType.getChildAt(1)).setText(
                value == null || value.trim().isEmpty() ? "-" : value);
    }

}
