package com.zenlavex.irhost.infrared;

/**
 * Built-in IR codes of the device types with no code file (20: "36000"+n, 21: "35000"+n).
 */
public class InfraredCode {

	/**
	 * The IR bytes of a built-in command, null when there is none. No built-in code data is
	 * shipped with this app, so every command gives null and RecoveryData stores none.
	 */
	public static byte[] getCode(String command) {
		return null;
	}
}
