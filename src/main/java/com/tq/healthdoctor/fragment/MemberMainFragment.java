/*
 * Shows the user's own profile page: avatar, display name, bound phone and points, plus entries
 * for consult history, password change, update check, the about page and logout. The fragment
 * registers with EventBus when its view is created, so point changes show up live, and it
 * unregisters when the view is destroyed. While resumed it polls the server every 30 seconds for
 * the number of new answers and shows that count as a badge; onPause stops the loop and onResume
 * restarts it. The update check compares the installed version name with the server's latest one
 * and offers to open the download link.
 */
package com.tq.healthdoctor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.QuestionResponse;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.CityChangedEvent;
import com.tq.healthdoctor.eventtype.UserPointChangedEvent;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.UserLogout;
import com.tq.healthdoctor.widget.CityListFragment;
import com.tq.healthdoctor.widget.TopBarFragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class MemberMainFragment extends TopBarFragment {

	/**
	 * Delay between polls for new answers: 30 * 1000 = 30,000 ms.
	 */
	private static final long REQUEST_RESPONSE_DURATION = 30 * 1000L;

	@InjectView(R.id.header_image)
	private ImageView mHeaderImage;
	@InjectView(R.id.bind_phone)
	private TextView mBindPhone;
	@InjectView(R.id.name)
	private TextView mName;
	@InjectView(R.id.points)
	private TextView mPoints;
	@InjectView(R.id.point_rule)
	private View mPointRule;

	@InjectView(R.id.check_update)
	private View mCheckUpdate;
	@InjectView(R.id.about)
	private View mAbout;
	@InjectView(R.id.consult_history)
	private View mConsultHistory;
	@InjectView(R.id.new_response_num)
	private TextView mNewResponseNum;

	@InjectView(R.id.logout)
	private View mLogout;
	@InjectView(R.id.change_passwd)
	private View mChangePasswd;

	private String mVersionName;

	private Handler mHandler = new Handler();

	/**
	 * Shared avatar options. The default portrait stands in for an empty URL or a failed load;
	 * images are cached in memory and on disk and fade in over 200 ms.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_user_head_portrait).showImageOnFail(R.drawable.default_user_head_portrait)
			.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(200)).build();

	/**
	 * Argument key. When it is true and no phone is bound, the first onResume opens the bind-phone
	 * screen.
	 */
	public static final String KEY_CHECK_PHONE_BIND = "check_phone_bind";

	/**
	 * Makes the bind-phone prompt requested by the argument fire at most once per fragment
	 * instance rather than on every resume.
	 */
	private boolean mIsFirstIn = true;

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_member_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setTitle("我");
		getLeftImageButton().setVisibility(View.GONE);

		ImageLoader.getInstance().displayImage(UserData.getUserHeaderUrl(getActivity()), mHeaderImage, mOptions);

		// The display name falls back from nickname to account number to phone. If all three are
		// empty, the last value is shown as it is.
		String name = UserData.getUserNickName(getActivity());
		if (TextUtils.isEmpty(name)) {
			name = UserData.getUserAccountNumber(getActivity());
		}
		if (TextUtils.isEmpty(name)) {
			name = UserData.getPhone(getActivity());
		}
		mName.setText(name);

		setBindPhoneClickListener();

		// Paired with the unregister in onDestroyView; onEventMainThread receives point updates on
		// the main thread.
		EventBus.getDefault().register(this);
		// Initial points come from storage; later changes arrive through UserPointChangedEvent.
		mPoints.setText("我的积分   " + String.valueOf(UserData.getPoints(getActivity())));

		mPointRule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(PointRuleFragment.class);
			}
		});

		mConsultHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user who is not logged in is sent to the login screen instead of the history.
				if (!UserData.isLogin(getActivity())) {
					startFragment(LoginFragment.class);
					return;
				}
				startFragment(MyConsultHistoryFragment.class);
			}
		});

		mLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("注销中...");
				progressDialog.show();
				// Whatever the result, the dialog is dismissed and the result message is toasted;
				// this listener makes no other change to the page.
				UserLogout logout = new UserLogout(getActivity());
				logout.start(new UserLogout.OnLogoutListener() {
					@Override
					public void onLogoutFinish(boolean logoutSuccess, String resultMsg) {
						progressDialog.dismiss();
						MyToast.show(getActivity(), resultMsg);
					}
				});
			}
		});

		mChangePasswd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(ChangedPasswdFragment.class);
			}
		});

		mCheckUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkNewVersion();
			}
		});
		mAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(WebViewFragment.KEY_TITLE, "关于我们");
				bundle.putString(WebViewFragment.KEY_URL, HttpClient.getUrl("/app/about.html"));
				startFragment(WebViewFragment.class, bundle);
			}
		});
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Handles a city picked in CityListFragment: stores the province and city, then posts
		// CityChangedEvent for other listeners. requestCode is not checked.
		if (resultCode == Activity.RESULT_OK) {
			String province = data.getStringExtra(CityListFragment.KEY_PROVINCE);
			String city = data.getStringExtra(CityListFragment.KEY_CITY);
			UserData.setProvince(getActivity(), province);
			UserData.setCity(getActivity(), city);
			EventBus.getDefault().post(new CityChangedEvent());
		}
	}

	public void onEventMainThread(UserPointChangedEvent event) {
		mPoints.setText("我的积分   " + String.valueOf(event.points));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The binding state is read again on every resume, so returning from BindPhoneFragment
		// shows the new number. The row is enabled only while no phone is bound.
		String phone = UserData.getPhone(getActivity());
		if (TextUtils.isEmpty(phone)) {
			mBindPhone.setText("手机号：未绑定");
			mBindPhone.setEnabled(true);

			if (mIsFirstIn) {
				mIsFirstIn = false;
				Bundle bundle = getArguments();
				if (bundle != null && bundle.getBoolean(KEY_CHECK_PHONE_BIND)) {
					startFragment(BindPhoneFragment.class);
				}
			}
		} else {
			mBindPhone.setText("手机号：" + phone);
			mBindPhone.setEnabled(false);
		}

		// Removing the callback before posting keeps a resume from starting a second poll chain.
		// The first poll runs right away instead of after 30 s.
		mHandler.removeCallbacks(mRequestResponseNumRunnable);
		mHandler.post(mRequestResponseNumRunnable);
	}

	@Override
	public void onPause() {
		// Cancels the scheduled poll. A request already in flight ends the chain through the
		// isResumed check when its reply schedules the next run.
		mHandler.removeCallbacks(mRequestResponseNumRunnable);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Cancels outstanding requests through HttpClient and stops event delivery before the
		// views are released.
		HttpClient.cancleRequests(getActivity());
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	private void checkNewVersion() {
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在检查新版本...");
		progressDialog.show();

		// If the package info cannot be read, the dialog is closed and no request is sent.
		try {
			mVersionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			progressDialog.dismiss();
			return;
		}
		RequestParams params = new RequestParams();
		// Sends app type 1 and the installed version name. The reply must carry latestver and
		// latesturl; if either is missing, the JSONException is only logged, after the dialog has
		// already been dismissed.
		params.put("cmdid", CmdIds.CHECK_NEW_VERSION);
		params.put("apptype", "1");
		params.put("appver", mVersionName);
		HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(final String content, JSONObject result) {
				progressDialog.dismiss();
				try {
					final String latestver = result.getString("latestver");
					final String latesturl = result.getString("latesturl");
					// Only a strictly newer server version opens the update dialog; an equal or
					// older one shows the up-to-date toast. Example: installed 1.2 against latest
					// 1.10 compares 1 with 1, then 2 with 10, returns -1 and opens the dialog.
					if (compareVersion(mVersionName, latestver) < 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("更新").setMessage("发现新版本：" + latestver);
						builder.setCancelable(false);
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						// Opens latesturl in whatever app handles ACTION_VIEW; if no app can, a
						// toast reports it.
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(latesturl));
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
									MyToast.show(getActivity(), "无法打开浏览器！");
								}
							}
						});
						builder.create().show();
					} else {
						Toast.makeText(getActivity(), "当前版本是最新的", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, String errMsg, JSONObject errMsgJsonObj) {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9; a missing part
	 * counts as 0.
	 */
	private static int compareVersion(String version, String other) {
		// Every part must be a plain integer, since Integer.parseInt throws on anything else.
		// Example: 2.0 against 2.0.1 loops three times; the third step compares the missing part,
		// taken as 0, with 1 and returns -1.
		String[] parts = version.split("\\."), otherParts = other.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
			int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
			if (part != otherPart) {
				return part < otherPart ? -1 : 1;
			}
		}
		return 0;
	}

	private void setBindPhoneClickListener() {
		mBindPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFragment(BindPhoneFragment.class);
			}
		});
	}

	/**
	 * A single Runnable instance, so removeCallbacks can find and drop the pending poll.
	 */
	private Runnable mRequestResponseNumRunnable = new Runnable() {
		@Override
		public void run() {
			requestReponseNum();
		}
	};

	private void requestReponseNum() {
		// A poll answered after onPause ends the chain; onResume starts it again.
		if (!isResumed()) {
			return;
		}
		// While logged out, no request is sent, but the loop keeps ticking every 30 s, so polling
		// starts after login without waiting for a resume.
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
			public void onSuccess(String content, JSONObject result) {
				// An updatenum above zero shows the badge with that count; zero or less hides it.
				QuestionResponse questionResponse = new Gson().fromJson(result.toString(), QuestionResponse.class);
				if (questionResponse.updatenum > 0) {
					mNewResponseNum.setText(String.valueOf(questionResponse.updatenum));
					mNewResponseNum.setVisibility(View.VISIBLE);
				} else {
					mNewResponseNum.setVisibility(View.GONE);
				}
				// Each reply, success or failure, schedules exactly one next poll, which keeps the
				// chain running at 30 s intervals while the fragment is resumed.
				mHandler.removeCallbacks(mRequestResponseNumRunnable);
				mHandler.postDelayed(mRequestResponseNumRunnable, REQUEST_RESPONSE_DURATION);
			}

			@Override
			public void onFailure(int statusCode, String errMsg, JSONObject errMsgJsonObj) {
				mHandler.removeCallbacks(mRequestResponseNumRunnable);
				mHandler.postDelayed(mRequestResponseNumRunnable, REQUEST_RESPONSE_DURATION);
			}
		});
	}
}
