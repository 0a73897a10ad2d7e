package com.zenlavex.irhost.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Week bit mask of a timing to the map WeekActivity edits.
 */
public class WeekUtil {

	/**
	 * Exact inverse of WeekActivity.getWeekInt: bit 7 is the flag (key 0), bit k-1 set gives day
	 * key k with value 8-k. 0 gives {0:0}, a negative value an empty map.
	 */
	public static Map<Integer, Integer> weekIntToMap(int weekInt) {
		Map<Integer, Integer> weekMap = new HashMap<Integer, Integer>();
		if (weekInt > 0) {
			weekMap.put(0, 1);
			for (int k = 1; k <= 7; k++) {
				if ((weekInt & (1 << (k - 1))) != 0) {
					weekMap.put(k, 8 - k);
				}
			}
		} else if (weekInt == 0) {
			weekMap.put(0, 0);
		}
		return weekMap;
	}
}
