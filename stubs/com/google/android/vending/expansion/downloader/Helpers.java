/*
 * Stand-in for the APK expansion file downloader library, which is not on Maven Central: the name
 * and place of an expansion file. Google Play puts an app's expansion files into
 * <external storage>/Android/obb/<package>/ and names them
 * main|patch.<version code>.<package>.obb.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	public static String getExpansionAPKFileName(final Context c, final boolean mainFile, final int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** Whether the file is in the app's expansion-file folder with the given size; a wrong-sized one can be deleted. */
	public static boolean doesFileExist(final Context c, final String fileName, final long fileSize, final boolean deleteFileOnMismatch) {
		File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName(), fileName);
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}
}
