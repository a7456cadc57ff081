package com.tq.healthdoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.widget.FragmentActivity;

/**
 * Hosts one fragment in the fragment_container of the activity_message layout, like
 * HealthToolsActivity; a fragment without arguments gets the intent's extras.
 */
public abstract class FragmentHostActivity extends FragmentActivity {

	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		// A re-created activity gets its fragments back from the saved state.
		if (savedInstanceState == null) {
			Fragment fragment = createFragment();
			if (fragment.getArguments() == null) {
				fragment.setArguments(getIntent().getExtras());
			}
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		FragmentManagerUtil.handleOnBackPressed(this);
	}
}
