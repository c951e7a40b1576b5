/*
 * Shows an interstitial ad page from Constant.INTERSITIAL_AD_LINK in a WebView and leaves as soon
 * as the user acts. Any link the page follows, or any loaded resource whose URL contains three
 * specific markers, is opened with an external ACTION_VIEW intent, and the activity finishes.
 * Every exit path calls reset first: the close text, any key press and those hand-offs. reset
 * clears the shared Constant.IS_POP_INTERSITIAL_AD flag.
 */
package com.garvanex.picoen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garvanex.definition.Constant;
import com.garvanex.util.ActivityUtil;

public class InterstitialAdActivity extends FragmentActivity {

	public WebView mWebView;
	public ActionBar mActionBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interstitial_ad);
		ActivityUtil.addActivity(this);
		
		mWebView = (WebView)findViewById(R.id.interstitial_ad);
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		//此方法可让webview支持JavaScript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 允许JavaScript自动打开窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setUseWideViewPort(false);
		
		// 设置支持缩放
		webSettings.setSupportZoom(true);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		// LOAD_NO_CACHE fetches the ad page from the network every time it is shown, instead of
		// from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webSettings.setBuiltInZoomControls(false);
		
		webSettings.setDefaultTextEncodingName("UTF-8");
		
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(true);

		mWebView.setWebViewClient(new WebViewClient(){
			
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	
	    		// Returning true stops the WebView from loading the link itself, so the URL goes
	    		// to whatever app handles it. reset runs before finish, so the flag is already
	    		// clear when the activity closes.
	    		InterstitialAdActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
	        	reset();
	        	finish();
	            return true;

	        }

	        @Override
	        public void onLoadResource(WebView view, String url) {
	        	
	            // Only a URL that contains all three substrings triggers the hand-off. Loading is
	            // stopped first so the page goes no further, and super.onLoadResource still runs
	            // afterwards.
	            if (url.contains("google") && url.contains("doubleclick")
	                    && url.contains("adurl")) {
	                mWebView.stopLoading();
	                InterstitialAdActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
	            	reset();
	            	finish();
	            }
	            super.onLoadResource(view, url);
	        }

	    }    
	    );

		mWebView.loadUrl(Constant.INTERSITIAL_AD_LINK);
		
		// Called after loading has started. setupActionBar only touches the action bar, so this
		// order doesn't affect the WebView.
		setupActionBar();
	}
	
	@SuppressLint("InflateParams")
	public void setupActionBar() {
		mActionBar = getActionBar(); 
		if(mActionBar == null)
			return;
			
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		View view = getLayoutInflater().inflate(R.layout.interstitial_ad_activity_action_bar, null);
		
		TextView closeTextView = (TextView) view.findViewById(R.id.actionbar_close);
		closeTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				reset();
				finish();
			}
		});
		
		ActionBar.LayoutParams layout =
	            new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
	            ActionBar.LayoutParams.MATCH_PARENT);
	    
		mActionBar.setCustomView(view, layout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clears the flag on any key, not only back, then leaves the key to the default handling.
		reset();
		return super.onKeyDown(keyCode, event);
	}

	private void reset(){

    	// A static flag on Constant that the rest of the app shares; this activity only ever sets
    	// it to false.
    	Constant.IS_POP_INTERSITIAL_AD = false;
	}
}
