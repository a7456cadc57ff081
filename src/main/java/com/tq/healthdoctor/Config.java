/*
 * Returns the QQ app id kept in the string resources, read through the given context.
 */
package com.tq.healthdoctor;

import android.content.Context;

public class Config {

	public static String getQQApiId(Context context) {
		return context.getString(R.string.qq_api_id);
	}
}
