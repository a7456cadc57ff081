/*
 * Puts the discover tab's main fragment into the shared single-fragment host.
 */
package com.tq.healthdoctor.activity;

import android.support.v4.app.Fragment;

import com.tq.healthdoctor.fragment.DiscoverMainFragment;

/**
 * The discover tab.
 */
public class DiscoverActivity extends FragmentHostActivity {
	@Override
	protected Fragment createFragment() {
		return new DiscoverMainFragment();
	}
}
