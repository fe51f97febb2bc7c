// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.db.sqlite;

import com.lidroid.xutils.db.table.ColumnInfo;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A WHERE clause whose values are all SQL parameters. Operators: "=", "==", "!=", "<>", ">", "<",
 * ">=", "<=", "like" and "in" (an array or an Iterable). A null value with "=" or "==" gives
 * IS NULL, with "!=" or "<>" IS NOT NULL.
 */
public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder wb = new WhereBuilder();
		wb.append(null, columnName, op, value);
		return wb;
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		append("AND", columnName, op, value);
		return this;
	}

	WhereBuilder or(String columnName, String op, Object value) {
		append("OR", columnName, op, value);
		return this;
	}

	/** Appends "AND (other)". */
	WhereBuilder and(WhereBuilder other) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		sql.append('(').append(other.sql).append(')');
		args.addAll(other.args);
		return this;
	}

	public String toSql() {
		return sql.toString();
	}

	/** The parameter values, as ColumnInfo.toDb gives them. */
	public Object[] getArgs() {
		return args.toArray();
	}

	private void append(String conj, String columnName, String op, Object value) {
		if (conj != null && sql.length() > 0) {
			sql.append(' ').append(conj).append(' ');
		}
		sql.append('"').append(columnName).append("\" ");
		String o = op.trim().toLowerCase(Locale.US);
		if (o.equals("in")) {
			sql.append("IN (");
			List<Object> values = new ArrayList<Object>();
			if (value != null && value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					values.add(Array.get(value, i));
				}
			} else if (value instanceof Iterable) {
				for (Object v : (Iterable<?>) value) {
					values.add(v);
				}
			} else {
				values.add(value);
			}
			for (int i = 0; i < values.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				args.add(ColumnInfo.toDb(values.get(i)));
			}
			sql.append(')');
			return;
		}
		String sqlOp;
		if (o.equals("=") || o.equals("==")) {
			sqlOp = value == null ? "IS NULL" : "=";
		} else if (o.equals("!=") || o.equals("<>")) {
			sqlOp = value == null ? "IS NOT NULL" : "<>";
		} else if (o.equals(">") || o.equals("<") || o.equals(">=") || o.equals("<=")) {
			sqlOp = o;
		} else if (o.equals("like")) {
			sqlOp = "LIKE";
		} else {
			throw new IllegalArgumentException("unsupported operator: " + op);
		}
		sql.append(sqlOp);
		if (value != null || !sqlOp.startsWith("IS")) {
			sql.append(" ?");
			args.add(ColumnInfo.toDb(value));
		}
	}
}
