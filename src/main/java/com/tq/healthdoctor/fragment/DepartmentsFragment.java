/*
 * Shows a grid of departments built from a local list, then fills in their server details so that
 * tapping one can open its page. The adapter and the click listener set up in onViewCreated both
 * read mItems. onFirstIn posts a department-info request, and its success handler writes matching
 * server records into those same items and refreshes the grid. Tapping a cell opens
 * WebViewFragment with the item's name and URL, or shows a toast when no URL has been filled in.
 * Pending requests for the activity are cancelled in onDestroyView.
 */
package com.tq.healthdoctor.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.DepartmentItem;
import com.tq.healthdoctor.data.OnlineConsultResponse;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.TopBarFragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class DepartmentsFragment extends TopBarFragment{
  @InjectView(R.id.grid_view)
  private GridView mGridView;
  /**
   * The adapter, the click handler and the merge step all read this one list. The merge writes
   * into its elements rather than replacing them, so notifyDataSetChanged is enough to show the
   * new data.
   */
  private List<DepartmentItem> mItems = DepartmentItem.getCopyItems();

  @Override
  public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_departments, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setTitle("科室");
    mGridView.setAdapter(new BaseAdapter() {

      @Override
      public int getCount() {
        return mItems.size();
      }

      @Override
      public Object getItem(int position) {
        // getItem and getItemId carry no data, so the click handler looks up mItems by position
        // instead of asking the parent for the item.
        return null;
      }

      @Override
      public long getItemId(int position) {
        return 0;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A tag is set only when a cell is first inflated, so any recycled convertView from this
        // adapter already holds a ViewHolder.
        if(null != convertView){
          viewHolder = (ViewHolder) convertView.getTag();
        }else{
          convertView = LayoutInflater.from(getActivity()).inflate(
              R.layout.departments_gridview_item, parent, false);
          viewHolder = new ViewHolder();
          viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view);
          viewHolder.nameText = (TextView) convertView.findViewById(R.id.name);
          convertView.setTag(viewHolder);
        }
        final DepartmentItem item = mItems.get(position);
        viewHolder.imageView.setImageResource(item.imageRes);
        viewHolder.nameText.setText(item.keshi);
        return convertView;
      }

    });
    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(final AdapterView<?> parent, final View itemView, final int position,
          final long id) {
        final DepartmentItem item = mItems.get(position);
        // url is empty until a server record with the same name has been merged in. Before the
        // response arrives, or when no record matches, a tap only shows the "no data" toast.
        if(!TextUtils.isEmpty(item.url)){
          Bundle args = new Bundle();
          args.putString(WebViewFragment.KEY_TITLE, item.keshi);
          args.putString(WebViewFragment.KEY_URL, item.url);
          startFragment(WebViewFragment.class, args);
        }else{
          MyToast.show(getActivity(), "暂无该科室数据");
        }
      }

    });

  }

  @Override
  public void onFirstIn() {
    super.onFirstIn();
    requestDepartment();
  }

  private void requestDepartment() {
    showLoadingProgress();
    RequestParams params = new RequestParams();
    params.put("cmdid", CmdIds.DEPARTMENT_INFO);
    HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {

      @Override
      public void onSuccess(final String message, final JSONObject json) {
        hideLoadingProgress();
        final OnlineConsultResponse response = new Gson().fromJson(json.toString(),
            OnlineConsultResponse.class);
        // Merge the server's department data into the local items by department name
        for(DepartmentItem item : mItems){
          for(DepartmentItem onlineconsultItem : response.records){
            if(TextUtils.equals(item.keshi, onlineconsultItem.keshi)){
              item.id = onlineconsultItem.id;
              item.hospitalid = onlineconsultItem.hospitalid;
              item.tel = onlineconsultItem.tel;
              item.keshi = onlineconsultItem.keshi;
              item.url = onlineconsultItem.url;
            }
          }
        }
        ((BaseAdapter)mGridView.getAdapter()).notifyDataSetChanged();
      }

      @Override
      public void onFailure(final int statusCode, final String message, final JSONObject json) {
        hideLoadingProgress();
        // The handler's message is shown as is, and the grid keeps its local items, still without
        // URLs.
        MyToast.show(getActivity(), message);
      }

    });

  }

  @Override
  public void onDestroyView() {
    // Requests tied to the activity are cancelled before the view is torn down, because the
    // handlers touch mGridView and the progress indicator.
    HttpClient.cancleRequests(getActivity());
    super.onDestroyView();
  }

  /**
   * Caches the two child views of a grid cell so that getView skips findViewById on recycled
   * cells.
   */
  private class ViewHolder {
    public ImageView imageView;
    public TextView nameText;
  }

}
