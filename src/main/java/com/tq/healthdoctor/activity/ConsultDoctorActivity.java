/*
 * Puts the home tab's main consult fragment into the shared single-fragment host.
 */
package com.tq.healthdoctor.activity;

import android.support.v4.app.Fragment;

import com.tq.healthdoctor.fragment.ConsultDoctorMainFragment;

/**
 * The home tab.
 */
public class ConsultDoctorActivity extends FragmentHostActivity {
	@Override
	protected Fragment createFragment() {
		return new ConsultDoctorMainFragment();
	}
}
