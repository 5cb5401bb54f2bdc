/*
 * Lists stored Session rows, labelling each one as a current reservation or a current charging
 * session. Each row shows the charge point name, street and zip/city. Reserved sessions also show
 * their duration in parentheses, while other sessions hide that field. Rows are recycled
 * ChargeSessionViews or newly inflated ones, and every field is rewritten on each bind.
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
import com.miderex.emobility.ekwh.data.Session;

import java.util.List;

/**
 * ArrayAdapter for Session.
 * 
 */
public class ChargeSessionArrayAdapter extends ArrayAdapter<Session> {

    public ChargeSessionArrayAdapter(final Context context, final List<Session> objects) {
        super(context, R.layout.item_charge_session, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChargeSessionView view;

        if (convertView instanceof ChargeSessionView) {
            view = (ChargeSessionView) convertView;
        } else {
            view = new ChargeSessionView(getContext());
        }

        final Session session = getItem(position);

        String title = null;
        // Looked up directly because its visibility is toggled here, while its text goes through
        // setDuration.
        View durationView = view.findViewById(R.id.tv_duration);
        // E.g. a reserved session with duration "14:20" shows the reservation label and "(14:20)",
        // while an unreserved session shows the session label with no duration.
        if (session.isReserved()) {
            title = getContext().getString(R.string.LBL_CURRENT_RESERVATION);
            view.setDuration("(" + session.getDuration() + ")");
            durationView.setVisibility(View.VISIBLE);
        } else {
            title = getContext().getString(R.string.LBL_CURRENT_SESSION);
            // Hiding is needed for recycled rows that last showed a reservation; the old duration
            // text stays in the view but is not visible.
            durationView.setVisibility(View.GONE);
        }
        // These fields are set for both kinds of session, so recycled rows never keep values from
        // an earlier row.
        view.setType(title);
        view.setChargePoint(session.getChargePointName());
        view.setStreet(session.getStreet());
        view.setZipAndCity(session.getZipAndCity());

        return view;
    }

    /**
     * Inflates item_charge_session into itself, so the ids looked up by the setters are children
     * of this FrameLayout.
     */
    private final class ChargeSessionView extends FrameLayout {

        public ChargeSessionView(Context context) {
            super(context);

            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            layoutInflater.inflate(R.layout.item_charge_session, this);
        }

        public synchronized void setType(String name) {
            TextView tvType = (TextView) findViewById(R.id.tv_type);
            tvType.setText(name);
        }

        public synchronized void setChargePoint(String name) {
            TextView tvChargePoint = (TextView) findViewById(R.id.tv_cp_name);
            tvChargePoint.setText(name);
        }

        public synchronized void setStreet(String street) {
            TextView tvStreet = (TextView) findViewById(R.id.tv_street);
            tvStreet.setText(street);
        }

        public synchronized void setZipAndCity(String zipAndCity) {
            TextView tvZipAndCity = (TextView) findViewById(R.id.tv_zip_city);
            tvZipAndCity.setText(zipAndCity);
        }

        public synchronized void setDuration(String duration) {
            TextView tvDuration = (TextView) findViewById(R.id.tv_duration);
            tvDuration.setText(duration);
        }

    }
}
