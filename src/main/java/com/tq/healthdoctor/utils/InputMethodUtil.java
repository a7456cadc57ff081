package com.tq.healthdoctor.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodUtil {

	/**
	 * Hides the soft keyboard from the given view, else from the activity's focused view.
	 */
	public static void hideInputMethodAnyway(Activity activity, View view) {
		if (activity == null) {
			return;
		}
		if (view == null) {
			view = activity.getCurrentFocus();
		}
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
