/*
 * Chooses the me tab's first fragment from the stored login state, then follows login changes
 * through the EventBus. It is registered from onCreate until onDestroy, and each
 * UserLoginChangedEvent replaces the fragment in the container.
 */
package com.tq.healthdoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.UserLoginChangedEvent;
import com.tq.healthdoctor.fragment.LoginFragment;
import com.tq.healthdoctor.fragment.MemberMainFragment;

import de.greenrobot.event.EventBus;

/**
 * The "me" tab: the login while logged out, the member page while logged in.
 */
public class MemberActivity extends FragmentHostActivity {

	@Override
	protected Fragment createFragment() {
		return createFragment(UserData.isLogin(this), false);
	}

	/**
	 * The login form's back button is hidden here because it is the tab's root screen;
	 * checkPhoneBind only reaches the member page's arguments.
	 */
	private Fragment createFragment(boolean isLogin, boolean checkPhoneBind) {
		Bundle bundle = new Bundle();
		Fragment fragment;
		if (isLogin) {
			fragment = new MemberMainFragment();
			bundle.putBoolean(MemberMainFragment.KEY_CHECK_PHONE_BIND, checkPhoneBind);
		} else {
			fragment = new LoginFragment();
			bundle.putBoolean(LoginFragment.KEY_SHOW_BACK_BOTTON, false);
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	/**
	 * Runs on the main thread for each login change. A fresh login passes true twice, so the
	 * member page is also told to check the phone binding. commitAllowingStateLoss lets the swap
	 * go through even after the activity has saved its state.
	 */
	public void onEventMainThread(UserLoginChangedEvent event) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, createFragment(event.isLogin, event.isLogin))
				.commitAllowingStateLoss();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
