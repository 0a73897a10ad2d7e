package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last session id the server gave (cl reply).
 */
public class SessionIdCache {

	private static final String SESSION_ID = "sessionId";

	/** 0 when none was saved (or context is null). */
	public static int getSessionId(Context context) {
		int sessionId = 0;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sessionId = sp.getInt(SESSION_ID, 0);
		}
		return sessionId;
	}

	public static void saveSessionId(Context context, int sessionId) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sp.edit().putInt(SESSION_ID, sessionId).commit();
		}
	}
}
