/*
 * Wraps each subclass's content in a shared top bar with a back button, a title, a right-hand
 * button and a loading indicator. onCreateView is final: it inflates the frame, wires the back
 * button, then asks the subclass for its content through onCreateContentView and places that
 * content in the content container. Subclasses change the bar afterwards through the setters and
 * getters, which depend on the views onCreateView found, so they work only after it has run.
 */
package com.tq.healthdoctor.widget;

import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tq.healthdoctor.R;

public abstract class TopBarFragment extends Fragment {
	
	private ViewGroup mTopBarLeftContainer;
	private ImageButton mLeftImageButton;
	
	private ViewGroup mTopBarRightContainer;
	private Button mRightButton;
	
	private View mTopBar;
	private TextView mTitleTextView;
	
	private ContentLoadingProgressBar mProgressBar;
	
	/**
	 * Subclasses supply content through onCreateContentView instead of overriding this; the title
	 * starts as getTitleRes() and setTitle can replace it later.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_top_bar, container,
				false);
		mTopBar = view.findViewById(R.id.top_bar);
		mTopBarLeftContainer = (ViewGroup) view
				.findViewById(R.id.top_bar_left_container);
		mTopBarRightContainer = (ViewGroup) view
				.findViewById(R.id.top_bar_right_container);
		
		mLeftImageButton = (ImageButton) view.findViewById(R.id.top_bar_left_image_button);
		mLeftImageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back pops this fragment manager's back stack when it has entries and otherwise
				// finishes the activity; an IllegalStateException is only printed.
				try {
					if (getFragmentManager().getBackStackEntryCount() > 0) {
						getFragmentManager().popBackStack();
					} else {
						getActivity().finish();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
		mRightButton = (Button) view.findViewById(R.id.top_bar_right_button);
		mTitleTextView = (TextView)view.findViewById(R.id.top_bar_center_title_textview);
		mTitleTextView.setText(getTitleRes());
		
		mProgressBar = (ContentLoadingProgressBar)view.findViewById(R.id.content_progress_bar);
		
		ViewGroup contentContainer = (ViewGroup)view.findViewById(R.id.content_container);
		View contentView = onCreateContentView(inflater, contentContainer, savedInstanceState);
		contentContainer.addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		return view;
	}

	public abstract View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState);
	
	public void showTopBar(boolean isShow) {
		mTopBar.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	public void setTitle(String title) {
		mTitleTextView.setText(title);
	}
	
	public void setTitle(int res) {
		mTitleTextView.setText(res);
	}
	
	/**
	 * Replaces the default back button, so getLeftImageButton returns null from then on and the
	 * back behaviour goes with it.
	 */
	public void setTopBarLeftCustomView(View view) {
		mTopBarLeftContainer.removeAllViews();
		mLeftImageButton = null;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		mTopBarLeftContainer.addView(view, params);
	}
	
	/**
	 * On the right side, getRightButton returns null after this call.
	 */
	public void setTopBarRightCustomView(View view) {
		mTopBarRightContainer.removeAllViews();
		mRightButton = null;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		mTopBarRightContainer.addView(view, params);
	}
	
	public ImageButton getLeftImageButton() {
		return mLeftImageButton;
	}
	
	public Button getRightButton() {
		return mRightButton;
	}
	
	/**
	 * ContentLoadingProgressBar may delay showing and stay visible for a minimum time, so a short
	 * load can pass without it appearing.
	 */
	public void showLoadingProgress() {
		mProgressBar.show();
	}
	
	public void hideLoadingProgress() {
		mProgressBar.hide();
	}
	
	/**
	 * Default title resource used during onCreateView; subclasses override it to change the
	 * starting title.
	 */
	public int getTitleRes() {
		return R.string.title;
	}
}
