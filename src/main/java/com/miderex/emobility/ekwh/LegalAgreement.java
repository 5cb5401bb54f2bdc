/*
 * Shows the legal agreement in a dialog whose only button is OK. It saves no state, so the dialog
 * appears on every call. The text is read from an asset named by the device language, falling back
 * to the plain "LEGAL_AGREEMENT" asset, and reading works the same way as in Eula.
 */
package com.miderex.emobility.ekwh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LegalAgreement {

    private static final String LEGAL_AGREEMENT = "LEGAL_AGREEMENT";

    public static void show(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.PT_LEGAL_AGREEMENT);
        builder.setCancelable(true)
                .setNeutralButton(R.string.SCH_BTN_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog is all this button does; nothing is recorded.
                        dialog.cancel();
                    }
                });
        builder.setMessage(readLegalAgreement(activity));
        builder.create().show();
    }

    private static String getLegalAgreementAsset(Activity activity) {
        // For an English locale this gives "LEGAL_AGREEMENT-en".
        return LEGAL_AGREEMENT + "-" + activity.getResources().getConfiguration().locale.getLanguage();
    }

    private static CharSequence readLegalAgreement(Activity activity) {
        BufferedReader in = null;
        try {
            String legalAgreementAssetName = getLegalAgreementAsset(activity);
            InputStream legalAgreementInputStream;
            try {
                legalAgreementInputStream = activity.getAssets().open(legalAgreementAssetName);
            } catch (IOException e) {
                // If this asset is also missing, the outer catch returns "", so the dialog opens
                // with no text.
                legalAgreementInputStream = activity.getAssets().open(LEGAL_AGREEMENT);
                Log.w(Constants.TAG, "LEGAL_AGREEMENT: " + legalAgreementAssetName + " not found");
            }
            in = new BufferedReader(new InputStreamReader(legalAgreementInputStream));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // Each line gets a trailing newline to keep the asset's line breaks.
                builder.append(line).append('\n');
            }
            return builder;
        } catch (IOException e) {
            return "";
        } finally {
            // Closing the reader also closes the asset stream; in is null if no asset opened.
            closeStream(in);
        }
    }

    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }


}
