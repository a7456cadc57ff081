// Stand-in for the Baidu map SDK's OverlayItem: one marker (position, title, snippet, anchor).
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class OverlayItem {

	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;
	private float mAnchorX = 0.5f;
	private float mAnchorY = 1f;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public void setAnchor(float x, float y) {
		mAnchorX = x;
		mAnchorY = y;
	}



}
