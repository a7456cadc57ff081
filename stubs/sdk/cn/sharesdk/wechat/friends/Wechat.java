// Stand-in for ShareSDK's Wechat platform: its stand-in user is "wx_standin_user", named "微信用户".
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

import java.util.HashMap;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	private static final String STANDIN_USER_ID = "wx_standin_user";
	private static final String STANDIN_USER_NAME = "微信用户";

	public static class ShareParams extends Platform.ShareParams {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected HashMap<String, Object> signIn(PlatformDb db) {
		// Fixed values, no WeChat app or network; ShareSDK authorizes through WeChat.
		db.put("userID", STANDIN_USER_ID);
		db.put("nickname", STANDIN_USER_NAME);
		db.put("icon", "");
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("openid", STANDIN_USER_ID);
		res.put("nickname", STANDIN_USER_NAME);
		res.put("headimgurl", "");
		return res;
	}
}
