package com.zenlavex.irhost.data;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reconnect status per uid: 1 = reconnecting with TCP fallback, 0 = reconnecting without,
 * -1 = not reconnecting. Kept in memory only: a reconnect does not outlive the process.
 */
public class ReconnectCache {

	private static final Map<String, Integer> statusMap = new ConcurrentHashMap<String, Integer>();

	public static boolean isReconnecting(Context context, String uid) {
		Integer status = statusMap.get(String.valueOf(uid).toUpperCase());
		return status != null && (status == 0 || status == 1);
	}

	public static void setReconnectStatus(Context context, String uid, int status) {
		statusMap.put(String.valueOf(uid).toUpperCase(), status);
	}
}
