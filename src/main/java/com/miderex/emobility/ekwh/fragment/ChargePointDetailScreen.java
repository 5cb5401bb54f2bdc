/*
 * Shows the details of one charge point of a charger, read from the arguments "EKWH_CHARGER" and
 * "EKWH_CHARGE_POINT_NAME". onCreateView inflates the layout and hands it to init. init fills in
 * the title, address and status, wires the activate, book and feedback actions, and sets up a
 * two-page pager of info fragments. Most actions open a further screen through the activity's
 * replaceFragment, passing the charger and the charge point name as arguments. Booking with saved
 * credentials instead starts a BookTask directly. The charger and the resolved name are kept in
 * fields, so the click listeners and the pager see the values that init settled on.
 */
package com.miderex.emobility.ekwh.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miderex.emobility.ekwh.Constants;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.component.BookTask;
import com.viewpagerindicator.CirclePageIndicator;

import ekwh.model.ChargePoint;
import ekwh.model.Charger;
import ekwh.model.Credentials;
import ekwh.model.request.BookingRequest;

import java.util.ArrayList;
import java.util.List;

public class ChargePointDetailScreen extends BaseFragment {

	/**
	 * Text colors of the feedback link: BLUE while it is enabled, GRAY when it is disabled for
	 * missing credentials.
	 */
	private static final int BLUE = Color.argb(255, 0, 102, 170);
	private static final int GRAY = Color.argb(255, 177, 177, 177);

	/**
	 * Set in init from the arguments, then read by setAddress, setStatus and the click listeners.
	 */
	private Charger charger;

	/**
	 * Starts as the name from the arguments; once the charger is found to hold it, init replaces
	 * it with the charge point's own name.
	 */
	private String cpName;

	public ChargePointDetailScreen(final UseCase useCase) {
		super(useCase);
	}

	/**
	 * Must be left public!
	 * */
	public ChargePointDetailScreen() {
		// No use case is passed here, so the fragment falls back to UseCase.UNKNOWN.
		super(UseCase.UNKNOWN);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.screen_charge_point_detail, container, false);

