/*
 * Gives the table DAOs a shared insert, update and single-column lookup on the xUtils DbUtils
 * handle, and leaves deleteAll and queryAll to the subclasses. Every DbException is printed and
 * swallowed, so writes fail silently and reads return null.
 */
package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.dao.inter.BaseDao;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public abstract class BaseDaoImpl<P, Q, T> implements BaseDao<P, Q> {

	/**
	 * Copied from MoodleApplication.db when each DAO is constructed, so that field must be set
	 * before the first getInstance call; a later change to it is not seen here.
	 */
	protected DbUtils mDbUtils = MoodleApplication.db;

	@Override
	public void insert(P p) {
		try {
			mDbUtils.save(p);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update(P p) {
		try {
			// Uses saveOrUpdate rather than save, so a row that already has an id is overwritten;
			// the subclasses' insertOrUpdate methods rely on this after they copy a stored id.
			mDbUtils.saveOrUpdate(p);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public abstract void deleteAll();

	@Override
	public P query(Class<P> clazz, String columnName, Q q) {
		P p = null;
		try {
			p = mDbUtils.findFirst(Selector.from(clazz).where(columnName, "=",
					q));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return p;
	}

	@Override
	public List<P> queryColumn(Class<P> clazz, String columnName, Q q) {
		List<P> list = null;
		try {
			list = mDbUtils.findAll(Selector.from(clazz).where(columnName, "=",
					q));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public abstract List<P> queryAll();
}
