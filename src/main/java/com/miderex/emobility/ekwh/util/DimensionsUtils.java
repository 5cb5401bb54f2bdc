/*
 * Converts dp to whole pixels with the system display density, rounding to nearest: 10 dp at
 * density 1.5 gives 15 px.
 */
package com.miderex.emobility.ekwh.util;

import android.content.res.Resources;

public final class DimensionsUtils {

	private DimensionsUtils() {
	}

	/**
	 * Converts density-independent pixels to pixels with the system display density.
	 */
	public static int dpToPx(final int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
