// Stand-in for the Baidu map SDK's BMapManager: the engine handle that MKSearch.init takes.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}
}
