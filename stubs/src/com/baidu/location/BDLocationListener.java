// Stand-in for com.baidu.location.BDLocationListener (Baidu location SDK, not served by any
// registry): receives the positions a LocationClient reports.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
