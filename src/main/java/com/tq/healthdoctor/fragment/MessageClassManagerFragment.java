/*
 * Lets the user sort content boards into subscribed and unsubscribed groups in a two-section
 * sticky-header grid, then save the result to the server. onFirstIn loads the boards from the
 * stored class-feed JSON; when a user is signed in, it does a fresh login first. The adapter reads
 * three shared lists. Each tile's toggle moves its item between the added and unadded lists and
 * rebuilds the combined list. Any toggle sets a dirty flag, which decides whether leaving asks to
 * save. Saving posts the whole combined list, and the JSON is written back locally only once the
 * server accepts it.
 */
package com.tq.healthdoctor.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.ClassFeedItem;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.UserLogin;
import com.tq.healthdoctor.widget.ClassItemView;
import com.tq.healthdoctor.widget.OnBackPressedListener;
import com.tq.healthdoctor.widget.StickyGridHeadersAdapter;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class MessageClassManagerFragment extends TopBarFragment implements OnBackPressedListener {
	
	@InjectView(R.id.grid_view)
	private StickyGridHeadersGridView mGridView;
	
	private UserLogin mUserLogin;
	
	// 已添加的板块
	private List<ClassFeedItem> mAddedClassItems = new ArrayList<ClassFeedItem>();
	// 未添加的板块
	private List<ClassFeedItem> mUnAddedClassItems = new ArrayList<ClassFeedItem>();
	// 所有的板块，其中包括已添加和未添加，显示需要
	private List<ClassFeedItem> mAllClassItems = new ArrayList<ClassFeedItem>();
	
	/**
	 * Set on the first toggle and never cleared, so toggling a board and back again still counts
	 * as a change and prompts to save.
	 */
	private boolean mHasChanged = false;
	
	/**
	 * Positions run through mAllClassItems in order, and the grid assigns them to headers by
	 * getCountForHeader, so the combined list must hold added items first. With 3 added and 5
	 * unadded, positions 0–2 sit under header 0 and positions 3–7 under header 1.
	 */
	private BaseAdapter mAdapter = new StickyGridHeadersAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassItemView view = null;
			// A recycled tile is reused as it is; only a newly created tile needs its toggle
			// control enabled.
			if(convertView != null) {
				view = (ClassItemView) convertView;
			} else {
				view = new ClassItemView(getActivity());
				view.setClassStatusEnabled(true);
			}
			
			final ClassFeedItem classItem = mAllClassItems.get(position);
			
			view.setImageRes(classItem.imageRes);
			view.setNameText(classItem.name);
			if(classItem.classStatus == ClassFeedItem.CLASS_STATUS_ADDED) {
				view.setClassStatusAdded(true);
			} else {
				view.setClassStatusAdded(false);
			}
			// The listener captures this position's item, so a tap changes that object's status
			// and appends it to the other list. For example, unadding the second of 3 added boards
			// leaves 2 added and puts that board last in the unadded group. The combined list is
			// then rebuilt so positions match the new header counts before the grid redraws.
			view.setOnClassStatusChangedListener(new ClassItemView.OnClassStatusChangedListener() {
				
				@Override
				public void onClassStatusChanged(boolean isAdded) {

					mHasChanged = true;
					
					if(isAdded) {
						classItem.classStatus = ClassFeedItem.CLASS_STATUS_ADDED;
						mUnAddedClassItems.remove(classItem);
						mAddedClassItems.add(classItem);
					} else {
						classItem.classStatus = ClassFeedItem.CLASS_STATUS_UNADDED;
						mAddedClassItems.remove(classItem);
						mUnAddedClassItems.add(classItem);
					}
					initAllClassItems();
					mAdapter.notifyDataSetChanged();
					
				}
			});
			
			return view;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getCount() {
			return mAllClassItems.size();
		}
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			TextView view = null;
			if(convertView != null) {
				view = (TextView) convertView;
			} else {
				view = (TextView) LayoutInflater.from(getActivity()).
						inflate(R.layout.class_manager_grid_header_view, parent, false);
			}
			
			// Only positions 0 and 1 arise because getNumHeaders returns 2; the blank branch
			// covers anything else.
			if(position == 0) {
				view.setText("已添加板块");
			} else if(position == 1) {
				view.setText("未添加板块");
			} else {
				view.setText("");
			}
			
			return view;
		}
		
		@Override
		public int getNumHeaders() {
			return 2;
		}
		
		@Override
		public int getCountForHeader(int headerPosition) {
			if(headerPosition == 0) {
				return mAddedClassItems.size();
			} else if(headerPosition == 1) {
				return mUnAddedClassItems.size();
			}
			
			return 0;
		}
	};

	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_class_manager, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		setTitle("订阅管理");
		
		getLeftImageButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleFinish();
			}
		});
		
		Button rightButton = getRightButton();
		rightButton.setText("保存");
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no edits, Save just leaves without sending a request.
				if(mHasChanged) {
					updateChange();
				} else {
					FragmentManagerUtil.goBack(getFragmentManager());
				}
			}
		});
		
		mGridView.setAdapter(mAdapter);
	}
	
	@Override
	public void onFirstIn() {
		// Signed-out users see the locally stored boards straight away.
		if(!UserData.isLogin(getActivity())) {
			initClassItems();
			
			mAdapter.notifyDataSetChanged();
		} else {
			showLoadingProgress();
			mUserLogin = new UserLogin(getActivity());
			mUserLogin.start(UserData.getUserAccountNumber(getActivity()), UserData.getUserPasswd(getActivity()), 
					UserData.isThirdPartyLogin(getActivity()), UserData.getUserNickName(getActivity()), 
					UserData.getUserHeaderUrl(getActivity()), new UserLogin.OnLoginListener() {
						
						// The success flag is not checked, so the boards come from the stored JSON
						// whether or not the login worked.
						@Override
						public void onLoginFinish(boolean success, String message) {
							hideLoadingProgress();
							
							initClassItems();
							
							mAdapter.notifyDataSetChanged();
						}
					});
		}
	}
	
	/**
	 * Back goes through the same save prompt as the top-left button.
	 */
	@Override
	public boolean onBackPressed() {
		handleFinish();
		
		return true;
	}
	
	/**
	 * Both lists are cleared before refilling so a repeated call does not duplicate boards; the
	 * stored JSON is then split by status into the two lists.
	 */
	private void initClassItems() {
		mAddedClassItems.clear();
		mUnAddedClassItems.clear();
		
		JSONObject json = UserData.getClassFeedsJson(getActivity());
		mAddedClassItems.addAll(ClassFeedItem.getAllAddedStatusClassFeedItemsFromJson(json));
		mUnAddedClassItems.addAll(ClassFeedItem.getAllUnAddedStatusClassFeedItemsFromJson(json));
		
		initAllClassItems();
	}
	
	private void initAllClassItems() {
		mAllClassItems.clear();
		mAllClassItems.addAll(mAddedClassItems);
		mAllClassItems.addAll(mUnAddedClassItems);
	}
	
	private void handleFinish() {
		if(!mHasChanged) {
			FragmentManagerUtil.goBack(getFragmentManager());
			return;
		}
		
		// Cancel leaves without saving, and the edits are lost because the stored JSON is only
		// rewritten after a successful save.
		new AlertDialog.Builder(getActivity()).setTitle("订阅管理").setMessage("是否保存更改")
		.setPositiveButton("保存", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateChange();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FragmentManagerUtil.goBack(getFragmentManager());
			}
		}).show();
	}
	
	private void updateChange() {
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.UPDATE_FEEDS);
		params.put("userid", UserData.getUserId(getActivity()));
		
		// Every board, added or not, is flattened from the combined list into key/value pairs, so
		// the server receives the full state rather than just the changes.
		Map<String, String> map = ClassFeedItem.toMap(mAllClassItems);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			params.put(entry.getKey(), entry.getValue());
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		// The dialog cannot be cancelled, so it blocks further taps while the request runs.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("正在保存...");
		progressDialog.show();
		
		HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String responseCode, JSONObject json) {
				progressDialog.dismiss();
				
				// The local JSON is updated only on success so it keeps matching what the server
				// holds.
				UserData.setClassFeedsJson(getActivity(), ClassFeedItem.toJsonObject(mAllClassItems));
				
				FragmentManagerUtil.goBack(getFragmentManager());
			}
			
			@Override
			public void onFailure(int statusCode, String errorMessage, JSONObject json) {
				// On failure the screen stays open with the dirty flag still set, so Save or Back
				// can try again.
				progressDialog.dismiss();
				MyToast.show(getActivity(), errorMessage);
			}
		});
	}
}
