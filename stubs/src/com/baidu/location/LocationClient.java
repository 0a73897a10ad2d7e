// Stand-in for com.baidu.location.LocationClient (Baidu location SDK, not served by any registry).
// The app's only start() call sits in LocationCity.bdLocation(), which nothing calls, so this
// client keeps its started state and never reports a position.
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}
}
