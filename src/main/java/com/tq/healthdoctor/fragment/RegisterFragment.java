/*
 * Runs phone registration in three server steps. It fetches an image captcha, then requests an SMS
 * code by sending the phone number with the captcha's file name and the typed answer, then
 * registers through UserRegister with the SMS code and password. A successful code request starts
 * a 60-second countdown on the code button, driven by mHandler and mTimerRunnable. A successful
 * registration hands the account number and password back to the calling fragment as a result
 * before going back.
 */
package com.tq.healthdoctor.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.tq.healthdoctor.data.VerifyImageData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.AppUtils;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.StringUtils;
import com.tq.healthdoctor.utils.UserRegister;
import com.tq.healthdoctor.widget.TopBarFragment;

import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 注册
 * 
 */
public class RegisterFragment extends TopBarFragment {

	/**
	 * Result extra keys under which the credentials are returned after a successful registration.
	 */
	public static final String KEY_ACCOUNT_NUMBER = "account_number";
	public static final String KEY_PASSWORD = "passwd";
	/**
	 * Countdown length in seconds before another SMS code can be requested.
	 */
	private static final int TIME_DURATION = 60;

	@InjectView(R.id.account_number)
	private EditText mAccountNumber;

	@InjectView(R.id.verify_code)
	private EditText mVerifyCode;

	@InjectView(R.id.passwd)
	private EditText mPasswd;

	@InjectView(R.id.passwd２)
	private EditText mPasswd2;

	@InjectView(R.id.get_verify_code)
	private Button mGetVerifyCode;

	@InjectView(R.id.register)
	private Button mRegister;

	@InjectView(R.id.verify_image)
	private ImageView mVerifyImage;
    @InjectView(R.id.verify_image_text)
    private EditText mVerifyImageText;

	/**
	 * Replaced by each successful getVerifyImage call and null until the first one succeeds; its
	 * file name tells the server which captcha the typed text answers.
	 */
	private VerifyImageData mVerifyImageData;

