/*
 * Shows one news article in a WebView backed by a local HTML template and lets the reader
 * bookmark, share, resize text and hear it read aloud. onCreate reads the article keys from the
 * intent and loads the template. Once the template finishes loading, onPageFinished calls its
 * JavaScript functions with those keys. The page then calls back into this activity through the
 * "jsInterface" bridge (initArticle, flip, reloadPage, playVideo, viewImage), which fills the
 * article fields that bookmarking, sharing and speech read. Link taps, video and image viewing
 * hand off to other activities, and a static counter spaces out interstitial ads across article
 * pages.
 */
package com.garvanex.picoen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvanex.definition.Configure;
import com.garvanex.definition.Constant;
import com.garvanex.model.Category;
import com.garvanex.model.ConnectManager;
import com.garvanex.model.DBManager;
import com.garvanex.model.DeviceManager;
import com.garvanex.model.UpdateManager;
import com.garvanex.util.ActivityUtil;
import com.garvanex.util.FileUtil;
import com.garvanex.util.ImageUtil;
import com.garvanex.util.StringUtil;
import com.garvanex.util.UIUtil;
import com.garvanex.view.ScrollWebView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "JavascriptInterface", "InflateParams" })
public class DetailPageActivity extends Activity{

	public DeviceManager mDeviceManager;
	public ConnectManager mConnectManager;
	
	public ScrollWebView mWebView;
	public ActionBar mActionBar;
	
	public DBManager mDBManager;
	// Cached result of mDBManager.exist for the current newsid; the bookmark click handler queries
	// the database again before acting on it.
	public boolean isBookmark;
	
	public SharedPreferences mFontSizePreferences;
	public SharedPreferences mTTSPreferences;
	
	// The article fields start from the intent extras and are replaced by initArticle when the
	// page reports the loaded article; content, HTML, short URL and share parameter stay empty
	// until then.
	public String newsid = "";
	public String newstitle ="";
	public String newscontent = "";
	public String newshtmlcontent = "";
	public String newsdate = "";
	public String shorturl = "";
	public String shareurlparameter = "";	
	public String newsIdList ="";
	public String newsDateList ="";
	public String catid = "";
	
	// Written by ShareWechatTask on a background thread and read by shareToWechat from
	// onPostExecute on the main thread.
	public Bitmap newsimgBitmap = null;
	
	// isPageFinished makes the template setup run once per activity; isReloadPage forces it to run
	// again; isLoadingUrl blocks repeated link hand-offs until onResume; isOpenTTSDialog tells
	// flip to restart speech; isLoadFinished gates bookmarking until initArticle has run.
	public boolean isPageFinished = false;
	public boolean isLoadingUrl = false;
	public boolean isReloadPage = false;
	public boolean isOpenTTSDialog = false;
	public boolean isLoadFinished = false;
	
	public TextToSpeech mSpeech;
	// articles opened since the interstitial ad last popped
	private static int articlesSinceAd = 0;
	
    @Override
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	/* init top level manager */
    	mConnectManager = new ConnectManager(this);
    	mDeviceManager = new DeviceManager(this);
    	mDBManager = new DBManager(this);
    	// Opened for the activity's lifetime and closed in onDestroy; bookmark checks and changes
    	// all go through this instance.
    	mDBManager.open();
    	
    	/* init loading dialog */
    	UIUtil.showLoadingDialog(this,getResources().getString(R.string.loading),false);
    	
    	/* get news info from bundle */
    	Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras(); 
        // newsid and catid must be decimal integer strings, because the bookmark code passes them
        // to Integer.parseInt.
        this.newsid = bundle.getString("news_id");
        this.newsdate = bundle.getString("news_date");
        this.newstitle = bundle.getString("news_title");
        this.newsIdList = bundle.getString("news_id_list");
        // Only the date list has a default, so a missing news_date_list becomes "" while the other
        // missing keys become null.
        this.newsDateList = bundle.getString("news_date_list","");
        this.catid = bundle.getString("cat_id");
        
        /* setup custom actionbar */
        setupActionBar();
    	
