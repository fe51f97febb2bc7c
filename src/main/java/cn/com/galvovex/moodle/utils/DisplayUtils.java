/*
 * Reads the current screen height in pixels from the context's display metrics.
 */
package cn.com.galvovex.moodle.utils;

import android.content.Context;

/**
 * 屏幕尺寸
 */
public class DisplayUtils {

	/**
	 * 屏幕高度（像素）
	 */
	public static int getScreenHeightPixels(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
