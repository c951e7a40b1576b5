package com.garvanex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP GETs with java.net, so the JVM proxy settings apply.
 */
public class HttpDownloader {

	/**
	 * @return the body as UTF-8 text, or null on any failure or a status other than 200
	 */
	public static String download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * @return the body parsed as a JSON object; a failed download throws JSONException, as a bad body does
	 */
	public static JSONObject downloadJSON(String url) throws JSONException {
		String body = download(url);
		if (body == null) {
			throw new JSONException("not fetched: " + url);
		}
		return new JSONObject(body);
	}

	/**
	 * Saves the body into FileUtil.getRootPath() + dir + fileName, replacing an existing file.
	 *
	 * @return 0 on success, -1 on failure
	 */
	public static int downFile(String url, String dir, String fileName) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			File dirFile = FileUtil.createDir(dir);
			InputStream in = conn.getInputStream();
			try {
				OutputStream out = new FileOutputStream(new File(dirFile, fileName));
				try {
					copy(in, out);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("GET");
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	}
}
