/*
 * Second page of the charge point detail pager: one labelled attribute listing the charge point's
 * features, plus a link that opens its virtual meter reading through an ACTION_VIEW intent.
 * onCreateView wires the link, with the name URL-encoded into a query parameter. setAttributes
 * then joins the feature labels into one multi-line string, and setAttribute writes that string
 * into an included layout. Without a charger and a name, as after the no-argument constructor, the
 * link is hidden and the value shows "-".
 */
package com.miderex.emobility.ekwh.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;

import ekwh.model.ChargePoint;
import ekwh.model.Charger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ChargePointFeaturesInfo extends Fragment {

	/**
	 * Both fields are set only by the constructors. The no-argument constructor leaves them null,
	 * which hides the meter link and leaves the feature list empty.
	 */
	private final Charger charger;
	private final String cpName;

	/**
	 * Must be left public
	 * */
	public ChargePointFeaturesInfo() {
		charger = null;
		cpName = null;
	}

	public ChargePointFeaturesInfo(final Charger charger, final String cpName) {
		this.charger = charger;
		this.cpName = cpName;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.page_cp_feature_info, container, false);

		final TextView lnkMeterReading = ((TextView) view.findViewById(R.id.tv_meter_reading));

		// A link is wired only for a known name. Otherwise the link stays in the layout but is
		// invisible, so it keeps its space.
		if (cpName != null) {
			lnkMeterReading.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final StringBuilder sb = new StringBuilder();
					// The name is URL-encoded as the ladepunkt value, so special characters cannot
					// break the query; for example "A B&C" becomes "A+B%26C".
					sb.append("https://www.charging.example/vm/service/VirtualMeterServlet").append("?ladepunkt=");
					sb.append(encode(cpName));

					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(sb.toString()));
					startActivity(intent);
				}

			});
		}
		else {
			lnkMeterReading.setVisibility(View.INVISIBLE);
		}

		setAttributes(view);

		return view;
	}

	/**
	 * Every Java platform must support UTF-8, so the checked exception is only rethrown as an
	 * unchecked one.
	 */
	private String encode(final String value) {
		String encodedString;

		try {
			encodedString = URLEncoder.encode(value, "UTF-8");
		}
		catch (final UnsupportedEncodingException unsupEncEx) {
			throw new IllegalStateException("URLEncoder does not support UTF-8", unsupEncEx);
		}

		return encodedString;
	}

	private void setAttributes(final View view) {
		final LinearLayout cpAttrLayout = (LinearLayout) view.findViewById(R.id.ll_cp_attributes);
		final StringBuilder sb = new StringBuilder();

		if (charger != null && cpName != null) {
			final ChargePoint chargePoint = charger.getChargePoint(cpName);
			// Labels are joined with the platform line separator. The free-charging label comes
			// last and gets no separator; the earlier labels keep theirs, so the text can end in a
			// line break when free charging is absent.
			final String ls = System.getProperty("line.separator");

			if (chargePoint.isBookable()) {
				sb.append(getString(R.string.CP_INFO_LBL_RESERVABLE));
				sb.append(ls);
			}
			if (chargePoint.isLoadManaged()) {
				sb.append(getString(R.string.CP_INFO_LBL_GRID_FRIENDLY));
				sb.append(ls);
			}
			if (chargePoint.isTimebasedBilling()) {
				sb.append(getString(R.string.CP_INFO_LBL_TB_BILLING));
				sb.append(ls);
			}
			if (chargePoint.isDirectPaymentAvailable()) {
				sb.append(getString(R.string.CP_INFO_LBL_DIRECT_PAYMENT));
				sb.append(ls);
			}
			if (chargePoint.isFreeChargingAvailable()) {
				sb.append(getString(R.string.CP_INFO_LBL_FREE_CHARGING));
			}
			// Hides the meter link when the point has no virtual meter, overriding the visibility
			// that onCreateView set before calling this method.
			if (!chargePoint.isVirtualMeterAvailable()) {
				((TextView) view.findViewById(R.id.tv_meter_reading)).setVisibility(View.INVISIBLE);
			}
		}

		// An empty builder, whether from missing data or from no matching feature, is shown as "-"
		// by setAttribute.
		setAttribute(cpAttrLayout, R.id.inc_features, R.string.CP_INFO_LBL_TTL, sb.toString());

	}

	/**
	 * @param attributes
	 *            The container holding all attribute information elements.
	 * @param incAttributeResource
	 *            The resource id of the included element for the current attribute.
	 * @param attributeKeyResource
	 *            The resource id of the name for the current attribute.
	 * @param value
	 *            The value string for the current attribute.
	 */
	private void setAttribute(final LinearLayout attributes, final int incAttributeResource,
			final int attributeKeyResource, final String value) {
		// Expects the included layout to hold the key TextView as child 0 and the value TextView
		// as child 1.
		final LinearLayout attributeType = (LinearLayout) attributes.findViewById(incAttributeResource);
		((TextView) attributeType.getChildAt(0)).setText(getString(attributeKeyResource));

		final TextView valueView = ((TextView) attributeType.getChildAt(1));
		valueView.setSingleLine(false);
		// Null, empty or whitespace-only values show as a single dash. Multi-line mode lets each
		// feature keep its own line.
		valueView.setText(value == null || value.trim().isEmpty() ? "-" : value);
	}
}
