/*
 * Shows a splash screen for three seconds, then opens MainTabActivity and finishes itself. The
 * splash image comes from the URL saved under "start_up_image_url" on an earlier launch, so it can
 * appear at once. Meanwhile a post request fetches the current URL and share text, saves both for
 * the next launch and shows the new image. onDestroy cancels the pending switch, the image load
 * and the request, so leaving the screen early does not still open the main tab.
 */
package com.tq.healthdoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.tq.healthdoctor.R;
import com.tq.healthdoctor.data.StartUpImageUrlResponse;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.http.CmdIds;
import com.tq.healthdoctor.http.HttpClient;
import com.tq.healthdoctor.http.MyJsonResponseHandler;
import com.tq.healthdoctor.utils.SpHelper;

import org.json.JSONObject;

public class StartUpActivity extends Activity {
	
	private ImageView mStartUpImage;
	/**
	 * Images are cached on disk but not in memory, so a URL fetched on one launch can be drawn
	 * from disk on the next.
	 */
	private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// Finishing right after starting keeps the splash screen out of the back stack.
			StartUpActivity.this.startActivity(new Intent(StartUpActivity.this, MainTabActivity.class));
			StartUpActivity.this.finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_up);
		mStartUpImage = (ImageView) findViewById(R.id.start_up_image);
		String imageUrl = SpHelper.getString(this, "start_up_image_url", null);
		if (imageUrl != null) {
			ImageLoader.getInstance().displayImage(imageUrl, mStartUpImage, mDisplayImageOptions);
		}
		RequestParams params = new RequestParams();
		params.put("cmdid", CmdIds.START_UP_IMAGE_URL);
		params.put("userid", UserData.getUserId(this, ""));
		params.put("type", "1");
		HttpClient.post(this, params, new MyJsonResponseHandler() {
			@Override
			public void onSuccess(String result, JSONObject jsonObject) {
				StartUpImageUrlResponse response = new Gson().fromJson(jsonObject.toString(), 
						StartUpImageUrlResponse.class);
				SpHelper.setString(StartUpActivity.this, "start_up_image_url", response.url);
				SpHelper.setString(StartUpActivity.this, "share_text", response.sharetext);
				ImageLoader.getInstance().displayImage(response.url, mStartUpImage,
						mDisplayImageOptions);
			}
			
			// Failures are ignored, so the previously saved URL and share text stay as they are.
			@Override
			public void onFailure(int error, String result, JSONObject jsonObject) {}
		});
		// The delay starts at once and does not wait for the request, so a slow reply may only
		// update the saved values.
		mHandler.postDelayed(mRunnable, 3000);//延时跳转到主窗体
	}
	
	@Override
	protected void onDestroy() {
		// Removing the runnable stops a screen that is closed within the three seconds from still
		// opening MainTabActivity.
		mHandler.removeCallbacks(mRunnable);
		ImageLoader.getInstance().cancelDisplayTask(mStartUpImage);
		HttpClient.cancleRequests(this);
		super.onDestroy();
	}

}
