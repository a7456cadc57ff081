/*
 * Carries one hospital record as fourteen string fields and makes it Parcelable so it can be
 * passed between Android components.
 */
package com.tq.healthdoctor.data;

import android.os.Parcel;
import android.os.Parcelable;

public class HospitalData implements Parcelable {
	
	public String address;
	public String cityid;
	public String yyid;
	public String name;
	public String askUrl;
	public String dengji;
	public String des;
	public String good;
	public String image;
	public String imageurl;
	public String site;
	public String tel;
	public String yibao;
	public String guahaourl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.cityid);
        dest.writeString(this.yyid);
        dest.writeString(this.name);
        dest.writeString(this.askUrl);
        dest.writeString(this.dengji);
        dest.writeString(this.des);
        dest.writeString(this.good);
        dest.writeString(this.image);
        dest.writeString(this.imageurl);
        dest.writeString(this.site);
        dest.writeString(this.tel);
        dest.writeString(this.yibao);
        dest.writeString(this.guahaourl);
    }

    /**
     * Leaves every field null; values are assigned directly to the public fields afterward.
     */
    public HospitalData() {
    }

    /**
     * Null strings written by writeString come back as null here.
     */
    protected HospitalData(Parcel in) {
        this.address = in.readString();
        this.cityid = in.readString();
        this.yyid = in.readString();
        this.name = in.readString();
        this.askUrl = in.readString();
        this.dengji = in.readString();
        this.des = in.readString();
        this.good = in.readString();
        this.image = in.readString();
        this.imageurl = in.readString();
        this.site = in.readString();
        this.tel = in.readString();
        this.yibao = in.readString();
        this.guahaourl = in.readString();
    }

    /**
     * Android uses this to rebuild instances from a parcel, through the protected constructor.
     */
    public static final Parcelable.Creator<HospitalData> CREATOR = new Parcelable.Creator<HospitalData>() {
        @Override
        public HospitalData createFromParcel(Parcel source) {
            return new HospitalData(source);
        }

        @Override
        public HospitalData[] newArray(int size) {
            return new HospitalData[size];
        }
    };
}
