/*
 * Runs the app's home screen: a grid of entry tiles, a city selector in the top bar's right
 * button, and a badge counting new responses to the user's questions. onResume fetches the URLs
 * for the three web-page tiles and starts a badge poll that repeats every 30 seconds through
 * mHandler while the view exists. Taps on the history tile by logged-out users, and picks from the
 * city list, come back through onFragmentResult by request code. A city change is stored in
 * UserData and broadcast as CityChangedEvent. This fragment receives that event too and updates
 * the button text from it.
 */
package com.tq.healthdoctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.AppInfoResponse;
import com.tq.healthdoctor.data.QuestionResponse;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.CityChangedEvent;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.widget.CityListFragment;
import com.tq.healthdoctor.widget.NearByFragment;
import com.tq.healthdoctor.widget.TopBarFragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ConsultDoctorMainFragment extends TopBarFragment {
    private static final String TAG = "ConsultDoctorMainFragment";
    private static final boolean DEBUG = false;
    /**
     * Request codes used with startFragmentForResult, matched in onFragmentResult to decide where
     * to go after a returned result.
     */
    private static final int REQUEST_CODE_SELECT_CITY = 0;
    private static final int REQUEST_CODE_LOGIN_CONSULT_HISTORY = 1;
    private static final int REQUEST_CODE_LOGIN_CONSULT_DOCTOR = 2;
    private static final int REQUEST_CODE_BIND_PHONE = 3;
    /**
     * Badge poll interval in milliseconds, 30 seconds, used both when the user is logged out and
     * after each answer.
     */
    private static final long REQUEST_RESPONSE_DURATION = 30*1000;
    
    @InjectView(R.id.consult_doctor)
    private View mConsultDoctor;
    @InjectView(R.id.consult_history)
    private View mConsultHistory;
    @InjectView(R.id.jibingku)
    private View mJiBingKu;
    @InjectView(R.id.find_medicine)
    private View mFineMedicine;
    @InjectView(R.id.inspect_result)
    private View mInspectResult;
    @InjectView(R.id.hospital)
    private View mHospital;
    @InjectView(R.id.store)
    private View mStore;
    @InjectView(R.id.new_response_num)
    private TextView mNewResponseNum;
    /**
     * Points to the top bar's right button rather than an injected view; it is set in
     * onViewCreated before initListener uses it.
     */
    private Button mCityName;
    
    /**
     * Filled by requestAppInfo on each resume; a failed request leaves the values from the last
     * success.
     */
    private String mJbkUrl = "";
    private String mFindMedicineUrl = "";
    private String mInspectResultUrl = "";
    private Handler mHandler = new Handler();
    private Runnable mRequestResponseNumRunnable = new Runnable() {
        @Override
        public void run() {
            requestReponseNum();
        }
    };

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_main, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(R.string.app_name);
        getLeftImageButton().setVisibility(View.GONE);
        getRightButton().setVisibility(View.VISIBLE);
        getRightButton().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
        mCityName = getRightButton();

        EventBus.getDefault().register(this);
        String city = UserData.getCity(getActivity());
        // The first launch has no stored city, so a fixed default is both shown and saved, and
        // later screens read the same value.
        if (city == null) {
            city = "厦门市";
            UserData.setCity(getActivity(), "厦门市");
        }
        mCityName.setText(city);
        initListener();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        requestAppInfo();
        
        // Removing before posting keeps a single polling chain when the fragment resumes again
        // while a run is still queued.
        mHandler.removeCallbacks(mRequestResponseNumRunnable);
        mHandler.post(mRequestResponseNumRunnable);
    }
    
    private void requestAppInfo() {
        RequestParams params = new RequestParams();
        params.put("cmdid", CmdIds.APP_INFO);
        HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
            @Override
            public void onSuccess(String response, JSONObject rootJson) {
                Gson gson = new Gson();
                AppInfoResponse appInfoResponse = gson.fromJson(rootJson.toString(), AppInfoResponse.class);
                mJbkUrl = appInfoResponse.jbkurl;
                mFindMedicineUrl = appInfoResponse.dzxyurl;
                mInspectResultUrl = appInfoResponse.jcjgurl;
            }

            @Override
            public void onFailure(int errorcode, String errorMsg, JSONObject rootJson) {
            }
        });
    }
    
    private void requestReponseNum() {
        // A poll answered after the view is gone ends the chain; onResume starts it again.
        if (getView() == null) {
            return;
        }
        // Logged-out users send no request; the check repeats every 30 seconds, so the badge
        // starts updating soon after login.
        if (!UserData.isLogin(getActivity())) {
            mHandler.removeCallbacks(mRequestResponseNumRunnable);
            mHandler.postDelayed(mRequestResponseNumRunnable, REQUEST_RESPONSE_DURATION);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("cmdid", CmdIds.QUESTION_RESPONSE);
        params.put("userid", UserData.getUserId(getActivity()));
        HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
            @Override
            public void onSuccess(String response, JSONObject rootJson) {
                Gson gson = new Gson();
                QuestionResponse questionResponse = gson.fromJson(rootJson.toString(), QuestionResponse.class);
                // A positive count is shown as text, for example 3 shows "3"; zero or less hides
                // the badge.
                if (questionResponse.updatenum > 0) {
                    mNewResponseNum.setText(String.valueOf(questionResponse.updatenum));
                    mNewResponseNum.setVisibility(View.VISIBLE);
                } else {
                    mNewResponseNum.setVisibility(View.GONE);
                }
                
                // Each outcome, success or failure, removes and then reposts, so at most one run
                // is ever pending.
                mHandler.removeCallbacks(mRequestResponseNumRunnable);
                mHandler.postDelayed(mRequestResponseNumRunnable, REQUEST_RESPONSE_DURATION);
            }

            @Override
            public void onFailure(int errorcode, String errorMsg, JSONObject rootJson) {
                mHandler.removeCallbacks(mRequestResponseNumRunnable);
                mHandler.postDelayed(mRequestResponseNumRunnable, REQUEST_RESPONSE_DURATION);
            }
        });
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Stops the queued run; a request already in flight ends the chain through the getView
        // check in requestReponseNum.
        mHandler.removeCallbacks(mRequestResponseNumRunnable);
        super.onDestroyView();
    }

    private void initListener() {
        mCityName.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The chosen city comes back in onFragmentResult under REQUEST_CODE_SELECT_CITY.
                startFragmentForResult(CityListFragment.class, null, REQUEST_CODE_SELECT_CITY);
            }
        });
        mConsultDoctor.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                gotoDepartmentsFragment();
            }
        });
        mConsultHistory.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Logged-out users go to login first; a successful login then opens the history.
                if (!UserData.isLogin(getActivity())) {
                    startFragmentForResult(LoginFragment.class, null, REQUEST_CODE_LOGIN_CONSULT_HISTORY);
                    return;
                }
                startFragment(MyConsultHistoryFragment.class);
            }
        });
        mJiBingKu.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WebViewFragment.KEY_TITLE, "疾病库");
                bundle.putString(WebViewFragment.KEY_URL, mJbkUrl);
                startFragment(WebViewFragment.class, bundle);
            }
        });
        mFineMedicine.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WebViewFragment.KEY_TITLE, "对症找药");
                bundle.putString(WebViewFragment.KEY_URL, mFindMedicineUrl);
                startFragment(WebViewFragment.class, bundle);
            }
        });
        mInspectResult.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(WebViewFragment.KEY_TITLE, "检查结果");
                bundle.putString(WebViewFragment.KEY_URL, mInspectResultUrl);
                startFragment(WebViewFragment.class, bundle);
            }
        });
        mHospital.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(NearByFragment.SEARCH_KEY, "医院");
                startFragment(NearByFragment.class, bundle);
            }
        });
        mStore.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(NearByFragment.SEARCH_KEY, "药店");
                startFragment(NearByFragment.class, bundle);
            }
        });
    }
    
    private void gotoDepartmentsFragment() {
        // Opens a new DepartmentsFragment instance on each call, through the fragment manager
        // rather than startFragment.
        FragmentManagerUtil.gotoFragment(getFragmentManager(), new DepartmentsFragment());
    }
    
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so backing out of login or the city list leaves
        // the user on this screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_CITY) {
                // For this request code, data must carry both extras; the city is saved before the
                // event is posted so receivers read the new value.
                String province = data.getStringExtra(CityListFragment.KEY_PROVINCE);
                String city = data.getStringExtra(CityListFragment.KEY_CITY);
                UserData.setProvince(getActivity(), province);
                UserData.setCity(getActivity(), city);
                EventBus.getDefault().post(new CityChangedEvent());
                gotoDepartmentsFragment();
            } else if (requestCode == REQUEST_CODE_BIND_PHONE) {
                gotoDepartmentsFragment();
            } else if (requestCode == REQUEST_CODE_LOGIN_CONSULT_DOCTOR) {
                gotoDepartmentsFragment();
            } else if (requestCode == REQUEST_CODE_LOGIN_CONSULT_HISTORY) {
                startFragment(MyConsultHistoryFragment.class);
            }
        }
    }
    
    public void onEventMainThread(CityChangedEvent event) {
        // Reads the city back from UserData instead of the event, which carries no fields, so it
        // shows whatever was stored last.
        mCityName.setText(UserData.getCity(getActivity()));
    }
}
