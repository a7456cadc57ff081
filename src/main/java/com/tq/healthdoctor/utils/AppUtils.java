package com.tq.healthdoctor.utils;

import android.content.Context;

import java.util.UUID;

public class AppUtils {

	/**
	 * A stable id of this install, made once and kept in the settings.
	 */
	public static String getDeviceToken(Context context) {
		String token = SpHelper.getString(context, "device_token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			SpHelper.setString(context, "device_token", token);
		}
		return token;
	}
}
