/*
 * Stores the signed-in user's profile, login flags, points, location choices and a cached JSON
 * object in one private SharedPreferences file, using static getters and setters that open the
 * file by name on every call. Each single-field setter commits at once. setUserData writes the
 * profile in a single commit and then routes points through setPoints, which posts a
 * UserPointChangedEvent on the default EventBus. isLogin works out login state from the stored
 * account, password and user id, and logout keeps only the account number.
 */
package com.tq.healthdoctor.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.tauth.Tencent;
import com.tq.healthdoctor.Config;
import com.tq.healthdoctor.eventtype.UserPointChangedEvent;
import com.tq.healthdoctor.utils.StringUtils;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户基本信息
 * 
 */
public class UserData {
	/**
	 * Every accessor opens this file name in private mode; renaming it leaves all values already
	 * saved out of reach.
	 */
	private final static String SP_FILE = "user_data";
	private final static String KEY_ACCOUNT_NUMBER = "account_number";
	private final static String KEY_NICKNAME = "nick_name";
	private final static String KEY_HEADER_URL = "header_url";
	/**
	 * Deprecated flag that is still read by isThirdPartyLogin and logout, so a device where it is
	 * true counts as third-party logged in.
	 */
	@Deprecated
	private final static String KEY_IS_QQ_LOGIN = "is_qq_login";
	private final static String KEY_IS_THIRD_PARTY_LOGIN = "is_third_party_login";
	private final static String KEY_PASSWD = "user_passwd";
	private final static String KEY_USER_ID = "user_id";
	private final static String KEY_PHONE = "phone";
	/**
	 * Written with putInt, so it must be read with getInt and not getString.
	 */
	private final static String KEY_POINTS = "points_int";
	private final static String KEY_CHANNEL_ID = "channel_id";
	private final static String KEY_REMEMBER_ME = "remember_me";
	private final static String KEY_CLASS_FEEDS = "class_feeds";
	private final static String KEY_FENLEI_ID = "fenleiid";

	private final static String KEY_SELECTED_PROVINCE = "selected_province";
	private final static String KEY_SELECTED_CITY = "selected_city";


	public static void setUserAccountNumber(Context context, String account) {
		// commit() writes synchronously, so the value is saved before the call returns.
		getEditor(context).putString(KEY_ACCOUNT_NUMBER, account).commit();
	}

	public static String getUserAccountNumber(Context context) {
		return getSp(context).getString(KEY_ACCOUNT_NUMBER, null);
	}

	public static void setUserNickName(Context context, String nickName) {
		getEditor(context).putString(KEY_NICKNAME, nickName).commit();
	}

	public static String getUserNickName(Context context) {
		// Only the returned copy is trimmed; the stored value keeps any surrounding whitespace.
		String nickName = getSp(context).getString(KEY_NICKNAME, null);
		if (nickName != null) {
			nickName = nickName.trim();
		}
		return nickName;
	}

	public static void setUserHeaderUrl(Context context, String url) {
		getEditor(context).putString(KEY_HEADER_URL, url).commit();
	}

	public static String getUserHeaderUrl(Context context) {
		return getSp(context).getString(KEY_HEADER_URL, null);
	}
	
	@Deprecated  
	public static void setQQLogin(Context context, boolean isQQLogin) {
		getEditor(context).putBoolean(KEY_IS_QQ_LOGIN, isQQLogin).commit();
	}
	
	@Deprecated
	public static boolean isQQLogin(Context context) {
		return getSp(context).getBoolean(KEY_IS_QQ_LOGIN, false);
	}
	
	/**
	 * 除本应用账号外的登录方式。包含QQ登录，第三方登录
	 */
	public static void setThirdPartyLogin(Context context, boolean isThirdPartyLogin) {
		getEditor(context).putBoolean(KEY_IS_THIRD_PARTY_LOGIN, isThirdPartyLogin).commit();
	}
	
	/**
	 * 除本应用账号外的登录方式。包含QQ登录，第三方等登录
	 */
	public static boolean isThirdPartyLogin(Context context) {
		// When the deprecated QQ flag is true it wins, whatever the newer third-party flag holds.
		if(isQQLogin(context)){
			return true;
		}
		return getSp(context).getBoolean(KEY_IS_THIRD_PARTY_LOGIN, false);
	}

	public static void setUserPasswd(Context context, String passwd) {
		getEditor(context).putString(KEY_PASSWD, passwd).commit();
	}

	public static String getUserPasswd(Context context) {
		return getSp(context).getString(KEY_PASSWD, null);
	}

	public static void setUserId(Context context, String userId) {
		getEditor(context).putString(KEY_USER_ID, userId).commit();
	}

	public static String getUserId(Context context) {
		return getUserId(context, null);
	}

	public static String getUserId(Context context, String defaultValue) {
		return getSp(context).getString(KEY_USER_ID, defaultValue);
	}

	public static void setPhone(Context context, String telPhone) {
		getEditor(context).putString(KEY_PHONE, telPhone).commit();
	}

	public static String getPhone(Context context) {
		return getSp(context).getString(KEY_PHONE, null);
	}

	/**
	 * Posts the event even when the total has not changed, and on the calling thread.
	 */
	public static void setPoints(Context context, int points) {
		getEditor(context).putInt(KEY_POINTS, points).commit();
		UserPointChangedEvent event = new UserPointChangedEvent();
		event.points = points;
		EventBus.getDefault().post(event);
	}