		init(view, savedInstanceState);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the progress overlay each time the screen returns to the foreground, not only when
		// init first builds the view.
		getBaseActivity().hideProgressOverlay();
	}

	private void init(final View view, final Bundle savedInstanceState) {
		final Bundle bundle = getArguments();

		final Button activate = (Button) view.findViewById(R.id.btn_activate);
		final Button book = (Button) view.findViewById(R.id.btn_book);

		charger = (Charger) bundle.getSerializable("EKWH_CHARGER");
		cpName = bundle.getString("EKWH_CHARGE_POINT_NAME");

		// The detail UI below is set up only when both arguments are present and the charger holds
		// that charge point. Otherwise only the feedback link is configured, and the rest of the
		// layout keeps its defaults.
		if (charger != null && cpName != null && charger.hasChargePoint(cpName)) {
			final ChargePoint chargePoint = charger.getChargePoint(cpName);
			// From here on the title, the arguments of the next screens and the pager use the name
			// that the charge point itself returns.
			cpName = chargePoint.getName();

			getBaseActivity().setTitle(getString(R.string.CP_TTL, cpName));
			setAddress(view);
			setStatus(view);

			activate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// The listener can fire when no activity is attached; there is then nothing to
					// replace the fragment in, so the click does nothing.
					if (getBaseActivity() != null) {
						final ActivationTypeSelectionScreen screen = new ActivationTypeSelectionScreen(UseCase.UNKNOWN);
						screen.getArguments().putSerializable("EKWH_CHARGER", charger);
						screen.getArguments().putString("EKWH_CHARGE_POINT_NAME", cpName);
						getBaseActivity().replaceFragment(screen, true);
					}
				}
			});

			final Credentials credentials = getBaseActivity().getCredentials();
			// The book button shows only when the credentials allow booking and this charge point
			// is bookable; otherwise it is removed from the layout.
			if (credentials.isBookingAuthorized() && chargePoint.isBookable()) {
				book.setVisibility(View.VISIBLE);
				book.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						// With saved credentials and a charger, the booking runs at once as a
						// BookTask built from the contract id and password. Otherwise the user is
						// sent to an authentication screen, which receives the charger and the
						// charge point name.
						if (getBaseActivity().credentialsSaved() && charger != null) {
							final BookingRequest.Builder builder = new BookingRequest.Builder().chargePoint(cpName)
									.contractId(credentials.getContractId()).password(credentials.getPassword());

							final BookTask bookTask = new BookTask(getBaseActivity(), charger);
							bookTask.execute(builder.build());
						}
						else {
							final AuthenticateBeforeReservationScreen screen = new AuthenticateBeforeReservationScreen(
									UseCase.UNKNOWN);
							screen.getArguments().putSerializable("EKWH_CHARGER", charger);
							screen.getArguments().putString("EKWH_CHARGE_POINT_NAME", chargePoint.getName());
							getBaseActivity().replaceFragment(screen, true);
						}
					}
				});
			}
			else {
				book.setVisibility(View.GONE);
			}

			final ViewPager viewpager = (ViewPager) view.findViewById(R.id.detail_view_pager);
			// The pager gets the basic info page first and the features page second.
			viewpager.setAdapter(new DetailsAdapter(charger, cpName));

			final CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.detail_indicator);
			// Indicator sizes scale with screen density: at density 2.0 the dot radius is 8 px and
			// the stroke is 2 px.
			final float density = getResources().getDisplayMetrics().density;
			indicator.setRadius(4 * density);
			indicator.setPageColor(0xFFFFFFFF);
			indicator.setFillColor(0xFF666666);
			indicator.setStrokeColor(0xFF666666);
			indicator.setStrokeWidth(density);
			indicator.setViewPager(viewpager);
		}

		final TextView lnkReportFeedback = (TextView) view.findViewById(R.id.tv_report_feedback);
		// Compares by reference with the shared empty-credentials constant. Only that exact
		// instance disables the link in gray; any other credentials enable it in blue.
		if (getBaseActivity().getCredentials() == Constants.EMPTY_CREDENTIALS) {
			lnkReportFeedback.setTextColor(GRAY);
			lnkReportFeedback.setEnabled(false);
		}
		else {
			lnkReportFeedback.setTextColor(BLUE);
			lnkReportFeedback.setEnabled(true);

			// reportfeedback onclick
			lnkReportFeedback.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// Gets the contract id as read at click time. If the charge point was not
					// found above, cpName is still the raw argument, which may be null.
					final ChargePointFeedbackScreen fragment = new ChargePointFeedbackScreen(UseCase.UNKNOWN);
					fragment.getArguments().putString("EKWH_CONTRACT_ID",
							getBaseActivity().getCredentials().getContractId());
					fragment.getArguments().putString("EKWH_CHARGE_POINT_NAME", cpName);

					getBaseActivity().replaceFragment(fragment, true);
				}
			});
		}

		// Runs on every path through init, whether or not the charge point was found.
		getBaseActivity().hideProgressOverlay();
	}

	private void setAddress(final View view) {
		final TextView addrValue = (TextView) view.findViewById(R.id.tv_cp_address);
		// The address reads as the street, then a comma and a space, then the zip code and city.
		addrValue.setText(charger.getStreet() + ", " + charger.getZipCodeAndCity());
	}

	private void setStatus(final View view) {
		// Called only after init has checked that the charger holds cpName, so the lookup here
		// never gets an unknown name.
		final ChargePoint chargePoint = charger.getChargePoint(cpName);
		final TextView statusMessage = (TextView) view.findViewById(R.id.tv_cp_status_message);
		statusMessage.setText(chargePoint.getStatusMsg());

		// The icon is green when the point is available and red in any other state.
		if (chargePoint.isAvailable()) {
			view.findViewById(R.id.v_cp_status_icon).setBackgroundResource(R.drawable.cp_status_green);
		}
		else {
			view.findViewById(R.id.v_cp_status_icon).setBackgroundResource(R.drawable.cp_status_red);
		}
	}

	/**
	 * Builds both info pages once per adapter on the child fragment manager, so the pages are
	 * nested inside this fragment.
	 */
	class DetailsAdapter extends FragmentStatePagerAdapter {

		private final List<Fragment> details = new ArrayList<Fragment>();

		DetailsAdapter(final Charger charger, final String cpName) {
			super(ChargePointDetailScreen.this.getChildFragmentManager());
			details.add(new ChargePointBasicInfo(charger, cpName));
			details.add(new ChargePointFeaturesInfo(charger, cpName));
		}

		@Override
		public Fragment getItem(final int position) {
			return details.get(position);
		}

		@Override
		public int getCount() {
			return details.size();
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			// Pages get empty titles; only the circle indicator marks them.
			return "";
		}
	}
}
