/*
 * Sends each request as a POST through one shared asynchronous client to a single path. The server
 * is looked up on every call, and the requests tied to a Context can be cancelled.
 */
package com.tq.healthdoctor.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpClient {
	
	private static final boolean DEBUG = false;
	
	private static final String TAG = "HttpClient";
	private static final String SERVER = "http://203.0.113.10";
	private static final String BASE_URL = "/site/data.php";

	/**
	 * All callers share this one static client, so cancelling by a Context reaches every request
	 * started with that Context.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void post(Context c, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.post(c, getUrl(BASE_URL), params, responseHandler);
	}

	/**
	 * The server's address comes from the setting healthdoctor.server, else the fixed one.
	 */
	public static String getUrl(String path) {
		// With no property set, getUrl(BASE_URL) yields SERVER followed by "/site/data.php".
		return System.getProperty("healthdoctor.server", SERVER) + path;
	}
	
	public static void cancleRequests(Context c) {
		// Passing true lets the library interrupt requests that are already running, not only
		// queued ones.
		client.cancelRequests(c, true);
	}

}
