package com.garvanex.picoen;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		AppTestSupport.usePort(Integer.parseInt(System.getProperty("stub.port")));
		MainActivity main = AppTestSupport.startToMain();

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
