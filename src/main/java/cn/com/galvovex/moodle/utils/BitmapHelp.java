/*
 * Lazily creates one BitmapUtils for the whole app from the application context; the synchronized
 * getter keeps concurrent first calls from creating two.
 */
package cn.com.galvovex.moodle.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * 全局共用一个 BitmapUtils
 */
public class BitmapHelp {

	private static BitmapUtils bitmapUtils;

	private BitmapHelp() {
	}

	public static synchronized BitmapUtils getBitmapUtils(Context appContext) {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(appContext.getApplicationContext());
		}
		return bitmapUtils;
	}
}
