/*
 * Lists hospitals for one department, with pull-down refresh and pull-up paging. The department
 * name comes from the arguments and serves as both the title and the "keshi" request field.
 * requestData sends the user's city and province, a page size of 16 and a start offset. A down
 * request starts at 0 and replaces the list on success. An up request starts at the current size
 * and appends. After each successful response, the pull mode is switched so paging up stays
 * available only while fewer rows than the server's returncount are loaded. Tapping a row opens
 * UserConsultFragment with the department name and that row's HospitalData.
 */
package com.tq.healthdoctor.fragment;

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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.HospitalData;
import com.tq.healthdoctor.data.HospitalListResponse;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.HospitalListItemViewHolder;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class HospitalListFragment extends TopBarFragment {

  public static final String KEY_DEPARTMENT_NAME = "department_name";
  /**
   * Page size sent as "count" on every request.
   */
  public static final int REQUEST_COUNT = 16;

  @InjectView(R.id.pull_refresh_list)
  private PullToRefreshListView mPullListView;

  /**
   * Holds the rows shown by mAdapter. Only the success handler changes it, and the click handler
   * reads it by position.
   */
  private List<HospitalData> mHospitalDataList = new ArrayList<HospitalData>();
  private DisplayImageOptions mOptions;
  private BaseAdapter mAdapter = new BaseAdapter() {

    @Override
    public int getCount() {
      return mHospitalDataList.size();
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
      HospitalListItemViewHolder holder = null;
      if (convertView == null) {
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.hospital_list_item, parent, false);
        holder = new HospitalListItemViewHolder(convertView);
        convertView.setTag(holder);
      }else {
        holder = (HospitalListItemViewHolder) convertView.getTag();
      }
      HospitalData data = mHospitalDataList.get(position);

      holder.hospitalName.setText(data.name);
      holder.dengji.setText(data.dengji);
      // Shows "是" only when yibao is exactly "医保", and "否" for anything else, including null.
      holder.yibao.setText("医保".equals(data.yibao)?"是":"否");
      holder.good.setText(data.good);

      // mOptions is built in onViewCreated before the adapter is attached, so it is set by the
      // time any row is drawn.
      ImageLoader.getInstance().displayImage(data.imageurl, holder.imageView, mOptions);

      return convertView;
    }
  };
  private String mDepartmentName;

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_message_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle args = getArguments();
    if(null != args){
      mDepartmentName = args.getString(KEY_DEPARTMENT_NAME);
    }
    setTitle(mDepartmentName);

    // Images are cached in memory and on disk, respect EXIF orientation, and fade in over 200 ms.
    mOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
        .displayer(new FadeInBitmapDisplayer(200)).build();

    // Starts with pull-down only. Paging up is enabled after a response shows more rows are
    // available.
    mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    mPullListView.setAdapter(mAdapter);
    mPullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(final AdapterView<?> parent, final View itemView,final int position, final long id) {
        Bundle args = new Bundle();
        args.putString(KEY_DEPARTMENT_NAME, mDepartmentName);
        // Positions from the pull list include its header views, so the header count is
        // subtracted. For example, with one header, a tap at position 1 maps to mHospitalDataList
        // index 0.
        args.putParcelable(UserConsultFragment.KEY_HOSPITAL_DATA,
            mHospitalDataList.get(position-mPullListView.getRefreshableView().getHeaderViewsCount()));
        startFragment(UserConsultFragment.class, args);
      }
    });

    // The arguments (false, true) keep images loading during a normal scroll and pause them only
    // during a fling.
    mPullListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

    mPullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        requestData(DIRECTION_DOWN);
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        requestData(DIRECTION_UP);
      }
    });

  }

  @Override
  public void onFirstIn() {
    // Only the first load shows the progress overlay. Later refreshes rely on the pull widget's
    // own indicator, and both paths hide the overlay on completion.
    showLoadingProgress();
    requestData(DIRECTION_DOWN);
  }

  private static final int DIRECTION_DOWN = 0;
  private static final int DIRECTION_UP = 1;

  private void requestData(final int requestType){
    // An up request continues after the rows already held. For example, with 16 rows loaded, the
    // next request asks for startPos 16 and count 16.
    int startPos = 0;
    if(requestType == DIRECTION_UP){
      startPos = mHospitalDataList.size();
    }
    RequestParams params = new RequestParams();
    params.put("cmdid", CmdIds.HOSPITAL_LIST);
    params.put("keshi", mDepartmentName);
    params.put("city", UserData.getCityName(getActivity()));
    params.put("province", UserData.getProvinceName(getActivity()));
    params.put("count", String.valueOf(REQUEST_COUNT));
    params.put("startPos", String.valueOf(startPos));

    HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {

      @Override
      public void onSuccess(final String message, final JSONObject json) {
        hideLoadingProgress();
        mPullListView.onRefreshComplete();
        // The list is cleared only once a down response succeeds, so old rows stay visible during
        // the refresh and remain after a failure.
        if(requestType == DIRECTION_DOWN){
          mHospitalDataList.clear();
        }
        HospitalListResponse response = new Gson().fromJson(json.toString(), HospitalListResponse.class);
        // On a null response or null records, nothing is added and the mode is left as it was. A
        // down request has already cleared the list, so it shows empty.
        if(null != response && null != response.records){
          for(HospitalData data : response.records){
            // The full image URL is built by prefixing the response's urlhead, and every row takes
            // the response-level cityid.
            data.imageurl = response.urlhead + data.image;
            data.cityid = response.cityid;
            mHospitalDataList.add(data);
          }
          // Example: with returncount 40, one page gives 16 < 40, so the mode is BOTH and pull-up
          // stays on. After the third page, 40 >= 40 switches back to pull-down only.
          if(mHospitalDataList.size() >= response.returncount){
            mPullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
          }else{
            mPullListView.setMode(PullToRefreshBase.Mode.BOTH);
          }
        }
        mAdapter.notifyDataSetChanged();
      }

      @Override
      public void onFailure(final int statusCode, final String message, final JSONObject json) {
        hideLoadingProgress();
        mPullListView.onRefreshComplete();
        MyToast.show(getActivity(), message);
      }
    });
  }

  @Override
  public void onDestroyView() {
    // Requests tied to the activity are cancelled before the view goes away, because the handlers
    // touch mPullListView and the adapter.
    HttpClient.cancleRequests(getActivity());
    super.onDestroyView();
  }

}
