/*
 * Shows one appointment's details in a card whose layout is inflated into this FrameLayout. Each
 * constructor calls init, which looks up the child views once and hides the hospital phone,
 * address and URL rows. The setters then write text into those views. The three hospital setters
 * also reveal their row, so a row stays hidden unless its setter is called.
 */
package com.tq.healthdoctor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tq.healthdoctor.R;

public class AppointmentItemView extends FrameLayout {

    private TextView mHospitalName;
    private TextView mName;
    private TextView mAge;
    private TextView mSex;
    private TextView mDepartment;
    private TextView mAppointmentNum;
    private TextView mPhone;
    private TextView mAppointmentDate;
    private TextView mHospitalPhone;
    /**
     * Each optional row has a container group, which is shown or hidden as a whole, and a TextView
     * inside it that holds the value.
     */
    private ViewGroup mHospitalPhoneLayout;
    private TextView mHospitalAddress;
    private ViewGroup mHospitalAddressLayout;
    private TextView mHospitalUrl;
    private ViewGroup mHospitalUrlLayout;

    public AppointmentItemView(Context context) {
        super(context);
        init(context);
    }

    public AppointmentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AppointmentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflating with attachToRoot true makes this view the parent of the layout's root, so
     * findViewById on this view finds the children. The lookups must come after the inflate, or
     * they return null.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.appointment_item_view, this, true);
        mHospitalName = (TextView) findViewById(R.id.hospital_name);
        mName = (TextView) findViewById(R.id.name);
        mAge = (TextView) findViewById(R.id.age);
        mSex = (TextView) findViewById(R.id.sex);
        mDepartment = (TextView) findViewById(R.id.department);
        mAppointmentNum = (TextView) findViewById(R.id.appointment_number);
        mPhone = (TextView) findViewById(R.id.phone);
        mAppointmentDate = (TextView) findViewById(R.id.appointment_date);
        mHospitalPhone = (TextView) findViewById(R.id.hospital_phone);
        mHospitalPhoneLayout = (ViewGroup) findViewById(R.id.hospital_phone_layout);
        // Phone, address and URL start hidden, so an appointment that never sets them shows no
        // empty row.
        mHospitalPhoneLayout.setVisibility(GONE);
        mHospitalAddress = (TextView) findViewById(R.id.hospital_address);
        mHospitalAddressLayout = (ViewGroup) findViewById(R.id.hospital_address_layout);
        mHospitalAddressLayout.setVisibility(GONE);
        mHospitalUrl = (TextView) findViewById(R.id.hospital_url);
        mHospitalUrlLayout = (ViewGroup) findViewById(R.id.hospital_url_layout);
        mHospitalUrlLayout.setVisibility(GONE);
    }

    /**
     * Each plain setter hands the string to TextView.setText; a null string shows as empty text.
     */
    public void setHospitalName(String name) {
        mHospitalName.setText(name);
    }

    public void setName(String name) {
        mName.setText(name);
    }

    public void setAge(String age) {
        mAge.setText(age);
    }

    public void setSex(String sex) {
        mSex.setText(sex);
    }

    public void setDepartment(String department) {
        mDepartment.setText(department);
    }

    public void setAppointmentNum(String appointmentNum) {
        mAppointmentNum.setText(appointmentNum);
    }

    public void setAppointmentDate(String appointmentDate) {
        mAppointmentDate.setText(appointmentDate);
    }

    public void setPhone(String phone) {
        mPhone.setText(phone);
    }

    /**
     * Reveals the row even for a null or empty string. No method here hides it again, so once
     * shown on a reused view it stays visible.
     */
    public void setHospitalPhone(String hospitalPhone) {
        mHospitalPhone.setText(hospitalPhone);
        mHospitalPhoneLayout.setVisibility(VISIBLE);
    }

    public void setHospitalAddress(String hospitalAddress) {
        mHospitalAddress.setText(hospitalAddress);
        mHospitalAddressLayout.setVisibility(VISIBLE);
    }

    public void setHospitalUrl(String hospitalUrl) {
        mHospitalUrl.setText(hospitalUrl);
        mHospitalUrlLayout.setVisibility(VISIBLE);
    }
}
