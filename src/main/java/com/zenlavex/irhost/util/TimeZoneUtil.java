package com.zenlavex.irhost.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The time zone chosen in TimeZoneActivity, kept in SharedPreferences.
 */
public class TimeZoneUtil {

	private static final String PREFS = "timezone";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static void saveInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static void saveTzId(Context context, String tzId) {
		getPrefs(context).edit().putString("tzId", tzId).commit();
	}

	/** null when none is saved */
	public static String getTzId(Context context) {
		return getPrefs(context).getString("tzId", null);
	}

	/** DST code 0..3 (see TimeZoneActivity) */
	public static void saveDST(Context context, int dst) {
		saveInt(context, "DST", dst);
	}

	/** 1 (no daylight, whole hour) when none is saved */
	public static int getDST(Context context) {
		return getPrefs(context).getInt("DST", 1);
	}

	public static void savePosition(Context context, int position) {
		saveInt(context, "position", position);
	}

	public static void saveTimeZoneDecimal(Context context, int decimal) {
		saveInt(context, "timeZoneDecimal", decimal);
	}

	public static void saveTimeZoneInt(Context context, int timeZoneInt) {
		saveInt(context, "timeZoneInt", timeZoneInt);
	}

	/** -13 when none is saved; callers then use the default zone */
	public static int getTimeZoneInt(Context context) {
		return getPrefs(context).getInt("timeZoneInt", -13);
	}
}
