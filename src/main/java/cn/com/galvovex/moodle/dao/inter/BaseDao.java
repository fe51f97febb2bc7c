/*
 * Storage contract for entity type P, where Q is the value type matched against a named column by
 * delete, query and queryColumn.
 */
package cn.com.galvovex.moodle.dao.inter;

import java.util.List;

public interface BaseDao<P, Q> {
	public void insert(P entity);

	public void update(P entity);

	public void delete(String columnName, Q q);

	public void deleteAll();

	public P query(Class<P> clazz, String columnName, Q q);

	public List<P> queryColumn(Class<P> clazz, String columnName, Q q);

	public List<P> queryAll();
}
