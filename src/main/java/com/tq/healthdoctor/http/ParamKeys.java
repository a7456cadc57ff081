/*
 * Gathers the string keys that name data fields in one place, so a spelling change is made once.
 * Keys are case-sensitive and mostly lowercase, but "startPos", "hospitalAddr", "hospitalUrl" and
 * "hospitalTel" are camelCase and must be written exactly so. A name does not always match its
 * value: VERIFY_CDOE holds "validcode", LIKE_NUM holds "like", READ_NUM holds "read" and VERSION
 * holds "ver". No two constants share a value. The errorcode and errormsg fields read by
 * MyJsonResponseHandler are written there as literals, not taken from here.
 */
package com.tq.healthdoctor.http;

public class ParamKeys {
	/**
	 * 命令ID
	 */
	public static final String CMDID = "cmdid";
	/**
	 * 用户ID
	 */
	public static final String USER_ID = "userid";

	/**
	 * 用户名字
	 */
	public static final String USER_NAME = "username";

	/**
	 * 数据ID
	 */
	public static final String DATA_ID = "dataid";
	/**
	 * 手机
	 */
	public static final String PHONE = "phone";
	/**
	 * 电话
	 */
	public static final String TEL = "tel";

	/**
	 * 手机号码
	 */
	public static final String PHONE_NUM = "phonenum";

	/**
	 * 密码
	 */
	public static final String PASSWORD = "password";

	/**
	 * 老密码
	 */
	public static final String OLD_PASS = "oldpass";

	/**
	 * 新密码
	 */
	public static final String NEW_PASS = "newpass";
	/**
	 * 验证码
	 */
	public static final String VERIFY_CDOE = "validcode";
	/**
	 * 年龄
	 */
	public static final String AGE = "age";
	/**
	 * 性别
	 */
	public static final String SEX = "sex";
	/**
	 * 昵称
	 */
	public static final String NICK_NAME = "nickname";
	/**
	 * 名字
	 */
	public static final String NAME = "name";
	/**
	 * ID
	 */
	public static final String ID = "id";
	/**
	 * 市
	 */
	public static final String CITY = "city";
	/**
	 * 城市ID
	 */
	public static final String CITY_ID = "cityid";
	/**
	 * 点赞数
	 */
	public static final String LIKE_NUM = "like";
	/**
	 * 阅读数
	 */
	public static final String READ_NUM = "read";

	/**
	 * "points" differs from POINT ("point") by one letter. They are two separate keys and cannot
	 * stand in for each other.
	 */
	public static final String POINTS = "points";

	public static final String SHARE_TEXT = "sharetext";
	/**
	 * 设备TOKEN
	 */
	public static final String DEVICE_TOKEN = "devicetoken";
	/**
	 * 预约ID
	 */
	public static final String YUYUE_ID = "yuyueid";
	/**
	 * 应用类型
	 */
	public static final String APP_TYPE = "apptype";
	/**
	 * 应用版本
	 */
	public static final String APP_VER = "appver";

	/**
	 * 预约记录
	 */
	public static final String RECORDS = "records";
	/**
	 * 标题
	 */
	public static final String TITLE = "title";
	/**
	 * 内容
	 */
	public static final String CONTENT = "content";
	/**
	 * 省
	 */
	public static final String PROVINCE = "province";

	public static final String ZHENGXING = "zhengxing";

	/**
	 * Value equals the lowercased name, like most undocumented keys in this class.
	 */
	public static final String QQREG = "qqreg";
	/**
	 * 数量
	 */
	public static final String COUNT = "count";
	/**
	 * 资讯ID
	 */
	public static final String NEWS_ID = "newsid";

	/**
	 * 起始位置
	 */
	public static final String START_POS = "startPos";
	/**
	 * 总数量
	 */
	public static final String TOTAL_COUNT = "totalcount";

	/**
	 * 返回数量
	 */
	public static final String RETURN_COUNT = "returncount";

	/**
	 * 地址
	 */
	public static final String ADDR = "addr";

