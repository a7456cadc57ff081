/*
 * Shows the signed-in user's avatar, display name and point total, all read from UserData. While
 * the view exists, it keeps the total current by listening on the default EventBus for
 * UserPointChangedEvent, registering in onViewCreated and unregistering in onDestroyView. A button
 * opens an in-app web page for rating the app.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.UserPointChangedEvent;
import com.tq.healthdoctor.widget.TopBarFragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import de.greenrobot.event.EventBus;

import roboguice.inject.InjectView;

/**
 * 积分规则页面
 */
public class PointRuleFragment extends TopBarFragment {

	@InjectView(R.id.header_image)
	private ImageView     mHeaderImage;

	@InjectView(R.id.name)
	TextView 			  mName;

	@InjectView(R.id.points)
	TextView			  mPoints;

	@InjectView(R.id.mark_me)
	Button   			  mMarkMe;

	/**
	 * The default head portrait is shown both when the avatar URL is empty and when loading fails;
	 * images are cached in memory and on disk and fade in over 200 ms.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_user_head_portrait)
			.showImageOnFail(R.drawable.default_user_head_portrait)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.displayer(new FadeInBitmapDisplayer(200)).build();

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_point_rule, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setTitle("积分规则");
		// 显示用户头像
		ImageLoader.getInstance().displayImage(UserData.getUserHeaderUrl(getActivity()),
				mHeaderImage, mOptions);
		// 显示用户昵称
		String name = UserData.getUserNickName(getActivity());
		// The name falls back from nickname to account number to phone, and each fallback is tried
		// only when the previous value is empty.
		if(TextUtils.isEmpty(name)) {
			name = UserData.getUserAccountNumber(getActivity());
		}
		if(TextUtils.isEmpty(name)) {
			name = UserData.getPhone(getActivity());
		}
		mName.setText(name);
		// Paired with the unregister in onDestroyView, so point events arrive only while the views
		// exist.
		EventBus.getDefault().register(this);
		// 显示积分
		mPoints.setText("我的积分 " + String.valueOf(UserData.getPoints(getActivity())));
		// 点击跳转评分页面
		mMarkMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString(WebViewFragment.KEY_TITLE, "为我们打分");
				bundle.putString(WebViewFragment.KEY_URL, "http://android.myapp.com/myapp/detail.htm?apkName=com.tq.healthdoctor");
				startFragment(WebViewFragment.class, bundle);
			}
		});
	}

	public void onEventMainThread(UserPointChangedEvent event) {
		// EventBus calls this on the main thread, so the TextView can be updated directly; it uses
		// the same label prefix as the first display.
		mPoints.setText("我的积分 " + String.valueOf(event.points));
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}
}
