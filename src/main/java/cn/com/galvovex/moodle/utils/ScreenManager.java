/*
 * Keeps one list of open Activities so that one screen can finish all the others. Activities add
 * themselves with pushActivity and must remove themselves with popActivity, or the list keeps
 * holding them.
 */
package cn.com.galvovex.moodle.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录打开的Activity，用于退出登录时关闭其他界面
 */
public class ScreenManager {

	private static ScreenManager instance;
	private List<Activity> activityStack = new ArrayList<Activity>();

	private ScreenManager() {
	}

	public static synchronized ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		// Null and already-listed Activities are skipped, so repeated pushes store a single entry.
		if (activity != null && !activityStack.contains(activity)) {
			activityStack.add(activity);
		}
	}

	/**
	 * 从记录中移除（在onDestroy中调用）
	 */
	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 关闭除 activity 之外所有记录的界面
	 */
	public void clearOtherActivitys(Activity activity) {
		// The loop iterates over a copy because entries are removed from the real list inside it.
		List<Activity> others = new ArrayList<Activity>(activityStack);
		for (Activity a : others) {
			if (a != activity) {
				activityStack.remove(a);
				if (!a.isFinishing()) {
					a.finish();
				}
			}
		}
	}
}
