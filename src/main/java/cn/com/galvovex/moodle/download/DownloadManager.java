/*
 * Downloads a URL to a file on a two-thread pool and reports to an xUtils RequestCallBack on the
 * main looper. addNewDownload posts onStart, then runs download on a worker. download opens an
 * HttpURLConnection, asks for the bytes after the existing file length when resuming, and streams
 * the body to the file with throttled onLoading updates. The worker then posts onSuccess with the
 * file, or onFailure when download throws HttpException. The constructor is package-private;
 * DownloadService hands out one shared instance.
 */
package cn.com.galvovex.moodle.download;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 文件下载：在后台线程把 url 下载到 target，支持断点续传（HTTP Range）。
 * 回调（onStart、onLoading、onSuccess、onFailure）都在主线程执行。
 */
public class DownloadManager {

	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/** 进度回调的最小间隔（毫秒） */
	private static final long LOADING_INTERVAL = 300;

	/**
	 * Bound to the main looper, so every callback runs on the UI thread no matter which thread
	 * posts it.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * At most two downloads run at once; further tasks wait in the pool's queue.
	 */
	private ExecutorService mExecutor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "moodle-download");
			// Daemon threads do not keep the process alive on their own.
			t.setDaemon(true);
			return t;
		}
	});

	DownloadManager() {
	}

	/**
	 * 添加一个下载任务
	 * 
	 * @param url
	 *            下载地址
	 * @param fileName
	 *            文件名
	 * @param target
	 *            保存路径（完整文件路径）
	 * @param autoResume
	 *            文件已存在时是否从已下载的位置继续
	 * @param autoRename
	 *            是否按服务器返回的文件名重命名（调用方都传false，这里不重命名）
	 * @param callback
	 *            回调，成功时 result 为保存的文件
	 */
	public void addNewDownload(final String url, String fileName, final String target, final boolean autoResume,
			boolean autoRename, final RequestCallBack<File> callback) {
		// Posted before the worker is queued, so onStart always reaches the main thread ahead of
		// any onLoading or result from that worker.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onStart();
				}
			}
		});
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on a pool thread; the result or exception is handed back to the main
					// thread below.
					final File file = download(url, new File(target), autoResume, callback);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onSuccess(new ResponseInfo<File>(file));
							}
						}
					});
				} catch (final HttpException e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onFailure(e, e.getMessage());
							}
						}
					});
				}
			}
		});
	}

	private File download(String url, File file, boolean autoResume, final RequestCallBack<File> callback)
			throws HttpException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		// The resume point is the current file size, e.g. 40,000 bytes already on disk. Without
		// autoResume, or with no existing file, it is 0 and the file is written from scratch.
		long downloaded = autoResume && file.isFile() ? file.length() : 0;
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			if (downloaded > 0) {
				// Asks for the rest of the file; with 40,000 bytes on disk the header is
				// bytes=40000-.
				conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
			}
			int code = conn.getResponseCode();
			// The file is returned as is, so the callback gets onSuccess without any onLoading
			// call.
			if (code == 416 && downloaded > 0) {
				// 请求的起点已到文件末尾：之前已下载完整
				return file;
			}
			// Any other 3xx, 4xx or 5xx status becomes an HttpException whose message is the code
			// plus the reason phrase, e.g. 404 Not Found.
			if (code >= 300) {
				String reason = conn.getResponseMessage();
				throw new HttpException(code + (reason == null ? "" : " " + reason));
			}
			// Appending needs both a 206 reply and a resume point; a 200 reply to a range request
			// carries the whole file.
			boolean append = code == HttpURLConnection.HTTP_PARTIAL && downloaded > 0;
			if (!append) {
				// 服务器不支持续传，从头下载
				downloaded = 0;
			}
			long length = conn.getContentLength();
			// total includes the bytes already on disk: 40,000 kept plus a 60,000-byte body gives
			// 100,000. An unknown length gives -1.
			final long total = length < 0 ? -1 : downloaded + length;
			in = conn.getInputStream();
			// With append false, any existing file is truncated, so a download that is not resumed
			// never keeps old bytes.
			out = new FileOutputStream(file, append);
			byte[] buffer = new byte[8192];
			long current = downloaded;
			long lastNotify = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				current += len;
				long now = System.currentTimeMillis();
				// lastNotify starts at 0, so the first chunk always reports; after that, at most
				// one update is posted every 300 ms.
				if (now - lastNotify >= LOADING_INTERVAL) {
					lastNotify = now;
					postLoading(callback, total, current);
				}
			}
			out.flush();
			// A final report, so the last onLoading carries the final byte count even when the
			// last chunk fell inside the throttle window.
			postLoading(callback, total, current);
			return file;
		} catch (IOException e) {
			// Connection, read and write errors all surface as HttpException, using toString when
			// the message is null.
			throw new HttpException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
		} finally {
			// Streams close before the connection is disconnected. A close failure is only
			// printed, so it cannot replace the returned file or the thrown exception.
			close(in);
			close(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void postLoading(final RequestCallBack<File> callback, final long total, final long current) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onLoading(total, current, false);
				}
			}
		});
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
