// Stand-in for the Baidu map SDK's MKPoiResult: one page of a POI search.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {

	private final int mPageIndex;
	private final int mNumPages;
	private final ArrayList<MKPoiInfo> mPois;

	MKPoiResult(int pageIndex, int numPages, ArrayList<MKPoiInfo> pois) {
		mPageIndex = pageIndex;
		mNumPages = numPages;
		mPois = pois;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public int getNumPages() {
		return mNumPages;
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}
}
