package com.tq.healthdoctor.utils;

public class StringUtils {

	/**
	 * Strips one trailing suffix; null stays null.
	 */
	public static String removeLastStr(String str, String suffix) {
		if (str != null && str.endsWith(suffix)) {
			return str.substring(0, str.length() - suffix.length());
		}
		return str;
	}

	/**
	 * An 11-digit mainland mobile number.
	 */
	public static boolean isVaildPhoneNumber(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}
}
