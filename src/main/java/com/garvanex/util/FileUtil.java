package com.garvanex.util;

import android.os.Environment;

import java.io.File;

/**
 * Files on the external storage. Paths given to these methods are relative to getSDPATH().
 */
public class FileUtil {

	/**
	 * @return the external storage path, ending with a separator
	 */
	public static String getSDPATH() {
		return Environment.getExternalStorageDirectory().getPath() + File.separator;
	}

	/**
	 * Creates the folder (and its parents) under the external storage.
	 */
	public static File createSDDir(String dir) {
		File dirFile = new File(getSDPATH() + dir);
		dirFile.mkdirs();
		return dirFile;
	}

	/**
	 * @return the files and folders in dir, an empty array when dir is missing
	 */
	public static File[] getFilesFromDir(String dir) {
		File[] files = new File(getSDPATH() + dir).listFiles();
		return files == null ? new File[0] : files;
	}

	public static boolean isFileExist(String fileName) {
		return new File(getSDPATH() + fileName).exists();
	}

	public static boolean deleteFile(String dir, String name) {
		return new File(getSDPATH() + dir + name).delete();
	}
}
