// Stand-in for the Baidu map SDK's MKSearch (a server): searches the places of pois.tsv, a classpath
// resource beside this class, and reports pages of results on the main thread.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MKSearch {

	private static final int TYPE_POI_LIST = 11;
	private static final int ERROR_RESULT_NOT_FOUND = 100;

	/** Rows of pois.tsv: name, address, latitude, longitude, kind. */
	private static List<String[]> sPlaces;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;
	private int mPageCapacity = 10;
	private List<MKPoiInfo> mMatches = new ArrayList<MKPoiInfo>();

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	public void setPoiPageCapacity(int capacity) {
		mPageCapacity = capacity;
	}

	/** Finds the places whose name or kind contains key within radius metres of pt, nearest first. */
	public int poiSearchNearBy(String key, final GeoPoint pt, int radius) {
		List<MKPoiInfo> matches = new ArrayList<MKPoiInfo>();
		for (String[] place : places()) {
			if (!place[0].contains(key) && !place[4].contains(key)) {
				continue;
			}
			MKPoiInfo info = new MKPoiInfo();
			info.name = place[0];
			info.address = place[1];
			info.pt = new GeoPoint((int) Math.round(Double.parseDouble(place[2]) * 1e6),
					(int) Math.round(Double.parseDouble(place[3]) * 1e6));
			if (DistanceUtil.getDistance(pt, info.pt) <= radius) {
				matches.add(info);
			}
		}
		Collections.sort(matches, new Comparator<MKPoiInfo>() {
			@Override
			public int compare(MKPoiInfo a, MKPoiInfo b) {
				return Double.compare(DistanceUtil.getDistance(pt, a.pt), DistanceUtil.getDistance(pt, b.pt));
			}
		});
		mMatches = matches;
		return goToPoiPage(0);
	}

	/** Reports page index of the last search; no such page is an error with a null result. */
	public int goToPoiPage(int index) {
		int numPages = (mMatches.size() + mPageCapacity - 1) / mPageCapacity;
		final MKPoiResult result;
		final int error;
		if (index < 0 || index >= numPages) {
			result = null;
			error = ERROR_RESULT_NOT_FOUND;
		} else {
			int end = Math.min(mMatches.size(), (index + 1) * mPageCapacity);
			result = new MKPoiResult(index, numPages,
					new ArrayList<MKPoiInfo>(mMatches.subList(index * mPageCapacity, end)));
			error = 0;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onGetPoiResult(result, TYPE_POI_LIST, error);
				}
			}
		});
		return 0;
	}

	public void destory() {
		mListener = null;
	}

	private static synchronized List<String[]> places() {
		if (sPlaces == null) {
			List<String[]> places = new ArrayList<String[]>();
			try (InputStream in = MKSearch.class.getResourceAsStream("pois.tsv")) {
				if (in == null) {
					throw new IllegalStateException("pois.tsv is not on the class path");
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isEmpty() && !line.startsWith("#")) {
						places.add(line.split("\t"));
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			sPlaces = places;
		}
		return sPlaces;
	}
}
