/*
 * Single-method interface for handling a back press, returning a boolean.
 */
package com.tq.healthdoctor.widget;

public interface OnBackPressedListener {
	public boolean onBackPressed();
}
