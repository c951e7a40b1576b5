package com.garvanex.picoen;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garvanex.definition.Constant;
import com.garvanex.util.FileUtil;

import org.piwik.sdk.Tracker;

public class MyApplication extends Application {

	/**
	 * Set when all the app's screens have gone to the background; the screens reset it in onStart.
	 */
	public static boolean wasInBackground = false;

	private int startedActivities = 0;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		FileUtil.setRoot(getFilesDir());
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				startedActivities++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
				if (startedActivities == 0) {
					wasInBackground = true;
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

			@Override
			public void onActivityResumed(Activity activity) {}

			@Override
			public void onActivityPaused(Activity activity) {}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

			@Override
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/**
	 * @return the app's tracker, made on the first call from Constant.PIWIK_URL and
	 *         Constant.PIWIK_SITE_ID, so call it after the config is loaded
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null) {
			mTracker = new Tracker(Constant.PIWIK_URL, Constant.PIWIK_SITE_ID);
		}
		return mTracker;
	}
}
