// Stand-in for org.piwik.sdk.Tracker of the Piwik Android SDK, which is not served: a small working
// tracker that sends each screen view as one GET to the Piwik HTTP API.
package org.piwik.sdk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Tracker {

	private final String apiUrl;
	private final String siteId;

	public Tracker(String apiUrl, String siteId) {
		this.apiUrl = apiUrl;
		this.siteId = siteId;
	}

	/**
	 * Sends apiUrl?idsite=..&rec=1&url=<path>&action_name=<title> on a new background thread;
	 * failures are ignored.
	 */
	public void trackScreenView(final String path, final String title) {
		// Each hit goes out at once on its own thread; Piwik's SDK queues hits and dispatches them
		// in batches.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					String url = apiUrl + "?idsite=" + siteId + "&rec=1"
							+ "&url=" + URLEncoder.encode(path, "UTF-8")
							+ "&action_name=" + URLEncoder.encode(title, "UTF-8");
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.getResponseCode();
				} catch (Exception e) {
					// ignored: tracking must never disturb the app
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}, "piwik-tracker");
		thread.setDaemon(true);
		thread.start();
	}
}
