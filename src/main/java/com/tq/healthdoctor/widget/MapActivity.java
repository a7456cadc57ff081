/*
 * Shows places as pins and the user's position on a map, with a popup for a tapped pin. Callers
 * fill the static title, myLocation and poiInfoList before starting the activity. onCreate reads
 * them once to set the title, add one pin per place and a location overlay, then centres the map
 * on the user. Tapping a pin fills the single MapPopupView with that place's name and address and
 * shows it; tapping the popup or empty map hides it.
 */
package com.tq.healthdoctor.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.tq.healthdoctor.R;

import java.util.List;

import roboguice.inject.InjectView;

public class MapActivity extends FragmentActivity {

    public static final String KEY_TITLE = "title";
    public static final String KEY_MY_LOCAION = "my_location";
    public static final String KEY_POIINFO_LIST = "poiinfo_list";

    /**
     * These inputs are static fields read in onCreate, not extras from the intent, and they stay
     * set after the activity finishes.
     */
    public static String title;
    public static BDLocation myLocation;
    public static List<MKPoiInfo> poiInfoList;

    private MapView mMapView;
    private MapController mMapController;
    private MyLocationOverlay mMyLocationOverlay;
    private MyOverlay mOverlay;
    private PopupOverlay mPopupOverlay;
    private MapPopupView mMapPopupView;

    @InjectView(R.id.top_bar_left_image_button)
    private View mBackBtn;
    @InjectView(R.id.top_bar_center_title_textview)
    private TextView mTitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        // The injected views are set by the time setContentView returns, so they can be used right
        // after it.
        mTitleView.setText(title);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapActivity.this.finish();
            }
        });

        // The map view comes from the SupportMapFragment declared in the layout, so setContentView
        // must run before this lookup.
        mMapView = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMapView();
        mMapController = mMapView.getController();

        mMapView.getController().setZoom(14);
        mMapView.getController().enableClick(true);
        mMapView.setBuiltInZoomControls(true);
        mPopupOverlay = new PopupOverlay(mMapView, new PopupClickListener() {
            @Override
            public void onClickedPopup(int index) {
                // Hides the popup and detaches its view from the map.
                if (mPopupOverlay != null){
                    mPopupOverlay.hidePop();
                    mMapView.removeView(mMapPopupView);
                }
            }
        });

        mMapPopupView = new MapPopupView(MapActivity.this);
        mOverlay = new MyOverlay(getResources().getDrawable(R.drawable.pin_purple), mMapView);

        // Pins are added in list order, so a pin's index equals its place's index in poiInfoList,
        // which onTap relies on. A null or empty list adds no pin overlay.
        if (poiInfoList != null && poiInfoList.size() > 0){
            for (MKPoiInfo poiInfo : poiInfoList){
                OverlayItem item = new OverlayItem(poiInfo.pt, poiInfo.name, poiInfo.address);
                // The anchor (0.5, 1) puts the bottom centre of the pin drawable on the point.
                item.setAnchor(0.5f, 1f);
                mOverlay.addItem(item);
            }
            mMapView.getOverlays().add(mOverlay);
        }

        LocationData locationData = null;
        // Without a location, no location overlay is added and the map keeps its default centre.
        if (myLocation != null){
            mMyLocationOverlay = new MyLocationOverlay(mMapView);

            locationData = new LocationData();
            locationData.latitude = myLocation.getLatitude();
            locationData.longitude = myLocation.getLongitude();
            locationData.accuracy = myLocation.getRadius();
            locationData.direction = myLocation.getDerect();

            mMyLocationOverlay.setData(locationData);

            mMapView.getOverlays().add(mMyLocationOverlay);
            mMyLocationOverlay.setLocationMode(MyLocationOverlay.LocationMode.NORMAL);
        }
        // Redraws the map after the overlays change.
        mMapView.refresh();

        if (locationData != null){
        	// GeoPoint takes integer microdegrees, so degrees are multiplied by 1e6 and truncated;
        	// a latitude of 39.915 becomes 39915000.
        	mMapController.animateTo(new GeoPoint((int) (locationData.latitude * 1e6), (int) (locationData.longitude * 1e6)));
        }
    }

    /**
     * Inner class, so that taps can reach the activity's popup and place list.
     */
    public class MyOverlay extends ItemizedOverlay {

        public MyOverlay(Drawable drawable, MapView mapView) {
            super(drawable, mapView);
        }

        @Override
        public boolean onTap(int index) {
            getItem(index);
            // The tapped index picks the place straight from poiInfoList because of the matching
            // insertion order.
            MKPoiInfo poiInfo = poiInfoList.get(index);

            mMapPopupView.setName(poiInfo.name);
            mMapPopupView.setAddress(poiInfo.address);
            // The popup is shown at the place's point, offset by popup_view_margin in pixels.
            mPopupOverlay.showPopup(mMapPopupView, poiInfo.pt, getResources().getDimensionPixelOffset(R.dimen.popup_view_margin));

            return true;
        }

        @Override
        public boolean onTap(GeoPoint point, MapView mapView) {
            // A tap on the map away from any pin hides the popup. Returning false leaves the tap
            // for other handlers.
            if (mPopupOverlay != null){
                mPopupOverlay.hidePop();
                mapView.removeView(mMapPopupView);
            }
            return false;
        }
    }
}
