// Stand-in for com.baidu.location.BDLocation (Baidu location SDK, not served by any registry):
// a reported position; the LocationClient stand-in reports none.
package com.baidu.location;

public class BDLocation {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
