/*
 * Fuel types, each tied to a string resource for its display label.
 */
package com.miderex.emobility.ekwh.data;

import com.miderex.emobility.ekwh.R;

public enum FuelType
{
	PETROL(R.string.PFL_EV_CO_VAL_PETROL), DIESEL(R.string.PFL_EV_CO_VAL_DIESEL), GAS(R.string.PFL_EV_CO_VAL_GAS);

	private int resId;

	private FuelType(int resId)
	{
		this.resId = resId;
	}

	public int getResId()
	{
		return resId;
	}
}
