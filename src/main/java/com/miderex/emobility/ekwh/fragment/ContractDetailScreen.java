/*
 * Shows the current contract id from the fragment arguments and three limits from the activity's
 * stored credentials: charging current, booking duration and time-based charging. setAttributes
 * formats each limit into a display string. setAttribute writes the label and value into an
 * included row, or hides the row when the matching present flag is false.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;

import ekwh.model.Credentials;

public class ContractDetailScreen extends BaseFragment {
    
    public ContractDetailScreen(UseCase useCase) {
        super(useCase);
    }

    public ContractDetailScreen() {
        super(UseCase.UNKNOWN);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is discarded; only this screen's own layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        
        
        View view = inflater.inflate(R.layout.screen_contract_detail, container, false);
        
        init(view, savedInstanceState);
        
        return view;
    }

    private void init(View view, Bundle savedInstanceState) {
        getBaseActivity().setTitle(getString(R.string.PFL_CUST_INFO_TTL));

        setAttributes(view);
    }
    
    private void setAttributes(View view) {
        TextView contract = (TextView) view.findViewById(R.id.tv_contract_id);
        // A missing argument shows as empty text.
        contract.setText(getArguments().getString("EKWH_CONTRACT_ID"));

        // Requires both the stored credentials and their constraints to be non-null.
        Credentials.Constraints constraint = getBaseActivity().getCredentials().getConstraints();

        // For the first two rows, null and -1 both mean "no value" and pass null, which
        // setAttribute shows as "-". A current of 16 becomes "16", then the amperage shortcut,
        // then " (AC)". A duration of 30 becomes "30 " plus the max-minutes label. The time-based
        // flag maps to the yes or no strings.
        LinearLayout attributes = (LinearLayout) view.findViewById(R.id.ll_con_attributes);
        
        // Charging current
        setAttribute(
                attributes,
                R.id.inc_con_charging_current,
                R.string.PFL_CUST_INFO_LBL_CHRG,
                (constraint.getChargingCurrent() != null && constraint.getChargingCurrent() != -1) ? (constraint.getChargingCurrent() + getString(R.string.CHEV_SMS_AMPERAGE_SHORTCUT) + " (AC)") : null,
                constraint.isChargingCurrentPresent());
        
        // Booking duration
        setAttribute(attributes,
                R.id.inc_con_booking_duration,
                R.string.PFL_CUST_INFO_LBL_RSRV,
                (constraint.getBookingDurationMinutes() != null && constraint.getBookingDurationMinutes() != -1) ? (constraint.getBookingDurationMinutes() + " " + getString(R.string.CHEV_SMS_LBL_MAX_MINS)) : null,
                constraint.isBookingDurationMinutesPresent());
        
        // Time based charging
        setAttribute(attributes,
                R.id.inc_con_timebased_charging,
                R.string.PFL_CUST_INFO_LBL_TB_CHRG,
                constraint.getTimebasedCharging() ? getString(R.string.CHEV_PROC_BTN_RLY_STOP_Y) : getString(R.string.CHEV_PROC_BTN_RLY_STOP_N),
                constraint.isTimebasedChargingPresent());
    }
    
    // Fills the included attribute row with key and value, or hides it
    private void setAttribute(LinearLayout attributes, int incAttributeResource, int attributeKeyResource, String value, boolean visibility) {
        // Attribute
        LinearLayout attributeType = (LinearLayout) attributes.findViewById(incAttributeResource);

        // show
        if (visibility) {
            
            // Key
            TextView key = (TextView) attributeType.getChildAt(0);
            // Relies on the included row having the key TextView as child 0 and the value TextView
            // as child 1.
            key.setText(getString(attributeKeyResource));
            
            // Value
            TextView valueField = (TextView) attributeType.getChildAt(1);
            // A null, empty or blank value such as "  " is shown as "-".
            valueField.setText((value == null || value.trim().isEmpty()) ? "-" : value);
        } else {
            // Only the row is hidden, and its key and value are left untouched.
            attributeType.setVisibility(View.GONE);
        }
    }
}
