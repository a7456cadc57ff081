/*
 * Models the ten feed categories, each with an icon, a display name, a JSON key and an added
 * status. getAllNoneStatusClassFeedItems supplies the fixed catalogue. The FromJson methods read a
 * server object whose value is "y" for an added category, and from it build either all items, only
 * the added ones or only the unadded ones. toJsonObject and toMap turn a list back into
 * key-to-"y"/"n" pairs. Each call builds new objects, so callers may change the returned items
 * freely.
 */
package com.tq.healthdoctor.data;

import com.tq.healthdoctor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassFeedItem {

	/**
	 * NONE marks items not yet matched against server data; toJsonObject and toMap treat it like
	 * UNADDED and emit "n".
	 */
	public static final int CLASS_STATUS_NONE = -1;
	public static final int CLASS_STATUS_ADDED = 0;
	public static final int CLASS_STATUS_UNADDED = 1;

	public static final String[] JSONKEYS = new String[]{
		"nanke", "nvke", "jianfei", "baojian", "yangsheng", "yangsheng", "meirong", 
		"xinli", "yuer", "zhengxing", "yinshi"};

	public int imageRes = -1;
	public String name;
	public String jsonKey;
	
	//是否已添加，0：已添加，1：未添加，默认为CLASS_STATUS_NONE
	public int classStatus = CLASS_STATUS_NONE;
	
	public ClassFeedItem(int imageRes, String name) {
		this(imageRes, name, null);
	}

	public ClassFeedItem(int imageRes, String name, String jsonKey) {
		this(imageRes, name, jsonKey, CLASS_STATUS_NONE);
	}

	public ClassFeedItem(int imageRes, String name, String jsonKey, int classStatus) {
		this.imageRes = imageRes;
		this.name = name;
		this.jsonKey = jsonKey;
		this.classStatus = classStatus;
	}
	
	/**
	 * Builds a new list on each call in a fixed order, and every FromJson result follows this same
	 * order.
	 */
	public static List<ClassFeedItem> getAllNoneStatusClassFeedItems() {
		List<ClassFeedItem> list = new ArrayList<ClassFeedItem>();
		list.add(new ClassFeedItem(R.drawable.male, "男性", "nanke"));
		list.add(new ClassFeedItem(R.drawable.female, "女性", "nvke"));
		list.add(new ClassFeedItem(R.drawable.jianfei, "减肥", "jianfei"));
		list.add(new ClassFeedItem(R.drawable.baojian, "保健", "baojian"));
		list.add(new ClassFeedItem(R.drawable.yangsheng, "养生", "yangsheng"));
		list.add(new ClassFeedItem(R.drawable.meirong, "美容", "meirong"));
		list.add(new ClassFeedItem(R.drawable.xinli, "心理", "xinli"));
		list.add(new ClassFeedItem(R.drawable.yuer, "育儿", "yuer"));
		list.add(new ClassFeedItem(R.drawable.zhengxing, "整形", "zhengxing"));
		list.add(new ClassFeedItem(R.drawable.yinshi, "饮食", "yinshi"));
		return list;
	}
	
	/**
	 * Any value other than "y" counts as unadded, including a missing key, for which optString
	 * gives "". Example: {"nanke":"y","nvke":"n"} yields ten items, with nanke ADDED and the other
	 * nine UNADDED. A null object yields an empty list, not ten unadded items.
	 */
	public static List<ClassFeedItem> getAllClassFeedItemsFromJson(JSONObject jsonObj) {
		List<ClassFeedItem> list = new ArrayList<ClassFeedItem>();
		if (jsonObj == null) return list;
		List<ClassFeedItem> classFeedItems = getAllNoneStatusClassFeedItems();
		for (ClassFeedItem classFeedItem : classFeedItems) {
			int classStatus = "y".equals(jsonObj.optString(classFeedItem.jsonKey)) ? 
					CLASS_STATUS_ADDED : CLASS_STATUS_UNADDED;
			list.add(new ClassFeedItem(classFeedItem.imageRes, classFeedItem.name, 
					classFeedItem.jsonKey, classStatus));
		}
		return list;
	}
	
	/**
	 * Uses the same test as above but keeps only the matches; with the example object the result
	 * is just nanke.
	 */
	public static List<ClassFeedItem> getAllAddedStatusClassFeedItemsFromJson(JSONObject jsonObj) {
		List<ClassFeedItem> list = new ArrayList<ClassFeedItem>();
		if (jsonObj == null) return list;
		List<ClassFeedItem> classFeedItems = getAllNoneStatusClassFeedItems();
		for (ClassFeedItem classFeedItem : classFeedItems) {
			if ("y".equals(jsonObj.optString(classFeedItem.jsonKey))) {
				list.add(new ClassFeedItem(classFeedItem.imageRes, classFeedItem.name, 
						classFeedItem.jsonKey, CLASS_STATUS_ADDED));
			}
		}
		return list;
	}
	
	/**
	 * Complement of the added list: for the same object, the two lists together cover all ten keys
	 * with no overlap.
	 */
	public static List<ClassFeedItem> getAllUnAddedStatusClassFeedItemsFromJson(JSONObject jsonObj) {
		List<ClassFeedItem> list = new ArrayList<ClassFeedItem>();
		if (jsonObj == null) return list;
		List<ClassFeedItem> classFeedItems = getAllNoneStatusClassFeedItems();
		for (ClassFeedItem classFeedItem : classFeedItems) {
			if (!"y".equals(jsonObj.optString(classFeedItem.jsonKey))) {
				list.add(new ClassFeedItem(classFeedItem.imageRes, classFeedItem.name, 
						classFeedItem.jsonKey, CLASS_STATUS_UNADDED));
			}
		}
		return list;
	}
	
	/**
	 * A null list gives an empty object. Example: nanke ADDED and nvke NONE give
	 * {"nanke":"y","nvke":"n"}.
	 */
	public static JSONObject toJsonObject(List<ClassFeedItem> classFeeds) {
		JSONObject jsonObj = new JSONObject();
		if (classFeeds == null) return jsonObj;
		try {
			for (ClassFeedItem classFeed : classFeeds) {
				jsonObj.put(classFeed.jsonKey, classFeed.classStatus == CLASS_STATUS_ADDED ? "y" : "n");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Uses the same mapping as toJsonObject but fills a HashMap, where a repeated jsonKey keeps
	 * the last item's value.
	 */
	public static Map<String, String> toMap(List<ClassFeedItem> classFeeds) {
		Map<String, String> map = new HashMap<String, String>();
		if (classFeeds == null) return map;
		for (ClassFeedItem item : classFeeds) {
			map.put(item.jsonKey, item.classStatus == CLASS_STATUS_ADDED ? "y" : "n");
		}
		return map;
	}
	
}
