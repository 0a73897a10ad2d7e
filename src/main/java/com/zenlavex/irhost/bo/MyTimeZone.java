/*
 * Plain holder for one entry of the time zone list: an id, a display name, an int daylight value,
 * a zone string and two ints, timeZoneInt and timeZonedecimal. It has only getters and setters.
 */
package com.zenlavex.irhost.bo;

/**
 * A row of the time zone list (TimeZoneActivity).
 */
public class MyTimeZone {

	private String id;
	private String displayName;
	private int daylight;
	private String timezone;
	/**
	 * The two int fields are read and written separately. Nothing here combines them or checks
	 * their range.
	 */
	private int timeZoneInt;
	private int timeZonedecimal;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getDaylight() {
		return daylight;
	}

	public void setDaylight(int daylight) {
		this.daylight = daylight;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public int getTimeZoneInt() {
		return timeZoneInt;
	}

	public void setTimeZoneInt(int timeZoneInt) {
		this.timeZoneInt = timeZoneInt;
	}

	public int getTimeZonedecimal() {
		return timeZonedecimal;
	}

	public void setTimeZonedecimal(int timeZonedecimal) {
		this.timeZonedecimal = timeZonedecimal;
	}
}
