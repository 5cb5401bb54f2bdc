/*
 * Supplies rows for CurrentRate items, where only the drop-down rows are custom. Each drop-down
 * row is a CurrentRateView showing the rate label, then the value and unit in parentheses. The
 * closed view uses the layout passed to the constructor through ArrayAdapter's own getView, which
 * shows the item's toString.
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

import ekwh.model.CurrentRate;

import java.util.List;

/**
 * ArrayAdapter for CurrentRate.
 * 
 */
public class CurrentRateArrayAdapter extends ArrayAdapter<CurrentRate> {

    public CurrentRateArrayAdapter(final Context context,final int layout, final List<CurrentRate> currentRates) {
        super(context, layout, currentRates);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        CurrentRateView view;

        // Reuses only views built by this class; any other convertView is replaced.
        if (convertView instanceof CurrentRateView) {
            view = (CurrentRateView) convertView;
        } else {
            view = new CurrentRateView(getContext());
        }

        view.update(getItem(position));
        return view;

    }

    private final class CurrentRateView extends FrameLayout {

        public CurrentRateView(Context context) {
            super(context);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            layoutInflater.inflate(R.layout.include_current_rate, this);
        }

        /**
         * The value and unit are joined by a space inside parentheses, e.g. a value of 16 with
         * unit "A" shows "(16 A)".
         */
        public synchronized void update(CurrentRate currentRate) {
            ((TextView) findViewById(R.id.tv_rate_label)).setText(currentRate.getLabelWithCurrentUnit());
            ((TextView) findViewById(R.id.tv_rate_unit)).setText("(" + currentRate.getValue() + " " + currentRate.getUnit() + ")");
        }



    }
}
