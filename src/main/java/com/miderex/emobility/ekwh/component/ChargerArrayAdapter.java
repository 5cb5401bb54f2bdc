/*
 * Binds map entries of chargers to rows. Each row shows a 1-based index, street, zip and city,
 * distance in km, a nested list of charge points and a favourite star. ChargerView caches its
 * child views when it is constructed. On each bind it brings its charge point container in line
 * with the list, reusing child views, inflating missing ones and removing extras. The favourite
 * state comes from a database lookup on every bind, with the helper acquired and released around
 * each query.
 */
package com.miderex.emobility.ekwh.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.data.DatabaseHelper;
import com.miderex.emobility.ekwh.util.FormatUtils;

import ekwh.model.ChargePoint;
import ekwh.model.Charger;

import java.util.List;
import java.util.Map;

/**
 * ArrayAdapter for Charger.
 * 
 */
public class ChargerArrayAdapter extends ArrayAdapter<Map.Entry<String, Charger>> {

    /**
     * Only the value of each entry is read; the key is never displayed.
     */
    public ChargerArrayAdapter(final Context context, final List<Map.Entry<String, Charger>> objects) {
        super(context, R.layout.item_charger, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChargerView view;

        if (convertView instanceof ChargerView) {
            view = (ChargerView) convertView;
        } else {
            view = new ChargerView(getContext());
        }

        Charger charger = getItem(position).getValue();

        // Position is 0-based, so the first row shows "1.".
        view.setIndex((position + 1) + ".");

        view.setStreet(charger.getStreet());
        view.setZipAndCity(charger.getZipCodeAndCity());
        view.setDistance(charger.getDistanceString());
        view.setChargePoints(charger.getChargePointList());
        view.setFavourite(isFavourite(charger));
        return view;
    }

    /**
     * Looks the charger up in the favourites table using its name as the id; a found row means it
     * is a favourite. A null charger yields false without any query.
     */
    private boolean isFavourite(final Charger charger) {
        final DatabaseHelper databaseHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        final boolean favourite = (charger != null) && (databaseHelper.getFavouritesDao().queryForId(charger.getName()) != null);
        // Each getHelper is paired with releaseHelper, so the helper's use count is back where it
        // started after each row.
        OpenHelperManager.releaseHelper();
        return favourite;
    }

    private final class ChargerView extends FrameLayout {

        /**
         * Looked up once in the constructor, so binds do not search the view tree again.
         */
        private TextView index;
        private TextView street;
        private TextView zipAndCity;
        private TextView distance;
        private ViewGroup chargePoints;
        private ImageView favourite;

        /**
         * Kept for inflating charge point child rows later in setChargePoints.
         */
        private LayoutInflater layoutInflater;

        public ChargerView(Context context) {
            super(context);

            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View chargerView = layoutInflater.inflate(R.layout.item_charger, this);

            index = (TextView) chargerView.findViewById(R.id.charger_index);
            street = (TextView) chargerView.findViewById(R.id.street);
            zipAndCity = (TextView) chargerView.findViewById(R.id.zip_code_city);
            distance = (TextView) chargerView.findViewById(R.id.distance);
            chargePoints = (ViewGroup) chargerView.findViewById(R.id.ll_charge_points);
            favourite = (ImageView) chargerView.findViewById(R.id.iv_charger_fav_star);
        }

        public synchronized void setIndex(String index) {
            this.index.setText(index);
        }

        public synchronized void setStreet(String street) {
            this.street.setText(street);
        }

        public synchronized void setZipAndCity(String zipAndCity) {
            this.zipAndCity.setText(zipAndCity);
        }

        public synchronized void setDistance(String distance) {
            // Appends the unit, e.g. "2.4" is shown as "2.4 km".
            this.distance.setText(distance + " km");
        }

        /**
         * Must run on every bind because a recycled row may still show a star.
         */
        public synchronized void setFavourite(boolean fav) {
            if (fav) {
                this.favourite.setVisibility(View.VISIBLE);
            } else {
                this.favourite.setVisibility(View.GONE);
            }
        }

        /**
         * Example: a recycled row with 3 child views bound to 2 charge points updates children 0
         * and 1, then the removal loop deletes index 2. Bound to 4 charge points, it updates the 3
         * existing children and inflates one more at index 3.
         */
        public synchronized void setChargePoints(List<ChargePoint> chargePointList) {

            // reuse existing child views, inflate missing ones
            int sizeCps = chargePointList.size();
            for (int i = 0; i < sizeCps; i++) {
                View cp = chargePoints.getChildAt(i);
                if (cp == null) {
                    // Inflated without a parent, then added at index i so the children stay in
                    // list order.
                    cp = layoutInflater.inflate(R.layout.include_charge_point_small, null);
                    chargePoints.addView(cp, i);

                }
                updateView(cp, chargePointList.get(i));

            }

            // remove surplus child views
            int sizeCpViews = chargePoints.getChildCount();
            // Removes from the end downward so the indices still to be removed do not shift.
            for (int i = sizeCpViews - 1; i >= sizeCps; i--) {
                chargePoints.removeViewAt(i);
            }
        }

        private void updateView(View viewToUpdate, ChargePoint chargePoint) {
            ((TextView) viewToUpdate.findViewById(R.id.charge_point_name)).setText(chargePoint.getName());
            ((TextView) viewToUpdate.findViewById(R.id.charge_point_status)).setText(chargePoint.getStatusMsg());
            viewToUpdate.findViewById(R.id.charge_point_status_icon).setBackgroundResource(
                    FormatUtils.colorToDrawable(chargePoint.getColor()));
        }

    }
}
