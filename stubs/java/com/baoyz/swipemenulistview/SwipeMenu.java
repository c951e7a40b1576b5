// Stand-in for com.baoyz.swipemenulistview.SwipeMenu of the SwipeMenuListView library (not served here).
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the menu shown for a swiped row
 */
public class SwipeMenu {

	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	/**
	 * The context is ignored here; the library's SwipeMenu keeps it for getContext.
	 */
	public SwipeMenu(Context context) {
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
