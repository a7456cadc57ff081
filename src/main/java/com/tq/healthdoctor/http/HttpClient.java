package com.tq.healthdoctor.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpClient {
	
	private static final boolean DEBUG = false;
	
	private static final String TAG = "HttpClient";
	private static final String BASE_URL = "http://203.0.113.10/site/data.php";

	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(Context c, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(c, BASE_URL, params, responseHandler);
	}
	
	public static void cancleRequests(Context c) {
		client.cancelRequests(c, true);
	}

}
