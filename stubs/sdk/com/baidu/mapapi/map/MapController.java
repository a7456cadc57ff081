// Stand-in for the Baidu map SDK's MapController: holds the zoom, click setting and centre it is given.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	float mZoom;
	boolean mClickEnabled;
	GeoPoint mCenter;

	MapController() {
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
	}

	public void enableClick(boolean enabled) {
		mClickEnabled = enabled;
	}

	public void animateTo(GeoPoint point) {
		mCenter = point;
	}
}
