/*
 * Drives the app's start-up in Robolectric against a StubServer started on a fresh temporary
 * folder. It covers WelcomeActivity's permission and failure dialogs, DownloadManager's config
 * load and HTML bundle fetch into the SD folder, the cache clean-up in init, and UpdateManager's
 * optional and forced update dialogs. Most tests call data() first, which creates the server that
 * served(), setConfig and restore use. Each test starts with no Configure instance, and the
 * statics the tests or app change are captured before it and written back after it, so no test
 * leaks state into the next.
 */
package com.garvanex.picoen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.garvanex.definition.Configure;
import com.garvanex.definition.Constant;
import com.garvanex.model.*;
import com.garvanex.util.DateUtil;
import com.garvanex.util.FileUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import stubserver.StubServer;

/** Start-up and content sync, app update check. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Gives each test its own data folder for the server, deleted when the test ends.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	/**
	 * Holds the values of Constant's static non-final fields, taken before each test and written
	 * back after it. Tests and the app both assign them: the cache test sets APP_FOLDER, and
	 * initConfig is expected to set FEED_URL.
	 */
	private final Map<Field, Object> saved = new HashMap<>();
	private Configure savedConf;
	/**
	 * Field initializers run when JUnit builds the new test instance for each test method, so
	 * these hold the values from before that test starts.
	 */
	private final String savedCat = MainActivity.selectCat;
	private final boolean savedBg = MyApplication.wasInBackground;

	@Before
	public void saveStatics() throws Exception {
		for (Field f : Constant.class.getDeclaredFields()) {
			// Final fields are skipped because Field.set can't write them back, and instance
			// fields have no object to be read from.
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) saved.put(f, f.get(null));
		}
		savedConf = Configure.getInstance();
		// Cleared so that a Configure left by an earlier test can't satisfy this test's
		// assertions.
		Configure.setInstance(null);
	}

	@After
	public void restore() throws Exception {
		// server stays null in tests that never call data(), such as the cache test.
		if (server != null) server.stop();
		for (Map.Entry<Field, Object> e : saved.entrySet()) e.getKey().set(null, e.getValue());
		Configure.setInstance(savedConf);
		MainActivity.selectCat = savedCat;
		MyApplication.wasInBackground = savedBg;
	}

	private Path data(String... editions) throws Exception {
		Path dir = tmp.newFolder().toPath();
		// The server must be running before the app is launched; tests that want it unreachable
		// stop it afterwards.
		server = AppTestSupport.startServer(dir, editions);
		return dir;
	}

	private static void setConfig(Path dir, String key, String value) throws Exception {
		// Rewrites the first "key": "..." pair of the config on disk, and the server reads files
		// on each request, so the app sees the new value on its next fetch. For example,
		// "APP_VERSION": "x" with value 1.1 becomes "APP_VERSION": "1.1". Only string values
		// match, and a missing key leaves the file unchanged. The value must not hold $ or a
		// backslash, since replaceFirst interprets both in its replacement.
		Path conf = dir.resolve("android/configV1-0.json");
		String s = new String(Files.readAllBytes(conf), "UTF-8");
		Files.write(conf, s.replaceFirst("\"" + key + "\": \"[^\"]*\"", "\"" + key + "\": \"" + value + "\"").getBytes("UTF-8"));
	}

	/**
	 * Category titles in the order the served data lists them, compared against Configure's list
	 * after initConfig.
	 */
	private static final List<String> CATS = Arrays.asList("Sports", "Local", "World", "QR Code Scan", "Bookmark", "Settings");
	private static final String UPDATE_MSG = "A new version is available. Update now?";

	private static File sd(String path) {
		// The folder name is written out here, so the cache test sets Constant.APP_FOLDER to the
		// same name to make the app work in this folder.
		return new File(FileUtil.getRootPath() + "Brochure App/" + path);
	}

	private int served(String path) {
		// Counts exact matches in the server's request log, which holds paths without host or
		// query, so a fetch counts whatever host the app used.
		return Collections.frequency(server.requests(), path);
	}

	private static List<String> titles() {
		List<String> t = new ArrayList<>();
		// Throws if the category list is null; the test for a missing list reads getCatList
		// directly instead.
		for (Category c : Configure.getInstance().getCatList()) t.add(c.getTitle());
		return t;
	}

	private static AlertDialog awaitDialog(String message) throws InterruptedException {
		// Only the latest dialog is checked, so a matching dialog behind a newer one never ends
		// the wait; the message must match exactly.
		AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs what the click posted, such as dismissing the dialog or
		// starting an activity, before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startUpAsksPermissionsLoadsConfigUnzipsBundleAndOpensMainWithExtras() throws Exception {
		data(DateUtil.getToday());
		// The aid extra must reach MainActivity's intent unchanged, as checked below.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class).putExtra("aid", "101");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
		// Granting in the shadow makes permission checks pass, but the result callback still has
		// to be called by hand, since Robolectric doesn't call it.
		shadowOf(welcome.getApplication()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, granted);
		Intent main = AppTestSupport.awaitMainIntent(welcome);

		assertEquals("101", main.getStringExtra("aid"));
		assertTrue(welcome.isFinishing());
		assertEquals(DateUtil.getToday(), Configure.getInstance().getDate());
		assertEquals(CATS, titles());
		// Bundle files must be unzipped under client/, and the downloaded zip must be removed
		// afterwards.
		for (String f : new String[] {"index.html", "contentPage.html", "other/QR.png"}) assertTrue(f, sd("client/" + f).isFile());
		assertFalse(sd("client/bundle.zip").exists());
	}

	@Test
	public void offlineShowsNoNetworkDialogAndFetchesNothing() throws Exception {
		data(DateUtil.getToday());
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports the mobile network as disconnected, so the app must show its no-network dialog
		// without making a single request.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		WelcomeActivity welcome = AppTestSupport.launch();
		AlertDialog d = awaitDialog(welcome.getString(R.string.no_network_connection));
		assertEquals(Collections.emptyList(), server.requests());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void unreachableServerShowsFailDialogThenTimeoutDialog() throws Exception {
		data(DateUtil.getToday());
		// With nothing listening the fetch fails. The app is expected to show the fail dialog,
		// then a timeout dialog on top while the first still shows, and never to open
		// MainActivity.
		server.stop();
		WelcomeActivity welcome = AppTestSupport.launch();
		AlertDialog fail = awaitDialog(welcome.getString(R.string.fail_to_access_data));
		shadowOf(welcome).getNextStartedActivity(); // the permission request
		assertNull(shadowOf(welcome).getNextStartedActivity());
		AlertDialog timeout = awaitDialog("Network unstable, please retry later");
		assertTrue(fail.isShowing());
		click(timeout, AlertDialog.BUTTON_POSITIVE);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void yesterdaysEditionLoadsAndBundleFetchedOnlyWhenNewerOrMissing() throws Exception {
		Path dir = data(DateUtil.getYesterday());
		Context cxt = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		String zip = StubServer.BUNDLE_ZIP_PATH;
		File index = sd("client/index.html");
		DownloadManager dm = new DownloadManager(cxt);
		dm.initConfig();
		assertEquals(DateUtil.getYesterday(), Configure.getInstance().getDate());
		// The feed URL is expected to follow the config's date with its dashes turned into
		// slashes: yyyy-MM-dd gives a URL ending yyyy/MM/dd/list/.
		assertTrue(Constant.FEED_URL.endsWith(DateUtil.getYesterday().replace("-", "/") + "/list/"));
		assertEquals(CATS, titles());

		// first run: nothing stored, bundle fetched and version kept
		dm.doDownloadWork(Configure.getInstance().getCatMap(), 1);
		assertEquals(1, served(zip));
		assertTrue(index.isFile());
		// The stored html version is what later runs compare the config's HTML_VERSION against.
		assertEquals("1", cxt.getSharedPreferences("version", 0).getString("html", null));
		// same version, index present: not fetched again
		dm.doDownloadWork(Configure.getInstance().getCatMap(), 1);
		assertEquals(1, served(zip));
		// same version, index missing: fetched
		assertTrue(index.delete());
		dm.doDownloadWork(Configure.getInstance().getCatMap(), 1);
		assertEquals(2, served(zip));
		assertTrue(index.isFile());
		// higher version: fetched, new version kept
		setConfig(dir, "HTML_VERSION", "2");
		// initConfig runs again so the app reads the edited HTML_VERSION; the server already
		// serves the new file.
		dm.initConfig();
		dm.doDownloadWork(Configure.getInstance().getCatMap(), 1);
		assertEquals(3, served(zip));
		assertEquals("2", cxt.getSharedPreferences("version", 0).getString("html", null));
	}

	@Test
	public void initDeletesCacheFilesTwoDaysOldOnly() throws Exception {
		// Set before the activity starts so that init works in the folder sd() points to.
		Constant.APP_FOLDER = "Brochure App/";
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		File cache = sd(".cache");
		File sub = new File(cache, "sub");
		assertTrue(sub.mkdirs());
		long now = System.currentTimeMillis(), hour = 3600 * 1000L;
		File old = new File(cache, "old.jpg"), young = new File(cache, "young.jpg"), inner = new File(sub, "old.jpg");
		// Files are created first, because creation stamps them with the current time; their times
		// are set afterwards.
		for (File f : new File[] {old, young, inner}) assertTrue(f.createNewFile());
		// Just over 48 hours old, so it must be deleted, while the 47-hour file must stay: the age
		// limit lies between the two.
		assertTrue(old.setLastModified(now - 48 * hour - 60000));
		assertTrue(young.setLastModified(now - 47 * hour));
		// Older than the limit but inside a subfolder, and it is expected to survive, so only
		// files directly in .cache are pruned.
		assertTrue(inner.setLastModified(now - 72 * hour));
		// Set after inner is created, since adding a file to sub updates sub's own time.
		assertTrue(sub.setLastModified(now - 72 * hour));
		welcome.init();
		assertFalse(old.exists());
		assertTrue(young.exists());
		assertTrue(inner.exists());
		// init is also expected to create the client and .bookmark folders.
		assertTrue(sd("client").isDirectory() && sd(".bookmark").isDirectory());
	}

	private AlertDialog updateDialog(WelcomeActivity welcome, String message) throws Exception {
		// External storage is marked as mounted before the check, and UpdateManager is started
		// directly rather than through the activity.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		new UpdateManager(welcome).execute("check update");
		return awaitDialog(message);
	}

	@Test
	public void optionalUpdateLaterOpensMainUpdateDownloadsApkThatFailsSignatureCheck() throws Exception {
		setConfig(data(DateUtil.getToday()), "APP_VERSION", "1.1");
		// Loads the edited config so that Configure holds the higher APP_VERSION before the check.
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();

		WelcomeActivity later = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(later).getNextStartedActivity(); // the permission request
		AlertDialog d = updateDialog(later, UPDATE_MSG);
		assertEquals("Update", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button must open MainActivity and finish the welcome screen.
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
		assertTrue(later.isFinishing());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(welcome).getNextStartedActivity(); // the permission request
		click(updateDialog(welcome, UPDATE_MSG), AlertDialog.BUTTON_POSITIVE);
		// Once Update is clicked, the update progress dialog is the latest dialog.
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		ProgressBar bar = progress.findViewById(R.id.update_progress);
		assertNotNull(bar);
		// The progress dialog closing marks the end of the download.
		AppTestSupport.waitFor(() -> !progress.isShowing());
		assertTrue(server.requests().contains("/android/picoen.apk"));
		// A positive value shows the bar was advanced while the APK was read.
		assertTrue(bar.getProgress() > 0);
		// As the test name says, the served APK fails the signature check. So the file is expected
		// to be gone, no installer started, and the screen left open.
		assertFalse(sd("picoen.apk").exists());
		assertNull(shadowOf(welcome).getNextStartedActivity());
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void forcedUpdateOffersOnlyOkWhichStartsDownload() throws Exception {
		Path dir = data(DateUtil.getToday());
		setConfig(dir, "APP_VERSION", "1.1");
		// A value of "1" makes the update mandatory: only OK is shown, and the dialog can't be
		// cancelled.
		setConfig(dir, "APP_FORCE_UPDATE", "1");
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		AlertDialog d = updateDialog(welcome, "This version is no longer supported. Please update.");
		assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(d).isCancelable());
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.update_progress));
		AppTestSupport.waitFor(() -> server.requests().contains("/android/picoen.apk"));
		AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void backFromBackgroundRunsUpdateCheckAgain() throws Exception {
		setConfig(data(DateUtil.getToday()), "APP_VERSION", "1.1");
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();
		// Reset so that a change to true can only come from the stop below.
		MyApplication.wasInBackground = false;
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets MainActivity's start-up work finish before the config requests are counted.
		shadowOf(Looper.getMainLooper()).idle();
		int before = served("/android/configV1-0.json");
		c.pause().stop();
		assertTrue(MyApplication.wasInBackground);
		c.restart().resume();
		assertFalse(MyApplication.wasInBackground);
		AlertDialog d = awaitDialog(UPDATE_MSG);
		// Coming back from the background must fetch the config exactly once more.
		assertEquals(before + 1, served("/android/configV1-0.json"));
		click(d, AlertDialog.BUTTON_NEGATIVE);
		// From MainActivity the negative button starts nothing, unlike on the welcome screen,
		// where it opens MainActivity.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void savedFilterNamingAnUnlistedCategoryKeepsTheListedOnes() throws Exception {
		data(DateUtil.getToday());
		Context cxt = RuntimeEnvironment.getApplication();
		// The first saved entry names a category the server doesn't list. It must not discard the
		// rest: the position map's values must come out as 1, -1, -2, -3 in iteration order.
		cxt.getSharedPreferences("version", 0).edit().putString(Constant.FILTER_CATEGORY, "9,Gone,1@1,Local,1").commit();
		new DownloadManager(cxt).initConfig();
		assertEquals(Arrays.asList("1", "-1", "-2", "-3"), new ArrayList<>(Configure.getInstance().getPositionMap().values()));
	}

	@Test
	public void missingCategoryListLeavesCategoriesUnset() throws Exception {
		// With no editions the served data has no category list, and initConfig must leave
		// getCatList null rather than fail.
		data();
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();
		assertNull(Configure.getInstance().getCatList());
	}

	@Test
	public void unreachableConfigOffersNoUpdateAndOpensMain() throws Exception {
		data(DateUtil.getToday());
		// With the server down, the update check must give way to MainActivity without offering an
		// update.
		server.stop();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		new UpdateManager(welcome).execute("check update");
		AppTestSupport.awaitMainIntent(welcome);
	}

	@Test
	public void twoDigitMinorVersionIsNewerThanOneDigit() throws Exception {
		setConfig(data(DateUtil.getToday()), "APP_VERSION", "1.10");
		new DownloadManager(RuntimeEnvironment.getApplication()).initConfig();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Installed 1.9 is checked against served 1.10. Compared part by part, 10 > 9, so an
		// update is due; read as a decimal or a string, 1.10 would count as older. The test passes
		// only if the update dialog appears.
		shadowOf(welcome.getPackageManager()).getInternalMutablePackageInfo(welcome.getPackageName()).versionName = "1.9";
		updateDialog(welcome, UPDATE_MSG);
	}
}
