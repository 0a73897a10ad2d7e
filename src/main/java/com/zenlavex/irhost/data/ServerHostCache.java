package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server host found by ObtainServerHost.
 */
public class ServerHostCache {

	private static final String SERVER_HOST = "serverHost";

	/** null when none was saved (or context is null). */
	public static String getServerHost(Context context) {
		String serverHost = null;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			serverHost = sp.getString(SERVER_HOST, null);
		}
		return serverHost;
	}

	public static void saveServerHost(Context context, String host) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sp.edit().putString(SERVER_HOST, host).commit();
		}
	}
}
