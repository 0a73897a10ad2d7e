/*
 * Caches a list of server hosts in the private SharedPreferences file "WiWo" as a count plus one
 * string per index, under keys serverHostList0, serverHostList1 and so on. Readers fall back to
 * ServerHostCache when an entry is missing or the context is null.
 */
package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Client缓存任务
 */
public class ServerHostListCache {

	private static final String TAG = ServerHostCache.class.getSimpleName();

	private static final String SERVER_HOST_LIST = "serverHostList";

	private static final String SERVER_HOST_LIST_SIZE = "serverHostListSize";

	public static void saveServerHostList(Context context,
			ArrayList<String> backupIpList) {
		// An empty list changes nothing, so earlier entries and the count stay. Entries past a
		// new, shorter size are not removed, but the stored count shrinks.
		if (context != null && backupIpList.size() != 0) {
			SharedPreferences sp = context.getSharedPreferences("WiWo",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(SERVER_HOST_LIST_SIZE, backupIpList.size());
			for (int i = 0; i < backupIpList.size(); i++) {
				editor.remove(SERVER_HOST_LIST + i);
				editor.putString(SERVER_HOST_LIST + i, backupIpList.get(i));
			}
			editor.commit();
		}
	}

	public static String getServerHost(Context context, int hostnum) {
		String host = null;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo",
					Context.MODE_PRIVATE);
			// The fallback argument is evaluated on every call, even when the indexed entry
			// exists.
			host = sp.getString(SERVER_HOST_LIST + hostnum,
					ServerHostCache.getServerHost(context));
		} else {
			host = ServerHostCache.getServerHost(context);
		}

		return host;
	}

	public static int getServerHostCount(Context context) {
		int hostCount = 0;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo",
					Context.MODE_PRIVATE);
			// 0 when nothing was saved or when context is null.
			hostCount = sp.getInt(SERVER_HOST_LIST_SIZE, 0);
		}
		return hostCount;
	}

}
