/*
 * Reports the screen size in pixels as a map with two keys.
 */
package cn.com.galvovex.moodle.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;

/**
 * 设备信息
 */
public class AndroidUtils {

	/**
	 * 屏幕宽高（像素），键为"width"和"height"
	 */
	public static HashMap<String, Integer> getAndroidScreenInfos(Context context, WindowManager wm) {
		DisplayMetrics dm = new DisplayMetrics();
		// With a WindowManager, the default display's metrics are read. Without one, the metrics
		// come from the context's resources, so the context must then be non-null.
		if (wm != null) {
			wm.getDefaultDisplay().getMetrics(dm);
		} else {
			dm = context.getResources().getDisplayMetrics();
		}
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("width", dm.widthPixels);
		map.put("height", dm.heightPixels);
		return map;
	}
}
