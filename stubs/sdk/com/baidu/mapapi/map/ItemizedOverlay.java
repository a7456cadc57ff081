// Stand-in for the Baidu map SDK's ItemizedOverlay: a list of markers; taps are not dispatched by the
// stand-in, callers invoke onTap themselves.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {

	private final Drawable mMarker;
	private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		mMarker = marker;
	}

	public void addItem(OverlayItem item) {
		mItems.add(item);
	}

	public OverlayItem getItem(int index) {
		return mItems.get(index);
	}


	/** A tap on the marker at index. */
	public boolean onTap(int index) {
		return false;
	}

	/** A tap on the map at point. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
