// Stand-in for com.baidu.location.BDLocation (Baidu location SDK, not served by any registry):
// a position reported by the LocationClient stand-in.
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;

	BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
