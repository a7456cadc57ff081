/*
 * Reads and writes strings in the app's private preferences file named settings. commit writes
 * synchronously, so a value is on disk by the time setString returns.
 */
package com.tq.healthdoctor.utils;

import android.content.Context;

public class SpHelper {
	private final static String SP_FILE = "settings";

	public static String getString(Context context, String key, String defValue) {
		return context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value) {
		context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
