/*
 * Describes a hospital department, either as one of the fixed icon-and-name entries in
 * DEPARTMENT_ITEMS or as a record with hospital, phone, address and URL details. A constructor can
 * take a resource id directly, or take an icon from that table by index, wrapping around. A copy
 * can instead match the department name, falling back to a default icon. The type is Parcelable,
 * and it writes and reads its eight fields in one fixed order.
 */
package com.tq.healthdoctor.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tq.healthdoctor.R;

import java.util.ArrayList;
import java.util.List;

public class DepartmentItem implements Parcelable {
	
	/**
	 * Order matters: the index constructor picks icons by position here, so reordering changes
	 * which icon each index gets.
	 */
	public static final DepartmentItem[] DEPARTMENT_ITEMS = {
		new DepartmentItem(R.drawable.icon_department_1, "妇产科"),
		new DepartmentItem(R.drawable.icon_department_2, "男科"),
		new DepartmentItem(R.drawable.icon_department_3, "儿科"),
		new DepartmentItem(R.drawable.icon_department_4, "消化内科"),
		new DepartmentItem(R.drawable.icon_department_5, "中医科"),
		new DepartmentItem(R.drawable.icon_department_6, "肛肠科"),
		new DepartmentItem(R.drawable.icon_department_7, "呼吸内科"),
		new DepartmentItem(R.drawable.icon_department_9, "性病科"),
		new DepartmentItem(R.drawable.icon_department_18, "皮肤科"),
		new DepartmentItem(R.drawable.icon_department_10, "甲状腺科"),
		new DepartmentItem(R.drawable.icon_department_11, "整形科"),
		new DepartmentItem(R.drawable.icon_department_12, "孕育科"),
		new DepartmentItem(R.drawable.icon_department_13, "风湿科"),
		new DepartmentItem(R.drawable.icon_department_14, "耳鼻喉科"),
		new DepartmentItem(R.drawable.icon_department_15, "口腔科"),
		new DepartmentItem(R.drawable.icon_department_16, "眼科"),
		new DepartmentItem(R.drawable.icon_department_17, "肿瘤科"),
		new DepartmentItem(R.drawable.icon_department_8, "烧伤科"),
		new DepartmentItem(R.drawable.icon_department_19, "骨科"),
		new DepartmentItem(R.drawable.icon_department_20, "癫痫科"),
		new DepartmentItem(R.drawable.icon_department_21, "肝病科"),
		new DepartmentItem(R.drawable.icon_department_22, "心理健康科"),
		new DepartmentItem(R.drawable.icon_department_23, "糖尿病科"),
		new DepartmentItem(R.drawable.icon_department_24, "脑瘫科")
	};

	public int imageRes = -1;
	public String id;
	public String hospitalid;
	public String tel;
	public String hosname;
	public String keshi;
	public String hosaddr;
	public String url;
	
	public DepartmentItem(int imageRes, String keshi) {
		this.keshi = keshi;
		this.imageRes = imageRes;
	}
	
	/**
	 * The index wraps modulo the 24 entries: for example 25 % 24 = 1 picks the second entry's
	 * icon, the one for 男科.
	 */
	public DepartmentItem(int iconPosInArray, String keshi, String url) {
		this.imageRes = DEPARTMENT_ITEMS[iconPosInArray % DEPARTMENT_ITEMS.length].imageRes;
		this.keshi = keshi;
		this.url = url;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them, because changing one side
	 * without the other misassigns every later field.
	 */
	private DepartmentItem(Parcel in) {
		imageRes = in.readInt();
		id = in.readString();
		hospitalid = in.readString();
		tel = in.readString();
		hosname = in.readString();
		keshi = in.readString();
		hosaddr = in.readString();
		url = in.readString();
	}
	
	/**
	 * Copies every field except imageRes, which is derived from keshi instead, so a copy with an
	 * unknown name gets the default icon.
	 */
	public DepartmentItem(DepartmentItem src) {
		id = src.id;
		hospitalid = src.hospitalid;
		tel = src.tel;
		hosname = src.hosname;
		keshi = src.keshi;
		hosaddr = src.hosaddr;
		url = src.url;
		imageRes = getImageResByName(keshi);
	}
	
	/**
	 * Returns fresh copies so callers can fill in hospital details without changing the shared
	 * static table.
	 */
	public static List<DepartmentItem> getCopyItems() {
		List<DepartmentItem> items = new ArrayList<DepartmentItem>(DEPARTMENT_ITEMS.length);
		for (DepartmentItem item : DEPARTMENT_ITEMS) {
			items.add(new DepartmentItem(item));
		}
		return items;
	}
	
	/**
	 * Matches names exactly with TextUtils.equals. A null name finds no entry because every table
	 * entry has a name, and when nothing matches the method returns icon_department_default.
	 */
	public int getImageResByName(String keshi) {
		for (DepartmentItem department : DEPARTMENT_ITEMS) {
			if (TextUtils.equals(keshi, department.keshi)) {
				return department.imageRes;
			}
		}
		return R.drawable.icon_department_default;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(imageRes);
		out.writeString(id);
		out.writeString(hospitalid);
		out.writeString(tel);
		out.writeString(hosname);
		out.writeString(keshi);
		out.writeString(hosaddr);
		out.writeString(url);
	}
	
	public static final Parcelable.Creator<DepartmentItem> CREATOR = 
			new Parcelable.Creator<DepartmentItem>() {
				
		@Override
		public DepartmentItem[] newArray(int size) {
			return new DepartmentItem[size];
		}
		
		@Override
		public DepartmentItem createFromParcel(Parcel source) {
			return new DepartmentItem(source);
		}
	};
	
}
