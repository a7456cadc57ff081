/*
 * Shows one message's details fragment; the host gives this argument-less fragment the launching
 * intent's extras.
 */
package com.tq.healthdoctor.activity;

import android.support.v4.app.Fragment;

import com.tq.healthdoctor.fragment.MessageDetailsFragment;

public class MessageDetailsActivity extends FragmentHostActivity {
	@Override
	protected Fragment createFragment() {
		return new MessageDetailsFragment();
	}
}
