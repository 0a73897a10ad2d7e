package com.zenlavex.irhost.util;

import android.content.Context;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Time zone and calendar helpers.
 */
public class DateUtil {

	private static final int HOUR = 3600000;

	public static String getTimeZoneIdDefault() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Standard (raw) offset of the zone: "tzInteger" whole hours (truncated toward zero),
	 * "tzdecimal" the first digit after the point, unsigned (0 or 5), "daylight" 1 if the zone
	 * uses daylight time, else 0.
	 */
	public static Map<String, Integer> getTimeZoneMapById(String id) {
		TimeZone tz = TimeZone.getTimeZone(id);
		int raw = tz.getRawOffset();
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("tzInteger", raw / HOUR);
		map.put("tzdecimal", Math.abs(raw % HOUR) * 10 / HOUR);
		map.put("daylight", tz.useDaylightTime() ? 1 : 0);
		return map;
	}

	/** Display text of the zone's standard offset, e.g. "GMT+08:00" */
	public static String getTimeZoneById(String id) {
		int minutes = TimeZone.getTimeZone(id).getRawOffset() / 60000;
		int abs = Math.abs(minutes);
		return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+', abs / 60, abs % 60);
	}

	/** Days of a month, month 1..12 */
	public static int getDaysOfMonth(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Current total offset (DST included) in seconds of the saved zone, or of the default zone
	 * when none is saved.
	 */
	public static int getOffsetTime(Context context) {
		String id = TimeZoneUtil.getTzId(context);
		TimeZone tz = StringUtil.isEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
		return tz.getOffset(System.currentTimeMillis()) / 1000;
	}
}
