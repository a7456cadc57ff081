// Stand-in for the Baidu map SDK's PopupOverlay: shows a popup by adding its view to the MapView; a
// click on the view reports onClickedPopup(0).
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay extends Overlay {

	private final MapView mMapView;
	private final PopupClickListener mListener;
	private View mPopup;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		mMapView = mapView;
		mListener = listener;
	}

	public void showPopup(View view, GeoPoint point, int yOffset) {
		hidePop();
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickedPopup(0);
				}
			}
		});
		mMapView.addView(view);
		mPopup = view;
	}

	public void hidePop() {
		if (mPopup != null) {
			mMapView.removeView(mPopup);
			mPopup = null;
		}
	}
}
