/*
 * Renders a list of Address objects as rows that show a street line and, when the address has one,
 * a second line for zip code and city. getView reuses a recycled AddressView when the list hands
 * one back. Otherwise it builds a fresh one by inflating the item layout into it, then fills it
 * from the address at that position. Each setter looks up its TextView by id again on every call.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;

import java.util.List;

/**
 * ArrayAdapter for Address.
 *
 */
public class AddressArrayAdapter extends ArrayAdapter<Address> {

    /**
     * The layout resource passed to the superclass does not shape the rows built by getView, which
     * always returns its own AddressView.
     */
    public AddressArrayAdapter(final Context context, final List<Address> objects) {
        super(context, R.layout.item_address, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressView view;

        // A convertView of any other type is dropped rather than cast, so only views built here
        // are recycled.
        if (convertView instanceof AddressView) {
            view = (AddressView) convertView;
        } else {
            view = new AddressView(getContext());
        }

        final Address address = getItem(position);
        switch (address.getMaxAddressLineIndex()) {

        case 0:
            view.setStreet(address.getAddressLine(0));
            // Hiding the second line matters because a recycled view may still show the previous
            // row's zip and city.
            view.setZipAndCityVisible(false);
            break;

        // use at least the first and second address lines in all other cases
        default:
            view.setStreet(address.getAddressLine(0));
            // Visibility is switched back on for the same reason, since the recycled view may have
            // been hidden by a one-line address.
            view.setZipAndCityVisible(true);
            view.setZipAndCity(address.getAddressLine(1));
            break;
        }

        return view;
    }

    private final class AddressView extends FrameLayout {

        public AddressView(Context context) {
            super(context);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            layoutInflater.inflate(R.layout.item_address, this);
        }

        public synchronized void setStreet(String address) {
            TextView tvStreet = (TextView) findViewById(R.id.tv_street);
            tvStreet.setText(address);
        }

        public synchronized void setZipAndCity(String zipAndCity) {
            TextView tvZipAndCity = (TextView) findViewById(R.id.tv_zip_city);
            tvZipAndCity.setText(zipAndCity);
        }

        public synchronized void setZipAndCityVisible(boolean visible) {
            View tvZipAndCity = findViewById(R.id.tv_zip_city);
            if (visible) {
                tvZipAndCity.setVisibility(VISIBLE);
            } else {
                tvZipAndCity.setVisibility(GONE);
            }
        }
    }
}
