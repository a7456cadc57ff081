/*
 * Turns each HTTP reply into one of two abstract callbacks. The body is parsed as a JSON object,
 * and an errorcode of 0 means success while any other value means failure. Format errors become
 * failure code -1 and every other failure becomes -2. Results are posted to a Handler bound to the
 * thread that built this object.
 */
package com.tq.healthdoctor.http;

import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.BaseJsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyJsonResponseHandler extends
		BaseJsonHttpResponseHandler<JSONObject> {
	private static final boolean DEBUG = false;
	private static final String TAG = "MyJsonResponseHandler";
	/**
	 * new Handler() binds to the Looper of the constructing thread, so create subclasses on a
	 * thread that has one, such as the main thread.
	 */
	private final Handler mHandler = new Handler();

	public abstract void onSuccess(String errorMsg, JSONObject jo);

	public abstract void onFailure(int errorcode, String errorMsg,
			JSONObject jo);

	/**
	 * The library's own handler reaches this object only through a WeakReference, so a garbage
	 * collection before delivery would drop the answer; this runnable holds it until delivered.
	 */
	@Override
	protected void sendMessage(final Message msg) {
		// If the thread is interrupted, nothing is posted and neither callback runs.
		if (!Thread.currentThread().isInterrupted()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					handleMessage(msg);
				}
			});
		}
	}

	@Override
	protected JSONObject parseResponse(String rawJsonData) throws Throwable {
		return new JSONObject(rawJsonData);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			String rawJsonResponse, JSONObject response) {
		try {
			// getInt and getString throw when a field is absent, which leads to code -1. For
			// example, {"errorcode":3,"errormsg":"x"} calls onFailure(3, "x", response).
			int errorCode = response.getInt("errorcode");
			String errorMsg = response.getString("errormsg");
			if (errorCode == 0) {
				onSuccess(errorMsg, response);
			} else {
				onFailure(errorCode, errorMsg, response);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onFailure(-1, "数据格式出错", response);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable,
			String rawJsonData, JSONObject errorResponse) {
		// A body that is not JSON arrives as a JSONException and shares code -1 with missing
		// fields. Any other throwable, null included, maps to -2.
		if (throwable != null && throwable instanceof JSONException) {
			onFailure(-1, "数据格式出错", errorResponse);
		} else {
			onFailure(-2, "网络出错", errorResponse);
		}
	}

}
