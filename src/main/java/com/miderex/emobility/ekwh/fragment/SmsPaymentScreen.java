/*
 * Lets the user pick a charging duration and start charging at the charge point by sending a text
 * message through SmsManager. The charge point name and, when present, the charger address come
 * from the fragment arguments and are shown on screen. Choosing an hour swaps the list of minutes,
 * so the choices run from 00:05 to 07:30 in five-minute steps. A tap shows a progress overlay and
 * sends the message. Two receivers registered on the activity then report the send and delivery
 * results as toasts, and they are unregistered on the next send and in onDestroy.
 */
package com.miderex.emobility.ekwh.fragment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;

import ekwh.model.Charger;

/**
 * SMS payment screen.
 * 
 */
public class SmsPaymentScreen extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Read from the EKWH_CHARGE_POINT_NAME argument; it is both shown on screen and placed in the
	 * message text.
	 */
	private String chargePointName;
	/**
	 * May be null, in which case setAddress hides both address lines.
	 */
	private Charger charger;
	
	private Spinner durationHours;
	private Spinner durationMinutes;

	/**
	 * A non-null sentReceiver means both receivers are registered, because sendSMS always
	 * registers them as a pair.
	 */
	private BroadcastReceiver sentReceiver;
	private BroadcastReceiver deliveredReceiver;
	
	/**
	 * Hour "00" pairs with MINUTES (05 to 55), "07" with MINUTES_30 (00 to 30), and every other
	 * hour with MINUTES_00, so 00:00 can never be chosen.
	 */
	private static final String[] HOURS = {"00", "01", "02", "03", "04", "05", "06", "07"};
	private static final String[] MINUTES_00 = {"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
	private static final String[] MINUTES = {"05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
	private static final String[] MINUTES_30 = {"00", "05", "10", "15", "20", "25", "30"};

	public SmsPaymentScreen(UseCase useCase) {
		super(useCase);
	}

	/**
	 * Android uses the no-argument constructor when it re-creates a fragment, so the use case is
	 * UNKNOWN in that case.
	 */
	public SmsPaymentScreen() {
		super(UseCase.UNKNOWN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_sms_payment, container, false);

		// init calls getArguments(), so the fragment must be given an arguments bundle before it
		// is shown.
		init(view, savedInstanceState);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	private void init(View view, Bundle savedInstanceState) {
		getBaseActivity().setTitle(R.string.CHEV_SMS_TTL);

		chargePointName = getArguments().getString("EKWH_CHARGE_POINT_NAME");
		charger = (Charger) getArguments().getSerializable("EKWH_CHARGER");

		Button smsGenerate = (Button) view.findViewById(R.id.btn_generate_sms);
		smsGenerate.setOnClickListener(this);

		durationHours = (Spinner) view.findViewById(R.id.s_duration_h);
		// The listener writes to durationMinutes, which is only assigned further down, so that
		// field must be set before the first selection callback runs.
		durationHours.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String[] items;
				String selectedString = parent.getItemAtPosition(position).toString();
				// For example, choosing "07" offers minutes up to "30" only, which caps the
				// duration at 07:30.
				if (selectedString.equals("00")) {
					items = MINUTES;
				} else if (selectedString.equals("07")) {
					items = MINUTES_30;
				} else {
					items = MINUTES_00;
				}

				ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(getBaseActivity(), R.layout.item_duration, 
						items);
				minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Setting a new adapter moves the minute selection back to the first entry of the
				// new list.
				durationMinutes.setAdapter(minutesAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
		durationMinutes = (Spinner) view.findViewById(R.id.s_duration_m);

		ArrayAdapter<String> hoursAdapter = new ArrayAdapter<String>(getBaseActivity(), R.layout.item_duration, 
				HOURS);
		hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationHours.setAdapter(hoursAdapter);

		// The initial minute list is MINUTES because the hour spinner starts on "00".
		ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(getBaseActivity(), R.layout.item_duration, 
				MINUTES);
		minutesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationMinutes.setAdapter(minutesAdapter);

		setAddress(view);
	}

	private void setAddress(View view) {
		TextView cpName = (TextView) view.findViewById(R.id.tv_cp_name);
		cpName.setText(chargePointName);

		TextView street = (TextView) view.findViewById(R.id.tv_street);
		TextView zipCity = (TextView) view.findViewById(R.id.tv_zip_city);

		if (charger != null) {
			street.setText(charger.getStreet());
			zipCity.setText(charger.getZipCodeAndCity());

		} else {
			street.setVisibility(View.GONE);
			zipCity.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		getBaseActivity().showProgressOverlay();
		// Only the name and the duration in the message vary; the recipient number is fixed here.
		sendSMS("55500", getMessage());
	}
	
	private String getMessage() {
		// With the name CP1, hour 01 and minute 30, the message is "CHARGE CP1 01:30 16".
		return "CHARGE" + " " + chargePointName + " " + getDuration() + " " + "16";
	}

	private String getDuration() {
		return durationHours.getSelectedItem() + ":" + durationMinutes.getSelectedItem();
	}
	
	private void sendSMS(String phoneNumber, String message) {
		// The sent and delivered intents differ only by action, and each IntentFilter below
		// matches one of them by that action string.
		PendingIntent sentPI = PendingIntent.getBroadcast(getBaseActivity(), 0,
				new Intent("SMS_SENT"), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(getBaseActivity(), 0,
				new Intent("SMS_DELIVERED"), 0);

		// One receiver of each kind at a time: the same pending intents report every tap, so the
		// previous tap's receivers are replaced.
		unregisterReceivers();

		// ---when the SMS has been sent---
		getBaseActivity().registerReceiver(sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				// A broadcast that finds the fragment without its activity is ignored.
				if (getBaseActivity() != null) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						getBaseActivity().showToast(R.string.SMS_SENT_NOTIF, Toast.LENGTH_SHORT, false);
						break;
					default:
						getBaseActivity().showToast(R.string.SMS_NOT_SENT_NOTIF, Toast.LENGTH_SHORT, false);
						break;
					}
					// The overlay is hidden whatever the send result was; the delivery receiver
					// never touches it.
					getBaseActivity().hideProgressOverlay();
				}
			}
		}, new IntentFilter("SMS_SENT"));

		// ---when the SMS has been delivered---
		getBaseActivity().registerReceiver(deliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				if (getBaseActivity() != null) {
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						getBaseActivity().showToast(R.string.SMS_DELIVERED_NOTIF, Toast.LENGTH_SHORT, false);
						break;
					default:
						getBaseActivity().showToast(R.string.SMS_NOT_DELIVERED_NOTIF, Toast.LENGTH_SHORT, false);
						break;
					}
				}
			}
		}, new IntentFilter("SMS_DELIVERED"));

		SmsManager sms = SmsManager.getDefault();
		// A null service-centre address makes SmsManager use the default one.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

	private void unregisterReceivers() {
		// Clearing sentReceiver prevents a second unregister of the same receivers, which the
		// platform would reject.
		if (sentReceiver != null) {
			getBaseActivity().unregisterReceiver(sentReceiver);
			getBaseActivity().unregisterReceiver(deliveredReceiver);
			sentReceiver = null;
		}
	}

}
