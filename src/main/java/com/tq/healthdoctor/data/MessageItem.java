/*
 * Holds one health message as plain string fields and flattens it into a Parcel. A Parcel carries
 * no field names, so writeToParcel and the Parcel constructor must handle the seven fields in the
 * same order. CREATOR is what Android calls to rebuild an instance or an array of them.
 */
package com.tq.healthdoctor.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One health message; parcelable so it can be passed to the details screen.
 */
public class MessageItem implements Parcelable {

	public String id;
	public String title;
	public String imageUrl;
	public String content;
	public String date;
	public String readNum;
	public String likeNum;

	public MessageItem() {
	}

	/**
	 * Reads the fields back in exactly the order writeToParcel wrote them; swapping two lines
	 * would silently mix up values.
	 */
	protected MessageItem(Parcel in) {
		id = in.readString();
		title = in.readString();
		imageUrl = in.readString();
		content = in.readString();
		date = in.readString();
		readNum = in.readString();
		likeNum = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(imageUrl);
		dest.writeString(content);
		dest.writeString(date);
		dest.writeString(readNum);
		dest.writeString(likeNum);
	}

	public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {
		@Override
		public MessageItem createFromParcel(Parcel source) {
			return new MessageItem(source);
		}

		@Override
		public MessageItem[] newArray(int size) {
			return new MessageItem[size];
		}
	};
}
