/*
 * Sends the login command with the account, password, a third-party flag and this install's device
 * token. On success it saves the account and the answer's user details, the third-party flag and
 * one subscription flag per category, then tells the listener. cancle() only silences the
 * callbacks; the request still runs to its end.
 */
package com.tq.healthdoctor.utils;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.data.ClassFeedItem;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录（cmdid 002）：成功后保存用户信息、第三方登录标记和订阅分类
 */
public class UserLogin {

	public interface OnLoginListener {
		void onLoginFinish(boolean success, String message);
	}

	private Context mContext;
	/**
	 * Checked in both callbacks. After cancle(), a success saves nothing and neither outcome
	 * reaches the listener.
	 */
	private boolean mCancled = false;

	public UserLogin(Context context) {
		mContext = context;
	}

	public void start(final String accountNumber, final String passwd, final boolean isThirdParty,
			final String nickName, final String headerUrl, final OnLoginListener listener) {
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.USER_LOGIN);
		params.put("username", accountNumber);
		params.put("password", passwd);
		// isThirdParty is sent as "1", a normal account as "0"; the same flag is stored locally
		// after success.
		params.put("qqreg", isThirdParty ? "1" : "0");
		params.put("devicetoken", AppUtils.getDeviceToken(mContext));
		HttpClient.post(mContext, params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String errorMsg, JSONObject jo) {
				if (mCancled) {
					return;
				}
				// A nickname given by the caller wins over the server's; with neither, the name
				// stays null.
				String name = nickName != null ? nickName : jo.optString("nickname", null);
				// The remember-me choice is read back and saved again unchanged, so logging in
				// never alters it.
				UserData.setUserData(mContext, accountNumber, passwd, jo.optString("userid"), name,
						headerUrl, jo.optString("phone", null), jo.optString("points"),
						UserData.getUserRememberMeEnabled(mContext));
				UserData.setThirdPartyLogin(mContext, isThirdParty);
				JSONObject feeds = new JSONObject();
				try {
					// Any category missing from the answer is stored as "n". For example, an
					// answer with nanke=y and no nvke key saves {nanke:y, nvke:n}.
					for (ClassFeedItem item : ClassFeedItem.getAllNoneStatusClassFeedItems()) {
						feeds.put(item.jsonKey, jo.optString(item.jsonKey, "n"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				UserData.setClassFeedsJson(mContext, feeds);
				listener.onLoginFinish(true, errorMsg);
			}

			@Override
			public void onFailure(int errorcode, String errorMsg, JSONObject jo) {
				if (!mCancled) {
					listener.onLoginFinish(false, errorMsg);
				}
			}
		});
	}

	public void cancle() {
		mCancled = true;
	}
}
