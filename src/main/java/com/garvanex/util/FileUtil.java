package com.garvanex.util;

import java.io.File;

/**
 * Files in the app's private storage, which other apps can't write. Paths given to these methods
 * are relative to getSDPATH().
 */
public class FileUtil {

	private static String root;

	/**
	 * Sets the folder that getSDPATH() gives; MyApplication.onCreate sets it to the app's files folder.
	 */
	public static void setRoot(File dir) {
		root = dir.getPath() + File.separator;
	}

	/**
	 * @return the app's private files folder, ending with a separator
	 */
	public static String getSDPATH() {
		return root;
	}

	/**
	 * Creates the folder (and its parents) under getSDPATH().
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
