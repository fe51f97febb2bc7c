// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.ColumnInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.db.table.TableInfo;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Entity storage over one SQLiteDatabase; see TableInfo for how a class maps to a table. A table is
 * created on first use. Every value goes in as an SQL parameter. Calls are serialized.
 * A @Foreign entity field stores the referenced entity's foreign column value and is loaded again
 * with findFirst on that column.
 */
public class DbUtils {

	private static final String TAG = "DbUtils";

	private final SQLiteDatabase database;
	/** Names of the tables known to exist. */
	private final Set<String> tables = new HashSet<String>();
	private boolean allowTransaction;
	private boolean debug;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static DbUtils create(Context context, String dbName) {
		return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	/** saveOrUpdateAll then runs in one transaction. */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	/** Logs each SQL statement. */
	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public synchronized void createTableIfNotExist(Class<?> entityType) throws DbException {
		table(entityType);
	}

	public synchronized void dropTable(Class<?> entityType) throws DbException {
		TableInfo t = TableInfo.get(entityType);
		exec("DROP TABLE IF EXISTS \"" + t.name + "\"", null);
		tables.remove(t.name);
	}

	/** Inserts; an empty auto-increment key is left to SQLite and the new id set in the entity. */
	public synchronized void save(Object entity) throws DbException {
		insert(entity, false);
	}

	/** Insert-or-replace by key; an empty auto-increment key inserts, as save does. */
	public synchronized void saveOrUpdate(Object entity) throws DbException {
		insert(entity, true);
	}

	public synchronized void saveOrUpdateAll(List<?> entities) throws DbException {
		if (entities == null) {
			return;
		}
		if (allowTransaction) {
			database.beginTransaction();
		}
		try {
			for (Object entity : entities) {
				insert(entity, true);
			}
			if (allowTransaction) {
				database.setTransactionSuccessful();
			}
		} finally {
			if (allowTransaction) {
				database.endTransaction();
			}
		}
	}

	/** Writes every column of the row with the entity's key. */
	public synchronized void update(Object entity) throws DbException {
		TableInfo t = table(entity.getClass());
		checkId(t, entity);
		StringBuilder sql = new StringBuilder("UPDATE \"").append(t.name).append("\" SET ");
		List<Object> args = new ArrayList<Object>();
		for (ColumnInfo col : t.columns) {
			if (col != t.id) {
				sql.append(args.isEmpty() ? "\"" : ", \"").append(col.name).append("\" = ?");
				args.add(dbValue(col, entity));
			}
		}
		if (args.isEmpty()) {
			return;
		}
		sql.append(" WHERE \"").append(t.id.name).append("\" = ?");
		args.add(dbValue(t.id, entity));
		exec(sql.toString(), args.toArray());
	}

	/** Deletes the row with the entity's key; a null entity does nothing. */
	public synchronized void delete(Object entity) throws DbException {
		if (entity == null) {
			return;
		}
		TableInfo t = table(entity.getClass());
		checkId(t, entity);
		exec("DELETE FROM \"" + t.name + "\" WHERE \"" + t.id.name + "\" = ?",
				new Object[] { dbValue(t.id, entity) });
	}

	public synchronized void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		TableInfo t = table(entityType);
		if (where == null) {
			exec("DELETE FROM \"" + t.name + "\"", null);
		} else {
			exec("DELETE FROM \"" + t.name + "\" WHERE " + where.toSql(), where.getArgs());
		}
	}

