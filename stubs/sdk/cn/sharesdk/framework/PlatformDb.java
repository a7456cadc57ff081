// Stand-in for ShareSDK's PlatformDb: the signed-in account of a Platform.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {

	/**
	 * In memory only; ShareSDK's PlatformDb persists on the device.
	 */
	private final HashMap<String, String> mValues = new HashMap<String, String>();

	public void put(String key, String value) {
		mValues.put(key, value);
	}

	public String get(String key) {
		return mValues.get(key);
	}

	public String getUserId() {
		return get("userID");
	}

	public String getUserName() {
		return get("nickname");
	}

	public String getUserIcon() {
		return get("icon");
	}
}
