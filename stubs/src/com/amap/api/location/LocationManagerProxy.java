// Stand-in for com.amap.api.location.LocationManagerProxy (AMap location SDK, not served by any
// registry). requestLocationData reports once, on the main thread, the newest last known location
// Android's LocationManager has among its enabled providers (the provider name, time and distance
// arguments are not used); nothing is reported when there is none. destroy() cancels it.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationManagerProxy {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private LocationManagerProxy(Context context) {
		this.context = context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Location last = lastKnownLocation();
				if (last != null) {
					listener.onLocationChanged(new AMapLocation(last));
				}
			}
		});
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}

	private Location lastKnownLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (newest == null || l.getTime() > newest.getTime())) {
					newest = l;
				}
			}
		} catch (SecurityException e) {
			// No location permission: nothing to report.
		}
		return newest;
	}
}
