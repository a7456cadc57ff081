// Stand-in for the Baidu map SDK's MyLocationOverlay: holds the user's position and display mode.
package com.baidu.mapapi.map;

public class MyLocationOverlay extends Overlay {

	public enum LocationMode {
		NORMAL
	}

	private LocationData mData;
	private LocationMode mMode = LocationMode.NORMAL;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		mData = data;
	}


	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}
}
