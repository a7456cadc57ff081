/*
 * Sets up process-wide libraries once, when the application process starts. The image loader gets
 * its default configuration, and a Baidu map manager and location client are created and kept in
 * public fields for screens to reach.
 */
package com.tq.healthdoctor;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

	public LocationClient mLocationClient;
	public BMapManager mBMapManager;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		mBMapManager = new BMapManager(this);
		mLocationClient = new LocationClient(this);
	}
}
