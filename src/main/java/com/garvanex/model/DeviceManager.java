/*
 * Reads an Activity's display metrics once, at construction, and answers size questions from them.
 * The diagonal uses pixels over dpi on each axis: 1200/200 and 1920/240 give 6 and 8 inches, so 10
 * inches, a large screen.
 */
package com.garvanex.model;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceManager {

	private int screenWidth;

	private int screenHeight;

	private double screenInches;

	public DeviceManager(Context cxt) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) cxt).getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		screenInches = Math.sqrt(x + y);
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public boolean isLargeScreen() {
		return screenInches >= 7.5;
	}

	public boolean isHightPixel() {
		return screenWidth >= 1200;
	}

}
