/*
 * Shows a web page inside the top-bar frame, taking its title and URL from fragment arguments.
 * onViewCreated finds the views, runs init to install the WebView clients, then loads the URL. The
 * clients show a progress bar between page start and finish. On a load error they swap the web
 * view for a refresh button that reloads the page.
 */
package com.tq.healthdoctor.widget;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.tq.healthdoctor.R;

public class WebViewFragment extends TopBarFragment {

	public static final String KEY_TITLE = "title";
	public static final String KEY_URL = "url";
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private Button mRefreshBtn;
	
	private Handler mHandler;
	@Override
	public View onCreateContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_web_view, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The default title applies only when there are no arguments; with arguments, a missing
		// key gives a null title or URL.
		String title = "网页";
		String url = null;
		Bundle bundle = getArguments();
		if (bundle != null) {
			title = bundle.getString(KEY_TITLE);
			url = bundle.getString(KEY_URL);
		}
		setTitle(title);
		
		mWebView = (WebView) view.findViewById(R.id.web_view);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mRefreshBtn = (Button) view.findViewById(R.id.refresh_btn);
		
		// init runs before loadUrl so the clients are in place when the first page starts.
		init();
		
		mWebView.loadUrl(url);
	}


    @SuppressLint("SetJavaScriptEnabled")
	private void init() {
    	mHandler = new Handler();
    	mProgressBar.setVisibility(View.GONE);
    	mRefreshBtn.setVisibility(View.GONE);
    	mWebView.getSettings().setJavaScriptEnabled(true);
    	mWebView.setWebChromeClient(new WebChromeClient());
    	mWebView.setWebViewClient(new WebViewClient() {

    		@Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    			super.onPageStarted(view, url, favicon);
    			mProgressBar.setVisibility(View.VISIBLE);
    			// A page start makes the web view visible again after an error has hidden it.
    			mWebView.setVisibility(View.VISIBLE);
    		}

    		@Override
    		public void onPageFinished(WebView view, String url) {
    			super.onPageFinished(view, url);
    			mProgressBar.setVisibility(View.GONE);
    		}

    		@Override
    		public void onReceivedError(WebView view, int errorCode,
    				String description, String failingUrl) {
    			mWebView.setVisibility(View.GONE);
    			mProgressBar.setVisibility(View.GONE);
    			mRefreshBtn.setVisibility(View.VISIBLE);
    		}
    	});
    	mRefreshBtn.setOnClickListener(new View.OnClickListener() {

    		@Override
    		public void onClick(View v) {
    			// The reload brings the web view back through onPageStarted.
    			mWebView.reload();
    			mRefreshBtn.setVisibility(View.GONE);
    		}
    	});
	}
	
}
