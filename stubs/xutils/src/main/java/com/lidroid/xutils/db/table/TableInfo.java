// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.db.table;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The table of an entity class. Name: @Table(name), else the full class name with '.' replaced by
 * '_'. Columns: every non-static, non-transient field of the class and its superclasses whose type
 * is stored as a column (numbers, boolean, String, Date) or that carries @Foreign; name from @Id or
 * @Column, else the field name. The key: the @Id field, else a field named "_id", else "id".
 */
public class TableInfo {

	private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();

	public final Class<?> type;
	public final String name;
	/** Null when the class has no key. */
	public final ColumnInfo id;
	public final boolean autoIncrement;
	/** Every column, the key included. */
	public final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

	private TableInfo(Class<?> type) {
		this.type = type;
		Table table = type.getAnnotation(Table.class);
		name = table != null ? table.name() : type.getName().replace('.', '_');
		Set<String> seen = new HashSet<String>();
		ColumnInfo annotatedId = null;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
					continue;
				}
				boolean simple = ColumnInfo.sqlType(f.getType()) != null;
				Foreign foreign = f.getAnnotation(Foreign.class);
				if (!simple && foreign == null) {
					continue;
				}
				Id idAnn = f.getAnnotation(Id.class);
				Column column = f.getAnnotation(Column.class);
				String colName = f.getName();
				if (idAnn != null && idAnn.column().length() > 0) {
					colName = idAnn.column();
				} else if (foreign != null) {
					colName = foreign.column();
				} else if (column != null) {
					colName = column.column();
				}
				if (!seen.add(colName.toLowerCase(Locale.US))) {
					continue;
				}
				ColumnInfo col = new ColumnInfo(f, colName, simple ? null : foreign.foreign(),
						f.isAnnotationPresent(NotNull.class));
				columns.add(col);
				if (idAnn != null && annotatedId == null) {
					annotatedId = col;
				}
			}
		}
		ColumnInfo key = annotatedId;
		for (String fieldName : new String[] { "_id", "id" }) {
			for (ColumnInfo col : columns) {
				if (key == null && col.foreign == null && col.field.getName().equals(fieldName)) {
					key = col;
				}
			}
		}
		id = key;
		Class<?> idType = key == null ? null : key.field.getType();
		autoIncrement = (idType == int.class || idType == Integer.class || idType == long.class
				|| idType == Long.class) && !key.field.isAnnotationPresent(NoAutoIncrement.class);
	}

	public static synchronized TableInfo get(Class<?> type) {
		TableInfo t = CACHE.get(type);
		if (t == null) {
			t = new TableInfo(type);
			CACHE.put(type, t);
		}
		return t;
	}

	/** The column of that name, case ignored; null if none. */
	public ColumnInfo findColumn(String columnName) {
		for (ColumnInfo col : columns) {
			if (col.name.equalsIgnoreCase(columnName)) {
				return col;
			}
		}
		return null;
	}

	/** True when the key value is null, or 0 for an auto-increment key. */
	public boolean isIdEmpty(Object entity) {
		Object value = id.getValue(entity);
		return value == null || autoIncrement && ((Number) value).longValue() == 0;
	}

	/** Writes a generated row id into the auto-increment key field. */
	public void setId(Object entity, long rowId) {
		Class<?> t = id.field.getType();
		id.setValue(entity, t == long.class || t == Long.class ? (Object) rowId : (Object) (int) rowId);
	}

	public Object newInstance() throws DbException {
		try {
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			return ctor.newInstance();
		} catch (Exception e) {
			throw new DbException(e);
		}
	}
}
