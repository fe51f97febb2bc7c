/*
 * Lazily creates one shared DownloadManager under the class lock and returns that same instance on
 * every later call.
 */
package cn.com.galvovex.moodle.download;

import android.content.Context;

/**
 * 提供全局唯一的下载管理器
 */
public class DownloadService {

	private static DownloadManager downloadManager;

	public static synchronized DownloadManager getDownloadManager(Context appContext) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager();
		}
		return downloadManager;
	}
}
