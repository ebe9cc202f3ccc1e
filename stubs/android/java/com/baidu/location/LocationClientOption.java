// Stand-in for the Baidu location SDK's LocationClientOption (no registry serves it).
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	LocationMode mode = LocationMode.Hight_Accuracy;
	int scanSpan;

	public void setLocationMode(LocationMode mode) {
		this.mode = mode;
	}

	/** Positions are reported as the device gives them. */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** No address lookup service here. */
	public void setIsNeedAddress(boolean isNeedAddress) {
	}
}
