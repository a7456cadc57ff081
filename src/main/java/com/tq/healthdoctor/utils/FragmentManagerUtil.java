/*
 * Forward moves replace whatever fragment holds the container and record the change on the back
 * stack, so a pop restores the previous fragment. Both goBack and the back-key handler undo one
 * such move. Every method works only on the view with id fragment_container, so a calling activity
 * needs that view in its layout.
 */
package com.tq.healthdoctor.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.tq.healthdoctor.R;
import com.tq.healthdoctor.widget.OnBackPressedListener;

/**
 * Fragment navigation inside an activity's fragment_container.
 */
public class FragmentManagerUtil {

	public static void gotoFragment(FragmentManager fm, Fragment fragment) {
		fm.beginTransaction().replace(R.id.fragment_container, fragment)
				.addToBackStack(null).commit();
	}

	/**
	 * enter and exit play going forward; popEnter and popExit play when this change is undone by a
	 * pop.
	 */
	public static void gotoFragmentWithAnim(FragmentManager fm, Fragment fragment, int enter,
			int exit, int popEnter, int popExit) {
		fm.beginTransaction().setCustomAnimations(enter, exit, popEnter, popExit)
				.replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
	}

	public static void goBack(FragmentManager fm) {
		fm.popBackStack();
	}

	/**
	 * The current fragment's OnBackPressedListener goes first, then the back stack is popped;
	 * with nothing to pop the activity finishes.
	 */
	public static void handleOnBackPressed(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		Fragment current = fm.findFragmentById(R.id.fragment_container);
		if (current instanceof OnBackPressedListener
				&& ((OnBackPressedListener) current).onBackPressed()) {
			return;
		}
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			activity.finish();
		}
	}
}
