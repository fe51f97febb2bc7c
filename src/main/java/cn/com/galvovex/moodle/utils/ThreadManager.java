/*
 * Lazily creates one fixed pool of three threads for short background jobs; the getter is
 * synchronized so concurrent first calls do not create two pools.
 */
package cn.com.galvovex.moodle.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程池
 */
public class ThreadManager {

	private static ExecutorService shortPool;

	/**
	 * 执行耗时短的任务（如数据库写入）的线程池
	 */
	public static synchronized ExecutorService getShortPool() {
		if (shortPool == null) {
			shortPool = Executors.newFixedThreadPool(3);
		}
		return shortPool;
	}
}
