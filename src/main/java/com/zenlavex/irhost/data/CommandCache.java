package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last air-conditioner command sent successfully to a device (uid, deviceIndex), and the one
 * before it.
 */
public class CommandCache {

	private static final String COMMAND = "command_";
	private static final String PREVIOUS_COMMAND = "previousCommand_";

	/** null when none was saved. */
	public static String getCommand(Context context, String uid, int deviceIndex) {
		return get(context, COMMAND + key(uid, deviceIndex));
	}

	/** The command saved before the current one, null when none. */
	public static String getPreviousCommand(Context context, String uid, int deviceIndex) {
		return get(context, PREVIOUS_COMMAND + key(uid, deviceIndex));
	}

	/**
	 * Saves the command. A different current command becomes the previous one, so repeating a
	 * command (e.g. off twice) keeps the state before it.
	 */
	public static void saveCommand(Context context, String uid, int deviceIndex, String command) {
		if (context != null) {
			String key = key(uid, deviceIndex);
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			String current = sp.getString(COMMAND + key, null);
			SharedPreferences.Editor editor = sp.edit();
			if (current != null && !current.equals(command)) {
				editor.putString(PREVIOUS_COMMAND + key, current);
			}
			editor.putString(COMMAND + key, command).commit();
		}
	}

	private static String get(Context context, String key) {
		String command = null;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			command = sp.getString(key, null);
		}
		return command;
	}

	private static String key(String uid, int deviceIndex) {
		return String.valueOf(uid).toUpperCase() + "_" + deviceIndex;
	}
}
