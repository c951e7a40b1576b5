/*
 * Hosts the main screen: it picks a layout by screen size, sets up the navigation drawer and a
 * custom action bar, optionally registers for push messages, and forwards a push-launched intent
 * to DetailPageActivity. A drawer selection either opens the settings, scan or bookmark activity,
 * or builds a new ListpageFragment whose arguments carry the drawer position and category id. The
 * static selectCat, mPosition and fragment fields hold that selection. setupActionBar and setTitle
 * read selectCat to look up the category title, so selectCat must be set before they run.
 * ListpageFragment shows the category in a WebView that loads a local index.html. It passes the
 * page scripts the feed URL, date and category each time a load finishes, and exposes callbacks to
 * the page through the jsInterface bridge.
 */
package com.garvanex.picoen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.garvanex.definition.Configure;
import com.garvanex.definition.Constant;
import com.garvanex.model.Category;
import com.garvanex.model.ConnectManager;
import com.garvanex.model.DeviceManager;
import com.garvanex.model.UpdateManager;
import com.garvanex.model.WakeLocker;
import com.garvanex.pullrefresh.ui.PullToRefreshBase;
import com.garvanex.pullrefresh.ui.PullToRefreshWebView;
import com.garvanex.util.ActivityUtil;
import com.garvanex.util.FileUtil;
import com.garvanex.util.ServerUtil;
import com.garvanex.view.ScrollWebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main screen with the navigation drawer and the category list
 *
 */
