package com.miderex.emobility.ekwh.fragment;

import com.miderex.emobility.ekwh.DebugActivity;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseFragment;

public abstract class PaymentBaseScreen extends BaseFragment {

    public PaymentBaseScreen(UseCase useCase) {
        super(useCase);
    }

    /**
     * The amount is converted to hundredths, for example 12.5 becomes 1250, rounded to the nearest
     * cent.
     */
    protected int getPrice(double value) {
        return (int) Math.round(100 * value);
    }

    protected String getPayOneMode() {
        // "test" when the debug test mode is enabled, otherwise "live".
        return DebugActivity.isPayOneTestModeEnabled(getBaseActivity()) ? "test" : "live";
    }

}
