/*
 * Returns external storage paths as strings, using an empty string when none is usable.
 */
package cn.com.galvovex.moodle.utils;

import android.os.Environment;

import java.io.File;

/**
 * 外部存储路径
 */
public class SdcardUtils {

	/**
	 * 主外部存储的路径，未挂载时返回""
	 */
	public static String getFirstExterPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = Environment.getExternalStorageDirectory();
			if (dir != null) {
				return dir.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * 第二外部存储（外置SD卡）的路径，没有或不可写时返回""
	 */
	public static String getSecondExterPath() {
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// SECONDARY_STORAGE may hold several colon-separated paths; the first existing
			// writable directory wins, and empty pieces, as in "a::b", are skipped.
			for (String path : secondary.split(":")) {
				File dir = new File(path);
				if (path.length() > 0 && dir.isDirectory() && dir.canWrite()) {
					return dir.getAbsolutePath();
				}
			}
		}
		return "";
	}
}