public class MainActivity extends Activity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * {@link NavigationDrawerFragment} managing the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Action bar with a custom title view
     */
    private ActionBar mActionBar;
    /**
     * Logo view inside the inflated action-bar layout; it is looked up and given the launcher icon
     * only when Constant.ACTIONBAR_SHOW_LOGO is set.
     */
    private ImageView mActionbarLogo;
    /**
     * Title view of the current custom action bar. Every setupActionBar call replaces it with a
     * newly inflated one, and setTitle writes to it only when it is non-null.
     */
    private TextView mActionbarTitle;

    /**
     * Currently selected category, shown fragment and drawer position
     */
    public static String selectCat = "0";
    /**
     * The fragment most recently created by onNavigationDrawerItemSelected. Like selectCat and
     * mPosition it is static, so it outlives the activity instance that created it.
     */
    public static Fragment fragment;
    public static int mPosition = 0;

    /**
     * Registered in onCreate only when Constant.GCM_ENABLE is set. Each DISPLAY_MESSAGE_ACTION
     * broadcast acquires a wake lock through WakeLocker and releases it at once, and does nothing
     * else.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    WakeLocker.acquire(getApplicationContext());
                    WakeLocker.release();
                }
            };

    /**
     * Holds the registration task while it runs: onPostExecute sets it back to null, and onDestroy
     * cancels it if it is still set.
     */
    public AsyncTask<Void, Void, Void> mRegisterTask;
    private DeviceManager mDeviceManager;
    /**
     * MainActivity first entry point, set up the main UI page
     * place holder in activity_main
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before setContentView because the layout choice depends on isLargeScreen;
        // setupActionBar reads it later to decide on title truncation.
        mDeviceManager = new DeviceManager(this);
        if(mDeviceManager.isLargeScreen()){
            setContentView(R.layout.activity_main_hd);
        }else{
            setContentView(R.layout.activity_main);
        }

        // Add Activity for activity manager
        ActivityUtil.addActivity(this);

        // Init navigation drawer
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp needs the DrawerLayout from the inflated content view, so this must follow
        // setContentView.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Sets up the ActionBar
        setupActionBar();

        // Register push notification service
        if(Constant.GCM_ENABLE) {
            // The receiver and the token registration depend on the same flag. onDestroy
            // unregisters inside a try block because with the flag off the receiver was never
            // registered.
            registerReceiver(mHandleMessageReceiver, new IntentFilter(Constant.DISPLAY_MESSAGE_ACTION));
            registerWithGCM();
        }

        // Handle push notification data
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Only an extra named "GCM" equal to "1" marks a push launch. The whole extras bundle
            // is passed on, so DetailPageActivity receives every key the notification carried.
            String fromGCM = bundle.getString("GCM");
            if(fromGCM != null && fromGCM.equals("1")){
                Intent intent = new Intent(MainActivity.this, DetailPageActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    /**
     * Only updates the shared static field; the action bar title changes only when setTitle or
     * setupActionBar runs afterwards.
     */
    public void setSelectCat(String catid){
        selectCat = catid;
    }

    public void setPosition(int pos){
        mPosition = pos;
    }

    /**
     * Resolves a drawer position against the filtered category list when that list is non-empty,
     * otherwise against the full list. Entries whose title matches the settings, QR scan or
     * bookmark string start those activities and leave the selection unchanged. Any other entry
     * becomes the selection: for position 2, for example, getPositionMap is read with key "2" to
     * get the category id, and a fresh ListpageFragment replaces the container.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        ArrayList<Category> catlist;
        ArrayList<Category> filterCatList = Configure.getInstance().getFilterCatList();

        // Use the filtered list when there is one
        if(filterCatList != null && filterCatList.size() > 0 ){
            catlist = filterCatList;
        }else{
            catlist = Configure.getInstance().getCatList();
        }

        Category cat = catlist.get(position);
        // Special entries are recognised by comparing titles with localised string resources, not
        // by category id.
        if(cat.getTitle().equals(getResources().getString(R.string.action_settings))){
            Intent intent = new Intent(MainActivity.this, SettingActivity.class);
            startActivity(intent);
        }else if(cat.getTitle().equals(getResources().getString(R.string.qr_code_scan))) {
            Intent intent = new Intent(MainActivity.this, CaptureActivity.class);
            startActivity(intent);
        }else if(cat.getTitle().equals(getResources().getString(R.string.bookmark))){
            Intent intent = new Intent(MainActivity.this, BookmarkActivity.class);
            startActivity(intent);
        }else{
            mPosition = position;
            // mPosition is assigned first because the map lookup is keyed by its string form.
            selectCat = Configure.getInstance().getPositionMap().get(String.valueOf(mPosition));

            FragmentManager fragmentManager = getFragmentManager();
            fragment = new ListpageFragment();

            // Set fragment arguments
            Bundle args = new Bundle();
            // The fragment reads both values from these arguments in onCreateView rather than from
            // the static fields.
            args.putInt("position", mPosition);
            args.putString("selectCat", selectCat);
            fragment.setArguments(args);

            // Replace fragment
            fragmentManager.beginTransaction()
                    .replace(R.id.container, fragment).commit();

            // Change action bar title
            setupActionBar();

        }

        // Tracker current screen
        Category currCat = Configure.getInstance().getCatMap().get(selectCat);
        ((MyApplication) getApplication()).getTracker()
                .trackScreenView("/screen/" + cat.getTitle(), currCat.getTitle());
    }

    /**
     * Action bar settings here
     */
    @SuppressLint("InflateParams")
    private void setupActionBar() {
        // Rebuilds the custom action bar on every call: it inflates a new view, looks up the title
        // in getCatMap by selectCat, and replaces the previous custom view. Without an action bar
        // it does nothing.
        mActionBar = getActionBar();
        if(mActionBar != null){

            // Load configure item in action bar
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            // The Constant colour values have no leading '#', which Color.parseColor requires, so
            // it is prepended here.
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"+ Constant.ACTIONBAR_COLOR)));
            View view = getLayoutInflater().inflate(R.layout.main_activity_actionbar, null);
            mActionbarTitle = (TextView) view.findViewById(R.id.actionbar_cat_title);
            Category currCat = Configure.getInstance().getCatMap().get(selectCat);
            mActionbarTitle.setTextColor(Color.parseColor("#" + Constant.ACTIONBAR_TEXT_COLOR));
            mActionbarTitle.setText(currCat.getTitle());
            // On screens that are not large, titles over 28 characters are cut to the first 28
            // plus "...". A 30-character title therefore shows as 31 characters on a single line.
            if(!mDeviceManager.isLargeScreen() && currCat.getTitle().length() > 28){
                mActionbarTitle.setSingleLine(true);
                mActionbarTitle.setText(currCat.getTitle().substring(0,28) + "...");
            }

            // Show logo in action bar
            if(Constant.ACTIONBAR_SHOW_LOGO){
                mActionbarLogo = (ImageView) view.findViewById(R.id.actionbar_logo);
                mActionbarLogo.setImageResource(R.drawable.ic_launcher);
            }
            // Custom view fills the whole action bar
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            mActionBar.setCustomView(view,layout);
        }
    }

    /**
     * Updates only the text of the existing title view, without the 28-character truncation that
     * setupActionBar applies.
     */
    public void setTitle(){
        if(mActionbarTitle != null) {
            Category currCat = Configure.getInstance().getCatMap().get(selectCat);
            mActionbarTitle.setText(currCat.getTitle());
        }
    }

    /**
     * wasInBackground is cleared before the check starts, so one return from the background
     * triggers only one UpdateManager run.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check for updates when coming back from background
        if(MyApplication.wasInBackground){
            MyApplication.wasInBackground = false;
            UpdateManager updateManager = new UpdateManager(this);
            updateManager.execute("check update");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update left bar configure item
        if(mNavigationDrawerFragment != null){
            // Runs on every resume, including the first one after onCreate, so the drawer list is
            // rebuilt from the current configuration each time the screen comes back.
            mNavigationDrawerFragment.setUpDrawerListView();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true interrupts the background registration. A cancelled AsyncTask skips
        // onPostExecute, so the field is not cleared in that case.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered; the catch logs it and lets onDestroy finish.
        try {
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            Log.e("UnRegister Receiver Err", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Register push notification
     */
    private void registerWithGCM() {
        // doInBackground runs off the main thread: it fetches the current Firebase token and
        // passes it, with this captured activity, to ServerUtil.register.
        final MainActivity activity = this;
        
        mRegisterTask = new AsyncTask<Void, Void, Void>() {
    
			@Override
			protected Void doInBackground(Void... params) {
                String regId = FirebaseInstanceId.getInstance().getToken();
                // Register on our server
                ServerUtil.register(activity, regId);
                return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Clearing the field marks completion, so onDestroy has nothing left to cancel.
				mRegisterTask = null;
			}
            
        };

        // execute AsyncTask
        mRegisterTask.execute(null, null, null);

    }

    @SuppressLint("JavascriptInterface")
    public static class ListpageFragment extends Fragment{
        public int mCurrPos = 0;
        /**
         * Category id taken from the arguments. It is embedded in the load() script call and sent
         * with every detail-page intent.
         */
        public String catid = "";
        public ConnectManager mConnectManager;
        public PullToRefreshWebView mPullWebView;
        public ScrollWebView mWebView;

        @SuppressLint("SimpleDateFormat")
        public String formatDateTime(long timeStamp) {
            // A zero timestamp gives an empty label instead of a formatted epoch time.
            if (0 == timeStamp) {
                return "";
            }
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return dateTimeFormat.format(new Date(timeStamp));
        }

        @Override
        @SuppressLint({ "SetJavaScriptEnabled", "NewApi", "JavascriptInterface" })
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

            // Get cat id and current position
            mCurrPos = getArguments().getInt("position");
            catid = getArguments().getString("selectCat");

            mConnectManager = new ConnectManager(getActivity());
            View rootView = inflater.inflate(R.layout.news_list, container, false);

            // PullToRefresh
            mPullWebView = (PullToRefreshWebView) rootView.findViewById(R.id.pull_webview);
            // Pulling down reloads the local page, and onPageFinished later ends the refresh
            // animation; pulling up does nothing.
            mPullWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
                @Override
                public void onPullDownToRefresh( PullToRefreshBase<WebView> refreshView) {
                    loadWebViewUrl();
                }
                @Override public void onPullUpToRefresh( PullToRefreshBase<WebView> refreshView) {}
            });

            mWebView = (ScrollWebView) mPullWebView.getRefreshableView();
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setWebChromeClient(new WebChromeClient());
            WebSettings webSetting = mWebView.getSettings();
            webSetting.setJavaScriptEnabled(true);
            webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
            webSetting.setUseWideViewPort(false);
            webSetting.setSupportZoom(true);
            // With caching off, every load and reload fetches resources again instead of reusing
            // cached copies.
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSetting.setAppCacheEnabled(false);
            webSetting.setBuiltInZoomControls(false);
            webSetting.setAllowUniversalAccessFromFileURLs(true);
            webSetting.setAllowFileAccess(true);
            // Page scripts can call this fragment's @JavascriptInterface methods through the
            // object named jsInterface.
            mWebView.addJavascriptInterface(this, "jsInterface");

            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation the page attempts is sent out as an ACTION_VIEW intent, and
                    // returning true keeps the WebView on its current page. When no app can handle
                    // the URL, the exception is printed and nothing opens.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }

                @Override
                public void onLoadResource (WebView view, String url) {
                    // Ad-click resources are recognised by their host together with an adurl
                    // parameter; they stop the current load and are handed to an external app.
                    if (url.contains("googleads.g.doubleclick.net") && url.contains("adurl")) {
                        mWebView.stopLoading();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    } else if (url.contains("www.googleadservices.com") && url.contains("adurl")){
                        mWebView.stopLoading();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // This runs after every finished load, so a pull refresh or reloadPage sends
                    // the feed URL, date and category to the page again. The refresh indicator is
                    // closed first.
                    mPullWebView.onPullDownRefreshComplete();
                    mWebView.loadUrl("javascript: setJsonUrl('" + Configure.getInstance().getGlobalConfMap().get("FEED_URL") + "')");
                    mWebView.loadUrl("javascript: load('" + Configure.getInstance().getDate() + "','" + catid + "')");
                    // The label shows when this load finished, in the yyyy-MM-dd HH:mm:ss form
                    // from formatDateTime.
                    mPullWebView.setLastUpdatedLabel(formatDateTime(System.currentTimeMillis()));
                }
            });

            mWebView.setOnScrollChangeListener(new ScrollWebView.ScrollInterface() {
                @Override
                public void onSChanged(int l, int t, int oldl, int oldt) {
                    // Content height is measured in CSS pixels, so it is scaled to view pixels and
                    // compared with the visible height plus the scroll offset. A difference of
                    // exactly 0 means the page is scrolled to the bottom, which hides the host
                    // activity's banner container; any other position shows it.
                    float webViewContentHeight=mWebView.getContentHeight()*mWebView.getScale();
                    float webViewCurrentHeight=(mWebView.getHeight() + mWebView.getScrollY());
                    if(webViewContentHeight - webViewCurrentHeight == 0){
                        ((RelativeLayout)((Activity)getContext()).findViewById(R.id.bannder_ad_container)).setVisibility(View.GONE);
                    }else{
                        ((RelativeLayout)((Activity)getContext()).findViewById(R.id.bannder_ad_container)).setVisibility(View.VISIBLE);
                    }
                }
            });

            // Load category
            loadWebViewUrl();

            return rootView;
        }

        @JavascriptInterface
        public void goToDetailPage(String newsid, String newsdate, String newstitle, String newsIdList, String newsDateList ){
            Intent intent = new Intent(getActivity(), DetailPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("news_id", newsid);
            bundle.putString("news_date", newsdate);
            bundle.putString("news_title", newstitle);
            bundle.putString("news_id_list", newsIdList);
            bundle.putString("news_date_list", newsDateList);
            bundle.putString("cat_id", catid);
            intent.putExtras(bundle);
            startActivity(intent);
        }

        @JavascriptInterface
        public void reloadPage(){
            if(mWebView != null){
                // Bridge calls arrive on a background thread, so the WebView work is posted to the
                // UI thread.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadWebViewUrl();
                        mWebView.reload();
                    }
                });
            }
        }

        private void loadWebViewUrl(){
            DeviceManager deviceManager = new DeviceManager(getActivity());
            // Builds a file: URL to index.html under FileUtil.getRootPath and APP_NAME, passing
            // the ad constants and this device's screen size and large-screen flag as query
            // parameters. For example, a 1080x1920 device that is not large ends with
            // deviceWidth=1080&deviceHeight=1920&isHightPixelDevice=false.
            mWebView.loadUrl("file:"+FileUtil.getRootPath()+Constant.APP_NAME+"/client/index.html?adCat=" +
                    Constant.INSERT_AD_CAT + "&adPosition=" + Constant.INSERT_AD_POSITION +
                    "&adId=" + Constant.INSERT_AD_ID + "&deviceWidth=" + deviceManager.getScreenWidth() +
                    "&deviceHeight=" + deviceManager.getScreenHeight() + "&isHightPixelDevice=" + deviceManager.isLargeScreen());
        }
    }
}
