/*
 * Contract for a touch handler that takes MotionEvents, reports gestures to an OnGestureListener
 * and says whether a scale is in progress.
 */
package com.garvanex.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector{
	public boolean onTouchEvent(MotionEvent ev);
	public void setOnGestureListener(OnGestureListener  listener);
	public boolean isScaling();
}
