/*
 * Drives the article page (DetailPageActivity), the bookmarks screen (BookmarkActivity) and
 * DetailPageActivity.shorten under Robolectric, against a StubServer that serves files from a
 * per-test temporary folder. Each test starts the server, reads the served config through
 * DownloadManager.initConfig, and opens article 101 with intent extras carrying the parallel id
 * and date lists. It then replays the page's JavaScript bridge calls (initArticle, flip) from a
 * separate thread and idles the main looper so work they post runs. Checks cover web view loads,
 * database rows, files, toasts and started intents. Static Constant flags that tests change are
 * saved in setUp and restored in tearDown.
 */
package com.garvanex.picoen;

import static com.garvanex.picoen.AppTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.garvanex.definition.Constant;
import com.garvanex.model.*;
import com.garvanex.util.DateUtil;
import com.garvanex.util.FileUtil;

import java.io.File;
import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import stubserver.StubServer;

/** The article page and what it offers, the bookmarks screen, the shortener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ArticleTest.RecordingWebView.class, ArticleTest.SpeakingTts.class })
public class ArticleTest {

	/** Keeps every URL a web view is given, javascript: calls too. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Filled in call order so tests can compare exact sequences; tests clear it before a step
		 * to see only that step's loads.
		 */
		final List<String> urls = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Recording first and then delegating keeps ShadowWebView's own last-loaded URL
			// tracking working for getLastLoadedUrl.
			super.loadUrl(url);
		}
	}

	/** A speech engine that is speaking from speak() until stop(). */
	@Implements(TextToSpeech.class)
	public static class SpeakingTts extends ShadowTextToSpeech {
		/**
		 * Derived from the shadow's stopped flag, so the engine counts as speaking from speak()
		 * until stop(), as the class comment says.
		 */
		@Implementation
		protected boolean isSpeaking() { return !isStopped(); }
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	// Read once per test instance and handed to the server too, so served articles and the
	// news_date extras agree.
	private final String today = DateUtil.getToday();
	// The content page every fresh load and every reload must start with.
	private final String page = "file:" + RuntimeEnvironment.getApplication().getFilesDir() + "/Brochure App/client/contentPage.html";
	// Copies of static Constant fields, restored in tearDown because statics outlive a single
	// test.
	private boolean shortUrl, wechat;
	private String shortener;

	@Before
	public void setUp() throws Exception {
		shortUrl = Constant.SHORTURL_ENABLE;
		wechat = Constant.WECHAT_SHARE_ENABLE;
		shortener = Constant.GOOGLE_SHORTENER_URL;
		// Static, so it is reset here rather than carried over from an earlier test.
		MyApplication.wasInBackground = false;
		server = AppTestSupport.startServer(tmp.getRoot().toPath(), today);
		// Loads the served config before any activity is built; open() and the expected bridge
		// URLs depend on it.
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();
	}

	@After
	public void tearDown() {
		Constant.SHORTURL_ENABLE = shortUrl;
		Constant.WECHAT_SHARE_ENABLE = wechat;
		Constant.GOOGLE_SHORTENER_URL = shortener;
		server.stop();
	}

	// Reads the same JSON the server serves, so expected titles, text and html match what the page
	// receives.
	private JSONObject article(String id) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(
				tmp.getRoot().toPath().resolve("feed/news/edition/article/" + id + ".json")), "UTF-8"));
	}

	private DetailPageActivity open() throws Exception {
		// news_id_list and news_date_list are parallel comma lists, here two articles both dated
		// today, which flip and reload walk through.
		Intent i = new Intent().putExtra("news_id", "101").putExtra("news_date", today)
				.putExtra("news_title", article("101").getString("title")).putExtra("news_id_list", "101,102")
				.putExtra("news_date_list", today + "," + today).putExtra("cat_id", "1");
		// setup() runs create, start and resume, so the content page has already been loaded when
		// this returns.
		return Robolectric.buildActivity(DetailPageActivity.class, i).setup().get();
	}

	/** The page's initArticle for 101, off the main thread as from the JavaScript bridge. */
	private JSONObject init(DetailPageActivity a, String shortUrl) throws Exception {
		JSONObject j = article("101");
		// Runs on its own thread like a JavaScript interface call; UI work the activity posts
		// stays queued until idle().
		bridge(() -> a.initArticle("101", j.optString("title"), j.optString("text"),
				j.optString("html"), today, shortUrl, "?id=101"));
		return j;
	}

	// join() makes sure the call itself has returned, but anything it posted to the main looper
	// still waits for idle().
	private static void bridge(Runnable call) throws InterruptedException {
		Thread t = new Thread(call);
		t.start();
		t.join();
	}

	private static DBManager db() {
		DBManager db = new DBManager(RuntimeEnvironment.getApplication());
		db.open();
		return db;
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	// The drawable resource id the ImageView was built from, which tells the bookmarked icon from
	// the unbookmarked one.
	private static int icon(View v) { return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId(); }

	@Test
	public void articlePageLoadsIsDrivenByItsPageFlipsAndReloads() throws Exception {
		DBManager db = db();
		// Article 102 is bookmarked beforehand so that flipping to it later must switch the icon.
		db.append(102, 1, "t", "", "", today);
		DetailPageActivity a = open();
		WebView w = a.mWebView;
		List<String> urls = ((RecordingWebView) Shadow.extract(w)).urls;
		assertEquals(page, urls.get(0));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());

		urls.clear();
		// The first finish sends the bridge setup in a fixed order: feed URL, comment URL, load
		// with category, id, date and both lists, device height, then the font size (50 with
		// nothing stored yet).
		shadowOf(w).getWebViewClient().onPageFinished(w, page);
		assertEquals(Arrays.asList("javascript: setFeedUrl('http://res.example/feed/news/')",
				"javascript: setCommentUrl('http://comment.example/comment.php')",
				"javascript: load('1','101','" + today + "','101,102','" + today + "," + today + "')",
				"javascript: setDeviceHeight('" + a.mDeviceManager.getScreenHeight() + "')",
				"javascript: fontSizeChange('50')"), urls);
		// The first finish also reports a page view; wait until a hit for the Local screen path
		// reaches the server.
		waitFor(() -> server.hits().stream().anyMatch(h -> h.contains("%2Fscreen%2FLocal%2F")));
		shadowOf(w).getWebViewClient().onPageFinished(w, page);
		// Still five URLs: only the first finish after a load sends the setup.
		assertEquals("a second finish calls nothing", 5, urls.size());

		// initArticle ran off the main thread, so the dialog stays up until the posted dismissal
		// runs in idle().
		init(a, "");
		assertTrue(loading.isShowing());
		idle();
		assertFalse(loading.isShowing());

		View mark = a.findViewById(R.id.bookmark);
		assertEquals(R.drawable.unbookmark, icon(mark));
		JSONObject k = article("102");
		// newstitle changes at once on the calling thread, but the icon only after the posted
		// update runs.
		bridge(() -> a.flip("102", k.optString("title"), k.optString("text"), k.optString("html"), today, "", ""));
		assertEquals(k.getString("title"), a.newstitle);
		idle();
		assertEquals(R.drawable.bookmark, icon(mark));

		urls.clear();
		// After a reload, urls holds the page at index 0 and then feed, comment and load at 1 to
		// 3, so index 3 is the load call; it starts at 102, the article flipped to, not the
		// intent's 101.
		a.reloadPage();
		idle();
		assertEquals(page, urls.get(0));
		shadowOf(w).getWebViewClient().onPageFinished(w, page);
		assertTrue(urls.toString(), urls.get(3).startsWith("javascript: load('1','102',"));
	}

	@Test
	public void bookmarkSavesRowAndThumbnailRemovesThemAndStopsAtFifty() throws Exception {
		DetailPageActivity a = open();
		JSONObject j = init(a, "");
		idle();
		View mark = a.findViewById(R.id.bookmark);
		DBManager db = db();
		File thumb = new File(FileUtil.getRootPath() + "Brochure App/.bookmark/harbour_S.jpg");
		// The first click stores a row for 101 whose newscontent is the article html, and writes
		// the _S thumbnail in the background, hence the wait for a non-empty file.
		mark.performClick();
		Cursor c = db.load(1);
		assertTrue(c.moveToNext() && c.getInt(0) == 101);
		assertEquals(j.getString("html"), c.getString(c.getColumnIndex("newscontent")));
		assertEquals("Bookmark saved", ShadowToast.getTextOfLatestToast());
		waitFor(() -> thumb.length() > 0);

		// A second click on the same article deletes both the row and the thumbnail.
		mark.performClick();
		assertFalse(db.exist(101));
		assertFalse(thumb.exists());
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());

		// With 50 other bookmarks stored, the click is refused with a toast and nothing is added.
		for (int i = 0; i < 50; i++) {
			db.append(1000 + i, 1, "t", "", "", today);
		}
		mark.performClick();
		assertEquals("At most 50 bookmarks can be saved", ShadowToast.getTextOfLatestToast());
		assertFalse(db.exist(101));
		assertEquals(50, db.getTotalCount());
	}

	// Expects the next started activity to be a chooser and returns EXTRA_TEXT of the intent it
	// wraps.
	private static String sharedText(Activity a) {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsShortUrlOrShareUrlOrGoesToWechat() throws Exception {
		DetailPageActivity a = open();
		// The short URL arrives JSON-escaped with backslashed slashes; the shared text holds it
		// unescaped after the app name, title and a blank line.
		String title = init(a, "http:\\/\\/short.example\\/s\\/7").getString("title");
		View share = a.findViewById(R.id.share);
		Constant.SHORTURL_ENABLE = true;
		share.performClick();
		assertEquals("Brochure App\n" + title + "\n\nhttp://short.example/s/7", sharedText(a));
		// With short URLs off, the share base plus the "?id=101" query passed to initArticle is
		// sent instead.
		Constant.SHORTURL_ENABLE = false;
		share.performClick();
		assertEquals("Brochure App\n" + title + "\n\nhttp://share.example/share.php?id=101", sharedText(a));

		// With this flag on, no chooser starts; the SDK logs sendReq from background work, so the
		// test waits for it, and the factory log names the configured app id.
		Constant.WECHAT_SHARE_ENABLE = true;
		share.performClick();
		waitFor(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
				.anyMatch(l -> l.msg.startsWith("sendReq")));
		assertTrue(ShadowLog.getLogsForTag("MicroMsg.PaySdk.WXFactory").get(0).msg.contains("stub-wechat-app-id"));
		assertNotNull(a.newsimgBitmap);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void fontSizeDialogStoresSizeAndSendsItToThePage() throws Exception {
		DetailPageActivity a = open();
		// File and key are both "font_size"; mode 0 is private.
		android.content.SharedPreferences p = a.getSharedPreferences("font_size", 0);
		p.edit().putInt("font_size", 30).commit();
		a.findViewById(R.id.font_size).performClick();
		SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar1);
		assertEquals(30, bar.getProgress());
		// setProgress alone stores the value and sends fontSizeChange, with no stop-tracking
		// event.
		bar.setProgress(80);
		assertEquals(80, p.getInt("font_size", 0));
		assertEquals("javascript: fontSizeChange('80')", shadowOf(a.mWebView).getLastLoadedUrl());
	}

	@Test
	public void readAloudSpeaksPausesFollowsFlipStopsAndStoresRate() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(Locale.TRADITIONAL_CHINESE);
		DetailPageActivity a = open();
		JSONObject j = init(a, "");
		a.findViewById(R.id.read_aloud).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// mSpeech is created by the read-aloud click; the shadow does not fire its init callback,
		// so the test fires SUCCESS, after which the article text is spoken.
		SpeakingTts tts = Shadow.extract(a.mSpeech);
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(j.getString("text"), tts.getLastSpokenText());
		d.findViewById(R.id.pause).performClick();
		// Pause stops the engine without shutting it down.
		assertTrue(tts.isStopped());

		SeekBar rate = d.findViewById(R.id.tts_seekbar);
		rate.setProgress(15);
		// The rate is stored only on stop-tracking, in the "tts_rate" preferences.
		shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
		assertEquals(15, a.getSharedPreferences("tts_rate", 0).getInt("tts_rate", 0));

		JSONObject k = article("102");
		// Flipping replaces mSpeech with a new engine that speaks 102's text once initialised; the
		// dialog's stop button shuts that engine down and dismisses the dialog.
		a.flip("102", k.getString("title"), k.getString("text"), k.getString("html"), today, "", "");
		SpeakingTts next = Shadow.extract(a.mSpeech);
		next.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(k.getString("text"), next.getLastSpokenText());
		d.findViewById(R.id.stop).performClick();
		assertTrue(next.isShutdown());
		assertFalse(d.isShowing());
	}

	// Only Article rows count; the "load more" footer is skipped.
	private static List<String> shown(ListView list) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof Article) {
				ids.add(((Article) o).getNewsid());
			}
		}
		return ids;
	}

	// Day of the month is 10 plus the id, so each bookmark has its own date and the date list can
	// be checked against the ids.
	private static String date(String id) { return "2024-05-" + (10 + Integer.parseInt(id)); }

	@Test
	public void bookmarksScreenOpensDeletesBySwipeAndLoadsMore() throws Exception {
		DBManager db = db();
		// All 20 rows point at the same image, whose _S thumbnail is copied into .bookmark so
		// deleting one bookmark can be checked against it.
		for (int i = 1; i <= 20; i++) {
			db.append(i, 1, "T" + i, "<img src=\"http://res.example/images/bridge_M.jpg\">", "x", date("" + i));
		}
		File thumb = new File(FileUtil.getRootPath() + "Brochure App/.bookmark/bridge_S.jpg");
		thumb.getParentFile().mkdirs();
		Files.copy(tmp.getRoot().toPath().resolve("images/bridge_S.jpg"), thumb.toPath());
		BookmarkActivity b = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
		idle();
		ListView list = b.findViewById(R.id.bookmark_list_view);
		List<String> ids = shown(list);
		// The first page shows 15 articles; the list count of 16 includes the footer.
		assertEquals(15, ids.size());
		assertEquals("and the footer", 16, list.getCount());

		// Tapping position 2 opens the third shown article and passes the whole shown page as
		// parallel id and date lists.
		list.performItemClick(null, 2, 2);
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(DetailPageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(ids.get(2), i.getStringExtra("news_id"));
		assertEquals(String.join(",", ids), i.getStringExtra("news_id_list"));
		assertEquals(String.join(",", ids.stream().map(ArticleTest::date).toArray(String[]::new)),
				i.getStringExtra("news_date_list"));

		list.setSelection(list.getCount() - 2); // the last row: the footer can't be selected
		idle();
		// The last visible child is the footer; action 0 then 1 is a DOWN and UP tap on it.
		View foot = list.getChildAt(list.getChildCount() - 1);
		for (int a : new int[] { 0, 1 }) { // a tap on the "load more" footer opens nothing
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 100, foot.getTop() + 5, 0));
		}
		// Lets any delayed tap handling run before checking that nothing started.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(shadowOf(b).getNextStartedActivity());
		// Scrolling to idle at the end loads the remaining 5: 20 articles and no footer.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idle();
		assertEquals("all 20", 20, shown(list).size());
		assertEquals("no footer", 20, list.getCount());

		list.setSelection(0);
		idle();
		View row = list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		// A leftward swipe from x 300 to 100 across the second row opens a popup whose first child
		// deletes that row.
		for (int[] m : new int[][] { { 0, 300 }, { 2, 250 }, { 2, 100 }, { 1, 100 } }) { // DOWN, MOVE, MOVE, UP
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], m[1], y, 0));
		}
		PopupWindow pw = shadowOf(b.getApplication()).getLatestPopupWindow();
		((ViewGroup) pw.getContentView()).getChildAt(0).performClick();
		// The row, the list entry and the shared thumbnail all go, leaving 19 rows.
		assertFalse(db.exist(Integer.parseInt(ids.get(1))));
		assertFalse(shown(list).contains(ids.get(1)));
		assertFalse(thumb.exists());

		assertEquals(19, list.getCount());
	}

	@Test
	public void shortenGivesTheShortUrlOrNothingOnError() {
		// The share URL is posted to the configured shortener; the answer must be a short.example
		// path of word characters.
		String u = "http://share.example/share.php?id=", s = DetailPageActivity.shorten(u + 101);
		assertTrue(s, s.matches("http://short\\.example/s/\\w+"));
		// A shortener URL that gives no short URL makes shorten return "" instead of throwing.
		Constant.GOOGLE_SHORTENER_URL = "http://short.example/none";
		assertEquals("", DetailPageActivity.shorten(u + 101));
	}
}
