package com.garvanex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {

	/**
	 * @return the image at url, or null on failure
	 */
	public static Bitmap getBitmap_url(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static Bitmap getBitmap_local(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Writes the bitmap as JPEG to dir + fileName; dir is a full path ending with a separator.
	 *
	 * @throws IOException when bm is null or the file cannot be written
	 */
	public static void saveFile(Bitmap bm, String dir, String fileName) throws IOException {
		if (bm == null) {
			throw new IOException("no bitmap to save as " + fileName);
		}
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(dir + fileName)));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
		}
	}
}
