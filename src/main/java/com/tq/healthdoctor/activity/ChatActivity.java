/*
 * Hosts the chat fragment and watches the window's visible frame on every global layout pass. Each
 * new height is compared with the last one seen, and a change in either direction is turned into
 * an EventBus post.
 */
package com.tq.healthdoctor.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tq.healthdoctor.eventtype.KeyboardVisibilityChangedEvent;
import com.tq.healthdoctor.fragment.ChatFragment;

import de.greenrobot.event.EventBus;

/**
 * Hosts ChatFragment; a change of the visible height (the soft keyboard) is posted as
 * KeyboardVisibilityChangedEvent.
 */
public class ChatActivity extends FragmentHostActivity {

	/**
	 * Last visible frame height seen; it is 0 until the first layout, so the first pass only
	 * records it.
	 */
	private int mVisibleHeight;

	@Override
	protected Fragment createFragment() {
		return new ChatFragment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View root = getWindow().getDecorView();
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				root.getWindowVisibleDisplayFrame(r);
				int height = r.height();
				// A shrinking frame is read as the keyboard opening. For example, 1800 to 1100
				// posts visible=true and 1100 back to 1800 posts visible=false, while an unchanged
				// height posts nothing.
				if (mVisibleHeight != 0 && height != mVisibleHeight) {
					KeyboardVisibilityChangedEvent event = new KeyboardVisibilityChangedEvent();
					event.visible = height < mVisibleHeight;
					EventBus.getDefault().post(event);
				}
				mVisibleHeight = height;
			}
		});
	}
}
