// Stand-in for ShareSDK's entry class: hands out the platforms by name (only Wechat here).
package cn.sharesdk.framework;

import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;

public class ShareSDK {

	private static final HashMap<String, Platform> sPlatforms = new HashMap<String, Platform>();

	public static synchronized Platform getPlatform(String name) {
		Platform platform = sPlatforms.get(name);
		if (platform == null && Wechat.NAME.equals(name)) {
			platform = new Wechat();
			sPlatforms.put(name, platform);
		}
		return platform;
	}
}
