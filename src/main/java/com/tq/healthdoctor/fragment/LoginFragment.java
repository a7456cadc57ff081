/*
 * Signs a user in with a phone number and password, or through QQ or WeChat, and on success
 * announces the login and closes itself. The account form validates its fields and calls login.
 * The register button opens a registration screen whose result comes back through onFragmentResult
 * and feeds the same login call. Both third-party flows first read the platform's user id,
 * nickname and avatar, register that id with a fixed password, and then call login with
 * isThirdParty set so the profile fields go along. login owns the progress dialog and holds back
 * the outcome for 1.5 seconds before reporting it.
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
import android.widget.CheckBox;
import android.widget.EditText;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tq.healthdoctor.Config;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.UserLoginChangedEvent;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.InputMethodUtil;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.StringUtils;
import com.tq.healthdoctor.utils.UserLogin;
import com.tq.healthdoctor.utils.UserRegister;
import com.tq.healthdoctor.widget.TopBarFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class LoginFragment extends TopBarFragment {

	private static final String TAG = "LoginFragment";
	private static final boolean DEBUG = false;

	/**
	 * Argument key for the back button. Only an explicit false hides the top bar's back button;
	 * missing arguments or a missing key leave it shown.
	 */
	public static final String KEY_SHOW_BACK_BOTTON = "show_back_button";

	@InjectView(R.id.account_number)
	private EditText mAccountNumber;
	@InjectView(R.id.passwd)
	private EditText mPasswd;
	@InjectView(R.id.remember_me)
	private CheckBox mRememberMe;
	@InjectView(R.id.login)
	private Button mLogin;
	/**
	 * Not injected: onViewCreated assigns the top bar's right button here and turns it into the
	 * entry to registration.
	 */
	private Button mRegister;
	@InjectView(R.id.forget_passwd)
	private View mForgetPasswd;
	@InjectView(R.id.thirdPartyLgoin)
	private View mThirdPartyLogin;
	@InjectView(R.id.qq_login)
	private View mQQLogin;
	@InjectView(R.id.wx_login)
	private View mWxLogin;

	/**
	 * Request code used when opening RegisterFragment. onFragmentResult does not compare it, so
	 * any OK result is handled as a finished registration.
	 */
	private static final int REQUEST_CODE_REGISTER = 0xFF;
	/**
	 * Created with the fragment; login uses it to post the delayed handling of the login outcome.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Created on the first QQ click and reused after that, because the profile callback reads the
	 * token and the open id from this same instance.
	 */
	private Tencent mTencent;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			if (!bundle.getBoolean(KEY_SHOW_BACK_BOTTON, true)) {
				getLeftImageButton().setVisibility(View.GONE);
			}
		}

		setTitle("登录");
		getRightButton().setVisibility(View.VISIBLE);
		getRightButton().setText("注册");
		mRegister = getRightButton();

		// Prefills the stored account only when the previous login was not a third-party one.
		if (!UserData.isThirdPartyLogin(getActivity())) {
			mAccountNumber.setText(UserData.getUserAccountNumber(getActivity()));
		}

		mLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order: account empty, phone format, password empty. The first
				// one that fails shows a toast, focuses its field and stops, so login starts only
				// when all three pass.
				if (TextUtils.isEmpty(mAccountNumber.getText())) {
					MyToast.show(getActivity(), "手机号不能为空");
					mAccountNumber.requestFocus();
					return;
				}
				if (!StringUtils.isVaildPhoneNumber(mAccountNumber.getText().toString())) {
					mAccountNumber.requestFocus();
					MyToast.show(getActivity(), "手机号不正确");
					return;
				}
				if (TextUtils.isEmpty(mPasswd.getText())) {
					MyToast.show(getActivity(), "密码不能为空");
					mPasswd.requestFocus();
					return;
				}
				login(mAccountNumber.getText().toString(), mPasswd.getText().toString(), false, null, null);
			}
		});

		mRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragmentForResult(RegisterFragment.class, null, REQUEST_CODE_REGISTER);
			}
		});

		mForgetPasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(ForgetPasswdFragment.class, null);
			}
		});

		//第三方登录
		if ("healthDoctor".equals("healthDoctor")) {
			initWxLogin();
			initQQLogin();
		} else {
			mThirdPartyLogin.setVisibility(View.GONE);
		}

	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Registration returns the new account and password in the result data. Both are written
		// into the form and used for an immediate login, so the user does not have to type them
		// again.
		if (resultCode == Activity.RESULT_OK) {
			String accountNumber = data.getStringExtra(RegisterFragment.KEY_ACCOUNT_NUMBER);
			String passwd = data.getStringExtra(RegisterFragment.KEY_PASSWORD);
			mAccountNumber.setText(accountNumber);
			mPasswd.setText(passwd);
			login(accountNumber, passwd, false, null, null);
		}
	}

	@Override
	public void onStop() {
		// Hides the soft keyboard before stopping so it does not stay open over the next screen.
		InputMethodUtil.hideInputMethodAnyway(getActivity(), getView());
		super.onStop();
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, runs UserLogin and handles the outcome in
	 * its listener. Only the third-party flows pass nickName and headerurl; the form and the
	 * registration result pass null for both.
	 */
	private void login(final String accountNumber, final String passwd, boolean isThirdParty, final String nickName,
			final String headerurl) {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage("登录中...");
		progressDialog.show();
		new UserLogin(getActivity()).start(accountNumber, passwd, isThirdParty, nickName, headerurl,
				new UserLogin.OnLoginListener() {
					@Override
					public void onLoginFinish(final boolean loginSuccess, final String resultMsg) {
						// The remember-me choice is stored only after a successful login, so a
						// failed attempt keeps the earlier setting.
						if (loginSuccess) {
							UserData.setUserRememberMeEnabled(getActivity(), mRememberMe.isChecked());
						}
						// The dialog stays up for 1500 ms after the result arrives. Then the
						// message is toasted and, on success, a login-changed event is posted,
						// RESULT_OK is set and the fragment is popped off the back stack.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								MyToast.show(getActivity(), resultMsg);
								if (loginSuccess) {
									UserLoginChangedEvent event = new UserLoginChangedEvent();
									event.isLogin = true;
									EventBus.getDefault().post(event);
									setResult(Activity.RESULT_OK, null);
									FragmentManagerUtil.goBack(getFragmentManager());
								}
							}
						}, 1500);
					}
				});
	}

	private void initQQLogin() {
		mQQLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTencent == null) {
					mTencent = Tencent.createInstance(Config.getQQApiId(getActivity()), getActivity());
				}
				IUiListener loginListener = new IUiListener() {
					@Override
					public void onComplete(Object response) {
						// After QQ authorization completes, a second request uses the session
						// token to fetch the profile.
						UserInfo info = new UserInfo(getActivity(), mTencent.getQQToken());
						info.getUserInfo(new IUiListener() {
							@Override
							public void onError(UiError e) {
								MyToast.show(getActivity(), e.errorMessage);
							}

							@Override
							public void onComplete(Object response) {
								JSONObject userInfo = (JSONObject) response;
								// The QQ open id serves as the account number. The nickname and
								// figureurl_qq_2 fields go with the login as profile data, and
								// optString yields an empty string when a field is absent.
								final String accountNumber = mTencent.getOpenId();
								final String nickName = userInfo.optString("nickname");
								final String headerurl = userInfo.optString("figureurl_qq_2");
								final UserRegister userRegister = new UserRegister(getActivity());
								final String passwd = "aaaaa";
								// Each QQ login first attempts registration with the same passwd
								// value that login later receives. Login goes ahead when
								// registration succeeds or reports result code 1; any other
								// failure shows a toast and stops.
								userRegister.start(accountNumber, passwd, true, new UserRegister.OnRegisterListener() {
									@Override
									public void onRegisterFinish(boolean registerSuccess, int resultCode, String resultMsg) {
										if (!registerSuccess && resultCode != 1) {
											MyToast.show(getActivity(), "登录失败");
											return;
										}
										login(accountNumber, passwd, true, nickName, headerurl);
									}
								});
							}

							@Override
							public void onCancel() {
							}
						});
					}

					@Override
					public void onError(UiError e) {
						MyToast.show(getActivity(), e.errorMessage);
					}

					@Override
					public void onCancel() {
					}
				};
				// Starts QQ authorization with the get_simple_userinfo scope; the outcome arrives
				// at loginListener.
				mTencent.login(getActivity(), "get_simple_userinfo", loginListener);
			}
		});
	}

	private void initWxLogin() {
		mWxLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks up the WeChat platform in ShareSDK; authorize drives the rest of the flow.
				Platform platform = ShareSDK.getPlatform(Wechat.NAME);
				authorize(platform);
			}
		});
	}

	/**
	 * Sets the listener before showUser so that the request's callbacks reach it. A completed
	 * request is reported with the ACTION_USER_INFOR action.
	 */
	private void authorize(Platform platform) {
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
				MyToast.show(getActivity(), "登录失败");
			}

			@Override
			public void onComplete(final Platform platform, int action, HashMap<String, Object> res) {
				// Only the user-info action leads on to registration and login; other completed
				// actions are ignored.
				if (action == Platform.ACTION_USER_INFOR) {
					// The register-then-login work is moved onto the UI thread because it shows
					// toasts and dialogs.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Account id, nickname and avatar come from the platform's stored user
							// data after authorization, following the QQ flow: register first,
							// then log in on success or result code 1.
							final String accountNumber = platform.getDb().getUserId();
							final String nickName = platform.getDb().getUserName();
							final String headerurl = platform.getDb().getUserIcon();
							final UserRegister userRegister = new UserRegister(getActivity());
							final String passwd = "aaaaa";
							userRegister.start(accountNumber, passwd, true, new UserRegister.OnRegisterListener() {
								@Override
								public void onRegisterFinish(boolean registerSuccess, int resultCode, String resultMsg) {
									if (!registerSuccess && resultCode != 1) {
										MyToast.show(getActivity(), "登录失败");
										return;
									}
									login(accountNumber, passwd, true, nickName, headerurl);
								}
							});
						}
					});
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
		// Applied before showUser so that the setting covers this request.
		platform.SSOSetting(false);
		platform.showUser(null);
	}
}
