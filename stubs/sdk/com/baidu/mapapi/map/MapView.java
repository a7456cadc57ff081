// Stand-in for the Baidu map SDK's MapView (a renderer): a plain FrameLayout that holds its controller,
// overlays and the views the app adds (popups); it draws nothing of a map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	private final MapController mController = new MapController();
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private boolean mBuiltInZoomControls;

	public MapView(Context context) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public void refresh() {
		invalidate();
	}


}
