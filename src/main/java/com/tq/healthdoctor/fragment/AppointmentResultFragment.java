/*
 * Shows one appointment, passed in through the fragment arguments as a Serializable
 * AppointmentData under KEY_APPOINTMENT_DATA. Patient and booking fields go into an embedded
 * AppointmentItemView. The hospital address, phone and URL go into three separate TextViews, and
 * the title comes from a string resource instead of setTitle.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.AppointmentData;
import com.tq.healthdoctor.widget.AppointmentItemView;
import com.tq.healthdoctor.widget.TopBarFragment;

import roboguice.inject.InjectView;

public class AppointmentResultFragment extends TopBarFragment {

    /**
     * Argument key a caller must use with putSerializable when building this fragment's Bundle.
     */
    public static final String KEY_APPOINTMENT_DATA = "appointment_data";

    @InjectView(R.id.appointment_item)
    private AppointmentItemView mAppointmentItemView;
    @InjectView(R.id.hospitalAddress)
    private TextView mHospitalAddress;
    @InjectView(R.id.hospitalPhone)
    private TextView mHospitalPhone;
    @InjectView(R.id.hospitalUrl)
    private TextView mHospitalUrl;

    private AppointmentData mAppointmentData;

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null){
            mAppointmentData = (AppointmentData)bundle.getSerializable(KEY_APPOINTMENT_DATA);
        }

        // With no arguments, or no value under the key, the method returns before touching any
        // view, so the layout's own contents stay on screen.
        if (mAppointmentData == null){
            return;
        }

        mAppointmentItemView.setHospitalName(mAppointmentData.hospital);
        mAppointmentItemView.setName(mAppointmentData.userName);
        mAppointmentItemView.setAge(mAppointmentData.userAge);
        // Unlike the list rows, the sex value is shown exactly as received.
        mAppointmentItemView.setSex(mAppointmentData.userSex);
        mAppointmentItemView.setDepartment(mAppointmentData.department);
        mAppointmentItemView.setAppointmentNum(mAppointmentData.appointmentId);
        mAppointmentItemView.setPhone(mAppointmentData.userPhone);
        mAppointmentItemView.setAppointmentDate(mAppointmentData.date);

        mHospitalAddress.setText(mAppointmentData.hospitalAddr);
        mHospitalPhone.setText(mAppointmentData.hospitalPhone);
        mHospitalUrl.setText(mAppointmentData.hospitalUrl);
    }

    @Override
    public int getTitleRes() {
        return R.string.appointment_result_fragment_title;
    }
}
