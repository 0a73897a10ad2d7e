package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-wide state: the restart flag and the connection status per uid.
 */
public class Global {

	/** uid -> status: 3 = logged in again, 4 = old-firmware gateway (SyncClock2). */
	public static Map<String, Integer> statusMap = new ConcurrentHashMap<String, Integer>();

	/** Saves the restart flag (0 once the service has started again). */
	public static void saveRestart(Context context, int restart) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sp.edit().putInt("restart", restart).commit();
		}
	}
}
