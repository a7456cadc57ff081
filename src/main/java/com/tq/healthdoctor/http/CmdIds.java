/*
 * Fixed command codes, each a three-digit, zero-padded String such as "001". Because they are
 * Strings and not numbers, they compare with equals and keep their leading zeros when written out
 * as text.
 */
package com.tq.healthdoctor.http;

public class CmdIds {
	/**
	 * 用户注册
	 */
	public static final String USER_REGISTER = "001";
	/**
	 * 用户登录
	 */
	public static final String USER_LOGIN = "002";
	/**
	 * 咨询消息提交
	 */
	public static final String CONSULT_MESSAGE = "003";
	/**
	 * 信息列表获取
	 */
	public static final String MESSAGE_LIST = "004";
	/**
	 * 预约提交
	 */
	public static final String SUBMIT_APPOINTMENT = "006";
	/**
	 * 预约记录查询
	 */
	public static final String APPOINTMENT_RECORDS = "007";
	/**
	 * 互动
	 */
	public static final String INTERACTION_MESSAGE = "009";
	/**
	 * 信息更新
	 */
	public static final String UPDATE_FEEDS = "010";

	/**
	 * 更新点赞或阅读数量
	 */
	public static final String UPDATE_LIKE_OR_READ_NUM = "011";

	/**
	 * 更新在线咨询数量
	 */
	public static final String UPDATE_ONLINE_CONSULT_NUM = "012";

	/**
	 * The codes from here on carry no doc comment. The values rise from 013 but skip some numbers,
	 * for example 023 and 029.
	 */
	public static final String CHANGE_PASSWD = "013";

	public static final String CHECK_NEW_VERSION = "014";

	public static final String APP_INFO = "015";

	public static final String QUESTION_RESPONSE = "016";

	public static final String CONSULT_HISTORY = "017";

	public static final String SUBMIT_CONSULT = "018";

	public static final String CHAT_LIST = "019";

	public static final String SEND_MSG = "020";

	public static final String JIBING_LIST = "021";

	public static final String FORGET_PASSWD = "022";

	public static final String UPDATE_HOSPITAL_CALL_NUM = "024";

	public static final String START_UP_IMAGE_URL = "025";

	public static final String HOSPITAL_LIST = "026";

	public static final String UPDATE_HOSPITAL_CALL_OR_ONLINE_CONSULT_NUM = "027";

	public static final String BIND_PHONE = "028";

	public static final String REPORT_SHARE_SUCCESS = "031";

	/**
	 * Declaration order does not follow the values: 036 comes before 030, 035 and 034. Check every
	 * field before choosing a new code, since no two constants here share a value.
	 */
	public static final String DEPARTMENT_INFO = "036";

	public static final String USER_LOGOUT = "030";

	public static final String GET_VERIFY_CODE = "035";

	public static final String GET_VERIFY_IMAGE = "034";
}
