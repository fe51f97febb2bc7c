package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.entities.User;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * DAO for User rows, shared through getInstance(). DbExceptions are printed, not rethrown.
 */
public class UserDaoImpl extends BaseDaoImpl<User, String, Integer> {
	private static UserDaoImpl instance = null;

	private UserDaoImpl() {

	}

	public static UserDaoImpl getInstance() {
		if (instance == null) {
			instance = new UserDaoImpl();
		}
		return instance;
	}

	@Override
	public void delete(String columnName, String q) {
		try {
			mDbUtils.delete(query(User.class, columnName, q));
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(User.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the first user whose user_id equals userId. Returns null when none matches or the
	 * lookup throws.
	 */
	public User queryById(int userId) {
		User quereuser = null;
		try {
			quereuser = mDbUtils.findFirst(Selector.from(User.class).where(
					"user_id", "=", userId));
		} catch (DbException e) {

			e.printStackTrace();
		}
		return quereuser;
	}

	@Override
	public List<User> queryAll() {
		List<User> list = null;
		try {
			list = mDbUtils.findAll(Selector.from(User.class));
		} catch (DbException e) {

			e.printStackTrace();
		}
		return list;
	}

	/**
	 * userList must not be null, since the loop dereferences it without a check. A user with a
	 * user_id match is written over that row, one with no match is inserted; a lookup that throws
	 * counts as no match.
	 */
	public void insertOrUpdate(List<User> userList) {
		User quereuser;
		for (User user : userList) {
			quereuser = null;
			try {
				quereuser = mDbUtils.findFirst(Selector.from(User.class)
						.where("user_id", "=", user.userId));
			} catch (DbException e) {

				e.printStackTrace();
			}
			if (quereuser != null) {
				// 如果数据库的称已经存在，那么把id也付给新对象，保证能修改到这张表里。
				user.id = quereuser.id;
				update(user);
			} else {
				insert(user);
			}
		}
	}
}
