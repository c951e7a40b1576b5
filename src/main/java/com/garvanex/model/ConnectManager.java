/*
 * Wraps a Context to check whether any network is connected and to tell the user when none is,
 * either by a modal dialog or by a long toast, both showing the no_network_connection string.
 */
package com.garvanex.model;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.garvanex.picoen.R;

public class ConnectManager {

	private Context cxt;

	public ConnectManager(Context cxt) {
		this.cxt = cxt;
	}

	public boolean isConnectingToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) cxt
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				// One network in CONNECTED state is enough for true; a missing service or null
				// info array falls through to false.
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 网络错误提示
	 */
	public void showNoNetworkAlertDialog() {

		AlertDialog alertDialog = new AlertDialog.Builder(cxt, R.style.dialog).create();
		alertDialog.setIcon(android.R.drawable.stat_notify_error);
		alertDialog.setTitle(cxt.getResources().getString(R.string.error));
		alertDialog.setMessage(cxt.getResources().getString(
				R.string.no_network_connection));
		// With cancel turned off and no buttons set, the dialog stays until code dismisses it.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * 网络错误提示
	 */
	public void showNoNetWorkAlertTips() {
		Toast.makeText(cxt,
				cxt.getResources().getString(R.string.no_network_connection),
				Toast.LENGTH_LONG).show();
	}
}
