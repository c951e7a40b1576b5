// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator of the SwipeMenuListView library (not served here).
package com.baoyz.swipemenulistview;

/**
 * Fills the menu shown for a swiped row
 */
public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
