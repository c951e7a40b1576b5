package com.garvanex.util;

import android.content.Context;
import android.util.Log;

import com.garvanex.definition.Constant;
import com.garvanex.picoen.SharePreference;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the push notification server.
 */
public class ServerUtil {

	private static final String TAG = "ServerUtil";

	/**
	 * Sends the token to Constant.GCM_REGISTER_URL as the form field regId, and keeps it with
	 * SharePreference.setFcmToken when the server answers 200. Runs the request on the caller's
	 * thread, so call it off the main thread.
	 */
	public static void register(Context context, String regId) {
		HttpURLConnection conn = null;
		try {
			byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(Constant.GCM_REGISTER_URL).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(body.length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				SharePreference.setFcmToken(context, regId);
			} else {
				Log.e(TAG, "register failed with status " + status);
			}
		} catch (IOException e) {
			Log.e(TAG, "register failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
