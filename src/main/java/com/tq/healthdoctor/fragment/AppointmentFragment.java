/*
 * Shows the appointment booking form. It pre-fills province and city from UserData, takes the date
 * from a DatePickerDialog and the location from a CityListFragment result. On submit it requires
 * at least 10 points and valid fields, then posts the form to the server. On a successful reply it
 * copies the hospital details into mAppointmentData, shows a confirmation dialog that opens
 * AppointmentResultFragment, and deducts 10 points. Requests still pending are cancelled when the
 * view is destroyed.
 */
package com.tq.healthdoctor.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.AppointmentData;
import com.tq.healthdoctor.data.DepartmentItem;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.utils.StringUtils;
import com.tq.healthdoctor.widget.CityListFragment;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 预约界面
 * 
 */
public class AppointmentFragment extends TopBarFragment {
	@InjectView(R.id.name)
	private EditText mName;
	@InjectView(R.id.age)
	private EditText mAge;
	@InjectView(R.id.sex)
	private Spinner mSex;
	@InjectView(R.id.phone)
	private EditText mPhone;
	@InjectView(R.id.change_date)
	private Button mChangeDate;
	@InjectView(R.id.date)
	private TextView mDateText;
	@InjectView(R.id.change_city)
	private Button mChangeCity;
	@InjectView(R.id.city_name)
	private TextView mCityName;
	@InjectView(R.id.department)
	private Spinner mDepartmentSpinner;
	@InjectView(R.id.desc)
	private EditText mDesc;
	@InjectView(R.id.submit)
	private Button mSubmit;

	/**
	 * 预约信息，以及从服务器获取的预约结果
	 */
	private AppointmentData mAppointmentData = new AppointmentData();
	/**
	 * 可选择的科室
	 */
	private List<DepartmentItem> mDepartmentItems = DepartmentItem.getCopyItems();
	/**
	 * 当前选择的省份
	 */
	private String mProvince;

