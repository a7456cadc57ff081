/*
 * Shows a grid of departments built from DepartmentItem.getCopyItems(). Tapping a cell opens
 * UserConsultFragment with that department in a Bundle. The adapter and the click handler both
 * read mItems by position, so the list is the only data source for the grid. requestDepartment
 * posts the user's province and city, copies matching server records onto the same items, and
 * redraws the grid.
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
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.List;

import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ConsultDoctorFragment extends TopBarFragment {
	@InjectView(R.id.grid_view)
	private GridView mGridView;
	/**
	 * Adapter positions index straight into this list, so its order sets the order of cells and of
	 * click targets.
	 */
	private List<DepartmentItem> mItems = DepartmentItem.getCopyItems();

	

	@Override
	public int getTitleRes() {
		return R.string.consult_doctor;
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_consult_doctor, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		 super.onViewCreated(view, savedInstanceState);

		mGridView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return mItems.size();
			}

			// This returns null, so callers must look up items in mItems by position instead of
			// through the adapter.
			@Override
			public Object getItem(int positon) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup container) {
				ViewHolder viewHolder;
				View resultView;
				// A recycled cell already carries the ViewHolder set as its tag in the inflate
				// branch below, so findViewById runs only once per inflated cell.
				if (convertView != null) {
					resultView = convertView;
					viewHolder = (ViewHolder) resultView.getTag();
				} else {
					resultView = LayoutInflater.from(getActivity()).inflate(
							R.layout.consult_doctor_gridview_item, container,
							false);
					viewHolder = new ViewHolder();
					viewHolder.imageView = (ImageView) resultView
							.findViewById(R.id.image_view);
					viewHolder.nameText = (TextView) resultView
							.findViewById(R.id.name);
					resultView.setTag(viewHolder);
				}

				DepartmentItem item = mItems.get(position);
				viewHolder.imageView.setImageResource(item.imageRes);
				viewHolder.nameText.setText(item.keshi);

				return resultView;
			}

		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The department goes under the key "department", which is the key the opened
				// fragment has to read.
				DepartmentItem department = mItems.get(position);
				Bundle data = new Bundle();
				data.putParcelable("department", department);
				startFragment(UserConsultFragment.class, data);
			}

		});
	}

	@Override
	public void onFirstIn() {
		super.onFirstIn();
	}

	private void requestDepartment() {
		// The progress indicator is hidden again in both the failure and the success callback.
		showLoadingProgress();
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.CONSULT_MESSAGE);
		params.put("province", UserData.getProvinceName(getActivity()));
		params.put("city", UserData.getCityName(getActivity()));

		HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {

			@Override
			public void onFailure(int errorCode, String errorMsg,
					JSONObject errorRes) {
				hideLoadingProgress();
				MyToast.show(getActivity(), errorMsg);
			}

			@Override
			public void onSuccess(String successMsg, JSONObject successRes) {
				hideLoadingProgress();
				Gson gson = new Gson();
				OnlineConsultResponse response = gson.fromJson(
						successRes.toString(), OnlineConsultResponse.class);
				DepartmentItem.getCopyItems();
				// Merge server department data into the local items by department name
				for (DepartmentItem item : mItems) {
					// Every record with an equal name overwrites the item's fields, so if two
					// records share a name the later one wins. Items with no match keep their
					// local values.
					for (DepartmentItem record : response.records) {
						if (TextUtils.equals(item.keshi, record.keshi)) {
							item.id = record.id;
							item.hospitalid = record.hospitalid;
							item.tel = record.tel;
							item.keshi = record.keshi;
							item.url = record.url;
						}
					}
				}
				((BaseAdapter) mGridView.getAdapter()).notifyDataSetChanged();
			}

		});
	}

	@Override
	public void onDestroyView() {
		// Pending requests are cancelled before the view is torn down, so a late response has less
		// chance of reaching mGridView after it is gone.
		HttpClient.cancleRequests(getActivity());
		super.onDestroyView();
	}

	/**
	 * Holds the two child views of one grid cell and is stored as that cell's tag.
	 */
	private class ViewHolder {
		public ImageView imageView;
		public TextView nameText;

	}
}
