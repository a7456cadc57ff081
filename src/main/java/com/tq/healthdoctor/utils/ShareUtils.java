/*
 * Shares the stored share_text to WeChat through ShareSDK as plain text, using an empty text if
 * none was saved. When the share completes, the user's id is reported to the server and the points
 * it returns are stored. Errors are only printed and a cancel does nothing.
 */
package com.tq.healthdoctor.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 微信分享保存的分享文字，成功后上报（cmdid 031）并保存返回的积分
 */
public class ShareUtils {

	/**
	 * context must be an Activity: the completion callback casts it to get onto the UI thread
	 * before reporting.
	 */
	public static void showShare(final Context context, View view) {
		Wechat.ShareParams sp = new Wechat.ShareParams();
		sp.setShareType(Platform.SHARE_TEXT);
		sp.setText(SpHelper.getString(context, "share_text", ""));
		Platform platform = ShareSDK.getPlatform(Wechat.NAME);
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				// ShareSDK answers on its own thread.
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reportShare(context);
					}
				});
			}

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
		platform.share(sp);
	}

	/**
	 * Posts the report-share command with the current user id. On success the answer's points
	 * string replaces the stored points; either way the server's message is toasted.
	 */
	private static void reportShare(final Context context) {
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.REPORT_SHARE_SUCCESS);
		params.put("userid", UserData.getUserId(context));
		HttpClient.post(context, params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String errorMsg, JSONObject jo) {
				UserData.setPoints(context, jo.optString("points"));
				MyToast.show(context, errorMsg);
			}

			@Override
			public void onFailure(int errorcode, String errorMsg, JSONObject jo) {
				MyToast.show(context, errorMsg);
			}
		});
	}
}