	@Override
	public int getTitleRes() {
		return R.string.appointment_fragment_title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_appointment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Formats the number as it is typed; separators are removed again before it is validated
		// and sent.
		mPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		// The listener keeps its own Calendar, starting at today, so the picker reopens at the
		// last date chosen.
		mChangeDate.setOnClickListener(new ChangeDateListener(getActivity(), mDateText, Calendar.getInstance()));
		// The province is held in a field because only the city is shown; both are replaced by the
		// city picker's result.
		mProvince = UserData.getProvince(getActivity());
		mCityName.setText(UserData.getCity(getActivity()));
		mChangeCity.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 0 is not checked in onFragmentResult; only the result code matters
				// there.
				startFragmentForResult(CityListFragment.class, null, 0);
			}
		});
		mDepartmentSpinner.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return mDepartmentItems.size();
			}

			@Override
			public Object getItem(int position) {
				// Returning keshi makes getSelectedItem().toString() the department name that is
				// sent to the server.
				return mDepartmentItems.get(position).keshi;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View convertView,
					ViewGroup parent) {
				TextView textView = null;
				if (convertView != null) {
					// A recycled view is assumed to be the TextView inflated from
					// department_item_view.
					textView = (TextView) convertView;
				} else {
					textView = (TextView) LayoutInflater.from(getActivity())
							.inflate(R.layout.department_item_view, null);
				}
				textView.setText(mDepartmentItems.get(position).keshi);
				return textView;
			}
		});

		mSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A submission costs 10 points, so a balance of 9 stops here. The points are
				// deducted only after a successful reply.
				if (UserData.getPoints(getActivity()) - 10 < 0) {
					MyToast.show(getActivity(), R.string.not_enough_points);
					return;
				}

				if (checkMsgValid()) {
					mAppointmentData.userName = mName.getText().toString();
					mAppointmentData.userAge = mAge.getText().toString();
					mAppointmentData.userSex = mSex.getSelectedItem().toString();
					// Separators are stripped, so "123-4567" is sent as "1234567".
					mAppointmentData.userPhone = PhoneNumberUtils.stripSeparators(mPhone.getText().toString());
					mAppointmentData.date = mDateText.getText().toString();
					mAppointmentData.city = mCityName.getText().toString();
					mAppointmentData.province = mProvince;
					mAppointmentData.department = mDepartmentSpinner.getSelectedItem().toString();
					mAppointmentData.desc = mDesc.getText().toString();
					mAppointmentData.userId = UserData.getUserId(getActivity());

					RequestParams params = new RequestParams();
					params.put("cmdid", CmdIds.SUBMIT_APPOINTMENT);
					params.put("yuyuename", mAppointmentData.userName);
					params.put("age", mAppointmentData.userAge);
					params.put("sex", mAppointmentData.userSex);
					// The yyyy-MM-dd text from the picker is sent as yyyyMMdd.
					params.put("yuyuedate", mAppointmentData.date.replaceAll("-", ""));
					params.put("tel", mAppointmentData.userPhone);
					params.put("desc", mAppointmentData.desc);
					params.put("keshi", mAppointmentData.department);
					// When the chosen city equals the province, the fixed 全省范围 value is sent
					// instead of a city name.
					if (TextUtils.equals(mAppointmentData.city,	mAppointmentData.province)) {
						params.put("city", "全省范围");
					} else {
						params.put("city", StringUtils.removeLastStr(mAppointmentData.city, "市"));
					}
					params.put("province", StringUtils.removeLastStr(mAppointmentData.province, "省"));
					params.put("userid",mAppointmentData.userId);
					HttpClient.post(getActivity(), params,	new MyJsonResponseHandler() {

						@Override
						public void onSuccess(String response,
								JSONObject jsonResponse) {
							try {
								// All five keys are required. A missing key throws JSONException,
								// which is only logged: no dialog is shown and no points are
								// taken.
								mAppointmentData.hospital = jsonResponse.getString("hospital");
								mAppointmentData.hospitalAddr = jsonResponse.getString("addr");
								mAppointmentData.hospitalPhone = jsonResponse.getString("tel");
								mAppointmentData.appointmentId = jsonResponse.getString("yuyueid");
								mAppointmentData.hospitalUrl = jsonResponse.getString("url");
								// The dialog cannot be cancelled, so it can only be closed through
								// the button, which opens the result screen with the filled data.
								new AlertDialog.Builder(getActivity())
										.setTitle("预约成功")
										.setCancelable(false)
										.setPositiveButton("确定",new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog,int which) {
														Bundle args = new Bundle();
														args.putSerializable(AppointmentResultFragment.KEY_APPOINTMENT_DATA,mAppointmentData);
														startFragment(AppointmentResultFragment.class, args);
													}
												}).show();
								// Runs right after show(), not on confirmation. addPoints clamps
								// at zero and posts a UserPointChangedEvent.
								UserData.addPoints(getActivity(), -10);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int statusCode, String errMsg, JSONObject response) {
							// The server's message is shown as a toast and points stay unchanged.
							MyToast.show(getActivity(), errMsg);
						}
					});
				}
			}
		});
	}

	/**
	 * Checks fields in order and stops at the first failure, focusing the field when it is
	 * editable. The date and city are text views set only through the pickers.
	 */
	private boolean checkMsgValid() {
		if (TextUtils.isEmpty(mName.getText())) {
			mName.requestFocus();
			MyToast.show(getActivity(), "名字不能为空");
			return false;
		}

		if (TextUtils.isEmpty(mAge.getText())) {
			mAge.requestFocus();
			MyToast.show(getActivity(), "年龄不能为空");
			return false;
		}

		if (TextUtils.isEmpty(mPhone.getText())) {
			mPhone.requestFocus();
			MyToast.show(getActivity(), "手机号不能为空");
			return false;
		} else if (!checkPhoneValid(mPhone.getText().toString())) {
			mPhone.requestFocus();
			MyToast.show(getActivity(), "请填写正确的手机号");
			return false;
		}

		if (TextUtils.isEmpty(mDateText.getText())) {
			MyToast.show(getActivity(), "请选择就诊日期");
			return false;
		}

		if (TextUtils.isEmpty(mCityName.getText())) {
			MyToast.show(getActivity(), "请选择所在地");
			return false;
		}

		if (TextUtils.isEmpty(mDesc.getText())) {
			mDesc.requestFocus();
			MyToast.show(getActivity(), "请填写描述信息");
			return false;
		}

		return true;
	}

	private boolean checkPhoneValid(String phoneNumberStr) {
		long phoneNumber = 0;
		try {
			// Anything that is not digits after removing separators fails to parse and is
			// rejected.
			phoneNumber = Long.valueOf(PhoneNumberUtils.stripSeparators(phoneNumberStr));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		// Both bounds are exclusive, so 11-digit numbers starting with 1 pass. For example
		// 12345678901 passes, 10000000000 fails, and a 13-digit number with a country code fails.
		if (phoneNumber > 10000000000l && phoneNumber < 20000000000l) {
			return true;
		}
		return false;
	}

	/**
	 * Static, so it holds no reference to the fragment, only the context, target view and Calendar
	 * passed in.
	 */
	private static class ChangeDateListener implements View.OnClickListener {

		private Calendar mCalendar;
		private Context mContext;
		private TextView mTextViewToSet;

		public ChangeDateListener(Context context, TextView textView, Calendar calendar) {
			mContext = context;
			mTextViewToSet = textView;
			mCalendar = calendar;
		}

		@Override
		public void onClick(View v) {
			new DatePickerDialog(mContext,
					new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// monthOfYear is zero-based, hence +1 for display. The Calendar is
							// updated so the next dialog opens at this date.
							mTextViewToSet.setText(String.format("%4d-%02d-%02d",
									year, monthOfYear + 1, dayOfMonth));
							mCalendar.set(year, monthOfYear, dayOfMonth);
						}
					},
					mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH)).show();
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels in-flight requests so a late reply does not update a fragment whose views are
		// gone.
		HttpClient.cancleRequests(getActivity());
		super.onDestroyView();
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the earlier province and city in place; with RESULT_OK, data is
		// expected to be non-null.
		if (resultCode == Activity.RESULT_OK) {
			mProvince = data.getStringExtra(CityListFragment.KEY_PROVINCE);
			mCityName.setText(data.getStringExtra(CityListFragment.KEY_CITY));
		}
	}
}
