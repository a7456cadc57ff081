/*
 * Sends the register command with the account, password, third-party flag, optional SMS code and
 * device token, and passes the outcome to a listener. A success reports resultCode 0; a failure
 * passes the server's error code on unchanged as resultCode.
 */
package com.tq.healthdoctor.utils;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;

import org.json.JSONObject;

/**
 * 用户注册（cmdid 001）；resultCode 1 表示账号已存在
 */
public class UserRegister {

	public interface OnRegisterListener {
		void onRegisterFinish(boolean success, int resultCode, String message);
	}

	private Context mContext;
	/**
	 * Set by cancle(); the request still finishes, but neither callback reaches the listener
	 * afterwards.
	 */
	private boolean mCancled = false;

	public UserRegister(Context context) {
		mContext = context;
	}

	/**
	 * Registration without an SMS code: validcode is put with null.
	 */
	public void start(String accountNumber, String passwd, boolean isThirdParty,
			OnRegisterListener listener) {
		start(accountNumber, passwd, isThirdParty, null, listener);
	}

	public void start(String accountNumber, String passwd, boolean isThirdParty, String verifyCode,
			final OnRegisterListener listener) {
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.USER_REGISTER);
		params.put("username", accountNumber);
		params.put("password", passwd);
		params.put("qqreg", isThirdParty ? "1" : "0");
		params.put("validcode", verifyCode);
		params.put("devicetoken", AppUtils.getDeviceToken(mContext));
		HttpClient.post(mContext, params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String errorMsg, JSONObject jo) {
				if (!mCancled) {
					listener.onRegisterFinish(true, 0, errorMsg);
				}
			}

			@Override
			public void onFailure(int errorcode, String errorMsg, JSONObject jo) {
				if (!mCancled) {
					listener.onRegisterFinish(false, errorcode, errorMsg);
				}
			}
		});
	}

	public void cancle() {
		mCancled = true;
	}
}
