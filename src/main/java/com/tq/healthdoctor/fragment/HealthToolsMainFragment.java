/*
 * Shows the health tools menu: a city label and entries that open messages, appointments and
 * nearby searches. The city comes from UserData when the view is created, and a fixed default is
 * saved if none is set. Picking a city opens CityListFragment for a result. onFragmentResult saves
 * the pick and posts CityChangedEvent, which this fragment also receives to refresh its label. The
 * EventBus registration spans onViewCreated to onDestroyView, matching the view's lifetime.
 */
package com.tq.healthdoctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tq.healthdoctor.BuildConfig;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.CityChangedEvent;
import com.tq.healthdoctor.widget.CityListFragment;
import com.tq.healthdoctor.widget.Fragment;
import com.tq.healthdoctor.widget.NearByFragment;

import de.greenrobot.event.EventBus;

import roboguice.inject.InjectView;

public class HealthToolsMainFragment extends Fragment {
    private static final String TAG = HealthToolsMainFragment.class.getSimpleName();
    private static final boolean DEBUG = BuildConfig.DEBUG;

    /**
     * These codes tell apart the two results handled in onFragmentResult, so they must stay
     * distinct.
     */
    private static final int REQUEST_CODE_SELECT_CITY = 0;
    private static final int REQUEST_CODE_LOGIN_APPOINTMENT = 1;

    @InjectView(R.id.city_name)
    private TextView mCityName;

    @InjectView(R.id.health_message)
    private View mHealthMsg;

    @InjectView(R.id.appointment)
    private View mAppointment;

    @InjectView(R.id.hospital)
    private View mHospital;

    @InjectView(R.id.store)
    private View mStore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_health_tools_main, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 未设置城市时使用默认城市
        String city = UserData.getCity(getActivity());
        if (city == null) {
            city = "厦门市";
            // Saving the default means later reads, here or elsewhere, return the same city
            // instead of null.
            UserData.setCity(getActivity(), city);
        }
        mCityName.setText(city);

        // Registered here and unregistered in onDestroyView, so events arrive only while mCityName
        // exists.
        EventBus.getDefault().register(this);
        initListener();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initListener() {
        mCityName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFragmentForResult(CityListFragment.class, null,
                        REQUEST_CODE_SELECT_CITY);
            }
        });

        mHealthMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startFragment(MessageMainFragment.class);
            }
        });

        mAppointment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A user who is not logged in is sent to login first; a successful login comes
                // back with REQUEST_CODE_LOGIN_APPOINTMENT, and onFragmentResult then opens the
                // appointment screen.
                if (UserData.isLogin(getActivity())) {
                    startFragment(AppointmentFragment.class);
                } else {
                    startFragmentForResult(LoginFragment.class, null, REQUEST_CODE_LOGIN_APPOINTMENT);
                }
            }
        });

        mHospital.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // NearByFragment reads its search keyword from this argument; the hospital and
                // store entries differ only in that value.
                Bundle args = new Bundle();
                args.putString(NearByFragment.SEARCH_KEY, "医院");
                startFragment(NearByFragment.class, args);
            }
        });

        mStore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putString(NearByFragment.SEARCH_KEY, "药店");
                startFragment(NearByFragment.class, args);
            }
        });
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the stored city and the current screen stay unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_CITY:
                    String province = data.getStringExtra(CityListFragment.KEY_PROVINCE);
                    String city = data.getStringExtra(CityListFragment.KEY_CITY);
                    UserData.setProvince(getActivity(), province);
                    UserData.setCity(getActivity(), city);

                    // The label is not set directly here; the event reaches onEventMainThread,
                    // which rereads the stored city, and any other subscriber is notified as well.
                    EventBus.getDefault().post(new CityChangedEvent());
                    break;
                case REQUEST_CODE_LOGIN_APPOINTMENT:
                    startFragment(AppointmentFragment.class);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * EventBus calls this by its method name on the main thread, so updating the TextView here is
     * allowed.
     */
    public void onEventMainThread(CityChangedEvent event) {
        mCityName.setText(UserData.getCity(getActivity()));
    }
}
