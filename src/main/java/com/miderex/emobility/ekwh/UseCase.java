/*
 * Lists the screens the app can start, each paired with the string resource id of its label; the
 * main activity maps four menu buttons to these values.
 */
package com.miderex.emobility.ekwh;

public enum UseCase {

    START_SCREEN(R.string.SP_BTN_SP),
    CURRENT_CHARGING_SESSIONS(R.string.SP_BTN_CURR_PROC),
    FIND_CHARGE_POINTS(R.string.SP_BTN_FIND_CP),
    ACTIVATE(R.string.SP_BTN_STRT_CHRG),
    SETTINGS(R.string.SP_BTN_PROFILE),
    UNKNOWN(R.string.APP_NAME);

    private final int labelResource;

    private UseCase(int labelResource) {
        this.labelResource = labelResource;
    }

    public int getLabelResource() {
        return labelResource;
    }
}
