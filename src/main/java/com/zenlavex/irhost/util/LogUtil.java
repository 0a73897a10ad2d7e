/*
 * Forwards messages to android.util.Log at debug, info, warn or error level, but only when
 * BuildConfig.DEBUG is true, so release builds log nothing.
 */
package com.zenlavex.irhost.util;

import android.util.Log;

import com.mirinix.irhost.BuildConfig;

/**
 * Log output, only in debug builds.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf passes a null msg on as the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
