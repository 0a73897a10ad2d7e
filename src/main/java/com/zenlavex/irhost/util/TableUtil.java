package com.zenlavex.irhost.util;

/**
 * Device table numbers and names: 1 outletVersion, 2 power, 3 timing, 4 gateway.
 */
public class TableUtil {

	private static final String[] NAMES = { null, "outletVersion", "power", "timing", "gateway" };

	/** null for an unknown number */
	public static String getTableNameByTableNo(int tableNo) {
		return tableNo > 0 && tableNo < NAMES.length ? NAMES[tableNo] : null;
	}

	/** -1 for an unknown name */
	public static int getTableNoByTableName(String name) {
		for (int i = 1; i < NAMES.length; i++) {
			if (NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
