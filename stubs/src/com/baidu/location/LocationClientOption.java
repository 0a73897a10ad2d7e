// Stand-in for com.baidu.location.LocationClientOption (Baidu location SDK, not served by any
// registry): the request settings LocationCity gives; the stand-in client ignores them.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