		/* init UI */
    	if(mDeviceManager.isLargeScreen()){
    		setContentView(R.layout.news_detail_hd);
    	}else{
    		setContentView(R.layout.news_detail);
    	}
    	
		ActivityUtil.addActivity(this);
        
		mWebView = (ScrollWebView) findViewById(R.id.news_content);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setWebChromeClient(new WebChromeClient());
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setAllowUniversalAccessFromFileURLs(true);
		webSettings.setAllowFileAccess(true);
			
		// Exposes this activity's @JavascriptInterface methods to the page as window.jsInterface;
		// they run on the bridge's thread, not the main thread.
		this.mWebView.addJavascriptInterface(this, "jsInterface");
		this.mWebView.setWebViewClient(new WebViewClient(){ 
			
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				
				// The first link tap while online stops the WebView and opens the URL in
				// CaptureWebViewActivity. Later taps are swallowed until onResume clears
				// isLoadingUrl. When offline, returning false lets the WebView handle the URL
				// itself.
				if(!isLoadingUrl){
					if(!mConnectManager.isConnectingToInternet()){
						return false;
					}else{
						isLoadingUrl = true;
						if (mWebView != null) mWebView.stopLoading();
						Intent intent = new Intent();
				        intent.setClass(DetailPageActivity.this, CaptureWebViewActivity.class);
				        Bundle bundle = new Bundle();                             
				        bundle.putString("url", url);
				        intent.putExtras(bundle);
				        startActivity(intent);
				        return true;
					}
				}else{
					return true;
				}
			} 
			
			@Override
			public void onPageFinished(WebView view, String url) {  
				super.onPageFinished(view, url);  
				
				// onPageFinished can fire more than once for one page, so the setup calls run only
				// on the first finish or after reloadPage sets isReloadPage.
				if(!isPageFinished||isReloadPage){
					if(isReloadPage){
						try {
							// On a reload, waits one second on this thread before calling the
							// page's functions again.
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// Each javascript: URL runs one call in the loaded template: feed and comment
					// URLs first, then load with the category, article id, date and the id/date
					// lists from the intent, then the screen height. After that the view is
					// tracked and the stored font size is applied.
					mWebView.loadUrl("javascript: setFeedUrl('"+Configure.getInstance().getGlobalConfMap().get("FEED_URL")+"')");	
					mWebView.loadUrl("javascript: setCommentUrl('"+Constant.COMMENT_URL+"')");
					mWebView.loadUrl("javascript: load('"+catid+"','"+newsid+"','"+newsdate+"','"+newsIdList+"','"+newsDateList+"')");
					mWebView.loadUrl("javascript: setDeviceHeight('"+mDeviceManager.getScreenHeight()+"')");
					// track looks up catid in the category map and calls getTitle on the result,
					// so catid must be a key there.
					track();
					resetWebviewFontSize();
					
					isPageFinished = true;
					isReloadPage = false;
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
		});
		mWebView.setOnScrollChangeListener(new ScrollWebView.ScrollInterface() {

			@Override
			public void onSChanged(int l, int t, int oldl, int oldt) {
				// Treats the page as scrolled to the end only when scaled content height minus
				// visible bottom is exactly zero. For example, content 2000 at scale 1.5 gives
				// 3000; a view height of 800 plus scrollY 2200 gives 3000, so the settings bar
				// hides and the banner sits flush at the bottom.
				float webViewContentHeight = mWebView.getContentHeight() * mWebView.getScale();
				float webViewCurrentHeight = (mWebView.getHeight() + mWebView.getScrollY());
				if ((webViewContentHeight - webViewCurrentHeight) == 0) {
					RelativeLayout rlsc = (RelativeLayout) findViewById(R.id.setting_container);
					rlsc.setVisibility(View.GONE);
					
					RelativeLayout rlad = (RelativeLayout) findViewById(R.id.bannder_ad_container);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
			        lp.gravity = Gravity.BOTTOM;
					rlad.setLayoutParams(lp);	
					rlad.setGravity(Gravity.CENTER);
					
				} else {
					RelativeLayout rlsc = (RelativeLayout) findViewById(R.id.setting_container);
					rlsc.setVisibility(View.VISIBLE);
					
					RelativeLayout rlad = (RelativeLayout) findViewById(R.id.bannder_ad_container);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
			        lp.gravity = Gravity.BOTTOM;
			        // When not at the end, the banner is lifted by the settings bar's height so it
			        // sits just above that bar.
			        lp.setMargins(0, 0, 0,rlsc.getHeight());
					rlad.setLayoutParams(lp);	
					rlad.setGravity(Gravity.CENTER);
				}
			}
		});

		// Loads the local template from the storage root; the article itself is filled in by the
		// JavaScript calls in onPageFinished.
		mWebView.loadUrl("file:"+FileUtil.getRootPath()+Constant.APP_NAME+"/client/contentPage.html");
		
		TextView fontSize = (TextView) findViewById(R.id.font_size);
		fontSize.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		fontSize.setTextColor(Color.BLUE);
		fontSize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popFontSizeDialog();
			}
		});
		findViewById(R.id.read_aloud).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popTTSDialog();
			}
		});
		
		ImageView bookmarkView = (ImageView) findViewById(R.id.bookmark);
		isBookmark = mDBManager.exist(Integer.parseInt(newsid));
		if (isBookmark) {
			bookmarkView.setImageResource(R.drawable.bookmark);
		} else {
			bookmarkView.setImageResource(R.drawable.unbookmark);
		}
		bookmarkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps until initArticle has filled the content fields, so a bookmark
				// never stores the empty initial content.
				if(isLoadFinished){
					isBookmark = mDBManager.exist(Integer.parseInt(newsid));
					if (isBookmark) {
						mDBManager.delete(Integer.parseInt(newsid));
						((ImageView) v).setImageResource(R.drawable.unbookmark);
						Toast.makeText(DetailPageActivity.this,getResources().getString(R.string.delete_bookmark_msg), Toast.LENGTH_SHORT).show(); 
						
						List<String> imgurl = StringUtil.getImgSrc(newshtmlcontent);
						if(imgurl!=null&&imgurl.size()>0){
							// Derives the stored thumbnail name the same way DownloadImageTask
							// does. For example, ".../pic_M.jpg" becomes ".../pic_S.jpg", and the
							// file name is "pic_S.jpg".
							String url = imgurl.get(0).replace("_M", "_S").replace("_L", "_S");
							String fileName = url.substring(url.lastIndexOf("/")+1);
							String filePath = Constant.APP_FOLDER+Constant.BOOKMARK_FOLDER;
							if(FileUtil.isFileExist(filePath+fileName)){
								FileUtil.deleteFile(filePath, fileName);
							}
						}
					} else {
						// A separate DBManager is opened only to read the count and is closed
						// right away; mDBManager stays open.
						DBManager db  = new DBManager(DetailPageActivity.this);
						db.open();
						int total = db.getTotalCount();
						db.close();
						// Saving is allowed only while the count is below the limit. With a limit
						// of 100, a 100th bookmark is saved (count 99), but a 101st is refused
						// with a message whose %d is replaced by 100.
						if(total<DBManager.COUNT_LIMIT){
							mDBManager.append(Integer.parseInt(newsid),Integer.parseInt(catid),newstitle,newshtmlcontent,newscontent,newsdate);
							((ImageView) v).setImageResource(R.drawable.bookmark);
							Toast.makeText(DetailPageActivity.this, getResources().getString(R.string.save_bookmark_msg), Toast.LENGTH_SHORT).show();
							
							// The row is saved first; the first image's thumbnail is then fetched
							// in the background so the tap does not block on the network.
							DownloadImageTask task = new DownloadImageTask(newshtmlcontent);
							task.execute("download image");
							
						}else{
							Toast.makeText(DetailPageActivity.this, getResources().getString(R.string.limit_bookmark_msg).replace("%d", String.valueOf(DBManager.COUNT_LIMIT)), Toast.LENGTH_LONG).show(); 
						}
					}
				}
			}
		});
		
		ImageView share = (ImageView) findViewById(R.id.share);
		share.setImageResource(android.R.drawable.ic_menu_share);
		share.setColorFilter(Color.BLUE);
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Chooses between the WX SDK share, which first fetches a thumbnail, and the
				// system share chooser.
				if (Constant.WECHAT_SHARE_ENABLE) {
					new ShareWechatTask().execute();
				} else {
					openShareDialog();
				}
			}
		});
		
		if (Constant.INTERSITIAL_AD_ENABLE) {
			// The counter is static, so it keeps counting across detail page instances. With an
			// interval of 3, the first page pops an ad through the first-pop flag; after that the
			// third page opened pops the next one, and the counter is reset each time.
			articlesSinceAd++;
			// While IS_POP_INTERSITIAL_AD is true, no ad is started from here, whatever the
			// counter shows.
			if (!Constant.IS_POP_INTERSITIAL_AD
					&& (Constant.IS_FIRST_POP_INTERSITIAL_AD || articlesSinceAd >= Constant.INTERSITIAL_AD_INTERVAL)) {
				Constant.IS_FIRST_POP_INTERSITIAL_AD = false;
				Constant.IS_POP_INTERSITIAL_AD = true;
				articlesSinceAd = 0;
				startActivity(new Intent(this, InterstitialAdActivity.class));
			}
		}
    }
    
    @JavascriptInterface
    public void reloadPage(){
    	if(mWebView!=null){
	    	mWebView.post(new Runnable(){
				public void run() {
					isReloadPage = true;
					mWebView.loadUrl("file:"+FileUtil.getRootPath()+Constant.APP_NAME+"/client/contentPage.html");
					if (mConnectManager.isConnectingToInternet()) {
						mWebView.reload();
					}
				}
	    	});
    	}
   	}
    
	@SuppressLint("InflateParams")
	public void setupActionBar(){
        mActionBar = getActionBar();
		
		// getActionBar can return null, for example under a theme without an action bar; in that
		// case the custom bar is skipped.
		if(mActionBar != null){
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			
			// ACTIONBAR_COLOR holds hex digits without the leading '#'. For example, "3366CC" is
			// parsed as "#3366CC". An empty value keeps the theme's background.
			if(!"".equals(Constant.ACTIONBAR_COLOR)){
				mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"+Constant.ACTIONBAR_COLOR)));
			}	
			
			/* inflate the custom layout and set it as the action bar view */
			View view = getLayoutInflater().inflate(R.layout.detailpage_activity_actionbar, null);
			
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
			mActionBar.setCustomView(view,layout);
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		
		// The update check runs only on the first start after the app returns from the background.
		// Clearing the shared flag first keeps other activities from repeating it.
		if(MyApplication.wasInBackground){
            MyApplication.wasInBackground = false;		
			/* check update */
			UpdateManager updateManager = new UpdateManager(DetailPageActivity.this);
			updateManager.execute("check update");		
		}
	}
	
	@Override
	protected void onResume()
	{
	  super.onResume();
	  // Re-enables link hand-off after returning from CaptureWebViewActivity, and reapplies the
	  // font size in case it changed elsewhere.
	  isLoadingUrl = false;
	  resetWebviewFontSize();
	}
	
	// Reads the same "font_size" preference that the font dialog writes, defaulting to 50, and
	// passes it to the page's fontSizeChange function.
	public void resetWebviewFontSize(){
		SharedPreferences settings = getSharedPreferences("font_size", Context.MODE_PRIVATE);  
		int fontsize = settings.getInt("font_size", 50);
		mWebView.loadUrl("javascript: fontSizeChange('"+fontsize+"')");
	}
	
	public void track(){
		// Reports a screen path built from the category title and the article title.
		Category cat = Configure.getInstance().getCatMap().get(catid);
		
		/* send tracker info */
		MyApplication application = (MyApplication) getApplication();
		application.getTracker().trackScreenView("/screen/"+cat.getTitle()+"/"+newstitle,newstitle);
	}
	
	@JavascriptInterface
	public void flip(String newsid,String newstitle,String newscontent,String newshtmlcontent,String newsdate,String shorturl,String shareurlparameter){
		if(!this.newstitle.equals(newstitle)){
			initArticle(newsid,newstitle,newscontent,newshtmlcontent,newsdate,shorturl,shareurlparameter);
			
			if(isOpenTTSDialog){
				shutDown();
				startSpeakText();
			}
			
			track();
			
			// the page calls flip on the bridge's thread: the views are changed on the main thread
			runOnUiThread(new Runnable() {
				public void run() {
					try{
						ImageView bookmarkView = (ImageView) findViewById(R.id.bookmark);
						isBookmark = mDBManager.exist(Integer.parseInt(newsid));
						if (isBookmark) {
							bookmarkView.setImageResource(R.drawable.bookmark);
						} else {
							bookmarkView.setImageResource(R.drawable.unbookmark);
						}
					}catch(Exception e){
				
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void initArticle(String newsid,String newstitle,String newscontent,String newshtmlcontent,String newsdate,String shorturl,String shareurlparameter){
		this.newsid = newsid;
		this.newstitle = newstitle;
		this.newscontent = newscontent;
		this.newshtmlcontent = newshtmlcontent;
		this.newsdate = newsdate;
		this.shorturl = shorturl;
		this.shareurlparameter = shareurlparameter;
		
		isLoadFinished = true;
		UIUtil.hideLoadingDialog();
	}
	
	// Keeps its own copy of the HTML given at creation, so a later flip does not change which
	// image this task saves.
	private class DownloadImageTask extends AsyncTask<String, String, String> {
		
        public String html;
        
		public DownloadImageTask(String html) {
			this.html = html;
		}
		
		@Override
		protected String doInBackground(String... arg0) {		
			List<String> imgurl = StringUtil.getImgSrc(html);
			if(imgurl!=null){
				try {
					if(imgurl.size()>0){
						// Uses the same _M/_L to _S renaming and the same file name as the
						// bookmark delete path, so deleting a bookmark finds this file.
						String url = imgurl.get(0).replace("_M", "_S").replace("_L", "_S");
						String fileName = url.substring(url.lastIndexOf("/")+1);
						String filePath = FileUtil.getRootPath()+Constant.APP_FOLDER+Constant.BOOKMARK_FOLDER;
						// Skips the download when a file of that name already exists.
						if(!FileUtil.isFileExist(Constant.APP_FOLDER+Constant.BOOKMARK_FOLDER+fileName)){
							ImageUtil.saveFile(ImageUtil.getBitmap_url(url), filePath, fileName);
						}
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			return null;
		}
	}
	
	// Fetches the first article image off the main thread, then builds and sends the share request
	// in onPostExecute on the main thread. If the article has no image, newsimgBitmap is not
	// reassigned.
	private class ShareWechatTask extends AsyncTask<String, String, String> {
		
		public ShareWechatTask() {
			
		}
		
		@Override
		protected String doInBackground(String... arg0) {		
	    	/* 
	    	 * get article image 
	    	 * pick the first image from article html
	    	 */
			List<String> listImgUrl = StringUtil.getImgSrc(newshtmlcontent);
			if(listImgUrl!=null&&listImgUrl.size()>0){
				String imgurl = listImgUrl.get(0);
				newsimgBitmap = ImageUtil.getBitmap_url(imgurl.replace("_M", "_S").replace("_L", "_S"));
			}
			
			return null;
		}
		
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result); 
	        
			/* open share dialog */
			shareToWechat();
	    }
	}

	
	private void openShareDialog(){
		String shareContent;
		if(Constant.SHORTURL_ENABLE) {
			if(shorturl!=null){
				shorturl = shorturl.replace("\\", "");
			}
			shareContent = Constant.APP_NAME+"\n"+newstitle+"\n\n"+shorturl;
		} else {
			shareContent = Constant.APP_NAME+"\n"+newstitle+"\n\n" + Constant.MOBILE_SHARE_URL + shareurlparameter;
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);  
		sendIntent.setType("text/plain");  
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareContent);  
		
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));  
	}
	
	private void shareToWechat(){
		// Always true here, so the request always targets the timeline scene.
		boolean shareToTimeline = true;
		IWXAPI wxApi = WXAPIFactory.createWXAPI(this, Constant.WECHAT_APP_ID);
		wxApi.registerApp(Constant.WECHAT_APP_ID);
	
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = shorturl!=null?shorturl.replace("\\", ""):"";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = newstitle;
		
		if(newsimgBitmap!=null){
			msg.setThumbImage(newsimgBitmap);
		}else{
			msg.setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
		}
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = shareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}
	
	@SuppressLint("InflateParams")
	private void popTTSDialog(){
		ViewGroup ttsLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.popup_tts, null);  
	    
		final Dialog dialog = new Dialog(this);  
		ttsLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)); 
		
		Window window = dialog.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		dialog.setContentView(ttsLayout);  
		dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.LEFT);
		
		SeekBar seekbar = (SeekBar) ttsLayout.findViewById(R.id.tts_seekbar);
		// The preference must be assigned before the listener can run, because the listener writes
		// through this field.
		mTTSPreferences = getSharedPreferences("tts_rate", Context.MODE_PRIVATE); 
		seekbar.setOnSeekBarChangeListener(ttsSeekBarListener);
		// The stored rate, default 10, only positions the slider here. The engine's rate changes
		// when the user releases the slider.
		int ttsRate = mTTSPreferences.getInt("tts_rate", 10);
		seekbar.setProgress(ttsRate);
		
		// Halts the current speech but keeps the engine and the dialog.
		TextView pause = (TextView) ttsLayout.findViewById(R.id.pause);
		pause.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	if(mSpeech!=null){
            		if(mSpeech.isSpeaking()){
            			mSpeech.stop();
            		}
            	}
            }
        });
		
		// Releases the engine, closes the dialog and clears isOpenTTSDialog, so flip no longer
		// restarts speech.
		TextView stop = (TextView) ttsLayout.findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
            	shutDown();
            	dialog.dismiss();
            	isOpenTTSDialog = false;
            }
        });
		
		dialog.show();

		isOpenTTSDialog = true;
		startSpeakText();
	}
	
	@SuppressLint("InflateParams")
	private void popFontSizeDialog(){
		ViewGroup fontSizeLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.popup_font_size, null);  
	    
		final Dialog dialog = new Dialog(this);  
		fontSizeLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT)); 
		
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		dialog.setContentView(fontSizeLayout);  
		dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.LEFT);
		
		SeekBar seekbar = (SeekBar) fontSizeLayout.findViewById(R.id.seekbar1);
		// Assigned before the listener is attached and setProgress is called, because setProgress
		// can fire onProgressChanged, which writes through this field.
		mFontSizePreferences = getSharedPreferences("font_size", Context.MODE_PRIVATE); 
		seekbar.setOnSeekBarChangeListener(seekBarListener);
		int fontsize = mFontSizePreferences.getInt("font_size", 50);
		seekbar.setProgress(fontsize);
		
		TextView ok = (TextView) fontSizeLayout.findViewById(R.id.ok);
		ok.setTextColor(Color.BLUE);
		ok.setOnClickListener(new View.OnClickListener() {
					
		    public void onClick(View v) {
				dialog.dismiss();
		    }  
		});  
		
		dialog.show();
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
        public void onProgressChanged(SeekBar seekbar,int progress,boolean fromUser) {
        	// Saves on every progress step, then reapplies the size, so the text resizes live
        	// while dragging.
        	mFontSizePreferences.edit().putInt("font_size", seekbar.getProgress()).commit();
        	resetWebviewFontSize();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {

        }
	};
	
	private SeekBar.OnSeekBarChangeListener ttsSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
        public void onProgressChanged(SeekBar seekbar,int progress,boolean fromUser) {

        }
		
        @Override
        public void onStartTrackingTouch(SeekBar seekbar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekbar) {
        	// Applies only when the slider is released. Progress maps to rate by a factor of 0.1:
        	// 10 gives 1.0 (normal), 5 gives 0.5 and 20 gives 2.0.
        	mTTSPreferences.edit().putInt("tts_rate", seekbar.getProgress()).commit();
        	setSpeakRate(seekbar.getProgress()*0.1f);
        }
	};
	
    public void startSpeakText(){
    	// Creates a new engine on every call. Speech starts only after the asynchronous init
    	// succeeds and Traditional Chinese is available. QUEUE_FLUSH drops anything still queued,
    	// and newscontent is read at init time, so a flip before init speaks the newer article.
    	mSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = mSpeech.setLanguage(Locale.TRADITIONAL_CHINESE);
                    if (result == TextToSpeech.LANG_MISSING_DATA ||   result == TextToSpeech.LANG_NOT_SUPPORTED) {                                  
                        System.out.println("lang not support");
                    } else { 
                        mSpeech.speak(newscontent, TextToSpeech.QUEUE_FLUSH, null);  
                    }
                }
            }
        }); 
    }
    
    public void shutDown(){
    	 // Stops any current utterance and then releases the engine.
    	 if(mSpeech!=null){
    		if(mSpeech.isSpeaking()){
    			mSpeech.stop();
    		}
    		mSpeech.shutdown();
    	}
    }
    
    public void setSpeakRate(float speechRate){
    	// Has no effect until startSpeakText has created an engine.
    	if(mSpeech!=null){
    		mSpeech.setSpeechRate(speechRate);
    	}
    }
	
	public static String shorten(String longUrl) {
		String shortUrl = "";
		try {
			URL url = new URL(Constant.GOOGLE_SHORTENER_URL);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());			
			String jsonObj = "{\"longUrl\":\""+ longUrl +"\"}";
			osw.write(jsonObj);
			osw.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			for (String line = null; (line = br.readLine()) != null;) {
				if (line.indexOf("id") > -1) {
					shortUrl = line.substring(8, line.length() - 2);
					break;
				}
			}
			osw.close();
			br.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return shortUrl;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops any load in progress when the page leaves the foreground.
		if (mWebView != null) mWebView.stopLoading();
	}
	
	@JavascriptInterface
	public void playVideo(String url){	
		if (mConnectManager.isConnectingToInternet()) {
			if (url.endsWith(".mp4")) {		
				Intent intent = new Intent();
		        intent.setClass(DetailPageActivity.this, VideoActivity.class);
		        Bundle bundle = new Bundle();                             
		        bundle.putString("url", url);                             
		        intent.putExtras(bundle);
		        startActivity(intent);
			} else {
		        Intent intent = new Intent();
		        intent.setClass(DetailPageActivity.this, CaptureWebViewActivity.class);
		        Bundle bundle = new Bundle();                             
		        bundle.putString("url", url);                             
		        intent.putExtras(bundle);
		        startActivity(intent);
			}
		} else {
			mConnectManager.showNoNetWorkAlertTips();
		}
	}
	
	@JavascriptInterface
	public void viewImage(String imgpaths,String titles,int imgIndex){
		if (mConnectManager.isConnectingToInternet()) {
			if(imgpaths!=null&&!"".equals(imgpaths)){
				String[] imageArray = imgpaths.split(",");
				String[] titleArray = titles.split(",");	
				
		        Intent intent = new Intent();
		        intent.setClass(DetailPageActivity.this, ImageActivity.class);
		        Bundle bundle = new Bundle();                             
		        bundle.putStringArray("imageArray", imageArray);
		        bundle.putStringArray("titleArray", titleArray);
		        bundle.putInt("imgIndex", imgIndex);
		        intent.putExtras(bundle);
		        startActivity(intent);	
			}
		} else {
			mConnectManager.showNoNetWorkAlertTips();
		}
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	    // Closes the database opened in onCreate. reloadPage and onPause check mWebView for null,
	    // so clearing it here makes them do nothing afterwards.
	    mWebView = null;
	    mActionBar = null;
	    mDBManager.close();
	    
	    System.gc();
	}
	
	/* close the page on back key */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean result  = false;
		
		// go back
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back always closes the article page; WebView history is never walked back.
			finish();
			result = true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
}
