/*
 * Shows short toasts from a string or a string resource, doing nothing when the context is null.
 */
package com.tq.healthdoctor.utils;

import android.content.Context;
import android.widget.Toast;

public class MyToast {

	public static void show(Context context, String text) {
		if (context != null) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static void show(Context context, int resId) {
		if (context != null) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}
}
