// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.db.sqlite;

/**
 * A query on one entity class. Not generic: DbUtils.findAll/findFirst take their result type from
 * the caller. where(a).and(b).or(c) gives "a AND b OR c" with SQL's own precedence.
 * groupBy(..).select(..) is for DbUtils.findDbModelAll.
 */
public class Selector {

	private final Class<?> entityType;
	private WhereBuilder where;
	private final StringBuilder orderBy = new StringBuilder();
	private String groupBy;
	private String[] columns;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		if (where == null) {
			return where(columnName, op, value);
		}
		where.and(columnName, op, value);
		return this;
	}

	public Selector and(WhereBuilder wb) {
		if (where == null) {
			where = new WhereBuilder();
		}
		where.and(wb);
		return this;
	}

	public Selector or(String columnName, String op, Object value) {
		if (where == null) {
			return where(columnName, op, value);
		}
		where.or(columnName, op, value);
		return this;
	}

	/** desc true means descending. Several calls sort by each column in turn. */
	public Selector orderBy(String columnName, boolean desc) {
		if (orderBy.length() > 0) {
			orderBy.append(", ");
		}
		orderBy.append('"').append(columnName).append(desc ? "\" DESC" : "\" ASC");
		return this;
	}

	public Selector groupBy(String columnName) {
		groupBy = columnName;
		return this;
	}

	public Selector select(String... columnNames) {
		columns = columnNames;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** SELECT with the selected columns (else *), WHERE, GROUP BY and ORDER BY; "?" for every value. */
	public String toSql(String tableName) {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (columns == null || columns.length == 0) {
			sql.append('*');
		} else {
			for (int i = 0; i < columns.length; i++) {
				sql.append(i == 0 ? "\"" : ", \"").append(columns[i]).append('"');
			}
		}
		sql.append(" FROM \"").append(tableName).append('"');
		appendWhere(sql);
		if (groupBy != null) {
			sql.append(" GROUP BY \"").append(groupBy).append('"');
		}
		if (orderBy.length() > 0) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		return sql.toString();
	}

	public String toCountSql(String tableName) {
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM \"").append(tableName).append('"');
		appendWhere(sql);
		return sql.toString();
	}

	/** The values for the "?" of toSql / toCountSql, as text (SQLite applies the column's type). */
	public String[] getArgs() {
		if (where == null) {
			return new String[0];
		}
		Object[] args = where.getArgs();
		String[] result = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			result[i] = args[i] == null ? null : args[i].toString();
		}
		return result;
	}

	private void appendWhere(StringBuilder sql) {
		if (where != null) {
			sql.append(" WHERE ").append(where.toSql());
		}
	}
}
