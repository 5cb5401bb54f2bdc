/*
 * Lets the user pick a charge point by typing its name, scanning a QR code, or switching to the
 * map or favourites screens, then fetches the charger over REST and opens its detail screen. A
 * typed name goes to LoadCharger, while a scanned code is first cut down by a regular expression
 * and then goes to LoadChargerByEvseId. Both tasks replace this fragment with
 * ChargePointDetailScreen and pass the charger and a display name under the same two argument
 * keys. The cpNameEditText field is set in init from onCreateView, and onResume and the listeners
 * rely on that having happened.
 */
package com.miderex.emobility.ekwh.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.ForbiddenCharsInputFilter;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.Charger;
import ekwh.model.request.ChargePointByEvseIdRequest;
import ekwh.model.request.ChargePointGetRequest;
import ekwh.model.response.ChargerResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fragment of main screen for entering Charge Point ID. */
public class SelectChargePointScreen extends BaseFragment {

    /**
     * Group 2 is a '+' followed by a run of digits or '*' characters. Because group 1 is greedy,
     * the last '+' in the input is used, so "abc+49*123xyz" yields "+49*123". Input with no '+'
     * does not match at all.
     */
    static private final Pattern QR_CODE_PATTERN = Pattern.compile("(.*)(\\+([0-9*])*)(.*)");
    private EditText cpNameEditText;
    /**
     * Holds the trimmed text from the last GO action, and LoadCharger's success handler reads it
     * back as the charge point name.
     */
    private String cpName;

    /**
     * The use case is handed to the base fragment, and the load tasks later pass it on to the
     * detail screen.
     */
    public SelectChargePointScreen(UseCase useCase) {
        super(useCase);
    }

    /**
     * Android's fragment framework needs a public no-argument constructor to re-create the
     * fragment, so this one defaults to UNKNOWN.
     */
    public SelectChargePointScreen() {
        super(UseCase.UNKNOWN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the field is already bound when the field is focused and the
        // soft keyboard is opened.
        cpNameEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(cpNameEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.screen_select_charge_point, container, false);
        init(view, savedInstanceState);
        return view;
    }

    private void init(View parent, Bundle savedInstanceState) {
        // Set up ActionBar
        getBaseActivity().setTitle(getString(R.string.SCH_TTL_ENTER_CP));

        // Set up EditText field
        cpNameEditText = (EditText) parent.findViewById(R.id.et_cp_name);
        cpNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    // A null text becomes null, so the check below treats it the same as an empty
                    // or whitespace-only entry.
                    cpName = v.getText() != null ? v.getText().toString().trim() : null;
                    // The network is checked before the name, so with no connection the network
                    // toast wins even when the field is empty.
                    if (getBaseActivity().isNetworkAvailable()) {
                        if (cpName != null && !cpName.isEmpty()) {
                            hideFocusOfEditText(cpNameEditText);
                            new LoadCharger().execute(cpName);
                        } else {
                            getBaseActivity().showToast(R.string.CP_NAME_MISSING, Toast.LENGTH_SHORT, false);
                        }
                    } else {
                        getBaseActivity().showNetworkUnavailableToast();
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor-action
                // handling still runs after the lookup starts.
                return false;
            }
        });
        cpNameEditText.setFilters(new InputFilter[] {
                new ForbiddenCharsInputFilter(cpNameEditText, '/', '=', '?') });

