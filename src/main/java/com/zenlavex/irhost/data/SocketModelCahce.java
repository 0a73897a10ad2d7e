package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Communication model per gateway uid: 1 = LAN (direct UDP), 2 = remote through the server.
 * The uid's case does not matter.
 */
public class SocketModelCahce {

	private static final String SOCKET_MODEL = "socketModel_";

	/** 0 when no model was saved for the uid (or context is null). */
	public static int getModel(Context context, String uid) {
		int model = 0;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			model = sp.getInt(SOCKET_MODEL + String.valueOf(uid).toUpperCase(), 0);
		}
		return model;
	}

	public static void saveModel(Context context, String uid, int model) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sp.edit().putInt(SOCKET_MODEL + String.valueOf(uid).toUpperCase(), model).commit();
		}
	}
}
