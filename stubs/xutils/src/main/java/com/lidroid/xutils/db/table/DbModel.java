// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.db.table;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of DbUtils.findDbModelAll, read by result column name.
 */
public class DbModel {

	private final Map<String, String> values = new HashMap<String, String>();

	public void add(String columnName, String value) {
		values.put(columnName, value);
	}

	public int getInt(String columnName) {
		return Integer.parseInt(values.get(columnName));
	}
}
