// Stand-in for the Baidu location SDK's BDLocation (no registry serves it): a position from Android's LocationManager.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private double latitude;
	private double longitude;

	BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** No address lookup service here. */
	public String getAddrStr() {
		return null;
	}
}
