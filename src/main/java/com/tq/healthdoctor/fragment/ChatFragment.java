/*
 * Shows one consultation's chat, identified by the ask id passed in the fragment arguments, and
 * keeps it current by polling every two seconds. requestChatList serves two paths that share
 * mChatDatas: the poll path (isNew true) always asks for the first page and appends unseen
 * messages at the bottom, while the pull-down path (isNew false) pages from the current list size
 * and inserts older messages at the top. The polling chain starts in onViewCreated, and each poll
 * response or failure schedules the next run through mHandler. onDestroyView cancels requests and
 * pending runs. Sending a message only clears the input box; the sent text reaches the list
 * through the next poll.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.ChatData;
import com.tq.healthdoctor.data.ChatListResponse;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.KeyboardVisibilityChangedEvent;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.AppUtils;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.ChatListItemViewHolder;
import com.tq.healthdoctor.widget.TopBarFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ChatFragment extends TopBarFragment {
    private static final String TAG = "ChatFragment";
    private static final boolean DEBUG = false;

    public static final String KEY_ASK_ID = "ask_id";
    public static final String KEY_JIBING = "jibing";
    /**
     * Page size for both paths; a pull-down page shorter than this is taken as the last one.
     */
    private static final int REQUEST_NUM = 10;
    private static final int REQUEST_DURATION = 2 * 1000;
    
    @InjectView(R.id.chat_list)
    private PullToRefreshListView mChatList;
    @InjectView(R.id.msg_edit)
    private EditText mMsgEdit;
    @InjectView(R.id.send)
    private Button mSend;

    private String mAskId;
    private String mJiBing;
    private BaseAdapter mAdapter;
    /**
     * Backing list for the adapter, ordered top to bottom as shown. Entries are unique by id
     * because both paths skip records whose id is already present.
     */
    private List<ChatData> mChatDatas = new ArrayList<ChatData>();
    private Handler mHandler = new Handler();
    /**
     * Each poll response posts this runnable again, so one polling chain keeps itself going.
     */
    private Runnable mRequestRunnable = new Runnable() {
        
        @Override
        public void run() {
            requestChatList(true);
        }
    };

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments() must be non-null, so the fragment has to be started with a Bundle holding
        // KEY_ASK_ID and KEY_JIBING.
        mAskId = bundle.getString(KEY_ASK_ID);
        mJiBing = bundle.getString(KEY_JIBING);
        setTitle(mJiBing);
        initChatList();
        initSend();
        mMsgEdit.requestFocus();
        
        // Registers for keyboard events before the first request, and is paired with the
        // unregister in onDestroyView.
        EventBus.getDefault().register(this);
        requestChatList(true);
    }
    
    private void requestChatList(final boolean isNew) {
        RequestParams params = new RequestParams();
        params.put("cmdid", CmdIds.CHAT_LIST);
        params.put("askid", mAskId);
        params.put("orderflag", "1");
        // Polls always start at 0. A pull-down skips the messages already held; for example, with
        // 20 loaded it asks for positions 20 to 29.
        params.put("startPos", String.valueOf(isNew ? 0 : mChatDatas.size()));
        params.put("count", String.valueOf(REQUEST_NUM));
        HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
            @Override
            public void onSuccess(String response, JSONObject rootJson) {
                // Called on every success and failure so the pull-to-refresh indicator always
                // stops, including for polls that did not start it.
                mChatList.onRefreshComplete();
                Gson gson = new Gson();
                ChatListResponse chatListResponse = gson.fromJson(rootJson.toString(), ChatListResponse.class);
                if (chatListResponse.records == null) {
                    if (isNew) {
                        //定时轮询新消息
                        mHandler.postDelayed(mRequestRunnable, REQUEST_DURATION);
                    }
                    return;
                }
                if (!isNew) {
                    // Fewer than 10 records means no older page remains, so pulling is turned off.
                    // This runs before the empty check, so an empty page also disables it.
                    if (chatListResponse.records.size() < REQUEST_NUM) {
                        mChatList.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                    if (chatListResponse.records.size() == 0) {
                        return;
                    }
                    
                    int lastPageCount = mChatDatas.size();
                    // Walks the page backwards and inserts each unseen record at index 0, which
                    // keeps the page in response order. Records [a,b,c] become [a,b,c, old...].
                    for (int i=chatListResponse.records.size()-1; i>=0; i--) {
                        ChatData newChatData = chatListResponse.records.get(i);
                        boolean dataRepeat = false;
                        for (ChatData oldChatData : mChatDatas) {
                            if (TextUtils.equals(newChatData.id, oldChatData.id)) {
                                dataRepeat = true;
                            }
                        }
                        if (!dataRepeat) {
                            mChatDatas.add(0, newChatData);
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // Keeps the reader on the row that was on top before the load. With 10 rows
                    // before and 8 added, the size is 18 and selection 8 is the old first row.
                    mChatList.getRefreshableView().setSelection(mChatDatas.size()-lastPageCount);
                } else {
                    if (chatListResponse.records.size() == 0) {
                        //定时轮询新消息
                        mHandler.postDelayed(mRequestRunnable, REQUEST_DURATION);
                        return;
                    }
                    
                    // Set only when at least one unseen record was appended, so the list jumps to
                    // the bottom only when something actually arrived.
                    boolean isRefresh = false;
                    for (int i=0; i<chatListResponse.records.size(); i++) {
                        ChatData newChatData = chatListResponse.records.get(i);
                        boolean dataRepeat = false;
                        for (ChatData oldChatData : mChatDatas) {
                            if (TextUtils.equals(newChatData.id, oldChatData.id)) {
                                dataRepeat = true;
                            }
                        }
                        if (!dataRepeat) {
                            mChatDatas.add(newChatData);
                            isRefresh = true;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    if (isRefresh) {
                        scrollChatListToBottom();
                    }
                    //定时轮询新消息
                    mHandler.postDelayed(mRequestRunnable, REQUEST_DURATION);
                }
            }

            @Override
            public void onFailure(int errorcode, String errorMsg, JSONObject rootJson) {
                mChatList.onRefreshComplete();
                if (!isNew) {
                    // Only pull-downs report errors to the user; a failed poll just retries after
                    // two seconds.
                    MyToast.show(getActivity(), errorMsg);
                } else {
                    //定时轮询新消息
                    mHandler.postDelayed(mRequestRunnable, REQUEST_DURATION);
                }
            }
        });
    }
    
    private void initChatList() {
        mAdapter = new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return 3;
            }
            
            @Override
            public int getItemViewType(int position) {
                // Clamps every type of 2 or more to 2, so any type up to 1 plus the catch-all fits
                // the three view types declared above.
                int type = mChatDatas.get(position).type;
                if (type >= 2) {
                    type = 2;
                }
                return type;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ChatData chatData = mChatDatas.get(position);
                int resId;
                String hospitalName = "";
                if (getItemViewType(position) == ChatData.TYPE_DOCTOR) {
                    resId = R.layout.chat_left_item_view;
                    hospitalName = chatData.hospital;
                } else if (getItemViewType(position) == ChatData.TYPE_PATIENT) {
                    resId = R.layout.chat_right_item_view;
                } else {
                    // Rows that are neither doctor nor patient are shown as an empty TextView that
                    // is never recycled or filled.
                    return new TextView(getActivity());
                }

                ChatListItemViewHolder chatListItemViewHolder;
                // The list passes back only views of the same view type, so a recycled view always
                // has the holder for the matching left or right layout.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(resId, null);
                    chatListItemViewHolder = new ChatListItemViewHolder(convertView);
                    convertView.setTag(chatListItemViewHolder);
                } else {
                    chatListItemViewHolder = (ChatListItemViewHolder) convertView.getTag();
                }
                
                chatListItemViewHolder.date.setText(chatData.date);
                chatListItemViewHolder.text.setText(chatData.desc);
                // The hospital name is set only for doctor rows and left empty otherwise, so a
                // recycled row never shows stale text. The name view is hidden either way.
                chatListItemViewHolder.name.setText(hospitalName);
                chatListItemViewHolder.name.setVisibility(View.GONE);
                return convertView;
            }
            
            @Override
            public long getItemId(int position) {
                return 0;
            }
            
            @Override
            public Object getItem(int position) {
                return null;
            }
            
            @Override
            public int getCount() {
                return mChatDatas.size();
            }
        };
        // Only the pull from the top is enabled, so onPullUpToRefresh below is never triggered.
        mChatList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mChatList.setAdapter(mAdapter);
        mChatList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestChatList(false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
    }

    private void initSend() {
        mSend.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The text is sent as typed, with no empty check. It stays in the box if the send
                // fails, so the user can retry.
                final String content = mMsgEdit.getText().toString();
                RequestParams params = new RequestParams();
                params.put("cmdid", CmdIds.SEND_MSG);
                params.put("system", "2");
                params.put("channelid", UserData.getChannelId(getActivity()));
                params.put("devicetoken", AppUtils.getDeviceToken(getActivity()));
                params.put("userid", UserData.getUserId(getActivity()));
                params.put("askid", mAskId);
                params.put("content", content);
                HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
                    @Override
                    public void onSuccess(String response, JSONObject rootJson) {
                        mMsgEdit.setText("");
                    }

                    @Override
                    public void onFailure(int errorcode, String errorMsg, JSONObject rootJson) {
                        MyToast.show(getActivity(), errorMsg);
                    }
                });
            }
        });
    }
    
    private void scrollChatListToBottom() {
        // The selection is delayed 200 ms through the list's own queue, so it applies after the
        // list has taken in the new rows or the resize.
        mChatList.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChatList.getRefreshableView().setSelection(mAdapter.getCount() - 1);
            }
        }, 200);
    }
    
    /**
     * EventBus calls this on the main thread because of the method name, and scrolls to the newest
     * message whenever the keyboard appears or hides.
     */
    public void onEventMainThread(KeyboardVisibilityChangedEvent event) {
        scrollChatListToBottom();
    }

    @Override
    public void onDestroyView() {
        HttpClient.cancleRequests(getActivity());
        // Removing the pending run stops the polling chain, and cancelling the requests keeps
        // answers from arriving after the view is gone.
        mHandler.removeCallbacks(mRequestRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
