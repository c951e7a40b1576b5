package com.garvanex.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UIUtil {

	private static volatile ProgressDialog mLoadingDialog;

	/**
	 * Shows a spinner dialog with the message. Call it on the main thread.
	 */
	public static void showLoadingDialog(Context context, String message, boolean cancelable) {
		mLoadingDialog = new ProgressDialog(context);
		mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mLoadingDialog.setMessage(message);
		mLoadingDialog.setCancelable(cancelable);
		mLoadingDialog.show();
	}

	/**
	 * Dismisses the dialog shown last. May be called from any thread: the dismiss runs on the
	 * main looper.
	 */
	public static void hideLoadingDialog() {
		final ProgressDialog dialog = mLoadingDialog;
		mLoadingDialog = null;
		if (dialog == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}
}
