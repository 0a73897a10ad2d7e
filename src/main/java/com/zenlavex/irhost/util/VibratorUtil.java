/*
 * Runs the vibrator once for DURATION (50 ms) on each call, through the system vibrator service.
 */
package com.zenlavex.irhost.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * Short haptic feedback for button taps.
 */
public class VibratorUtil {

	private static final long DURATION = 50;

	public static void setVirbrator(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(DURATION);
	}
}
