/*
 * Starts ACRA crash reporting when the process starts, sending reports to the address in
 * Constants, and gives the current UI language.
 */
package com.miderex.emobility.ekwh;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * formKey is empty, so the only target given here is mailTo.
 */
@ReportsCrashes(
        formKey = "",
        mailTo = Constants.ERROR_REPORT_EMAIL)
public class EkwhApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
    }

    public String getLanguage() {
        // Returns only the language code, e.g. "de" for a German locale, without the country.
        return this.getResources().getConfiguration().locale.getLanguage();
    }
}
