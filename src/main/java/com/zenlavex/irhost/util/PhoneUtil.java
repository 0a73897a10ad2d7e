/*
 * Converts dp to whole pixels by screen density, rounding half up: 10 dp at 1.5 gives 15.
 */
package com.zenlavex.irhost.util;

import android.content.Context;

/**
 * Screen unit helpers.
 */
public class PhoneUtil {

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
