// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView of the SwipeMenuListView library (not served here).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * ListView whose rows show a menu when swiped to the left. The menu is a PopupWindow
 * over the right end of the row, one ImageView for each menu item.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private PopupWindow mMenuWindow;

	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping = false;

	public SwipeMenuListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isSwipeLeft(ev)) {
			startSwipe(ev);
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE && !mSwiping && isSwipeLeft(ev)) {
			startSwipe(ev);
		}
		if (mSwiping) {
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				mSwiping = false;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void startSwipe(MotionEvent ev) {
		mSwiping = true;
		// stop the list's own scroll and click handling
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		showMenu(pointToPosition((int) mDownX, (int) mDownY));
	}

	private boolean isSwipeLeft(MotionEvent ev) {
		float dx = mDownX - ev.getX();
		return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
	}

	private void showMenu(final int position) {
		if (position == INVALID_POSITION
				|| getAdapter().getItemViewType(position) == ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
			return;
		}
		if (mMenuWindow != null) {
			mMenuWindow.dismiss();
		}
		final SwipeMenu menu = new SwipeMenu(getContext());
		// A menu is built on every swipe. The library builds one per new row view and skips this
		// call when no creator is set.
		mMenuCreator.create(menu);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		int width = 0;
		for (int i = 0; i < menu.getMenuItems().size(); i++) {
			SwipeMenuItem item = menu.getMenuItems().get(i);
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(item.getIcon());
			icon.setBackground(item.getBackground());
			icon.setScaleType(ImageView.ScaleType.CENTER);
			final int index = i;
			icon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mMenuWindow.dismiss();
					// The popup closes before the listener runs, the listener is called without a
					// null check, and its result is ignored. The library skips an unset listener
					// and closes the menu only when the listener returns false.
					mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
				}
			});
			layout.addView(icon, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
			width += item.getWidth();
		}

		View row = getChildAt(position - getFirstVisiblePosition());
		mMenuWindow = new PopupWindow(layout, width, row.getHeight(), true);
		mMenuWindow.setOutsideTouchable(true);
		mMenuWindow.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
	}
}
