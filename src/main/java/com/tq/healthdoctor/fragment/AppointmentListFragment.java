/*
 * Shows the signed-in user's appointment records in a pull-to-refresh list, loaded from the server
 * one page of REQUEST_COUNT at a time. Pulling down, and the first entry into the fragment, send a
 * REFRESH request starting at position 0. Pulling up sends LOAD_MORE, starting at the number of
 * records already held. Each successful response is parsed into AppointmentData objects that are
 * added to mAppointmentDatas, and the inline adapter reads that list to fill AppointmentItemView
 * rows. After each reply the list mode is set so pulling up is offered only while fewer records
 * are held than the server's total count.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.AppointmentData;
import com.tq.healthdoctor.data.RequestType;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.AppointmentItemView;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class AppointmentListFragment extends TopBarFragment {

    /**
     * Page size sent as "count" with every request; LOAD_MORE offsets advance by the number of
     * records that actually arrived, not by this value.
     */
    private static final int REQUEST_COUNT = 10;

    @InjectView(R.id.pull_refresh_list)
    private PullToRefreshListView mPullToRefreshListView;
    /**
     * Shared backing list for the adapter and the source of the next page offset; it is cleared
     * only when a REFRESH succeeds and is added to on every successful response.
     */
    private List<AppointmentData> mAppointmentDatas = new ArrayList<>();
    /**
     * Only getCount and getView read mAppointmentDatas, so rows are identified by position alone.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mAppointmentDatas.size();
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
            AppointmentItemView appointmentItemView;
            // A recycled row is reused as an AppointmentItemView, and every setter below runs on
            // each bind, so no field from a previously shown record stays visible.
            if (convertView != null){
                appointmentItemView = (AppointmentItemView)convertView;
            }else{
                appointmentItemView = new AppointmentItemView(getActivity());
            }
            AppointmentData appointmentData = mAppointmentDatas.get(position);
            appointmentItemView.setAppointmentNum(appointmentData.appointmentId);
            appointmentItemView.setHospitalName(appointmentData.hospital);
            appointmentItemView.setName(appointmentData.userName);
            // Only an exact "男" is passed through; any other value, null included, is displayed as
            // "女".
            if ("男".equals(appointmentData.userSex)){
                appointmentItemView.setSex(appointmentData.userSex);
            }else{
                appointmentItemView.setSex("女");
            }
            appointmentItemView.setAge(appointmentData.userAge);
            appointmentItemView.setAppointmentDate(appointmentData.date);
            appointmentItemView.setPhone(appointmentData.userPhone);
            appointmentItemView.setDepartment(appointmentData.department);
            appointmentItemView.setHospitalAddress(appointmentData.hospitalAddr);
            appointmentItemView.setHospitalPhone(appointmentData.hospitalPhone);
            appointmentItemView.setHospitalUrl(appointmentData.hospitalUrl);

            return appointmentItemView;
        }
    };

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appointment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("挂号查询");
        mPullToRefreshListView.setAdapter(mAdapter);
        // Pull-down and pull-up both call requestData and differ only in request type, which
        // decides the offset and whether old records are cleared.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(RequestType.REFRESH);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(RequestType.LOAD_MORE);
            }
        });
    }

    @Override
    public void onFirstIn() {
        // First entry shows the loading progress, which both response callbacks hide, then loads
        // the first page.
        showLoadingProgress();
        requestData(RequestType.REFRESH);
    }

    private void requestData(final int requestType){
        // With REFRESH the offset is 0; with LOAD_MORE it is the current list size, so with 10
        // records held the next request asks for records from 10 onward with count 10.
        int startPos = 0;
        if (requestType == RequestType.LOAD_MORE){
            startPos = mAppointmentDatas.size();
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("cmdid", CmdIds.APPOINTMENT_RECORDS);
        requestParams.put("userid", UserData.getUserId(getActivity()));
        requestParams.put("startPos", String.valueOf(startPos));
        requestParams.put("count", String.valueOf(REQUEST_COUNT));
        // Both callbacks end the pull animation and hide the progress, so the list does not stay
        // in its refreshing state after either reply.
        HttpClient.post(getActivity(), requestParams, new MyJsonResponseHandler() {
            @Override
            public void onSuccess(String content, JSONObject data) {
                hideLoadingProgress();
                mPullToRefreshListView.onRefreshComplete();
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                // Old records are cleared only after a REFRESH succeeds, so a failed refresh keeps
                // them on screen.
                if (requestType == RequestType.REFRESH){
                    mAppointmentDatas.clear();
                }

                // Stays 0 if "records" or "totalcount" cannot be read, and the check below then
                // removes pull-up.
                int totalCount = 0;
                try {
                    JSONArray records = data.getJSONArray("records");
                    totalCount = data.getInt("totalcount");
                    // Every field is read with getString, so a record missing any key throws and
                    // stops the loop; records added before it stay in the list.
                    for (int i=0;i<records.length();i++){
                        JSONObject record = records.getJSONObject(i);

                        AppointmentData appointmentData = new AppointmentData();
                        appointmentData.appointmentId = record.getString("orderid");
                        appointmentData.userName = record.getString("name");
                        appointmentData.userSex = record.getString("sex");
                        appointmentData.userAge = record.getString("age");
                        appointmentData.userPhone = record.getString("tel");
                        appointmentData.desc = record.getString("description");
                        appointmentData.department = record.getString("keshi");
                        appointmentData.hospital = record.getString("hospital");
                        appointmentData.date = record.getString("orderdate");
                        appointmentData.hospitalPhone = record.getString("hospitalTel");
                        appointmentData.hospitalAddr = record.getString("hospitalAddr");
                        appointmentData.hospitalUrl = record.getString("hospitalUrl");

                        mAppointmentDatas.add(appointmentData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Pull-up stays available only while fewer records are held than the server total:
                // with totalcount 25, pages leave 10 and then 20 (mode BOTH), then 25, after which
                // only pull-down remains.
                if (mAppointmentDatas.size() >= totalCount){
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }else{
                    mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                }

                // The redraw covers both clearing and adding, so a REFRESH that returns no records
                // still empties the list.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int error_code, String error_message, JSONObject data) {
                hideLoadingProgress();
                mPullToRefreshListView.onRefreshComplete();
                // A failed request also turns off pull-up, so the user must pull down to retry.
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

                MyToast.show(getActivity(), error_message);
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Pending requests made with this activity are cancelled before the view is torn down,
        // because the callbacks above touch mPullToRefreshListView and the adapter.
        HttpClient.cancleRequests(getActivity());
        super.onDestroyView();
    }
}
