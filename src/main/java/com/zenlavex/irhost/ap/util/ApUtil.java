package com.zenlavex.irhost.ap.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.irhost.util.NetUtil;

/**
 * Helpers for Wi-Fi provisioning: the device's soft AP name prefix and the last home Wi-Fi SSID.
 */
public class ApUtil {

	/** The SSID of a device waiting for provisioning starts with this prefix. */
	public static final String DEVICE_AP_PREFIX = "IRHOST-";

	private static final String PREFS = "ap";
	private static final String KEY_SSID = "settingApSSID";

	/**
	 * The last home Wi-Fi SSID the phone was connected to (saved by NetChangeReceiver), or null.
	 */
	public static String getSettingApSSID(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return sp.getString(KEY_SSID, null);
	}

	public static void saveSettingApSSID(Context context, String ssid) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		sp.edit().putString(KEY_SSID, ssid).commit();
	}

	/** Strips the double quotes WifiInfo.getSSID() adds. */
	public static String removeDoubleQuotes(String ssid) {
		return NetUtil.removeSSIDQuotes(ssid);
	}
}
