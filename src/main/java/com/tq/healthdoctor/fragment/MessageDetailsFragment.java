/*
 * Shows one news item with its image, date, read and like counts and body text, with a list of
 * related items below. The item normally arrives in the fragment arguments. If it is absent, the
 * page stays invisible while the item is fetched from the server, and init then fills the views.
 * init also reports a read to the server and wires the like and share controls. Each related item
 * opens a new details activity, and onDestroyView asks HttpClient to cancel this activity's
 * requests.
 */
package com.tq.healthdoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.activity.MessageDetailsActivity;
import com.tq.healthdoctor.data.MessageItem;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.ShareUtils;
import com.tq.healthdoctor.widget.MessageSimpleItemView;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class MessageDetailsFragment extends TopBarFragment {
	
	/**
	 * These argument keys are also used as intent extras when a related item opens another details
	 * page.
	 */
	public final static String KEY_TITLE = "title";
	public final static String KEY_MESSAGE_ITEM = "message_item";
	public final static String KEY_GUESS_READ_ITEMS = "guess_read_items";
	
	@InjectView(R.id.share)
	private View mShare;
	
	@InjectView(R.id.image_view)
	private ImageView mImageView;
	
	@InjectView(R.id.date)
	private TextView mDate;
	
	@InjectView(R.id.read_num)
	private TextView mReadNum;
	
	@InjectView(R.id.title)
	private TextView mTitle;
	
	@InjectView(R.id.content)
	private TextView mContent;
	
	@InjectView(R.id.like_num)
	private TextView mLikeNum;
	
	@InjectView(R.id.like_num_layout)
	private View mLikeNumLayout;
	
	@InjectView(R.id.guess_read_layout)
	private ViewGroup mGuessReadLayout;
	
	private String mPageTitle;
	private MessageItem mMessageItem;
	private List<MessageItem> mGuessReadItems;
	
	/**
	 * Memory and disc caching plus a 200 ms fade-in, used only for related-item thumbnails; the
	 * main image loads with the loader's defaults.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(200))
		.build();
	
	/**
	 * Kept so the whole page can be hidden while the item is fetched and shown again afterwards.
	 */
	private View mRootView;
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_message_details, container, false);
		return mRootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setTitle("资讯详情");
		
		Bundle bundle = getArguments();
		// Without arguments, the page keeps the default title and fills nothing else.
		if(bundle == null) {
			return;
		}
		
		mPageTitle = bundle.getString(KEY_TITLE);
		mMessageItem = bundle.getParcelable(KEY_MESSAGE_ITEM);
		mGuessReadItems = bundle.getParcelableArrayList(KEY_GUESS_READ_ITEMS);
		
		setTitle(mPageTitle);
		
		// With no item attached, the page is hidden until the server supplies one.
		if(mMessageItem != null) {
			init();
		} else {
			mRootView.setVisibility(View.INVISIBLE);
			requestInteractionMessage();
		}
		
		initGuessReadItems();
	}
	
	private void requestInteractionMessage() {
		showLoadingProgress();
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.INTERACTION_MESSAGE);
		HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String responseCode, JSONObject json) {
				hideLoadingProgress();
				
				// Any missing key throws and leaves mMessageItem null, so init is skipped but the
				// page is still made visible.
				try {
					String urlHead = json.getString("urlhead");
					
					MessageItem item = new MessageItem();
					item.id = json.getString("id");
					item.title = json.getString("title");
					// The image path is relative: urlhead "base" and image "pic.jpg" give
					// "base/pic.jpg".
					item.imageUrl = urlHead + "/" + json.getString("image");
					item.content = json.getString("content");
					item.date = json.getString("date");
					item.readNum = json.getString("read");
					item.likeNum = json.getString("like");
					
					mMessageItem = item;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(mMessageItem != null) {
					init();
				}
				mRootView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onFailure(int statusCode, String errorMessage, JSONObject json) {
				hideLoadingProgress();
				mRootView.setVisibility(View.VISIBLE);
				MyToast.show(getActivity(), errorMessage);
			}
		});
	}
	
	private void init() {
		mTitle.setText(mMessageItem.title);
		mReadNum.setText(mMessageItem.readNum);
		
		String date;
		// Only the first 10 characters are shown, so a 19-character value keeps 10 and drops the
		// rest; null or shorter values are shown unchanged.
		if(mMessageItem.date != null && mMessageItem.date.length() > 10) {
			date = mMessageItem.date.substring(0, 10);
		} else {
			date = mMessageItem.date;
		}
		
		mDate.setText(date);
		mLikeNum.setText(mMessageItem.likeNum);
		mContent.setText(mMessageItem.content);
		
		if("healthDoctor".equals("healthDoctor")){
			mShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sharing requires a signed-in user; otherwise the login page opens instead.
					if(!UserData.isLogin(getActivity())) {
						startFragment(LoginFragment.class, null);
						return;
					}
					
					ShareUtils.showShare(getActivity(), getView());
				}
			});
		} else {
			mShare.setVisibility(View.GONE);
		}
		
		ImageLoader.getInstance().displayImage(mMessageItem.imageUrl, mImageView);
		
		mLikeNumLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As feedback before the server replies, the count label grows to 1.5 times its
				// size around its centre while fading out over one second.
				ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.5f, 1, 1.5f, 
						Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
				AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
				AnimationSet set = new AnimationSet(true);
				set.addAnimation(scaleAnimation);
				set.addAnimation(alphaAnimation);
				set.setDuration(1000);
				mLikeNum.startAnimation(set);
				
				// Every tap posts another like, and the label then shows the count the server
				// returns rather than a local increment.
				RequestParams params = new RequestParams();
				params.put("cmdid", CmdIds.UPDATE_LIKE_OR_READ_NUM);
				params.put("newsid", mMessageItem.id);
				params.put("type", "like");
				HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
					@Override
					public void onSuccess(String responseCode, JSONObject json) {
						try {
							String num = json.getString("count");
							mLikeNum.setText(num);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(int statusCode, String errorMessage, JSONObject json) {
						MyToast.show(getActivity(), errorMessage);
					}
				});
			}
		});
	
		// Each call to init reports one read and shows the returned count; if the update fails,
		// nothing happens and the passed-in count stays.
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.UPDATE_LIKE_OR_READ_NUM);
		params.put("newsid", mMessageItem.id);
		params.put("type", "read");
		HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String responseCode, JSONObject json) {
				try {
					String num = json.getString("count");
					mReadNum.setText(num);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String errorMessage, JSONObject json) {
			}
		});
	}
	
	private void initGuessReadItems() {
		// A null or empty list hides the whole related-items section.
		if(mGuessReadItems == null || mGuessReadItems.size() == 0) {
			mGuessReadLayout.setVisibility(View.GONE);
			return;
		}
		
		for(int i=0; i<mGuessReadItems.size(); i++) {
			final MessageItem item = mGuessReadItems.get(i);
			
			// Views are appended, so the section shows the items in list order.
			MessageSimpleItemView view = new MessageSimpleItemView(getActivity());
			mGuessReadLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			view.titleText.setText(item.title);
			view.briefText.setText(item.content);
			view.dateText.setText(item.date);
			
			ImageLoader.getInstance().displayImage(item.imageUrl, view.imageView, mOptions);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new page gets the title and this item, but no related-items list.
					Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
					intent.putExtra(MessageDetailsFragment.KEY_TITLE, mPageTitle);
					intent.putExtra(MessageDetailsFragment.KEY_MESSAGE_ITEM, item); 
					startActivity(intent);
				}
			});
		}
	}
	
	@Override
	public void onDestroyView() {
		// Cancellation is requested before the view is torn down, because the callbacks above
		// write to these views.
		HttpClient.cancleRequests(getActivity());
		super.onDestroyView();
	}

}
