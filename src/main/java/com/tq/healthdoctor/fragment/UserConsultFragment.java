/*
 * Shows one hospital's details for a chosen department and lets the user phone it, open an
 * online-consult or booking page, or submit a written symptom consultation. On first entry, the
 * department name and hospital data come from the fragment arguments. getJiBingList posts
 * mDepartmentName to fetch the disease list, which fills the spinner and reveals the content view
 * whether the request succeeds or fails. submitConsult checks login and the form, posts the
 * consultation, and on success opens ChatActivity with the returned ask id and disease name. It
 * then sets mNeedPopup, so the next onViewCreated calls FragmentManagerUtil.goBack.
 */
package com.tq.healthdoctor.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tq.androidlibrary.ScaleImageView;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.activity.ChatActivity;
import com.tq.healthdoctor.data.HospitalData;
import com.tq.healthdoctor.data.JiBingData;
import com.tq.healthdoctor.data.JiBingListResponse;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.AppUtils;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.utils.MyToast;
import com.tq.healthdoctor.widget.TopBarFragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserConsultFragment extends TopBarFragment 
{
	/**
	 * Argument keys read in onViewCreated on first entry; the hospital entry must be present,
	 * because the code below dereferences mHospitalData without a null check.
	 */
	public static final String KEY_DEPARTMENT_NAME = "department_name";
	public static final String KEY_HOSPITAL_DATA = "hospital_data";
	/**
	 * Request code passed when submitConsult opens LoginFragment for a user who is not logged in.
	 */
	private static final int REQUEST_CODE_LOGIN = 0xff01;
	
	private ScaleImageView mImageView;
	private TextView
			mHospitalName, mDengji, mYibao, mGood, mHospitalAddr, mHospitalUrl,
			mHospitalDesc;
	private EditText mDetails;
	private RadioButton mFemale, mMale;
	private EditText mAge;
	private Spinner mJiBingSpinner;
	private Button mPhoneConsult, mOnlineConsult, mConsult;
	private View mContentView;

	private String mDepartmentName;
	private HospitalData mHospitalData;

	/**
	 * Stays null until the list request succeeds; while it is null the spinner adapter reports
	 * zero items and submitConsult refuses to submit.
	 */
	private List<JiBingData> mJiBingDatas;

	/**
	 * Images are cached in memory and on disc, rotated by their EXIF data, and faded in over 200
	 * ms.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(200))
		.build();
	
	/**
	 * Ask id returned by a successful submit and handed to the chat screen.
	 */
	private String mAskId;
	/**
	 * Set once the chat screen has been started; onViewCreated checks it and calls goBack.
	 */
	private boolean mNeedPopup = false;
	/**
	 * Trimmed name of the disease chosen at submit time, kept in a field so the success callback
	 * can pass it to the chat.
	 */
	private String mJiBing;
	
	private void assignViews(View view) 
	{
		mImageView = (ScaleImageView) view.findViewById(R.id.image_view);
		mHospitalName = (TextView) view.findViewById(R.id.hospital_name);
		mDengji = (TextView) view.findViewById(R.id.dengji);
		mYibao = (TextView) view.findViewById(R.id.yibao);
		mGood = (TextView) view.findViewById(R.id.good);
		mHospitalAddr = (TextView) view.findViewById(R.id.hospital_address);
		mHospitalUrl = (TextView) view.findViewById(R.id.hospital_url);
		mHospitalDesc = (TextView) view.findViewById(R.id.hospital_desc);
		mDetails = (EditText) view.findViewById(R.id.details);
		mMale = (RadioButton) view.findViewById(R.id.male);
		mFemale = (RadioButton) view.findViewById(R.id.female);
		mAge = (EditText) view.findViewById(R.id.age);
		mJiBingSpinner = (Spinner) view.findViewById(R.id.jibing_spinner);
		mPhoneConsult = (Button) view.findViewById(R.id.phone_consult);
		mOnlineConsult = (Button) view.findViewById(R.id.online_consult);
		mConsult = (Button) view.findViewById(R.id.consult);
	}
	
	@Override
	public View onCreateContentView(LayoutInflater inflater,
									ViewGroup container,
									Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.fragment_user_consult,
										container, false);
		// On first entry the page stays hidden until getJiBingList finishes either way; when the
		// view is rebuilt later it is shown at once.
		if(isFirstIn())
			mContentView.setVisibility(View.INVISIBLE);
		else
			mContentView.setVisibility(View.VISIBLE);
		return mContentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);
		
		// When the view is rebuilt after a successful submit, this navigates back instead of
		// showing the used form again; the rest of the method still runs.
		if(mNeedPopup)
		{
			FragmentManagerUtil.goBack(getFragmentManager());
		}
		
		assignViews(view);
		
		// Later rebuilds skip the arguments and reuse the values already held in the fields of
		// this instance.
		if (isFirstIn())
		{
			Bundle args = getArguments();
			mDepartmentName = args.getString(KEY_DEPARTMENT_NAME);
			mHospitalData = args.getParcelable(KEY_HOSPITAL_DATA);
		}
		
		setTitle(mHospitalData.name);
		
		ImageLoader.getInstance().displayImage(mHospitalData.imageurl,
				mImageView, mOptions);
		mHospitalName.setText(mHospitalData.name);
		mDengji.setText(mHospitalData.dengji);
		// Shows 是 only when the field is exactly "医保"; any other value, including null, shows 否.
		mYibao.setText("医保".equals(mHospitalData.yibao) ? "是" : "否");
		mGood.setText(mHospitalData.good);
		mHospitalAddr.setText(mHospitalData.address);
		mHospitalUrl.setText(mHospitalData.site);
		mHospitalDesc.setText(mHospitalData.des);
		
		mConsult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				submitConsult();
			}
		});
		
		mPhoneConsult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Reports the call with type "1" (the online branch uses "2"); both callbacks are
				// empty, so the dialler opens without waiting for the reply.
				RequestParams params = new RequestParams();
				params.put("cmdid", CmdIds.UPDATE_HOSPITAL_CALL_OR_ONLINE_CONSULT_NUM);
				params.put("userid", UserData.getUserId(getActivity(), ""));
				params.put("id", mHospitalData.yyid);
				params.put("type", "1");
				params.put("keshi", mDepartmentName);
				params.put("province", UserData.getProvinceName(getContext()));
				params.put("city", UserData.getCityName(getContext()));
				params.put("fenlei",getResources().getString(R.string.fenlei));
				HttpClient.post(getActivity(), params,
						new MyJsonResponseHandler() {
							@Override
							public void onFailure(int statusCode,
									String responseString, JSONObject response) 
							{
							}

							@Override
							public void onSuccess(String responseString,
									JSONObject response) 
							{
							}
						});
				
				// 获取电话进行拨号
				Intent intent = new Intent(
						Intent.ACTION_DIAL,
						Uri.parse("tel:" + mHospitalData.tel.trim()));
				// ACTION_DIAL only opens the dialler with the number filled in; the user must
				// still press call.
				startActivity(intent);
			}
		});
		
		// A guahaourl of "0" means there is no booking link; the click handler repeats this same
		// test, so the label always matches the action.
		if(TextUtils.equals(mHospitalData.guahaourl, "0"))
			mOnlineConsult.setText("在线咨询");
		else
			mOnlineConsult.setText("预约挂号");
		
		mOnlineConsult.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The "0" branch sends the type 2 report and opens the askUrl page; the booking
				// branch opens the hospital's guahaourl.
				if(TextUtils.equals(mHospitalData.guahaourl, "0"))
				{
					RequestParams params = new RequestParams();
					params.put("cmdid", CmdIds.UPDATE_HOSPITAL_CALL_OR_ONLINE_CONSULT_NUM);
					params.put("userid", UserData.getUserId(getActivity(), ""));
					params.put("id", mHospitalData.yyid);
					params.put("type", "2");
					params.put("keshi", mDepartmentName);
					params.put("province",UserData.getProvinceName(getContext()));
					params.put("city", UserData.getCityName(getContext()));
					params.put("fenlei",getResources().getString(R.string.fenlei));
					HttpClient.post(getActivity(), params,
							new MyJsonResponseHandler() {
								@Override
								public void onFailure(int statusCode,
										String responseString, JSONObject response) 
								{
								}

								@Override
								public void onSuccess(String responseString,
										JSONObject response) 
								{
								}
							});
					
					Bundle bundle = new Bundle();
					bundle.putString(WebViewFragment.KEY_TITLE, mDepartmentName);
					bundle.putString(WebViewFragment.KEY_URL, mHospitalData.askUrl);
					startFragment(WebViewFragment.class, bundle);
				}
				else
				{
					// 预约挂号
					Bundle bundle = new Bundle();
					bundle.putString(WebViewFragment.KEY_TITLE, mDepartmentName);
					bundle.putString(WebViewFragment.KEY_URL, mHospitalData.guahaourl);
					startFragment(WebViewFragment.class, bundle);
				}
			}
		});
		
		// Every method reads mJiBingDatas at call time, so getJiBingList only has to swap the list
		// and call notifyDataSetChanged for the spinner to refresh.
		mJiBingSpinner.setAdapter(new BaseAdapter() 
		{
			@Override
			public int getCount() 
			{
				return mJiBingDatas == null ? 0 : mJiBingDatas.size();
			}

			@Override
			public Object getItem(int position)
			{
				// Returns the disease name rather than the JiBingData; submitConsult goes back to
				// mJiBingDatas by position to get the id.
				return mJiBingDatas.get(position).name;
			}

			@Override
			public long getItemId(int position) 
			{
				// Every row reports id 0; the adapter does not rely on ids.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView textView;
				// A recycled row is reused as is; otherwise a new one is inflated without a
				// parent, so the layout params of the item root are not applied.
				if (convertView != null)
					textView = (TextView) convertView;
				else
					textView = (TextView) LayoutInflater.from(getActivity()).inflate(
							R.layout.department_item_view, null);
				textView.setText(mJiBingDatas.get(position).name);
				return textView;
			}
		});

	}

	@Override
	public void onFirstIn() 
	{
		super.onFirstIn();
		// Starts the disease list request when the fragment is first entered.
		getJiBingList();
	}
	
	private void getJiBingList()
	{
		// The loading progress is hidden in both callbacks.
		showLoadingProgress();
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.JIBING_LIST);
		params.put("keshi", mDepartmentName);
		HttpClient.post(getActivity(), params, new MyJsonResponseHandler()
		{
			@Override
			public void onSuccess(String responseString, JSONObject response) 
			{
				hideLoadingProgress();
				// The whole response is parsed with Gson, and its records replace the old list.
				JiBingListResponse jiBingListResponse = new Gson().fromJson(response.toString(), JiBingListResponse.class);
				mJiBingDatas = jiBingListResponse.records;
				((BaseAdapter)mJiBingSpinner.getAdapter()).notifyDataSetChanged();
				// The content is revealed on both success and failure, so a failed request still
				// leaves a usable page with an empty spinner.
				mContentView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onFailure(int statusCode, String responseString, JSONObject response)
			{
				hideLoadingProgress();
				MyToast.show(getActivity(), "获取疾病列表失败");
				mContentView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * The checks run in this order: login, symptoms, sex, age, disease list. The first one that
	 * fails shows a toast and returns, and the symptom and age checks also move focus to their
	 * field. After logging in, the user must tap again, since nothing resubmits the form.
	 */
	private void submitConsult() 
	{
		if (!UserData.isLogin(getActivity()))
		{
			MyToast.show(getActivity(), "请先登录");
			startFragmentForResult(LoginFragment.class, null, REQUEST_CODE_LOGIN);
			return;
		}
		// An empty list here means the earlier request failed or returned no records, and the
		// spinner would have nothing to index.
		if (TextUtils.isEmpty(mDetails.getText()))
		{
			mDetails.requestFocus();
			MyToast.show(getActivity(), "请描述您的症状");
			return;
		}
		if (!mMale.isChecked() && !mFemale.isChecked())
		{
			MyToast.show(getActivity(), "请选择你的性别");
			return;
		}
		if (TextUtils.isEmpty(mAge.getText())) 
		{
			mAge.requestFocus();
			MyToast.show(getActivity(), "请填写您的年龄");
			return;
		}
		if (mJiBingDatas == null || mJiBingDatas.isEmpty())
		{
			MyToast.show(getActivity(), "获取数据失败");
			return;
		}
		
		// Touching outside the dialog does not close it; it is dismissed in both callbacks.
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("正在提交");
		progressDialog.show();
		
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.SUBMIT_CONSULT);
		params.put("system", "2");
		params.put("channelid", UserData.getChannelId(getActivity()));
		params.put("devicetoken", AppUtils.getDeviceToken(getActivity()));
		params.put("userid", UserData.getUserId(getActivity()));
		params.put("desc", mDetails.getText().toString());
		params.put("age", mAge.getText().toString());
		// Validation above guarantees that one button is checked, so "男" here means male was
		// chosen.
		params.put("sex", mFemale.isChecked() ? "女" : "男");
		// The position indexes mJiBingDatas directly; the emptiness check above ensures the list
		// has entries.
		int selectedIndex = mJiBingSpinner.getSelectedItemPosition();
		mJiBing = mJiBingDatas.get(selectedIndex).name.trim();
		params.put("jibingid", mJiBingDatas.get(selectedIndex).id);
		params.put("hosdataid", mHospitalData.yyid);
		params.put("cityid", mHospitalData.cityid);
		params.put("keshi", mDepartmentName);
		params.put("province", UserData.getProvinceName(getContext()));
		params.put("city", UserData.getCityName(getContext()));
		params.put("fenlei",getResources().getString(R.string.fenlei));
		HttpClient.post(getActivity(), params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String responseString, JSONObject response) 
			{
				progressDialog.dismiss();
				// The user has left this page; there is no activity to open the chat from.
				if (getActivity() == null) return;
				try
				{
					// If askid is missing, a JSONException is thrown; a "数据错误" toast is shown and
					// the chat is not opened.
					mAskId = response.getString("askid");
					Intent intent = new Intent(getActivity(),
							ChatActivity.class);
					intent.putExtra(ChatFragment.KEY_ASK_ID, mAskId);
					intent.putExtra(ChatFragment.KEY_JIBING, mJiBing);
					startActivity(intent);
					// Set only after the chat has started, so a failed parse leaves this page in
					// place.
					mNeedPopup = true;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					MyToast.show(getActivity(), "数据错误");
				}
			}

			@Override
			public void onFailure(int statusCode, String responseString, JSONObject response) 
			{
				progressDialog.dismiss();
				// The toast shows the raw response string exactly as received.
				MyToast.show(getActivity(), responseString);
			}
			
		});
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	
}
