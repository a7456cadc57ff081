// Stand-in for the QQ connect SDK's UserInfo: gives the signed-in stand-in QQ user's profile
// (nickname "QQ用户", no head image) on the main thread; no network.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private static final String STANDIN_NICKNAME = "QQ用户";
	private static final int ERROR_NOT_SIGNED_IN = 100030;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final QQToken mToken;

	public UserInfo(Context context, QQToken token) {
		mToken = token;
	}

	public void getUserInfo(final IUiListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mToken == null || mToken.getAccessToken() == null) {
					listener.onError(new UiError(ERROR_NOT_SIGNED_IN, "QQ未登录", null));
					return;
				}
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("nickname", STANDIN_NICKNAME);
					response.put("figureurl_qq_2", "");
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onComplete(response);
			}
		});
	}
}
