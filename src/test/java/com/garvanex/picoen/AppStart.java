package com.garvanex.picoen;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as stubs/start runs it: the host's part only. It launches WelcomeActivity with
 * the JVM proxy setting pointing at the stand-in server (port stub.port, given by stubs/start), grants the
 * permissions the app asks for as the user would, lets start-up run on to MainActivity and prints
 * what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// the JVM proxy setting: the app's http://*.example addresses reach the stand-in server
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("stub.port"));
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

		// the user accepts the permission request
		String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
		shadowOf(welcome.getApplication()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, granted);

		Intent next = null;
		for (long end = System.currentTimeMillis() + 60000; next == null && System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(welcome).getNextStartedActivity();
			if (next == null || next.getComponent() == null
					|| !next.getComponent().getClassName().equals(MainActivity.class.getName())) {
				next = null; // the permission request screen, or nothing yet
				Thread.sleep(100);
			}
		}
		assertNotNull("start-up did not reach MainActivity", next);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		System.out.println("categories:");
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			System.out.println("  " + drawer.getAdapter().getItem(i));
		}
		TextView title = (TextView) main.getActionBar().getCustomView().findViewById(R.id.actionbar_cat_title);
		System.out.println("action bar title: " + title.getText());
		MainActivity.ListpageFragment list = (MainActivity.ListpageFragment) MainActivity.fragment;
		System.out.println("list page: " + shadowOf(list.mWebView).getLastLoadedUrl());
	}
}
