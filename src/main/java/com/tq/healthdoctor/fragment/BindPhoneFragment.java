/*
 * Binds a phone number to the current user in two network steps, guarded by an image captcha. On
 * open, and whenever the captcha image is tapped, getVerifyImage fetches the captcha details,
 * keeps them in mVerifyImageData and loads the picture from their path and file name. Requesting a
 * verification code sends the typed captcha text along with that file name. On success it starts a
 * 60-tick countdown on mHandler that keeps the request button disabled. Binding then posts the
 * phone and code; when that succeeds it adds 50 points, stores the phone, sets RESULT_OK and
 * leaves the fragment.
 */
package com.tq.healthdoctor.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.data.VerifyImageData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.AppUtils;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.StringUtils;
import com.tq.healthdoctor.widget.TopBarFragment;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class BindPhoneFragment extends TopBarFragment {

    /**
     * Countdown length, in one-second ticks, before the code button is enabled again.
     */
    private static final int TIME_DURATION = 60;

    @InjectView(R.id.verify_image)
    private ImageView mVerifyImage;
    @InjectView(R.id.verify_image_text)
    private EditText mVerifyImageText;
    @InjectView(R.id.account_number)
    private EditText mAccountNumber;
    @InjectView(R.id.get_verify_code)
    private Button mGetVerifyCode;
    @InjectView(R.id.verify_code)
    private EditText mVerifyCode;
    @InjectView(R.id.bind_phone)
    private Button mBindPhone;

    /**
     * Null until the first captcha response arrives and replaced on every successful reload, so
     * the file name sent with a code request matches the last captcha response received.
     */
    private VerifyImageData mVerifyImageData;
    /**
     * Captcha images are cached in memory only, not on disk, and fade in over 200 ms.
     */
    private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(false)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(200))
            .build();

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bind_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("绑定手机号");
        setGetVerifyCode();
        setBindPhone();
        mVerifyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerifyImage();
            }
        });
        getVerifyImage();
    }

    @Override
    public void onDestroyView() {
        stopTimer();
        super.onDestroyView();
    }

    private void setGetVerifyCode(){
        mGetVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the captcha text is trimmed; the phone number is checked as typed.
                String imageText = mVerifyImageText.getText().toString().trim();
                if (TextUtils.isEmpty(imageText)){
                    mVerifyImageText.requestFocus();
                    MyToast.show(getActivity(), "图像验证码不能为空");
                    return;
                }

                String phone = mAccountNumber.getText().toString();
                if (TextUtils.isEmpty(phone)){
                    mAccountNumber.requestFocus();
                    MyToast.show(getActivity(), "手机号不能为空");
                    return;
                }
                if (!StringUtils.isVaildPhoneNumber(phone)){
                    mAccountNumber.requestFocus();
                    MyToast.show(getActivity(), "手机号不正确");
                    return;
                }
                // the image captcha has not been loaded yet, so fetch it again
                if (mVerifyImageData == null){
                    getVerifyImage();
                    return;
                }

                // Disabled before posting so repeated taps cannot send duplicate requests; the
                // failure callback enables it again, and on success the countdown takes over.
                mGetVerifyCode.setEnabled(false);
                RequestParams requestParams = new RequestParams();
                requestParams.put("cmdid", CmdIds.GET_VERIFY_CODE);
                requestParams.put("phonenum", phone);
                // The captcha is identified by its file name from mVerifyImageData, which is why a
                // code cannot be requested before one has loaded.
                requestParams.put("checkname", mVerifyImageData.file);
                requestParams.put("checkcode", imageText);
                HttpClient.post(getActivity(), requestParams, new MyJsonResponseHandler() {
                    @Override
                    public void onSuccess(String content, JSONObject data) {
                        MyToast.show(getActivity(), "验证码发送成功");
                        startTimer();
                    }

                    @Override
                    public void onFailure(int error_code, String error_message, JSONObject data) {
                        MyToast.show(getActivity(), error_message);
                        mGetVerifyCode.setEnabled(true);
                    }
                });
            }
        });
    }

    private void setBindPhone(){
        mBindPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bind step checks the phone again and requires the code; the captcha is
                // needed only for the earlier code request.
                final String phone = mAccountNumber.getText().toString();
                String verifyCode = mVerifyCode.getText().toString();
                if (TextUtils.isEmpty(phone)){
                    mAccountNumber.requestFocus();
                    MyToast.show(getActivity(), "手机号不能为空");
                    return;
                }
                if (!StringUtils.isVaildPhoneNumber(phone)){
                    mAccountNumber.requestFocus();
                    MyToast.show(getActivity(), "手机号不正确");
                    return;
                }
                if (TextUtils.isEmpty(verifyCode)){
                    mVerifyCode.requestFocus();
                    MyToast.show(getActivity(), "验证码不能为空");
                    return;
                }

                // The non-cancelable dialog stays up, blocking further taps, until one of the
                // callbacks dismisses it.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
                progressDialog.setMessage("正在绑定...");
                progressDialog.show();

                RequestParams requestParams = new RequestParams();
                requestParams.put("cmdid", CmdIds.BIND_PHONE);
                requestParams.put("userid", UserData.getUserId(getActivity()));
                requestParams.put("phone", phone);
                requestParams.put("validcode", verifyCode);
                HttpClient.post(getActivity(), requestParams, new MyJsonResponseHandler() {
                    @Override
                    public void onSuccess(String content, JSONObject data) {
                        progressDialog.dismiss();
                        MyToast.show(getActivity(), "绑定成功");

                        // Local user data changes only after the server confirms the binding; on
                        // failure nothing is stored and the form stays open for another try.
                        UserData.addPoints(getActivity(), 50);
                        UserData.setPhone(getActivity(), phone);
                        setResult(Activity.RESULT_OK, null);
                        FragmentManagerUtil.goBack(getFragmentManager());
                    }

                    @Override
                    public void onFailure(int error_code, String error_message, JSONObject data) {
                        progressDialog.dismiss();
                        MyToast.show(getActivity(), error_message);
                    }
                });
            }
        });
    }

    private Handler mHandler = new Handler();
    private int mTimeCount = TIME_DURATION;
    /**
     * Each tick lowers mTimeCount by one and reposts itself one second later until the count
     * reaches 0: 60 becomes 59 after the first second, and the button is enabled again after the
     * 60th tick.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mTimeCount--;
            if (mTimeCount <= 0){
                mGetVerifyCode.setEnabled(true);
                mGetVerifyCode.setText("获取验证码");
            }else{
                mGetVerifyCode.setText("重新获取" + mTimeCount);
                mHandler.postDelayed(mTimerRunnable, 1000);
            }
        }
    };

    private void startTimer(){
        // Resetting the count here lets each new countdown start from the full duration.
        mTimeCount = TIME_DURATION;
        mGetVerifyCode.setEnabled(false);
        mGetVerifyCode.setText("重新获取" + mTimeCount);
        mHandler.postDelayed(mTimerRunnable, 1000);
    }

    private void stopTimer(){
        // Removing the pending tick in onDestroyView keeps the runnable from updating the button
        // after the view is gone; the button is also reset to its idle label.
        mHandler.removeCallbacks(mTimerRunnable);
        mGetVerifyCode.setEnabled(true);
        mGetVerifyCode.setText("获取验证码");
    }

    private void getVerifyImage(){
        RequestParams requestParams = new RequestParams();
        requestParams.put("cmdid", CmdIds.GET_VERIFY_IMAGE);
        requestParams.put("devicetoken", AppUtils.getDeviceToken(getContext()));
        HttpClient.post(getActivity(), requestParams, new MyJsonResponseHandler() {
            @Override
            public void onSuccess(String content, JSONObject data) {
                // The whole response data object is mapped onto VerifyImageData with Gson; only
                // its path and file fields are used here.
                mVerifyImageData = new Gson().fromJson(data.toString(), VerifyImageData.class);
                String imageUrl = mVerifyImageData.path + mVerifyImageData.file + ".png";
                ImageLoader.getInstance().displayImage(imageUrl, mVerifyImage, mOptions);
            }

            @Override
            public void onFailure(int error_code, String error_message, JSONObject data) {
                // A failed load leaves any earlier mVerifyImageData in place, and tapping the
                // image tries again.
                MyToast.show(getActivity(), error_message);
            }
        });
    }
}
