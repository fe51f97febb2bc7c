// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Every method is called on the main thread. The same object may serve several requests at once,
 * so it keeps no state per request.
 */
public abstract class RequestCallBack<T> {

	/** Before the request goes out. */
	public void onStart() {
	}

	/** Progress of a transfer, in bytes. */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** msg is never null: the HTTP status and reason, or the IO error's message. */
	public abstract void onFailure(HttpException error, String msg);
}
