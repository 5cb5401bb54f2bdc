/*
 * Display helpers for prices and status dots. Prices get exactly two decimals. GREEN and RED each
 * get their own dot drawable, and anything else, null included, gets the gray one.
 */
package com.miderex.emobility.ekwh.util;

import com.miderex.emobility.ekwh.R;

import ekwh.model.ChargerColor;

import java.text.DecimalFormat;

public final class FormatUtils {

	private FormatUtils() {
	}

	/**
	 * Two decimals in the default locale, e.g. 12.5 gives "12.50" (or "12,50").
	 */
	public static String formattedPriceValue(final double value) {
		return new DecimalFormat("0.00").format(value);
	}

	/**
	 * Status dot of a charge point.
	 */
	public static int colorToDrawable(final ChargerColor color) {
		return color == ChargerColor.GREEN ? R.drawable.cp_status_green
				: color == ChargerColor.RED ? R.drawable.cp_status_red : R.drawable.cp_status_gray;
	}
}
