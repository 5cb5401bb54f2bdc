/*
 * Shows each ChargePoint as a row with its name, status message and a status icon. The icon's
 * drawable is chosen from the point's color by FormatUtils.colorToDrawable. Rows reuse a recycled
 * ChargePointView when one is available and otherwise inflate a new one.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.util.FormatUtils;

import ekwh.model.ChargePoint;

import java.util.List;

/**
 * ArrayAdapter for ChargePoint.
 * 
 */
public class ChargePointArrayAdapter extends ArrayAdapter<ChargePoint> {

    public ChargePointArrayAdapter(final Context context, final List<ChargePoint> objects) {
        // The superclass receives the session item layout, but the rows returned by getView are
        // built from include_charge_point inside ChargePointView.
        super(context, R.layout.item_charge_session, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChargePointView view;

        if (convertView instanceof ChargePointView) {
            view = (ChargePointView) convertView;
        } else {
            view = new ChargePointView(getContext());
        }

        // The background is set on every bind, for recycled and new views alike, so every row uses
        // the item_selector drawable.
        view.setBackgroundResource(R.drawable.item_selector);
        view.update(getItem(position));
        return view;
    }

    private final class ChargePointView extends FrameLayout {

        public ChargePointView(Context context) {
            super(context);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            layoutInflater.inflate(R.layout.include_charge_point, this);
        }

        /**
         * Looks up each child view by id on every update. All three fields are overwritten, so
         * nothing from a recycled row remains.
         */
        public synchronized void update(ChargePoint chargePoint) {
            ((TextView) findViewById(R.id.charge_point_name)).setText(chargePoint.getName());
            ((TextView) findViewById(R.id.charge_point_status)).setText(chargePoint.getStatusMsg());
            findViewById(R.id.charge_point_status_icon).setBackgroundResource(
                    FormatUtils.colorToDrawable(chargePoint.getColor()));
        }

    }
}