	public synchronized void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	/** Never null: an empty list when nothing matches. */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	/** Never null: an empty list when nothing matches. */
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		TableInfo t = table(selector.getEntityType());
		return query(t, selector.toSql(t.name), selector.getArgs());
	}

	/** Null when nothing matches. */
	public synchronized <T> T findFirst(Selector selector) throws DbException {
		TableInfo t = table(selector.getEntityType());
		List<T> list = query(t, selector.toSql(t.name) + " LIMIT 1", selector.getArgs());
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized long count(Selector selector) throws DbException {
		TableInfo t = table(selector.getEntityType());
		String sql = selector.toCountSql(t.name);
		log(sql);
		Cursor c = null;
		try {
			c = database.rawQuery(sql, selector.getArgs());
			return c.moveToFirst() ? c.getLong(0) : 0;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/** Rows of the selected columns (see Selector.select / groupBy); never null. */
	public synchronized List<DbModel> findDbModelAll(Selector selector) throws DbException {
		TableInfo t = table(selector.getEntityType());
		String sql = selector.toSql(t.name);
		log(sql);
		List<DbModel> list = new ArrayList<DbModel>();
		Cursor c = null;
		try {
			c = database.rawQuery(sql, selector.getArgs());
			while (c.moveToNext()) {
				DbModel model = new DbModel();
				for (int i = 0; i < c.getColumnCount(); i++) {
					model.add(c.getColumnName(i), c.getString(i));
				}
				list.add(model);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	public synchronized void execNonQuery(String sql) throws DbException {
		exec(sql, null);
	}

	/** The class's table, created if it does not exist yet. */
	private TableInfo table(Class<?> entityType) throws DbException {
		TableInfo t = TableInfo.get(entityType);
		if (tables.contains(t.name)) {
			return t;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(t.name).append("\" (");
		for (int i = 0; i < t.columns.size(); i++) {
			ColumnInfo col = t.columns.get(i);
			String type = ColumnInfo.sqlType(col.foreign == null ? col.field.getType()
					: foreignTarget(col).field.getType());
			sql.append(i == 0 ? "\"" : ", \"").append(col.name).append('"');
			if (type != null) {
				sql.append(' ').append(type);
			}
			if (col == t.id) {
				sql.append(t.autoIncrement ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
			if (col.notNull) {
				sql.append(" NOT NULL");
			}
		}
		sql.append(')');
		exec(sql.toString(), null);
		tables.add(t.name);
		return t;
	}

	/** The column a @Foreign entity field refers to, in the field's own entity class. */
	private ColumnInfo foreignTarget(ColumnInfo col) throws DbException {
		TableInfo target = TableInfo.get(col.field.getType());
		ColumnInfo c = target.findColumn(col.foreign);
		if (c == null) {
			throw new DbException("no column " + col.foreign + " in " + target.type.getName());
		}
		return c;
	}

	/** The column's value as stored: for a @Foreign entity, its referenced column's value. */
	private Object dbValue(ColumnInfo col, Object entity) throws DbException {
		Object value = col.getValue(entity);
		if (col.foreign != null && value != null) {
			return dbValue(foreignTarget(col), value);
		}
		return ColumnInfo.toDb(value);
	}

	private void checkId(TableInfo t, Object entity) throws DbException {
		if (t.id == null || t.isIdEmpty(entity)) {
			throw new DbException("no id value in " + entity.getClass().getName());
		}
	}

	private void insert(Object entity, boolean replace) throws DbException {
		TableInfo t = table(entity.getClass());
		boolean generateId = t.id != null && t.autoIncrement && t.isIdEmpty(entity);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (ColumnInfo col : t.columns) {
			if (generateId && col == t.id) {
				continue;
			}
			names.append(args.isEmpty() ? "\"" : ", \"").append(col.name).append('"');
			marks.append(args.isEmpty() ? "?" : ", ?");
			args.add(dbValue(col, entity));
		}
		String sql = (replace ? "INSERT OR REPLACE INTO \"" : "INSERT INTO \"") + t.name + "\""
				+ (args.isEmpty() ? " DEFAULT VALUES" : " (" + names + ") VALUES (" + marks + ")");
		log(sql);
		SQLiteStatement statement = null;
		try {
			statement = database.compileStatement(sql);
			for (int i = 0; i < args.size(); i++) {
				bind(statement, i + 1, args.get(i));
			}
			long rowId = statement.executeInsert();
			if (generateId) {
				t.setId(entity, rowId);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	private static void bind(SQLiteStatement statement, int index, Object value) {
		if (value == null) {
			statement.bindNull(index);
		} else if (value instanceof Double || value instanceof Float) {
			statement.bindDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			statement.bindLong(index, ((Number) value).longValue());
		} else {
			statement.bindString(index, value.toString());
		}
	}

	private void exec(String sql, Object[] args) throws DbException {
		log(sql);
		try {
			if (args == null) {
				database.execSQL(sql);
			} else {
				database.execSQL(sql, args);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(TableInfo t, String sql, String[] args) throws DbException {
		log(sql);
		List<T> list = new ArrayList<T>();
		Cursor c = null;
		try {
			c = database.rawQuery(sql, args);
			while (c.moveToNext()) {
				list.add((T) load(t, c));
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	/** A new entity from the cursor's current row; @Foreign entity fields are looked up. */
	private Object load(TableInfo t, Cursor c) throws DbException {
		Object entity = t.newInstance();
		for (ColumnInfo col : t.columns) {
			int index = c.getColumnIndex(col.name);
			if (index < 0) {
				continue;
			}
			Object value;
			if (col.foreign == null) {
				value = ColumnInfo.fromCursor(c, index, col.field.getType());
			} else {
				Object key = ColumnInfo.fromCursor(c, index, foreignTarget(col).field.getType());
				value = key == null ? null
						: findFirst(Selector.from(col.field.getType()).where(col.foreign, "=", key));
			}
			col.setValue(entity, value);
		}
		return entity;
	}

	private void log(String sql) {
		if (debug) {
			Log.d(TAG, sql);
		}
	}
}
