/*
 * Payment methods, each tied to string resources for its title and for the label of the button
 * that continues or completes the order.
 */
package com.miderex.emobility.ekwh.data;

import com.miderex.emobility.ekwh.R;

public enum PaymentType
{
	CREDIT_CARD(R.string.PT_CREDIT_CARD_TITLE, R.string.SCH_BTN_NEXT), PAY_PAL(R.string.PT_PAY_PAL_TITLE, R.string.PT_COMPLETE_ORDER);

	private int titleLabelId;
	private int buttonLabelId;

	private PaymentType(int titleLabelId, int buttonLabelId)
	{
		this.titleLabelId = titleLabelId;
		this.buttonLabelId = buttonLabelId;
	}

	public int getTitleLabelId()
	{
		return titleLabelId;
	}

	public int getButtonLabelId()
	{
		return buttonLabelId;
	}
}
