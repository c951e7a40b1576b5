/*
 * Shows a web page whose address arrives in the launching intent's "url" extra, in a WebView that
 * keeps every followed link inside the same view. onCreate builds the action bar first, then sets
 * up and loads the WebView. The close text in the action bar is the only way out on the screen
 * itself.
 */
package com.garvanex.picoen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garvanex.util.ActivityUtil;

public class CaptureWebViewActivity extends Activity {
	
	public WebView mWebView;
	public ActionBar mActionBar;
	public String mWebUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_scan_webview);
		ActivityUtil.addActivity(this);
		setupActionBar();
		
		final Intent intent = getIntent(); 
		// Precondition: the intent carries an extras bundle, because this call dereferences
		// getExtras() directly.
		mWebUrl = intent.getExtras().getString("url");
		mWebView = (WebView) findViewById(R.id.scan_webview);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebChromeClient(new WebChromeClient());
		 
		//此方法可让webview支持JavaScript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// 允许JavaScript自动打开窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		
		webSettings.setUseWideViewPort(true);
		// 设置支持缩放
		webSettings.setSupportZoom(true);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		
	
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		
		// Pages can load file: URLs, but a page loaded from a file can't read other files or reach
		// other origins.
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setAllowFileAccessFromFileURLs(false);
		webSettings.setAllowFileAccess(true);
		
		mWebView.setWebViewClient(new WebViewClient(){
			
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            // Loading the URL into this same view and returning true keeps navigation inside
	            // the activity, so links are not handed to another app.
	            mWebView.loadUrl(url);
	            return true;
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url) {
	            super.onPageFinished(view, url);
	        }
	    }    
	    );
		
		mWebView.loadUrl(mWebUrl);
	}
	
	@SuppressLint("InflateParams")
	public void setupActionBar() {
		mActionBar = getActionBar(); 
		// Without an action bar no close control is built, and the back key is the only exit.
		if(mActionBar == null)
			return;
			
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		View view = getLayoutInflater().inflate(R.layout.capture_webview_activity_actionbar, null);
		
		TextView closeTextView = (TextView) view.findViewById(R.id.close);
		closeTextView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// MATCH_PARENT in both directions lets the custom close view fill the whole action bar.
		ActionBar.LayoutParams layout =
	            new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
	            ActionBar.LayoutParams.MATCH_PARENT);
	    
		mActionBar.setCustomView(view, layout);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The references are dropped after super.onDestroy(); nothing in this class reads them
		// afterwards.
		mWebView = null;
		mActionBar = null;
		System.gc();
	}

}
