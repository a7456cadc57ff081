// Stand-in for the QQ connect SDK's Tencent (a sign-in service): login signs in a stand-in QQ user
// (openid "qq_standin_openid", a fresh access token) and answers on the main thread; no network.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

	private static final String STANDIN_OPENID = "qq_standin_openid";
	private static final long EXPIRES_IN = 7776000;

	private static Tencent sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final QQToken mToken;

	private Tencent(String appId) {
		mToken = new QQToken(appId);
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		if (sInstance == null || !sInstance.mToken.getAppId().equals(appId)) {
			sInstance = new Tencent(appId);
		}
		return sInstance;
	}

	/**
	 * Unlike the SDK's login, which opens QQ's authorization screen for the given activity and
	 * scope, this ignores both and always reports success, never onCancel or onError.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mToken.setOpenId(STANDIN_OPENID);
				mToken.setAccessToken(UUID.randomUUID().toString().replace("-", "").toUpperCase());
				JSONObject response = new JSONObject();
				try {
					response.put("ret", 0);
					response.put("openid", mToken.getOpenId());
					response.put("access_token", mToken.getAccessToken());
					response.put("expires_in", EXPIRES_IN);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				listener.onComplete(response);
			}
		});
		return 0;
	}

	public String getOpenId() {
		return mToken.getOpenId();
	}

	public QQToken getQQToken() {
		return mToken;
	}

	public void logout(Context context) {
		mToken.setOpenId(null);
		mToken.setAccessToken(null);
	}
}
