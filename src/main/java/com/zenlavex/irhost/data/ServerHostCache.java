package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server host found by ObtainServerHost. A copy is kept in memory, which is what callers
 * without a context (ServerHostListCache) get.
 */
public class ServerHostCache {

	private static final String SERVER_HOST = "serverHost";

	private static volatile String serverHost;

	/** null when none was saved. */
	public static String getServerHost(Context context) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			serverHost = sp.getString(SERVER_HOST, serverHost);
		}
		return serverHost;
	}

	public static void saveServerHost(Context context, String host) {
		serverHost = host;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sp.edit().putString(SERVER_HOST, host).commit();
		}
	}
}
