/*
 * Collects credit card details for a charge point and sends them as a payment request. `init`
 * reads the charger address, charge point name, payment configuration and activation response from
 * the fragment arguments, fills the summary views and prepares the expiry spinners. Tapping pay
 * checks that the fields are not blank, then builds a request from the activation response's
 * PayOne settings and the typed values, and runs it in a background task. An `APPROVED` status
 * clears the back stack and opens the result screen with the same arguments; any other status
 * shows the error code and customer message.
 */
package com.miderex.emobility.ekwh.fragment;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.data.PaymentType;
import com.miderex.emobility.ekwh.http.RestClient;
import com.miderex.emobility.ekwh.util.FormatUtils;

import ekwh.model.PayOneRequestConfig;
import ekwh.model.PaymentConfig;
import ekwh.model.request.CreditcardPaymentRequest;
import ekwh.model.response.ActivationResponse;
import ekwh.model.response.CreditCardPaymentResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CreditcardPaymentScreen extends PaymentBaseScreen {

	private static final String CCT_MASTER_CARD = "Mastercard";
	private static final String CCT_VISA = "Visa";

	private String cpName;
	private Bundle bundle;
	private String chargerAddress;
	private PaymentConfig paymentConfig;
	private ActivationResponse activationResponse;

	private EditText lastName;
	private EditText firstName;
	private Spinner cardType, month, year;
	private EditText creditCardNumber, cvc;

	public CreditcardPaymentScreen(UseCase useCase) {
		super(useCase);
	}

	public CreditcardPaymentScreen() {
		super(UseCase.UNKNOWN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_creditcard_payment, container, false);
		init(view, savedInstanceState);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each time the screen returns to the foreground, any progress overlay still shown by the
		// activity is removed.
		getBaseActivity().hideProgressOverlay();
	}

	private void init(View view, Bundle savedInstanceState) {
		cardType = (Spinner) view.findViewById(R.id.sp_credit_card_type);
		month = (Spinner) view.findViewById(R.id.sp_credit_card_validity_month);
		year = (Spinner) view.findViewById(R.id.sp_credit_card_validity_year);
		creditCardNumber = (EditText) view.findViewById(R.id.et_credit_card_number);
		cvc = (EditText) view.findViewById(R.id.et_credit_card_cvc);
		firstName = (EditText) view.findViewById(R.id.et_credit_card_first_name);
		lastName = (EditText) view.findViewById(R.id.et_credit_card_last_name);

		Button pay = (Button) view.findViewById(R.id.btn_proceed_activation);
		pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideKeyboard();
				// Only blank fields are checked here; the CVC goes out as typed.
				if (validForm()) {
					// The PayOne settings come from the activation response passed in the
					// arguments: portal id, aid, mid, hash and external reference. The charge
					// point name becomes the narrative text, and the session id is sent as the
					// request parameter.
					PayOneRequestConfig requestConfig = activationResponse.getPayOneRequestConfig();
					CreditcardPaymentRequest.Builder builder = new CreditcardPaymentRequest.Builder(
							getPayOneMode());

					String lang = getBaseActivity().getBaseApplication().getLanguage();
					// Only the first two characters of the app language are kept, so "de-AT"
					// becomes "de". That value sets the language, and its upper-case form sets the
					// country ("de" gives "DE"), except that "en" maps to "GB".
					if (lang.length() > 2) {
						lang = lang.substring(0, 2);
					}

					builder
							.portalId(requestConfig.getPortalId())
							.aid(requestConfig.getAid())
							.mid(requestConfig.getMid())
							.hash(requestConfig.getHash())
							.reference(requestConfig.getExternalReference())
							.narrativeText(cpName)
							.param(activationResponse.getSessionId())
							.lastName(getText(lastName))
							.firstName(getText(firstName))
							.language(lang)
							.country("en".equals(lang) ? "GB" : lang.toUpperCase())
							.amount(getPrice(paymentConfig.getPrice()))
							.number(getText(creditCardNumber))
							.cvc2(getText(cvc))
							.expireDate("" + year.getSelectedItem(), "" + month.getSelectedItem());
					// The selected spinner item is compared with the two card type names. If it
					// matches neither, no card type is set on the builder.
					if (CCT_VISA.equals(cardType.getSelectedItem())) {
						builder.visa();
					} else if (CCT_MASTER_CARD.equals(cardType.getSelectedItem())) {
						builder.masterCard();
					}

					CreditcardPaymentTask task = new CreditcardPaymentTask();
					task.execute(builder.build());
				}
			}
		});

		bundle = getArguments();

		chargerAddress = bundle.getString("EKWH_CHARGER_ADDRESS");
		cpName = bundle.getString("EKWH_CHARGE_POINT_NAME");
		paymentConfig = (PaymentConfig) bundle.getSerializable("EKWH_PAYMENT_CONFIG");
		activationResponse = (ActivationResponse) bundle.getSerializable("EKWH_ACTIVATION_RESPONSE");

		// The views below are filled only when both the charge point name and the address are
		// present. Without them, the summary stays empty and the year spinner gets no adapter.
		if (cpName != null && chargerAddress != null) {
			getBaseActivity().setTitle(getString(R.string.CP_TTL, cpName));

			setAddress(view);
			setPaymentConfigView(view);

			setYearAdapter();
			setMonthSelection();
		}
	}

	private boolean validForm() {
		// The non-short-circuit `&` makes every field run `validInput`, so each blank field shows
		// its error at once rather than only the first one.
		return validInput(lastName)
				& validInput(firstName)
				& validInput(cvc)
				& validInput(creditCardNumber);
	}

	private boolean validInput(EditText input) {
		boolean isValidInput = true;
		// Whitespace-only input counts as blank. A field that passes has its previous error marker
		// cleared.
		if ("".equals(input.getText().toString().trim())) {
			input.setError(Html.fromHtml("<font color='red'>"
						+ getString(R.string.PT_INPUT_REQUIRED)
						+ "</font>"));
			isValidInput = false;
		} else {
			input.setError(null);
		}
		return isValidInput;
	}

	private void hideKeyboard() {
		hideKeyboard(lastName);
		hideKeyboard(firstName);
		hideKeyboard(creditCardNumber);
		hideKeyboard(cvc);
	}

	private void setAddress(View view) {
		TextView tv = (TextView) view.findViewById(R.id.tv_cp_address);
		tv.setText(chargerAddress);
	}

	private void setPaymentConfigView(View view) {
		TextView tv;

		tv = (TextView) view.findViewById(R.id.tv_cc_duration);
		tv.setText(paymentConfig.getDuration().toString());

		tv = (TextView) view.findViewById(R.id.tv_cc_current);
		tv.setText(paymentConfig.getCurrentRate().toString());

		tv = (TextView) view.findViewById(R.id.tv_cc_total);
		tv.setText(getValue(paymentConfig.getPrice()));
	}

	private void setYearAdapter() {
		List<String> yearList = new ArrayList<String>();
		// The year list runs from the current year through the current year plus 20, which gives
		// 21 entries, with the current year first.
		int cYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = cYear; i <= cYear + 20; i++) {
			yearList.add(i + "");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getBaseActivity(),
				android.R.layout.simple_spinner_item, yearList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		year.setAdapter(adapter);
	}

	private void setMonthSelection() {
		// `Calendar.MONTH` counts from zero, so the value is shifted by one and zero-padded to
		// match the entries in the month array: March is 2, then 3, then "03".
		int cMonth = Calendar.getInstance().get(Calendar.MONTH);
		cMonth = cMonth + 1;
		String monVal;
		if (cMonth < 10) {
			monVal = "0" + cMonth;
		} else {
			monVal = cMonth + "";
		}

		String[] months = getResources().getStringArray(R.array.PT_CREDIT_CARD_VALIDITY_MONTH);
		int i = 0;
		// The loop stops at the first entry equal to the padded month, and that index becomes the
		// spinner selection.
		for (; i < months.length; i++) {
			if (months[i].equals(monVal)) {
				break;
			}
		}
		month.setSelection(i);
	}

	/**
	 * A null field gives "" rather than throwing.
	 */
	private String getText(EditText editText) {
		return editText != null ? editText.getText().toString() : "";
	}

	private String getValue(double value) {
		return getString(R.string.PT_VALUE_EUR, FormatUtils.formattedPriceValue(value));
	}

	/**
	 * Runs the payment request through the shared REST task with a progress overlay. A successful
	 * REST call can still carry a declined payment, which the status check below handles.
	 */
	private class CreditcardPaymentTask extends RestAsyncTask<CreditcardPaymentRequest, CreditCardPaymentResponse> {

		private CreditcardPaymentTask() {
			super(CreditcardPaymentScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
		}

		@Override
		protected CreditCardPaymentResponse doInBack(RestClient restClient, CreditcardPaymentRequest req) {
			return req.execute(restClient);
		}

		@Override
		protected void onRestPostSuccessExe(CreditCardPaymentResponse data) {
			Log.i("ekwh", data + " -> " + data.getResponseStatus());
			MainActivity ac = getBaseActivity();
			if (ac != null) {
				if ("APPROVED".equals(data.getResponseStatus())) {
					ac.popWholeBackStack();

					PaymentResultScreen prs = new PaymentResultScreen(PaymentType.CREDIT_CARD, true,
							UseCase.UNKNOWN);
					// The result screen receives every argument this screen was given, including
					// the charger and payment keys.
					prs.getArguments().putAll(bundle);
					ac.replaceFragment(prs, true);
				} else {
					ac.showAlertOverlay(data.getErrorCode() + "", data.getCustomerMessage());
				}
			}
		}
	}

}
