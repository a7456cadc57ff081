/*
 * Lists the user's consultation history as a paged pull-to-refresh list and opens a chat for a
 * tapped entry. onViewCreated sets up the list and asks for the first page. requestConsultHistory
 * posts a request starting at 0 or at the current list size. Its handler converts the reply with
 * Gson, trims each record, appends it to mConsultHistoryDatas and refreshes the adapter. Pull-down
 * reloads from the start, pull-up appends the next page, and pull-up stays enabled only while the
 * last reply filled a whole page.
 */
package com.tq.healthdoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.activity.ChatActivity;
import com.tq.healthdoctor.data.ConsultHistoryData;
import com.tq.healthdoctor.data.ConsultHistoryResponse;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.ConsultHistoryItemViewHolder;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyConsultHistoryFragment extends TopBarFragment {
    private PullToRefreshListView mPullListView;
    /**
     * Page size; a reply with fewer records than this is taken as the last page.
     */
    private static final int REQUEST_NUM = 15;

    /**
     * Reads mConsultHistoryDatas through the field when called, so declaring the list after the
     * adapter is fine: both are set before any callback runs.
     */
    private BaseAdapter mMyBaseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mConsultHistoryDatas.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ConsultHistoryItemViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.consult_history_item, null);
                vh = new ConsultHistoryItemViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ConsultHistoryItemViewHolder) convertView.getTag();
            }

            ConsultHistoryData data = mConsultHistoryDatas.get(position);
            vh.department.setText(data.jibing);
            // Only the exact value 男 is shown as is; any other value, including null, is shown as
            // 女.
            if (!"男".equals(data.sex)) {
                vh.sex.setText("女");
            } else {
                vh.sex.setText(data.sex);
            }
            vh.age.setText(String.valueOf(data.age));
            vh.content.setText(data.desc);
            vh.date.setText(data.date);
            // The new-reply marker shows only for records flagged with a new response; the click
            // handler clears that flag.
            if (data.newflag == ConsultHistoryData.NEW_FLAG_HAS_NEW_RESPONSE) {
                vh.newReply.setVisibility(View.VISIBLE);
            } else {
                vh.newReply.setVisibility(View.GONE);
            }

            return convertView;
        }
    };
    private List<ConsultHistoryData> mConsultHistoryDatas = new ArrayList<ConsultHistoryData>();

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consult_history, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle("我的咨询历史");

        mPullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        initPullListView();

        requestConsultHistory(true);
    }

    private void requestConsultHistory(final boolean isInit) {
        // The full-screen progress shows only when nothing is listed yet; otherwise the
        // pull-to-refresh indicator covers the wait.
        if (mConsultHistoryDatas.size() == 0) {
            showLoadingProgress();
        }

        RequestParams params = new RequestParams();
        params.put("cmdid", CmdIds.CONSULT_HISTORY);
        params.put("userid", UserData.getUserId(getActivity()));
        params.put("count", String.valueOf(REQUEST_NUM));
        // A reload starts at 0, and a load-more starts after the loaded records: with 30 loaded,
        // the next request asks from position 30.
        if (isInit) {
            params.put("startPos", String.valueOf(0));
        } else {
            params.put("startPos", String.valueOf(mConsultHistoryDatas.size()));
        }

        HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
            @Override
            public void onSuccess(String rawJsonResponse, JSONObject response) {
                mPullListView.onRefreshComplete();
                hideLoadingProgress();

                Gson gson = new Gson();
                ConsultHistoryResponse consultHistoryResponse = gson.fromJson(response.toString(), ConsultHistoryResponse.class);
                // For example, a reply of 15 records keeps pull-up on, while 7 records turn it off
                // because nothing more is expected.
                if (consultHistoryResponse.records.size() < REQUEST_NUM) {
                    mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                } else {
                    mPullListView.setMode(PullToRefreshBase.Mode.BOTH);
                }
                // Clearing waits for the reply, so the previous list stays visible during a reload
                // and a failed reload leaves it untouched.
                if (isInit) {
                    mConsultHistoryDatas.clear();
                }
                // Each text field is trimmed before the record is stored, so the row views get no
                // surrounding whitespace.
                for (ConsultHistoryData data : consultHistoryResponse.records) {
                    data.date = data.date.trim();
                    data.desc = data.desc.trim();
                    data.jibing = data.jibing.trim();
                    data.sex = data.sex.trim();
                    mConsultHistoryDatas.add(data);
                }

                mMyBaseAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, String errorMessage, JSONObject errorJsonResponse) {
                mPullListView.onRefreshComplete();
                hideLoadingProgress();

                MyToast.show(getActivity(), errorMessage);
            }
        });
    }

    private void initPullListView() {
        // Only pull-down is enabled until a reply returns a full page of records.
        mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullListView.setAdapter(mMyBaseAdapter);
        mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestConsultHistory(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestConsultHistory(false);
            }
        });
        mPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header views come before data rows in the list's positions, so a tap on a header
                // gives a negative index and is ignored.
                int headerViewCount = mPullListView.getRefreshableView().getHeaderViewsCount();
                int dataPosition = position - headerViewCount;
                if (dataPosition < 0) {
                    return;
                }
                ConsultHistoryData data = mConsultHistoryDatas.get(dataPosition);
                // The flag is cleared locally and the row redrawn right away, so the marker is
                // gone before the chat opens.
                data.newflag = ConsultHistoryData.NEW_FLAG_NOT_NEW_RESPONSE;
                mMyBaseAdapter.notifyDataSetChanged();
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra(ChatFragment.KEY_ASK_ID, data.id);
                intent.putExtra(ChatFragment.KEY_JIBING, data.jibing);
                startActivity(intent);
            }
        });
    }

}
