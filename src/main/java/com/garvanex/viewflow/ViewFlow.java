package com.garvanex.viewflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Image flow view, ImageActivity only keeps a reference to it
 *
 */
public class ViewFlow extends View {

	public ViewFlow(Context context) {
		super(context);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
