/*
 * Tests the main screen under Robolectric: the navigation drawer, the category list page fragment,
 * opening an article from it, and push handling with GCM on and off. Each test starts a StubServer
 * over a temporary folder. buildMain clears the Configure singleton and rereads the served config
 * through DownloadManager, so edits to the served files take effect before MainActivity is built.
 * The current list page is read from the static MainActivity.fragment. The static GCM_ENABLE flag
 * is saved and restored around each test.
 */
package com.garvanex.picoen;

import static com.garvanex.picoen.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvanex.definition.Configure;
import com.garvanex.definition.Constant;
import com.garvanex.model.DownloadManager;
import com.garvanex.util.DateUtil;
import com.garvanex.view.ScrollWebView;
import com.google.firebase.iid.FirebaseInstanceId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The main screen and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String today = DateUtil.getToday();
	private StubServer server;
	/**
	 * Copy of the static flag; rereading the config overwrites it, so tearDown puts it back.
	 */
	private boolean gcmEnable;

	@Before
	public void setUp() throws Exception {
		gcmEnable = Constant.GCM_ENABLE;
		server = AppTestSupport.startServer(tmp.getRoot().toPath(), today);
	}

	@After
	public void tearDown() {
		server.stop();
		Constant.GCM_ENABLE = gcmEnable;
	}

	@Test
	public void startShowsFirstCategoryTracksItAndRegistersToken() throws Exception {
		// Goes through the app's start-up path to MainActivity; the drawer lists the categories
		// first, then the fixed entries.
		MainActivity main = AppTestSupport.startToMain();

		assertEquals(Arrays.asList("Sports", "Local", "World", "QR Code Scan", "Bookmark", "Settings"), drawerTitles(main));
		assertEquals("Sports", title(main));
		// The action bar container is found by its platform id and its colour read from the
		// private mBackground field by reflection.
		View bar = main.getWindow().getDecorView().findViewById(
				main.getResources().getIdentifier("action_bar_container", "id", "android"));
		ColorDrawable bg = ReflectionHelpers.getField(bar, "mBackground");
		assertEquals(Color.parseColor("#" + Constant.ACTIONBAR_COLOR), bg.getColor());
		assertEquals(indexUrl(), shadowOf(list().mWebView).getLastLoadedUrl());
		// Sports, the first category, has category id "3".
		assertEquals("3", list().catid);

		// Opening a category reports a page view with its screen path and action name.
		waitFor(() -> server.hits().stream().anyMatch(h -> h.endsWith("url=%2Fscreen%2FSports&action_name=Sports")));
		// The Firebase token is stored in preferences and then registered with the server exactly
		// once.
		String token = FirebaseInstanceId.getInstance().getToken();
		waitFor(() -> token.equals(SharePreference.getFcmToken(main)));
		assertEquals(Arrays.asList(token), server.registrations());
	}

	@Test
	public void drawerTabsOpenTheirScreensAndKeepTheListPage() throws Exception {
		MainActivity main = buildMain(null);
		MainActivity.ListpageFragment sports = list();
		// Positions 3 to 5, after the three categories, open these screens without replacing the
		// list fragment or its title.
		Class<?>[] screens = {CaptureActivity.class, BookmarkActivity.class, SettingActivity.class};
		for (int i = 0; i < screens.length; i++) {
			clickDrawer(main, 3 + i);
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		assertSame(sports, list());
		assertEquals("Sports", title(main));
	}

	@Test
	public void listPageLoadsCategoryReloadsOnPullAndOpensArticle() throws Exception {
		MainActivity main = buildMain(null);
		WebView page = list().mWebView;
		// recordLoads swaps the fragment's web view, so the JavaScript the finish callback sends
		// lands in js instead of loading.
		List<String> js = recordLoads(list());
		shadowOf(page).getWebViewClient().onPageFinished(page, indexUrl());
		// Setup is the feed URL, then load with today's date and the category id.
		assertEquals(Arrays.asList("javascript: setJsonUrl('http://res.example/feed/news/')",
				"javascript: load('" + today + "','3')"), js);

		// Position 1 is Local, category "1", shown in a new list fragment that loads the index
		// page.
		clickDrawer(main, 1);
		MainActivity.ListpageFragment local = list();
		assertEquals("1", local.catid);
		assertEquals("Local", title(main));
		assertEquals(indexUrl(), shadowOf(local.mWebView).getLastLoadedUrl());

		// Makes the last loaded URL a javascript call, so only a real reload can bring the index
		// page back.
		local.mWebView.loadUrl("javascript: load('" + today + "','1')");
		long t = System.currentTimeMillis();
		// A 200-pixel downward drag on the pull view triggers the reload.
		for (float[] p : new float[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
			local.mPullWebView.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) p[0], 100, p[1], 0));
		}
		assertEquals(indexUrl(), shadowOf(local.mWebView).getLastLoadedUrl());

		// The fragment adds its own category id "1" to the extras it is given.
		local.goToDetailPage("101", today, "Harbour", "101,102", today + "," + today);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailPageActivity.class.getName(), detail.getComponent().getClassName());
		Bundle x = detail.getExtras();
		assertEquals(Arrays.asList("101", today, "Harbour", "101,102", today + "," + today, "1"),
				Arrays.asList(x.getString("news_id"), x.getString("news_date"), x.getString("news_title"),
						x.getString("news_id_list"), x.getString("news_date_list"), x.getString("cat_id")));
	}

	@Test
	public void pushMessageWakesScreenAndPushLaunchOpensArticle() throws Exception {
		// A GCM "1" launch carrying an article opens that article straight away.
		Intent launch = new Intent().putExtra("GCM", "1").putExtra("news_id", "301")
				.putExtra("news_date", today).putExtra("cat_id", "3");
		MainActivity main = buildMain(launch);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(DetailPageActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("301", detail.getStringExtra("news_id"));
		assertEquals(today, detail.getStringExtra("news_date"));
		assertEquals("3", detail.getStringExtra("cat_id"));

		// The message broadcast takes a full wake lock that wakes the screen; it is held once and
		// already released by the time the looper is idle.
		main.sendBroadcast(new Intent(Constant.DISPLAY_MESSAGE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		int flags = ReflectionHelpers.getField(lock, "mFlags");
		assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, flags);
		assertEquals(1, shadowOf(lock).getTimesHeld());
		assertFalse(lock.isHeld());
	}

	@Test
	public void withoutGcmNoRegistrationNoWakeLockAndPlainLaunchOpensNothing() throws Exception {
		// GCM is switched off in the served config file before buildMain rereads it.
		Path config = tmp.getRoot().toPath().resolve("android/configV1-0.json");
		Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
				.replace("\"GCM_ENABLE\": \"1\"", "\"GCM_ENABLE\": \"0\"").getBytes("UTF-8"));
		// With GCM off there is no register task, the launch extras open nothing, the broadcast
		// takes no wake lock and no token is registered.
		MainActivity main = buildMain(new Intent().putExtra("GCM", "0").putExtra("news_id", "301"));
		assertFalse(Constant.GCM_ENABLE);
		assertNull(main.mRegisterTask);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.sendBroadcast(new Intent(Constant.DISPLAY_MESSAGE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowPowerManager.getLatestWakeLock());
		assertTrue(server.registrations().isEmpty());
	}

	/** Loads the config through the app's own code, then builds MainActivity. */
	private MainActivity buildMain(Intent intent) {
		// Clearing the singleton makes initConfig build the config afresh from the server.
		Configure.setInstance(null);
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static MainActivity.ListpageFragment list() {
		// Static field holding the fragment last selected from the drawer.
		return (MainActivity.ListpageFragment) MainActivity.fragment;
	}

	private static ListView drawer(MainActivity main) {
		// The drawer fragment's root view is the ListView.
		return (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}

	private static List<String> drawerTitles(MainActivity main) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < drawer(main).getAdapter().getCount(); i++) {
			titles.add(drawer(main).getAdapter().getItem(i).toString());
		}
		return titles;
	}

	private static void clickDrawer(MainActivity main, int position) {
		drawer(main).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title(MainActivity main) {
		return ((TextView) main.getActionBar().getCustomView().findViewById(R.id.actionbar_cat_title)).getText().toString();
	}

	/** The list page, in the app's private files, at the default 320x470 screen with the served ad settings. */
	private static String indexUrl() {
		return "file:" + RuntimeEnvironment.getApplication().getFilesDir() + "/Brochure App/client/index.html?adCat=0&adPosition=0&adId=stub-insert-ad-id"
				+ "&deviceWidth=320&deviceHeight=470&isHightPixelDevice=false";
	}

	/** Swaps in a web view that records what the page-finished callback loads. */
	private static List<String> recordLoads(MainActivity.ListpageFragment page) {
		List<String> urls = new ArrayList<>();
		// Overrides loadUrl without calling super, so nothing is loaded and every URL is only
		// recorded.
		page.mWebView = new ScrollWebView(page.getActivity()) {
			@Override
			public void loadUrl(String url) {
				urls.add(url);
			}
		};
		return urls;
	}
}
