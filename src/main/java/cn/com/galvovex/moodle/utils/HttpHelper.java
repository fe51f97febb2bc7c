/*
 * Lazily creates one HttpUtils shared by all callers; the synchronized getter keeps concurrent
 * first calls from creating two.
 */
package cn.com.galvovex.moodle.utils;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;

/**
 * 全局共用一个 HttpUtils。
 */
public class HttpHelper {

	private static HttpUtils httpUtils;

	private HttpHelper() {
	}

	public static synchronized HttpUtils getInstence(Context context) {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
		}
		return httpUtils;
	}
}
