/*
 * Lists places matching a search keyword near the device's position, with paging and
 * pull-to-refresh. A refresh (onFirstIn or pull-down) resets paging and starts the shared location
 * client. MyLocationListener takes the first fix, stops the client and runs a nearby search, and
 * onGetPoiResult fills mPoiInfoList, which the adapter renders and the map button hands to
 * MapActivity. Pull-up skips location and asks the search for its next page. mIsRefresh,
 * mPageIndex and mPageNum are shared by these callbacks and decide whether a result replaces or
 * extends the list.
 */
package com.tq.healthdoctor.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tq.healthdoctor.MyApplication;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.utils.MyToast;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class NearByFragment extends TopBarFragment {

	private static final String TAG = NearByFragment.class.getSimpleName();
	private static final boolean DEBUG = false;

	public static final String SEARCH_KEY = "search_key";
	
	private boolean mPageFirstIn = true;
	
	private String mSearchKey;

	private LocationClient mLocationClient;
	private BDLocationListener mLocationListener;

	private MKSearch mSearch;
	
	@InjectView(R.id.pull_refresh_list)
	private PullToRefreshListView mListView;
	
	private BaseAdapter mAdapter;
	
	private GeoPoint mMyGeoPoint;

	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_nearby, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();
		mSearchKey = bundle.getString(SEARCH_KEY);
		
		final String title = "附近" + mSearchKey;
		setTitle(title);
		
		Button rightButton = getRightButton();
		rightButton.setText("地图\n模式");
		// The map screen gets the title, last fix and current results through static fields on
		// MapActivity, read at click time, so it shows whatever has loaded so far.
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MapActivity.title = title;
				MapActivity.myLocation = mMyLocation;
				MapActivity.poiInfoList = mPoiInfoList;
				startActivity(new Intent(getActivity(), MapActivity.class));
			}
		});
		
		initListView();
		initLoaction();
		initSearch();
	}
	
	/**
	 * Starts the first load with the same reset as a pull-down, plus the loading indicator, which
	 * onGetPoiResult or a null fix hides.
	 */
	@Override
	public void onFirstIn() {
		showLoadingProgress();
		mIsRefresh = true;
		mPageIndex = 0;
		mPageNum = 0;
		mLocationClient.start();
		mLocationClient.requestLocation();
	}
	
	private void initListView() {
		// Rows read mPoiInfoList directly by position and getCount follows its size, so
		// notifyDataSetChanged after changing the list is enough.
		mAdapter = new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Recycled rows carry their ViewHolder as tag, so the three view lookups happen
				// only when a row is first inflated.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.nearby_list_item, null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.address = (TextView) convertView
							.findViewById(R.id.address);
					holder.distance = (TextView) convertView
							.findViewById(R.id.distance);
					convertView.setTag(holder);
				}
				MKPoiInfo poiInfo = mPoiInfoList.get(position);
				holder.name.setText(poiInfo.name);
				holder.address.setText(poiInfo.address);
				// Distance from the last fix is shown in metres below 1000 and otherwise in
				// kilometres with two decimals: 850.7 shows as 850米 because the cast truncates,
				// and 2340 shows as 2.34公里.
				double distance = DistanceUtil.getDistance(mMyGeoPoint, poiInfo.pt);
				if (distance < 1000) {
					holder.distance.setText(String.valueOf((int) distance) + "米");
				} else {
					holder.distance.setText(String.format("%.2f公里", distance/1000));
				}
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return null;
			}
			
			@Override
			public int getCount() {
				return mPoiInfoList.size();
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down gets a fresh location and restarts at page 0, so the search is redone
				// from the current position and its result replaces the list.
				mIsRefresh = true;
				mPageIndex = 0;
				mPageNum = 0;
				mLocationClient.start();
				mLocationClient.requestLocation();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-up reuses the last search and asks for the next page; its result is
				// appended.
				mIsRefresh = false;
				mPageIndex ++;
				mSearch.goToPoiPage(mPageIndex);
			}
		});
	}
	
	private void initLoaction() {
		MyApplication myApplication = (MyApplication) getActivity()
				.getApplication();
		// The client belongs to MyApplication and is shared, so this fragment registers its own
		// listener here and removes it in onDestroyView.
		mLocationClient = myApplication.mLocationClient;
		// 定位监听函数
		mLocationListener = new MyLocationListener();
		// 注册监听函数
		mLocationClient.registerLocationListener(mLocationListener);

		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式：高精度
		option.setCoorType("bd09ll");// 设置返回经纬度坐标类型：百度经纬度坐标
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
	}
	
	private void initSearch() {
		MyApplication myApplication = (MyApplication) getActivity()
				.getApplication();
		mSearch = new MKSearch();
		mSearch.init(myApplication.mBMapManager, new MKSearchListener() {
			
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {
			}
			
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {
			}
			
			@Override
			public void onGetSuggestionResult(MKSuggestionResult result, int error) {
			}
			
			@Override
			public void onGetShareUrlResult(MKShareUrlResult result, int type, int error) {
			}
			
			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult poiResult, int type, int error) {
				// On error the list keeps its previous contents, and a failed pull-up page is
				// asked for again by the next pull-up.
				hideLoadingProgress();
				if (error != 0 || poiResult == null) {
					if (!mIsRefresh) {
						mPageIndex --;
					}
					MyToast.show(getActivity(), "抱歉，未找到结果");
					mListView.onRefreshComplete();
				} else {
					mPageIndex = poiResult.getPageIndex();
					// Every refresh resets mPageNum to 0, so the page count is taken from the
					// first page of a search and kept for later pages.
					if (mPageNum <= 0) {
						mPageNum = poiResult.getNumPages();
					}

					if (mIsRefresh) {
						mPoiInfoList.clear();
					}
					List<MKPoiInfo> poiInfoList = poiResult.getAllPoi();
					mPoiInfoList.addAll(poiInfoList);
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete();

					// 判断是否有下一页
					if (mPageIndex == mPageNum - 1) {
						mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						mListView.setMode(PullToRefreshBase.Mode.BOTH);
					}
				}
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {
			}
			
			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int error) {
			}
			
			@Override
			public void onGetAddrResult(MKAddrInfo info, int error) {
			}
		});
		mSearch.setPoiPageCapacity(PAGE_CAPACITY);

	}
	
	/**
	 * mPageIndex is the zero-based page last loaded, and mPageNum is the page count, which stays 0
	 * until a search answers.
	 */
	private BDLocation mMyLocation;
	private int mPageIndex = 0;
	private int mPageNum = 0;
	private static final int PAGE_CAPACITY = 15;
	private static final int SEARCH_RADIS = 10 * 1000;
	private List<MKPoiInfo> mPoiInfoList = new ArrayList<MKPoiInfo>();
	/**
	 * True while the pending search should replace the list, false while it should append a page.
	 */
	private boolean mIsRefresh = true;
	/**
	 * 实现定位监听 拿到地理位置后搜索附近的结果
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Without a fix no search starts; only the loading indicator is hidden.
			if (location == null) {
				hideLoadingProgress();
				return;
			}
			// Stopping after the first fix keeps later location updates from starting repeated
			// searches.
			mLocationClient.stop();

			// The fix is kept for the map button and turned into integer millionths of a degree,
			// truncated toward zero, so latitude 39.5 becomes 39500000; getView measures distances
			// from this point.
			mMyLocation = location;
			// 获取经纬度信息
			mMyGeoPoint = new GeoPoint(
					(int) (location.getLatitude() * 1e6),
					(int) (location.getLongitude() * 1e6));
			// Searches for mSearchKey within SEARCH_RADIS (10000) of the fix; the answer arrives
			// in onGetPoiResult.
			mSearch.poiSearchNearBy(mSearchKey, mMyGeoPoint, SEARCH_RADIS);
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	@Override
	public void onDestroyView() {
		// The shared client outlives this fragment, so it is stopped and this listener removed;
		// otherwise later fixes would start searches against destroyed views.
		mLocationClient.stop();
		mLocationClient.unRegisterLocationListener(mLocationListener);
		mSearch.destory();
		super.onDestroyView();
	}
	
	private class ViewHolder {
		public TextView name;
		public TextView address;
		public TextView distance;
	}
}
