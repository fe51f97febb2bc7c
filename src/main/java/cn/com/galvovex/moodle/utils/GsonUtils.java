/*
 * Parses JSON text into the given class, including array classes, using one shared Gson instance.
 */
package cn.com.galvovex.moodle.utils;

import com.google.gson.Gson;

/**
 * Gson 解析工具
 */
public class GsonUtils {

	private static Gson gson = new Gson();

	/**
	 * 把json字符串解析成指定类型（也可以是数组类型）的对象
	 */
	public static <T> T jsonTobean(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}
}
