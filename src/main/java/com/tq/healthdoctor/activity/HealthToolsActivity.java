/*
 * Shows the health tools screen: it inflates a container layout, adds the main tools fragment only
 * on first creation, and hands Back presses to a shared helper.
 */
package com.tq.healthdoctor.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.fragment.HealthToolsMainFragment;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.widget.FragmentActivity;

public class HealthToolsActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		// A re-created activity gets its fragments back from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction fg = getSupportFragmentManager().beginTransaction();
			fg.add(R.id.fragment_container, new HealthToolsMainFragment());
			fg.commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Super is not called, so the helper alone decides what Back does.
		FragmentManagerUtil.handleOnBackPressed(this);
	}
}
