/*
 * Sends POST requests through its own HttpUtils and hands each successful response text to
 * whichever SuccessListener is set when the response arrives. That one listener field is therefore
 * shared by every request in flight. Failures are only logged and close the shared progress
 * dialog, and callers get no failure callback.
 */
package cn.com.galvovex.moodle.utils;

import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * POST 请求管理（单例）。调用方先 doPost 再 setSuccessListener，所以结果返回时（主线程）
 * 交给当时设置的监听器。
 */
public class HttpMamager {

	private static final String TAG = "HttpMamager";

	private static HttpMamager instance;

	private HttpUtils httpUtils = new HttpUtils();
	/**
	 * Read only when a response arrives, so setting the listener right after doPost is still in
	 * time for that request.
	 */
	private SuccessListener successListener;

	private HttpMamager() {
	}

	public static synchronized HttpMamager getInstance() {
		if (instance == null) {
			instance = new HttpMamager();
		}
		return instance;
	}

	/**
	 * 发送POST请求，成功后把响应文本交给当前的 SuccessListener
	 */
	public void doPost(String url, RequestParams params) {
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// With no listener set, the response text is dropped.
				if (successListener != null) {
					successListener.onSuccess(responseInfo.result);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e(TAG, "请求失败: " + msg);
				// 没有失败回调，关闭调用方打开的进度框
				MyAlertMessage.dismissProgress();
			}
		});
	}

	public void setSuccessListener(SuccessListener successListener) {
		this.successListener = successListener;
	}

	/**
	 * 请求成功的回调
	 */
	public interface SuccessListener {
		void onSuccess(String response);
	}
}