	/**
	 * Captcha images are cached only in memory, not on disk.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisc(false)
	.considerExifParams(true)
	.displayer(new FadeInBitmapDisplayer(200)).build();

	private UserRegister mUserRegister;
	private Handler mHandler = new Handler();
	private int mTimeCount = TIME_DURATION;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_register, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("注册");
		setGetVerifyCode();
		setRegister();
		mVerifyImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getVerifyImage();
			}
		});
		getVerifyImage();
	}

	@Override
	public void onDestroyView() {
		// Cancels an in-flight registration so its listener does not run after the view is gone;
		// stopTimer likewise removes any pending countdown tick.
		if(mUserRegister != null) {
			mUserRegister.cancle();
		}
		stopTimer();
		super.onDestroyView();
	}

	/**
	 * 设置点击获取验证码事件
	 */
	private void setGetVerifyCode() {
		mGetVerifyCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) { // 判断图形验证码是否为空
				String verifyImageCode = mVerifyImageText.getText().toString().trim();
				if (TextUtils.isEmpty(verifyImageCode)) {
					mVerifyImageText.requestFocus();
					MyToast.show(getActivity(), "图像验证码不能为空");
					return;
				}

				String accountNumber = mAccountNumber.getText().toString();
				if (TextUtils.isEmpty(accountNumber)) {
					mAccountNumber.requestFocus();
					MyToast.show(getActivity(), "手机号不能为空");
					return;
				}
				// 判断手机号是否有效
				if (!StringUtils.isVaildPhoneNumber(accountNumber)) {
					mAccountNumber.requestFocus();
					MyToast.show(getActivity(), "手机号不正确");
					return;
				}
				// 图形验证码尚未加载成功时重新加载
				if (mVerifyImageData == null) {
					getVerifyImage();
					return;
				}
				// 获取验证码
				mGetVerifyCode.setEnabled(false);
				RequestParams params = new RequestParams();
				params.put("cmdid", CmdIds.GET_VERIFY_CODE);
				params.put("phonenum", accountNumber);
				params.put("checkname", mVerifyImageData.file);
				params.put("checkcode", verifyImageCode);
				HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
					@Override
					public void onSuccess(String message, JSONObject response) {
						MyToast.show(getActivity(), "验证码发送成功");
						startTimer();
					}

					@Override
					public void onFailure(int statusCode, String message,
										  JSONObject response) {
						MyToast.show(getActivity(), message);
						mGetVerifyCode.setEnabled(true);
					}
				});
            }
		});
	}

	/**
	 * 设置点击注册事件
	 */
	private void setRegister() {
		mRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String accountNumber = mAccountNumber.getText().toString();
				String verifyCode = mVerifyCode.getText().toString();
				final String passwd = mPasswd.getText().toString();
				String passwd2 = mPasswd2.getText().toString();
				if (TextUtils.isEmpty(accountNumber)) {
					mAccountNumber.requestFocus();
					MyToast.show(getActivity(), "手机号不能为空");
					return;
				}
				if (!StringUtils.isVaildPhoneNumber(accountNumber)) {
					mAccountNumber.requestFocus();
					MyToast.show(getActivity(), "手机号不正确");
					return;
				}
				if (TextUtils.isEmpty(verifyCode)) {
					mVerifyCode.requestFocus();
					MyToast.show(getActivity(), "验证码不能为空");
					return;
				}
				if (TextUtils.isEmpty(passwd)) {
					mPasswd.requestFocus();
					MyToast.show(getActivity(), "密码不能为空");
					return;
				}
				if (TextUtils.isEmpty(passwd2)) {
					mPasswd2.requestFocus();
					MyToast.show(getActivity(), "密码不能为空");
					return;
				}
				// Checked only after both password fields are non-empty, so a mismatch is the last
				// error reported.
				if (!passwd.equals(passwd2)) {
					MyToast.show(getActivity(), "填写的密码不相同");
					return;
				}
				// 注册
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				// Non-cancelable, so it stays up until onRegisterFinish dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setMessage("注册中...");
				progressDialog.show();
				// Kept in a field so onDestroyView can cancel it.
				mUserRegister = new UserRegister(getActivity());
				mUserRegister.start(accountNumber, passwd, false, verifyCode,
						new UserRegister.OnRegisterListener() {
							@Override
							public void onRegisterFinish(boolean successed, int statusCode, String message) {
								progressDialog.dismiss();
								MyToast.show(getActivity(), message);
								if (successed) {
									Intent intent = new Intent();
									intent.putExtra(KEY_ACCOUNT_NUMBER,
											accountNumber);
									intent.putExtra(KEY_PASSWORD, passwd);
									setResult(Activity.RESULT_OK, intent);
									FragmentManagerUtil.goBack(getFragmentManager());
								}
							}
						});
			}
		});
	}

	/**
	 * 启动定时器
	 */
	private void startTimer() {
		// Example: the label shows 60, the first tick a second later shows 59, and the tick that
		// brings the count to 0 re-enables the button, so it stays disabled for about 60 seconds.
		mTimeCount = TIME_DURATION;
		mGetVerifyCode.setEnabled(false);
		mGetVerifyCode.setText("重新获取" + mTimeCount);
		mHandler.postDelayed(mTimerRunnable, 1000);
	}

	/**
	 * 停止定时器
	 */
	private void stopTimer() {
		mHandler.removeCallbacks(mTimerRunnable);
		mGetVerifyCode.setEnabled(true);
		mGetVerifyCode.setText("获取验证码");
	}

	/**
	 * 定时器
	 */
	private Runnable mTimerRunnable = new Runnable() {

		@Override
		public void run() {
			mTimeCount--;
			// Each tick reschedules itself only while time remains, so the chain ends by itself at
			// zero; stopTimer can remove a pending tick earlier.
			if (mTimeCount <= 0) {
				mGetVerifyCode.setEnabled(true);
				mGetVerifyCode.setText("获取验证码");
			} else {
				mGetVerifyCode.setText("重新获取" + mTimeCount);
				mHandler.postDelayed(mTimerRunnable, 1000);
			}
		}
	};

	/**
	 * Requests a new captcha tied to this device's token; it is called on view creation, on
	 * tapping the image, and when a code is requested before any captcha has loaded.
	 */
	private void getVerifyImage() {
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.GET_VERIFY_IMAGE);
		params.put("devicetoken", AppUtils.getDeviceToken(getContext()));
		HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String message, JSONObject response) {
				Gson gson = new Gson();
				mVerifyImageData = gson.fromJson(response.toString(), VerifyImageData.class);
				// The image URL joins the returned path and file name and appends ".png"; for
				// example, path "a/" and file "b" give "a/b.png".
				String url = mVerifyImageData.path + mVerifyImageData.file + ".png";
				ImageLoader.getInstance().displayImage(url, mVerifyImage, mOptions);
			}

			@Override
			public void onFailure(int statusCode, String message,
					JSONObject response) {
				// On failure mVerifyImageData keeps its previous value, which is null if no
				// captcha has loaded yet.
				MyToast.show(getActivity(), message);
			}
		});
	}
}
