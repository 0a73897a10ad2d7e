// Stand-in for com.amap.api.location.AMapLocation (AMap location SDK, not served by any
// registry): a position reported by the LocationManagerProxy stand-in.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	AMapLocation(Location location) {
		super(location);
	}
}