	/**
	 * Any parse failure, including null or empty input, is logged and stores 0, which still posts
	 * an event. For example "25" stores 25, while "abc" stores 0.
	 */
	public static void setPoints(Context context, String pointsStr) {
		int points = 0;
		try {
			points = Integer.valueOf(pointsStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		setPoints(context, points);
	}

	public static int getPoints(Context context) {
		return getSp(context).getInt(KEY_POINTS, 0);
	}

	public static void addPoints(Context context, int points) {
		try {
			// Clamps at zero, so a balance of 8 plus -10 gives -2, which is saved as 0.
			int result = getPoints(context) + points;
			if (result < 0) {
				result = 0;
			}
			setPoints(context, result);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public static void setChannelId(Context context, String channelId) {
		getEditor(context).putString(KEY_CHANNEL_ID, channelId).commit();
	}

	public static String getChannelId(Context context) {
		return getSp(context).getString(KEY_CHANNEL_ID, null);
	}

	public static void setUserRememberMeEnabled(Context context, boolean enable) {
		getEditor(context).putBoolean(KEY_REMEMBER_ME, enable).commit();
	}

	public static boolean getUserRememberMeEnabled(Context context) {
		return getSp(context).getBoolean(KEY_REMEMBER_ME, false);
	}

	public static void setClassFeedsJson(Context context, JSONObject jsonObject) {
		// jsonObject must be non-null; only its string form is kept.
		getEditor(context).putString(KEY_CLASS_FEEDS, jsonObject.toString())
				.commit();
	}

	public static JSONObject getClassFeedsJson(Context context) {
		JSONObject result = null;
		try {
			// The "{}" default makes the first read return an empty object. Stored text that
			// cannot be parsed also gives an empty object, so this never returns null.
			result = new JSONObject(getSp(context).getString(KEY_CLASS_FEEDS,
					"{}"));
		} catch (JSONException e) {
			result = new JSONObject();
			e.printStackTrace();
		}
		return result;
	}

	public static void setFenleiId(Context context, String fenleiId) {
		getEditor(context).putString(KEY_FENLEI_ID, fenleiId).commit();
	}

	public static String getFenleiId(Context context) {
		return getSp(context).getString(KEY_FENLEI_ID, null);
	}

	/**
	 * 标记用户登录，将用户信息存到本地
	 */
	public static void setUserData(Context context, String accountNumber,
			String passwd, String userId, String nickName, String headerUrl,
			String telPhone, String pointsStr, boolean isRememberUserNameAndPasswd) {
		// Android treats putString with a null value as a remove, so null arguments delete those
		// keys and their getters fall back to defaults.
		SharedPreferences.Editor editer = getEditor(context);
		editer.putString(UserData.KEY_ACCOUNT_NUMBER, accountNumber);
		editer.putString(UserData.KEY_PASSWD, passwd);
		editer.putString(UserData.KEY_USER_ID, userId);
		editer.putString(UserData.KEY_NICKNAME, nickName);
		editer.putString(UserData.KEY_HEADER_URL, headerUrl);
		editer.putString(UserData.KEY_PHONE, telPhone);
		editer.putBoolean(KEY_REMEMBER_ME, isRememberUserNameAndPasswd);// 是否免登陆
		editer.commit();
		// Points go through setPoints so listeners get the new total; a null or unparsable
		// pointsStr becomes 0.
		UserData.setPoints(context, pointsStr);
	}

	/**
	 * 检查用户是否登录
	 */
	public static boolean isLogin(Context context) {
		String account = getUserAccountNumber(context);
		String passwd = getUserPasswd(context);
		String userId = getUserId(context);

		// All three values must be non-empty. After logout the password and user id are gone, so
		// this returns false even though the account number is still there.
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(passwd)
				&& !TextUtils.isEmpty(userId)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 退出登录，注销掉用户其他信息
	 */
	public static void logout(Context context) {
		// Only the deprecated QQ flag triggers the SDK logout.
		if (isQQLogin(context)) {
			Tencent tencent = Tencent.createInstance(Config.getQQApiId(context), context);
			tencent.logout(context);
		}
		// Keeps the account number but removes password, user id, nickname, header URL and phone,
		// turns remember-me off, and sets points to 0 through the null string.
		setUserData(context, UserData.getUserAccountNumber(context), null,null, null, null, null, null, false);// 保存账号
		// Province, city, channel id and the cached feeds survive logout.
		setFenleiId(context, null);
	}

	public static void setProvince(Context context, String province) {
		getEditor(context).putString(KEY_SELECTED_PROVINCE, province).commit();
	}

	public static String getProvince(Context context) {
		return getSp(context).getString(KEY_SELECTED_PROVINCE, null);
	}
	
	public static String getProvinceName(Context context) {
		String result = getProvince(context);
		// Only the first change is kept: if removing "省" changes the stored value, that result is
		// returned; otherwise removing "市" is tried.
		String temp = StringUtils
				.removeLastStr(UserData.getProvince(context), "省");
		if (!TextUtils.equals(temp, result)) {
			result = temp;
		} else {
			temp = StringUtils.removeLastStr(result, "市");
			if (!TextUtils.equals(temp, result)) {
				result = temp;
			}
		}
		return result;
	}

	public static void setCity(Context context, String city) {
		getEditor(context).putString(KEY_SELECTED_CITY, city).commit();
	}

	public static String getCity(Context context) {
		return getSp(context).getString(KEY_SELECTED_CITY, null);
	}
	
	public static String getCityName(Context context) {
		String result = getCity(context);
		// The comparison changes nothing, since result ends up equal to temp in both cases.
		String temp = StringUtils.removeLastStr(result, "市");
		if (!TextUtils.equals(temp, result)) {
			result = temp;
		}
		return result;
	}

	/**
	 * 返回的Editor需调用commit()才会保存
	 */
	private static SharedPreferences.Editor getEditor(Context context) {
		return getSp(context).edit();
	}

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
	}
}