	/**
	 * 频道ID
	 */
	public static final String CHANNEL_ID = "channelid";
	/**
	 * 系统
	 */
	public static final String SYSTEM = "system";
	/**
	 * 当前版本号
	 */
	public static final String VERSION = "ver";
	/**
	 * 说明
	 */
	public static final String DESCRIPTION = "description";
	/**
	 * 最新版本号
	 */
	public static final String LATEST_VER = "latestver";
	/**
	 * 更新路径
	 */
	public static final String LATEST_URL = "latesturl";
	/**
	 * 类型
	 */
	public static final String TYPE = "type";
	/**
	 * 问题ID
	 */
	public static final String ASK_ID = "askid";

	/**
	 * ORDER_ID, ORDER_DATE and ORDERFLAG all begin with "order" but are three distinct keys.
	 */
	public static final String ORDER_ID = "orderid";
	/**
	 * 日期
	 */
	public static final String DATE = "date";

	/**
	 * Distinct from DATE ("date") and YUYUE_DATE ("yuyuedate"); each of the three names its own
	 * field.
	 */
	public static final String ORDER_DATE = "orderdate";

	public static final String ORDERFLAG = "orderflag";
	/**
	 * 路径
	 */
	public static final String URL = "url";
	/**
	 * 分类
	 */
	public static final String FENLEI = "fenlei";
	/**
	 * 检查名称
	 */
	public static final String CHECK_NAME = "checkname";
	/**
	 * 预约日期
	 */
	public static final String YUYUE_DATE = "yuyuedate";
	/**
	 * 医院地址
	 */
	public static final String HOSPITAL_ADDR = "hospitalAddr";

	/**
	 * 医院网址
	 */
	public static final String HOSPITAL_URL = "hospitalUrl";
	/**
	 * 医院
	 */
	public static final String HOSPITAL = "hospital";
	/**
	 * 检查编号
	 */
	public static final String CHECK_CODE = "checkcode";

	/**
	 * 预约名称
	 */
	public static final String YUYUE_NAME = "yuyuename";

	/**
	 * 图片
	 */
	public static final String IMAGE = "image";

	/**
	 * 饮食
	 */

	public static final String YINSHI = "yinshi";
	/**
	 * 更新数量
	 */
	public static final String UPDATE_NUM = "updatenum";

	/**
	 * JBKURL, DZXYURL and JCJGURL are separate from URL ("url") and URL_HEAD ("urlhead"), though
	 * all five end in or start with "url".
	 */
	public static final String JBKURL = "jbkurl";

	public static final String DZXYURL = "dzxyurl";

	public static final String JCJGURL = "jcjgurl";
	/**
	 * 资讯名称
	 */
	public static final String NEWS_NAME = "newsname";

	/**
	 * 描述
	 */
	public static final String DESC = "desc";

	/**
	 * 科室
	 */
	public static final String KESHI = "keshi";
	/**
	 * 医院电话
	 */
	public static final String HOSPITAL_TEL = "hospitalTel";

	/**
	 * The values from BAOJIAN through YANGSHENG, plus JIANFEI and YUER below, are simply their
	 * names in lowercase.
	 */
	public static final String BAOJIAN = "baojian";

	public static final String XINLI = "xinli";

	public static final String NANKE = "nanke";

	public static final String NVKE = "nvke";

	public static final String MEIRONG = "meirong";

	public static final String YANGSHENG = "yangsheng";

	/**
	 * These two hospital ids, "hosdataid" and "hosrealid", are separate keys. Neither is DATA_ID
	 * ("dataid") nor ID ("id").
	 */
	public static final String HOSPITAL_DATA_ID = "hosdataid";
	public static final String HOSPITAL_REAL_ID = "hosrealid";
	public static final String POINT = "point";


	public static final String JIANFEI = "jianfei";
	/**
	 * Not the same key as URL ("url"); only the prefix matches.
	 */
	public static final String URL_HEAD = "urlhead";

	public static final String YUER = "yuer";
	/**
	 * Each id key here is its own field, apart from its plain partner: "jibingid" next to
	 * "jibing", and "fenleiid" next to FENLEI's "fenlei".
	 */
	public static final String JIBING_ID = "jibingid";
	public static final String JIBING = "jibing";
	public static final String FENLEI_ID = "fenleiid";

}
