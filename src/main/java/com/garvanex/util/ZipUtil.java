package com.garvanex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * Unzips every folder and file of the zip into outPathString, which ends with a separator.
	 * Existing files are replaced.
	 */
	public static void UnZipFolder(String zipFileString, String outPathString) throws Exception {
		ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFileString));
		try {
			ZipEntry zipEntry;
			byte[] buffer = new byte[8192];
			while ((zipEntry = inZip.getNextEntry()) != null) {
				String name = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					new File(outPathString + name).mkdirs();
				} else {
					File file = new File(outPathString + name);
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						int length;
						while ((length = inZip.read(buffer)) != -1) {
							out.write(buffer, 0, length);
						}
					} finally {
						out.close();
					}
				}
			}
		} finally {
			inZip.close();
		}
	}
}
