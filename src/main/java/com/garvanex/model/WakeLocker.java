package com.garvanex.model;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen when a push message arrives.
 */
public class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	/**
	 * Takes a wake lock that turns the screen on, releasing an earlier one first.
	 */
	@SuppressWarnings("deprecation")
	public static void acquire(Context context) {
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "picoen:WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
}
