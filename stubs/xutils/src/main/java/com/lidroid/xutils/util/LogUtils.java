// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.util;

/**
 * Only these two settings are used by the app; nothing here reads them.
 */
public class LogUtils {

	public static String customTagPrefix = "";

	public static boolean allowI = true;

	private LogUtils() {
	}
}