        // Set up Select CP on Map button
        Button selButton = (Button) parent.findViewById(R.id.ib_select_on_map);
        selButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                hideKeyboard(cpNameEditText);
                // If no map is available, the tap only hides the keyboard and stays on this
                // screen.
                if (getBaseActivity().isMapAvailable()) {
                    getBaseActivity().replaceFragment(new ChargerFinderScreen(UseCase.UNKNOWN), true);
                }
            }
        });

        // Set up Select CP from Favourites button
        Button selFavButton = (Button) parent.findViewById(R.id.ib_select_from_fav);
        selFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(cpNameEditText);
                getBaseActivity().replaceFragment(new FavouritesScreen(UseCase.UNKNOWN), true);
            }
        });

        // Set up QR Scanner button
        Button qrScannerButton = (Button) parent.findViewById(R.id.ib_select_from_qr);
        qrScannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(cpNameEditText);
                // Overriding startActivityForResult sends the scan through the fragment, so the
                // result arrives in this fragment's onActivityResult rather than only in the
                // activity's.
                new IntentIntegrator(getBaseActivity()) {
                    @Override
                    protected void startActivityForResult(Intent intent, int code) {
                        SelectChargePointScreen.this.startActivityForResult(intent, code);
                    }
                }.initiateScan();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for any other request code are ignored here.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (res != null) {
                String qrCode = res.getContents();
                if (qrCode != null && !qrCode.isEmpty()) {
                    Log.i("ekwh", "QR-Code input recognition: " + qrCode);

                    // Extract the relevant substring of the scanned code
                    try {
                        // If the code holds no '+' part, getQrCode throws, and the catch below
                        // turns that into the scan-error toast.
                        qrCode = getQrCode(qrCode);
                        Log.i("ekwh", "QR-Code regex recognition: " + qrCode);

                        new LoadChargerByEvseId().execute(qrCode);
                    } catch (Exception e) {
                        getBaseActivity().showToast(getString(R.string.QR_SCAN_ERROR), Toast.LENGTH_SHORT, false);
                    }
                } else {
                    // A null result shows the error toast, while an empty string is dropped
                    // without any message.
                    if (qrCode == null) {
                        getBaseActivity().showToast(getString(R.string.QR_SCAN_ERROR), Toast.LENGTH_SHORT, false);
                    }
                }
            }
        }
    }

    /**
     * The boolean from matches() is not checked, and group(2) throws IllegalStateException when
     * there was no match, which is how a code without a '+' reaches the caller's catch.
     */
    private String getQrCode(String qr) {
        Matcher matcher = QR_CODE_PATTERN.matcher(qr);
        matcher.matches();
        return matcher.group(2);
    }

    /**
     * Looks a charger up by the typed charge point name, with a progress overlay shown while it
     * runs.
     */
    private class LoadCharger extends RestAsyncTask<String, ChargerResponse> {
        LoadCharger() {
            super(SelectChargePointScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
        }

        @Override
        protected ChargerResponse doInBack(RestClient restClient, String cpName) {
            ChargePointGetRequest request = new ChargePointGetRequest.Builder().
                    chargePoint(cpName).
                    build();
            return request.execute(restClient);
        }

        @Override
        protected void onRestPostSuccessExe(ChargerResponse model) {
            // The activity can be gone by the time the request finishes, and in that case no
            // screen is opened.
            if (getBaseActivity() != null) {
                ChargePointDetailScreen screen = new ChargePointDetailScreen(useCase);
                screen.getArguments().putSerializable("EKWH_CHARGER", model.getCharger());
                // Uses the field rather than the task argument, and both hold the same value
                // because the field is set just before execute.
                screen.getArguments().putString("EKWH_CHARGE_POINT_NAME", cpName);
                getBaseActivity().replaceFragment(screen, true);
            }
        }

        @Override
        protected void onPreExe() {
            // Hides the keyboard again before the request, in case it reopened after the GO
            // action.
            hideKeyboard(cpNameEditText);
        }
    }

    /**
     * Looks a charger up by the EVSE ID taken from a QR code. Unlike LoadCharger, it does not hide
     * the keyboard itself, because the scan button already did that.
     */
    private class LoadChargerByEvseId extends RestAsyncTask<String, ChargerResponse> {
        LoadChargerByEvseId() {
            super(SelectChargePointScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
        }

        @Override
        protected ChargerResponse doInBack(RestClient restClient, String evseId) {
            ChargePointByEvseIdRequest request = new ChargePointByEvseIdRequest.Builder()
                    .evseId(evseId)
                    .build();

            return request.execute(restClient);
        }

        @Override
        protected void onRestPostSuccessExe(ChargerResponse model) {
            if (getBaseActivity() != null) {
                Charger charger = model.getCharger();
                // The name shown on the detail screen is the first key of the charge point map,
                // not the scanned code. The map must hold at least one entry, or next() throws
                // NoSuchElementException.
                String evseId = charger.getChargePointMap().keySet().iterator().next();

                ChargePointDetailScreen screen = new ChargePointDetailScreen(useCase);
                screen.getArguments().putSerializable("EKWH_CHARGER", charger);
                screen.getArguments().putString("EKWH_CHARGE_POINT_NAME", evseId);
                getBaseActivity().replaceFragment(screen, true);
            }
        }
    }
}
