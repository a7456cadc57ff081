/*
 * Asks the server to log the current user out. Only after the server agrees is the local login
 * data cleared, the listener told and a UserLoginChangedEvent with isLogin false posted, which
 * MemberActivity answers by showing the login form. A failure changes nothing locally and only
 * reports the message.
 */
package com.tq.healthdoctor.utils;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.UserLoginChangedEvent;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * 注销（cmdid 030），成功后清除登录信息并发出 UserLoginChangedEvent
 */
public class UserLogout {

	public interface OnLogoutListener {
		void onLogoutFinish(boolean success, String message);
	}

	private Context mContext;

	public UserLogout(Context context) {
		mContext = context;
	}

	public void start(final OnLogoutListener listener) {
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.USER_LOGOUT);
		params.put("userid", UserData.getUserId(mContext));
		HttpClient.post(mContext, params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String errorMsg, JSONObject jo) {
				// Cleared first, so the listener and the event's subscribers both read the
				// logged-out state.
				UserData.logout(mContext);
				listener.onLogoutFinish(true, errorMsg);
				UserLoginChangedEvent event = new UserLoginChangedEvent();
				event.isLogin = false;
				EventBus.getDefault().post(event);
			}

			@Override
			public void onFailure(int errorcode, String errorMsg, JSONObject jo) {
				listener.onLogoutFinish(false, errorMsg);
			}
		});
	}
}
