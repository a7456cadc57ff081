/*
 * Shows one news category as a pull-to-refresh list loaded page by page from the server, and opens
 * a details screen for a tapped item. onViewCreatedLazy wires up the list and fires the first
 * REFRESH. requestData posts a paged request; its handler rewrites mMessageItems, the pull mode
 * and mHideItemNum, then notifies mAdapter. While more records remain, the adapter keeps the last
 * HIDE_ITEM_COUNT loaded items off screen. The click handler passes up to that many items after
 * the tapped one to the details screen as follow-on reading.
 */
package com.tq.healthdoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.activity.MessageDetailsActivity;
import com.tq.healthdoctor.data.MessageItem;
import com.tq.healthdoctor.data.RequestType;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.LazyFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFragment extends LazyFragment {
	public static final String KEY_NEWS_NAME = "news_name";
	/**
	 * Page size asked of the server per request; with HIDE_ITEM_COUNT at 3, a full page adds 10
	 * visible rows.
	 */
	public static final int REQUEST_COUNT = 13;
	/**
	 * Number of trailing loaded items kept off the list while more pages exist, and also the most
	 * items passed along as follow-on reading.
	 */
	public static final int HIDE_ITEM_COUNT = 3;

	private PullToRefreshListView mPullListView; 
	private ProgressBar mProgressBar;
	private ArrayList<MessageItem> mMessageItems = new ArrayList<MessageItem>();

 	DisplayImageOptions mOptions;

	private String mNewsName;
	/**
	 * Either 0 or HIDE_ITEM_COUNT, set after every successful response; getCount subtracts it from
	 * the loaded size.
	 */
	private int mHideItemNum = 0;
	@Override
	public View onCreateViewLazy(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_message_list, container, false);
	}

	@Override
	public void onViewCreatedLazy(View view, Bundle savedInstanceState) {
		super.onViewCreatedLazy(view, savedInstanceState);

		mPullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		mProgressBar =  (ProgressBar) view.findViewById(R.id.progress_bar);

		// Fallback category name used when no arguments are given. If arguments exist but lack the
		// key, getString yields null and that null is sent as newsname.
		mNewsName = "资讯列表";
		Bundle bundle = getArguments();
		if (bundle != null) {
			mNewsName = bundle.getString(KEY_NEWS_NAME);
		}

 		// Shared by both row layouts; images are cached in memory and on disk and fade in over 200
 		// ms.
 		mOptions = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .considerExifParams(true)
	        .displayer(new FadeInBitmapDisplayer(200))
	        .build();

		// Only pull-down is enabled until a response shows that more records exist.
		mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullListView.setAdapter(mAdapter);
		mPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), MessageDetailsActivity.class);
				intent.putExtra(MessageDetailsFragment.KEY_TITLE, mNewsName);

				// The list's header views shift the positions, so subtracting their count maps the
				// tapped position to an index in mMessageItems.
				int i = position - mPullListView.getRefreshableView().getHeaderViewsCount();
				intent.putExtra(MessageDetailsFragment.KEY_MESSAGE_ITEM, mMessageItems.get(i));
				// 猜你喜欢读取数据
				ArrayList<MessageItem> list = new ArrayList<MessageItem>(HIDE_ITEM_COUNT);
				// Takes the items right after the tapped one, clamped to the list end. With 13
				// loaded and index 11 tapped, start is 12 and end 15 clamps to 13, giving one
				// item. These may include items the adapter currently hides.
				int start = i + 1;
				int end = start + HIDE_ITEM_COUNT;
				if (end > mMessageItems.size()) {
					end = mMessageItems.size();
				}
				for (int ii = start; ii < end; ii++) {
					list.add(mMessageItems.get(ii));
				}
				intent.putParcelableArrayListExtra(MessageDetailsFragment.KEY_GUESS_READ_ITEMS, list);
				startActivity(intent); 
			}
		});
		// Image loading carries on during normal scrolling and pauses only while the list is
		// flung.
		mPullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestData(RequestType.REFRESH);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				requestData(RequestType.LOAD_MORE);
			}
		});

		// Stays visible until the first response arrives, whether it succeeds or fails.
		mProgressBar.setVisibility(View.VISIBLE);
		requestData(RequestType.REFRESH);
	}

	/**
	 * @param requestType	0=refresh, 1=append
	 */
	private void requestData(final int requestType){
		// REFRESH asks from position 0. LOAD_MORE starts after every loaded item, hidden ones
		// included: with 13 loaded, the next request uses startPos 13, and the three hidden items
		// become visible once more rows arrive.
		int startPos = 0;
		if(requestType == RequestType.LOAD_MORE){
			startPos = mMessageItems.size();
		}
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.MESSAGE_LIST);
		params.put("newsname", mNewsName);
		params.put("count", String.valueOf(REQUEST_COUNT));
		params.put("startPos", String.valueOf(startPos)); 
  		HttpClient.post(getActivity(), params, new MyJsonResponseHandler(){

			@Override
			public void onSuccess(String rawJsonResponse, JSONObject response) {
				mProgressBar.setVisibility(View.GONE);
				mPullListView.onRefreshComplete();
				
				// Clearing waits for the reply, so the old list stays on screen during a pull-down
				// refresh.
				if (requestType == RequestType.REFRESH) {
					mMessageItems.clear();
				}

				// Stays 0 if parsing fails before totalcount is read, and the check below then
				// treats the list as complete.
				int total_count = 0;
				// A JSONException on any record stops the loop; items parsed before it are kept.
				try {
					String head_image_url = response.getString("urlhead");
					total_count = response.getInt("totalcount");
					JSONArray records = response.getJSONArray("records");
					for (int i = 0; i < records.length(); i++) {
						JSONObject item = records.getJSONObject(i);
						
						MessageItem messageItem = new MessageItem();
						messageItem.id = item.getString("id");
						messageItem.title = item.getString("title");
						// The server sends a base URL once in urlhead, and each record's image
						// name is appended to it after a slash.
						messageItem.imageUrl = head_image_url + "/" + item.getString("image");
						messageItem.content = item.optString("content", "");
						try {
							String date = item.getString("date");
  							// Keeps the first ten characters. A shorter or missing date throws, is
  							// caught here, and the item is still added without a date.
  							messageItem.date = date.substring(0, 10);
 						} catch (Exception e) {
							e.printStackTrace();
						}
						messageItem.readNum = item.getString("read");
						messageItem.likeNum = item.getString("like");
						mMessageItems.add(messageItem);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Once everything counted by totalcount is loaded, pull-up is turned off and
				// nothing is hidden. Otherwise pull-up loading is enabled and the last three
				// loaded items are held back; for example, totalcount 30 with 13 loaded shows 10
				// rows.
				if (mMessageItems.size() >= total_count) {
					mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					mHideItemNum = 0;
				} else {
					mPullListView.setMode(PullToRefreshBase.Mode.BOTH);
					mHideItemNum = HIDE_ITEM_COUNT;
				}

				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, String errorMessage, JSONObject errorJsonResponse) {
				mProgressBar.setVisibility(View.GONE);
				mPullListView.onRefreshComplete();
				MyToast.show(getActivity(), errorMessage);
			}
		});
 	}

	/**
	 * Row view cache stored as the row's tag; the big first-row layout fills only imageView and
	 * titleText.
	 */
	private class ViewHolder {
		public ImageView imageView;
		public TextView titleText;
		public TextView briefText;
		public TextView dateText;
		public TextView praiseNumText;
		public TextView readNumText;
	}
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// Floored at zero, so a partial list shorter than mHideItemNum shows no rows instead
			// of giving a negative count.
			int count = mMessageItems.size() - mHideItemNum;
			if (count < 0) {
				count = 0;
			}
			return count;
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
		public int getViewTypeCount() {
			// Two view types stop the recycler from handing a small-row view to position 0, or the
			// reverse, since each ViewHolder holds only the views of its own layout.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 1;
			if (position == 0) {
				type = 0;
			}
			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			if (type == 0) {
				// first item is big item
				final ViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.message_main_list_item, parent, false);
					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
					holder.titleText = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Adapter positions index mMessageItems directly, because header views are handled
				// outside this adapter.
				MessageItem messageItem = mMessageItems.get(position);
				holder.titleText.setText(messageItem.title);
				ImageLoader.getInstance().displayImage(messageItem.imageUrl, holder.imageView, mOptions);
			} else {
				final ViewHolder holder;
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.message_list_item, parent, false);
					holder = new ViewHolder();
					holder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
					holder.titleText = (TextView) convertView.findViewById(R.id.title);
					holder.briefText = (TextView) convertView.findViewById(R.id.brief);
					holder.dateText = (TextView) convertView.findViewById(R.id.date);
					holder.praiseNumText = (TextView) convertView.findViewById(R.id.praise_num);
					holder.readNumText = (TextView) convertView.findViewById(R.id.read_num);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				MessageItem messageItem = mMessageItems.get(position);
				holder.titleText.setText(messageItem.title);

				// brief 
				String brief =  (messageItem.content == null ? "" : messageItem.content.trim()).replace("　", "");
 				holder.briefText.setText(brief);
				holder.dateText.setText(messageItem.date);
				holder.praiseNumText.setText(messageItem.likeNum);
				holder.readNumText.setText(messageItem.readNum);
				// hide the read count for other app sources
				if (!"healthDoctor".equals("healthDoctor")) {
					holder.readNumText.setText("");
					holder.readNumText.setWidth(0);
					holder.readNumText.setVisibility(View.INVISIBLE);
				}

				ImageLoader.getInstance().displayImage(messageItem.imageUrl, holder.imageView, mOptions);
			}

			return convertView;
		}
	};
}
