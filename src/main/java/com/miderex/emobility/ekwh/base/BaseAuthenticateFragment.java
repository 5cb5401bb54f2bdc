/*
 * Provides the shared contract-and-password form that use-case screens extend, with the subclass's
 * process called once both fields are filled. The form is pre-filled from the activity's stored
 * credentials. The contract-info link is shown only when credentials are saved, and the
 * save-credentials checkbox is kept in preferences. On an authenticate click with an empty field,
 * onEmpty focuses the contract field; otherwise the keyboard is hidden and focus cleared from both
 * fields before process runs. The link opens ContractDetailScreen on the back stack.
 */
package com.miderex.emobility.ekwh.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.fragment.ContractDetailScreen;

import ekwh.model.Credentials;

/**
 * Basic authenticate screen used in other fragments.
 * 
 */
public abstract class BaseAuthenticateFragment extends BaseFragment implements View.OnClickListener {

	protected Button authenticateButton;
	protected TextView showContractInfoLink;
	protected EditText contract;
	protected EditText password;
	/**
	 * A snapshot taken in onCreateView; the info link uses its contract id, not the text currently
	 * typed in the field.
	 */
	protected Credentials credentials;
	protected CheckBox savedCredentials;

	protected BaseAuthenticateFragment(final UseCase useCase) {
		super(useCase);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.screen_authenticate, container, false);
		authenticateButton = (Button) view.findViewById(R.id.btn_authenticate);
		authenticateButton.setOnClickListener(this);

		showContractInfoLink = (TextView) view.findViewById(R.id.tv_show_contract_info);
		if (getBaseActivity().credentialsSaved()) {
			showContractInfoLink.setVisibility(View.VISIBLE);
			showContractInfoLink.setOnClickListener(this);
		} else {
			showContractInfoLink.setVisibility(View.GONE);
		}

		contract = (EditText) view.findViewById(R.id.contract_id);
		password = (EditText) view.findViewById(R.id.contract_password);

		credentials = getBaseActivity().getCredentials();
		contract.setText(credentials.getContractId());
		password.setText(credentials.getPassword());

		savedCredentials = (CheckBox) view.findViewById(R.id.cb_save_credentials);
		// The box shows the stored choice, checked while none is stored. The preference is written
		// only when the user changes it, and each change is committed immediately.
		savedCredentials.setChecked(getBaseActivity().getPreferences().getBoolean("EKWH_USE_SAVED_CREDENTIALS", true));
		savedCredentials.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				getBaseActivity().getPreferenceEditor().putBoolean("EKWH_USE_SAVED_CREDENTIALS", isChecked).commit();
			}
		});

		view.findViewById(R.id.iv_auth_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				new InfoDialog(getString(R.string.LGN_INF_CASE_SENSITIVE)).show(getChildFragmentManager(), InfoDialog.class.getSimpleName());
			}
		});

		return view;
	}

	@Override
	public void onClick(final View view) {
		if (view.equals(authenticateButton)) {
			final String contract = getContract();
			final String password = getPassword();
			// Text is not trimmed, so a contract made of a single space counts as filled and
			// reaches process.
			if (getBaseActivity() != null && (contract.isEmpty() || password.isEmpty())) {
				onEmpty();
			} else {
				hideKeyboard(this.contract);
				hideKeyboard(this.password);
				hideFocusOfEditText(this.contract);
				hideFocusOfEditText(this.password);
				process();
			}
		} else if (view.equals(showContractInfoLink)) {
			// The detail screen receives the current use case and the stored contract id under
			// "EKWH_CONTRACT_ID", and is added to the back stack.
			final ContractDetailScreen screen = new ContractDetailScreen(useCase);
			screen.getArguments().putString("EKWH_CONTRACT_ID", credentials.getContractId());
			getBaseActivity().replaceFragment(screen, true);
		}
	}

	/**
	 * Subclasses may override this to react differently when a field is empty; by default it only
	 * moves focus to the contract field.
	 */
	protected void onEmpty() {
		requestFocusOfEditText(contract);
	}

	protected String getContract() {
		return contract.getText().toString();
	}

	protected String getPassword() {
		return password.getText().toString();
	}

	protected abstract void process();
}
