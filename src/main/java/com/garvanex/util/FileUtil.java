package com.garvanex.util;

import java.io.File;

/**
 * Files in the app's private storage, which other apps can't write. Paths given to these methods
 * are relative to getRootPath().
 */
public class FileUtil {

	private static String root;

	/**
	 * Sets the folder that getRootPath() gives; MyApplication.onCreate sets it to the app's files folder.
	 */
	public static void setRoot(File dir) {
		root = dir.getPath() + File.separator;
	}

	/**
	 * @return the app's private files folder, ending with a separator
	 */
	public static String getRootPath() {
		return root;
	}

	/**
	 * Creates the folder (and its parents) under getRootPath().
	 */
	public static File createDir(String dir) {
		File dirFile = new File(getRootPath() + dir);
		dirFile.mkdirs();
		return dirFile;
	}

	/**
	 * @return the files and folders in dir, an empty array when dir is missing
	 */
	public static File[] getFilesFromDir(String dir) {
		File[] files = new File(getRootPath() + dir).listFiles();
		return files == null ? new File[0] : files;
	}

	public static boolean isFileExist(String fileName) {
		return new File(getRootPath() + fileName).exists();
	}

	public static boolean deleteFile(String dir, String name) {
		return new File(getRootPath() + dir + name).delete();
	}
}
