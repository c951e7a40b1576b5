/*
 * Tests the image viewer, video player, links inside articles, Settings, the QR scanner and the
 * interstitial ad under Robolectric. Most tests start a StubServer, read its config, build article
 * 101's page, check which activity intent it starts, and then build that activity from the intent
 * to test it. Static Constant flags are copied when the test instance is created and restored in
 * tearDown. The settings and scanner tests never start a server, which is why tearDown checks for
 * null.
 */
package com.garvanex.picoen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.garvanex.definition.Constant;
import com.garvanex.model.DownloadManager;
import com.garvanex.util.DateUtil;
import com.garvanex.util.FileUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Image viewer, video, links in articles, Settings, QR scan, interstitial ad. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/**
	 * One comma-separated string, as the page passes it; viewImage splits it into the array extra.
	 */
	private static final String IMGS = "http://res.example/images/harbour_M.jpg,"
			+ "http://res.example/images/ferry_M.jpg,http://res.example/images/market_M.jpg";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	/**
	 * Captured at construction, before any test code changes them, since each test gets a new
	 * instance.
	 */
	private final String adLink = Constant.INTERSITIAL_AD_LINK;
	private final boolean qrDownload = Constant.QRCODE_DOWNLOAD_ENABLE, popAd = Constant.IS_POP_INTERSITIAL_AD,
			adEnable = Constant.INTERSITIAL_AD_ENABLE;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		Constant.INTERSITIAL_AD_LINK = adLink;
		Constant.QRCODE_DOWNLOAD_ENABLE = qrDownload;
		Constant.IS_POP_INTERSITIAL_AD = popAd;
		Constant.INTERSITIAL_AD_ENABLE = adEnable;
	}

	/** Article 101's page, after the config has been read from the stand-in server. */
	private ActivityController<DetailPageActivity> detailPage() throws Exception {
		server = AppTestSupport.startServer(tmp.getRoot().toPath(), DateUtil.getToday());
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();
		return article();
	}

	/** Article 101's page on the config already read. */
	private static ActivityController<DetailPageActivity> article() {
		Context app = RuntimeEnvironment.getApplication();
		// No news_date_list extra here, unlike the article tests.
		Intent i = new Intent(app, DetailPageActivity.class).putExtra("news_id", "101")
				.putExtra("news_date", DateUtil.getToday()).putExtra("news_title", "Harbour ferry timetable changes")
				.putExtra("news_id_list", "101,102").putExtra("cat_id", "1");
		// Returns the controller so tests can drive later lifecycle steps themselves.
		return Robolectric.buildActivity(DetailPageActivity.class, i).setup();
	}

	private static Intent started(Activity a, Class<?> target) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(target.getName(), i.getComponent().getClassName());
		return i;
	}

	private static ImageActivity viewer(Intent i) throws InterruptedException {
		ImageActivity act = Robolectric.buildActivity(ImageActivity.class, i).setup().get();
		// Images load in the background, so wait until the flipper has at least one child.
		AppTestSupport.waitFor(() -> act.mViewFlipper.getChildCount() > 0);
		return act;
	}

	private static void assertShows(ImageActivity act, String title, String count) {
		assertEquals(title, ImageActivity.mImgTitle.getText().toString());
		assertEquals(count, ImageActivity.mActionbarTitle.getText().toString());
		ImageView shown = (ImageView) act.mViewFlipper.getCurrentView();
		// The shown bitmap must be the very object in bitMapList at the static imgIndex.
		assertSame(act.bitMapList.get(ImageActivity.imgIndex), ((BitmapDrawable) shown.getDrawable()).getBitmap());
	}

	/**
	 * DOWN at fromX and UP at toX on the same row, 100 ms apart, with zero velocities.
	 */
	private static boolean fling(ImageActivity act, float fromX, float toX) {
		return act.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0),
				MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 200, 0), 0, 0);
	}

	private int imageFetches() {
		return (int) server.requests().stream().filter(p -> p.startsWith("/images/")).count();
	}

	@Test
	public void viewImageOpensViewerThatCachesFlingsAndTogglesCaptions() throws Exception {
		DetailPageActivity detail = detailPage().get();
		// Index 1 opens on Ferry, shown as "2 of 3", and every image is cached under .cache.
		detail.viewImage(IMGS, "Harbour,Ferry,Market", 1);
		Intent i = started(detail, ImageActivity.class);
		assertArrayEquals(IMGS.split(","), i.getStringArrayExtra(ImageActivity.IMG_ARG));
		assertArrayEquals(new String[] {"Harbour", "Ferry", "Market"}, i.getStringArrayExtra(ImageActivity.TITLE_ARG));

		ImageActivity act = viewer(i);
		for (String name : new String[] {"harbour_M.jpg", "ferry_M.jpg", "market_M.jpg"}) {
			assertTrue(name, new File(FileUtil.getRootPath() + "Brochure App/.cache/" + name).isFile());
		}
		assertShows(act, "Ferry", "2 of 3");
		// Right to left goes to the next image and wraps from last to first; left to right goes
		// back and wraps from first to last; a 50-pixel move returns false and changes nothing.
		assertTrue(fling(act, 250, 50));
		assertShows(act, "Market", "3 of 3");
		assertTrue(fling(act, 250, 50));
		assertShows(act, "Harbour", "1 of 3");
		assertTrue(fling(act, 50, 250));
		assertShows(act, "Market", "3 of 3");
		assertFalse(fling(act, 100, 150));
		assertShows(act, "Market", "3 of 3");

		View captions = act.findViewById(R.id.bottom_layout);
		// Each photo tap toggles the captions and the title between invisible and visible.
		act.mAttacher.getOnPhotoTapListener().onPhotoTap(act.mViewFlipper.getCurrentView(), 0.5f, 0.5f);
		assertEquals(View.INVISIBLE, captions.getVisibility());
		assertEquals(View.INVISIBLE, ImageActivity.mActionbarTitle.getVisibility());
		act.mAttacher.getOnPhotoTapListener().onPhotoTap(act.mViewFlipper.getCurrentView(), 0.5f, 0.5f);
		assertEquals(View.VISIBLE, captions.getVisibility());

		// opened again, the images come from the cache
		int fetched = imageFetches();
		assertShows(viewer(i), "Ferry", "2 of 3");
		assertEquals(fetched, imageFetches());

		// a fling before the images are in, or a close while they load, takes nothing down
		java.util.List<Runnable> held = new java.util.ArrayList<>();
		// Holds the image tasks so the viewer is still empty when flung, then runs them after it
		// is destroyed; the test passes if nothing throws.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<ImageActivity> early = Robolectric.buildActivity(ImageActivity.class, i).setup();
		assertFalse(fling(early.get(), 250, 50));
		early.pause().stop().destroy();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playVideoOpensPlayerThatTimesOutOrWebViewAndWarnsOffline() throws Exception {
		DetailPageActivity detail = detailPage().get();
		String mp4 = "http://res.example/video/clip.mp4", page = "http://video.example/watch?v=7";
		// The page URL goes to CaptureWebViewActivity, the .mp4 URL to VideoActivity.
		detail.playVideo(page);
		assertEquals(page, started(detail, CaptureWebViewActivity.class).getStringExtra("url"));
		detail.playVideo(mp4);
		Intent v = started(detail, VideoActivity.class);
		assertEquals(mp4, v.getStringExtra("url"));

		// a closed player leaves its position to no other video, and its late timeout does nothing
		ActivityController<VideoActivity> first = Robolectric.buildActivity(VideoActivity.class,
				new Intent(v).putExtra("url", "http://res.example/video/other.mp4")).setup();
		((VideoView) first.get().findViewById(R.id.video)).seekTo(5000);
		first.get().finish();
		first.pause().stop().destroy();
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, v).setup().get();
		assertEquals(0, ((VideoView) video.findViewById(R.id.video)).getCurrentPosition());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(video.isFinishing());
		// The timeout runs on real time; after 8.5 seconds the player finishes and shows the
		// timeout toast.
		Thread.sleep(8500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(video.isFinishing());
		assertEquals(video.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network neither call starts anything; each shows the no-connection toast,
		// two in all.
		shadowOf(cm).setDefaultNetworkActive(false);
		ShadowToast.reset();
		detail.playVideo(mp4);
		detail.viewImage(IMGS, "Harbour,Ferry,Market", 0);
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(detail.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void articleLinkOpensInAppWebViewOncePerReturn() throws Exception {
		ActivityController<DetailPageActivity> page = detailPage();
		DetailPageActivity detail = page.get();
		WebViewClient client = shadowOf(detail.mWebView).getWebViewClient();
		String url = "http://news.example/story.html", other = "http://news.example/other.html";
		// Returning true keeps the article page in place while the link opens in
		// CaptureWebViewActivity.
		assertTrue("the article stays", client.shouldOverrideUrlLoading(detail.mWebView, url));
		Intent i = started(detail, CaptureWebViewActivity.class);
		assertEquals(url, i.getStringExtra("url"));

		CaptureWebViewActivity web = Robolectric.buildActivity(CaptureWebViewActivity.class, i).setup().get();
		assertEquals(url, shadowOf(web.mWebView).getLastLoadedUrl());
		// Links inside the in-app web view load in that same view.
		shadowOf(web.mWebView).getWebViewClient().shouldOverrideUrlLoading(web.mWebView, other);
		assertEquals(other, shadowOf(web.mWebView).getLastLoadedUrl());

		// a second tap before the article is back opens nothing; once back, links open again
		client.shouldOverrideUrlLoading(detail.mWebView, other);
		assertNull(shadowOf(detail).getNextStartedActivity());
		// Pausing and resuming the article page opens links again.
		page.pause().resume();
		client.shouldOverrideUrlLoading(detail.mWebView, other);
		assertEquals(other, started(detail, CaptureWebViewActivity.class).getStringExtra("url"));
	}

	@Test
	public void scannerOpensWebViewOnQrTextAndKeepsScanningWithout() throws Exception {
		CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		Camera camera = scan.mCamera;
		// NV21 preview size, the Camera default: 640 by 480 luminance bytes, then half as many
		// chroma bytes. Setting all luminance to 255 gives a blank white frame, so the scanner
		// finds no code and keeps running.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(frame, 0, 640 * 480, (byte) 255);
		shadowOf(camera).invokePreviewCallback(frame.clone());
		assertNull(shadowOf(scan).getNextStartedActivity());
		assertFalse(scan.isFinishing());

		String text = "http://qr.example/page?id=42";
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				if (m.get(x, y)) {
					// Dark modules become 0, offset so the 300 by 300 code is centred: (640 - 300)
					// / 2 = 170 and (480 - 300) / 2 = 90.
					frame[(y + 90) * 640 + x + 170] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(text, started(scan, CaptureWebViewActivity.class).getStringExtra("url"));
		assertTrue(scan.isFinishing());
	}

	@Test
	public void settingsShowVersionStoreFontSizeAndHideQrRowWhenOff() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The stored size of 30 must show on the settings seek bar.
		app.getSharedPreferences("font_size", 0).edit().putInt("font_size", 30).commit();
		Constant.QRCODE_DOWNLOAD_ENABLE = true;
		File qr = new File(FileUtil.getRootPath() + Constant.APP_NAME + "/client/other/QR.png");
		qr.getParentFile().mkdirs();
		// Puts QR.png where Settings reads it, so the QR image gets a drawable.
		Files.copy(Path.of("stubs/server/data/bundle/other/QR.png"), qr.toPath());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertNotNull(((ImageView) s.findViewById(R.id.qrcode)).getDrawable());
		assertEquals("1.0", ((TextView) s.findViewById(R.id.versionnumber)).getText().toString());
		assertEquals("file:" + app.getFilesDir() + "/Brochure App/client/other/Privacy.html",
				shadowOf((WebView) s.findViewById(R.id.termtext)).getLastLoadedUrl());
		assertNotNull(s.findViewById(R.id.qr));
		assertNotNull(s.findViewById(R.id.control03));
		SeekBar bar = (SeekBar) s.findViewById(R.id.seekbar);
		assertEquals(30, bar.getProgress());
		bar.setProgress(70);
		// Settings stores the size only on stop-tracking.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(70, app.getSharedPreferences("font_size", 0).getInt("font_size", -1));

		// With QR download off, the QR row and control03 are left out of the layout.
		Constant.QRCODE_DOWNLOAD_ENABLE = false;
		SettingActivity off = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertNull(off.findViewById(R.id.qr));
		assertNull(off.findViewById(R.id.control03));
	}

	@Test
	public void interstitialPopsOnFirstArticleThenEveryIntervalAndClickOrCloseEndsIt() throws Exception {
		server = AppTestSupport.startServer(tmp.getRoot().toPath(), DateUtil.getToday());
		Path adConfig = tmp.getRoot().toPath().resolve("android/adConfig.json");
		// The original file content, written back at the end to switch the ad off.
		String off = Files.readString(adConfig);
		// Turns the ad on with an interval of 2, so it pops again on the second article after the
		// last pop.
		Files.writeString(adConfig, off.replace("\"INTERSITIAL_AD_ENABLE\": \"0\"", "\"INTERSITIAL_AD_ENABLE\": \"1\"")
				.replace("\"INTERSITIAL_AD_INTERVAL\": \"300\"", "\"INTERSITIAL_AD_INTERVAL\": \"2\""));
		Context app = RuntimeEnvironment.getApplication();
		new DownloadManager(app).initConfig();
		// Makes the very first article pop the ad.
		Constant.IS_FIRST_POP_INTERSITIAL_AD = true;

		// the first article pops it; closed, the next article is before the interval
		Intent pop = started(article().get(), InterstitialAdActivity.class);
		assertTrue(Constant.IS_POP_INTERSITIAL_AD);
		InterstitialAdActivity ad = Robolectric.buildActivity(InterstitialAdActivity.class, pop).setup().get();
		assertEquals("http://ads.example/interstitial.html", shadowOf(ad.mWebView).getLastLoadedUrl());
		// Closing clears the flag and finishes the ad; the next article is only the first since
		// the pop, so nothing pops.
		ad.getActionBar().getCustomView().findViewById(R.id.actionbar_close).performClick();
		assertFalse(Constant.IS_POP_INTERSITIAL_AD);
		assertTrue(ad.isFinishing());
		assertNull(shadowOf(article().get()).getNextStartedActivity());

		// the second article since the pop pops it again; while it is up nothing more pops
		pop = started(article().get(), InterstitialAdActivity.class);
		ad = Robolectric.buildActivity(InterstitialAdActivity.class, pop).setup().get();
		// While the ad is up, no article pops another.
		for (int n = 0; n < 3; n++) {
			assertNull(shadowOf(article().get()).getNextStartedActivity());
		}
		String target = "http://shop.example/offer";
		// A link in the ad is handed out as an ACTION_VIEW intent, and it also clears the flag and
		// finishes the ad.
		assertTrue(shadowOf(ad.mWebView).getWebViewClient().shouldOverrideUrlLoading(ad.mWebView, target));
		Intent view = shadowOf(ad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(target), view.getData());
		assertFalse(Constant.IS_POP_INTERSITIAL_AD);
		assertTrue(ad.isFinishing());

		// switched off, no article pops it
		Files.writeString(adConfig, off);
		// Rereads the restored config, with the ad off again.
		new DownloadManager(app).initConfig();
		for (int n = 0; n < 3; n++) {
			assertNull(shadowOf(article().get()).getNextStartedActivity());
		}
	}
}
