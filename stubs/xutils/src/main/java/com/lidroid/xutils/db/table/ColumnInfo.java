// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.db.table;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * One column of an entity table: the field it is read from and written to.
 */
public class ColumnInfo {

	public final Field field;
	public final String name;
	/** For @Foreign on a field typed as an entity: the referenced entity's column; else null. */
	public final String foreign;
	public final boolean notNull;

	ColumnInfo(Field field, String name, String foreign, boolean notNull) {
		field.setAccessible(true);
		this.field = field;
		this.name = name;
		this.foreign = foreign;
		this.notNull = notNull;
	}

	public Object getValue(Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A null value leaves a primitive field as it is. */
	public void setValue(Object entity, Object value) {
		if (value == null && field.getType().isPrimitive()) {
			return;
		}
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** INTEGER, REAL or TEXT for the types stored as a column; null for any other type. */
	public static String sqlType(Class<?> type) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class || type == Date.class) {
			return "INTEGER";
		}
		if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
			return "REAL";
		}
		if (type == String.class) {
			return "TEXT";
		}
		return null;
	}

	/** Booleans as 1/0, dates as milliseconds, numbers and strings as they are, else toString(). */
	public static Object toDb(Object value) {
		if (value == null || value instanceof Number || value instanceof String) {
			return value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		return value.toString();
	}

	/** The value at index as the given field type; null for SQL NULL. */
	public static Object fromCursor(Cursor c, int index, Class<?> type) {
		if (c.isNull(index)) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return c.getInt(index);
		} else if (type == long.class || type == Long.class) {
			return c.getLong(index);
		} else if (type == short.class || type == Short.class) {
			return c.getShort(index);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) c.getInt(index);
		} else if (type == boolean.class || type == Boolean.class) {
			return c.getInt(index) != 0;
		} else if (type == double.class || type == Double.class) {
			return c.getDouble(index);
		} else if (type == float.class || type == Float.class) {
			return c.getFloat(index);
		} else if (type == Date.class) {
			return new Date(c.getLong(index));
		}
		return c.getString(index);
	}
}
