/*
 * Reads and writes offline-file rows through the mDbUtils handle inherited from BaseDaoImpl,
 * looking files up by the file_id column instead of the row id. insertOrUpdate uses that lookup to
 * choose, per file, between update and insert. The download checks read local_path and count a row
 * as downloaded only when it is not null. Each DbException raised here is printed and swallowed,
 * so a failed lookup reaches the caller the same way as no match: null, or false.
 */
package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.entities.OfflineFile;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class OfflineFileDaoImpl extends
		BaseDaoImpl<OfflineFile, String, Integer> {
	/**
	 * Created by getInstance on its first call; the private constructor keeps outside code from
	 * making another.
	 */
	private static OfflineFileDaoImpl instance = null;

	private OfflineFileDaoImpl() {

	}

	public static OfflineFileDaoImpl getInstance() {
		if (instance == null) {
			instance = new OfflineFileDaoImpl();
		}
		return instance;
	}

	@Override
	public void delete(String columnName, String q) {
		try {
			mDbUtils.delete(query(OfflineFile.class, columnName, q));
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void deleteAll() {
		try {
			mDbUtils.deleteAll(OfflineFile.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}



	public OfflineFile queryById(int fileId) {
		OfflineFile quereFile = null;
		try {
			quereFile = mDbUtils.findFirst(Selector.from(OfflineFile.class)
					.where("file_id", "=", fileId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return quereFile;
	}

	@Override
	public List<OfflineFile> queryAll() {
		List<OfflineFile> list = null;
		try {
			list = mDbUtils.findAll(Selector.from(OfflineFile.class));
		} catch (DbException e) {

			e.printStackTrace();
		}
		return list;
	}

	public void insertOrUpdate(List<OfflineFile> fileList) {
		// Null or empty input returns before any query runs.
		if (fileList == null||fileList.size()==0) {
			return;
		}
		OfflineFile quereFile;
		for (OfflineFile file : fileList) {
			quereFile = null;
			try {
				quereFile = mDbUtils.findFirst(Selector
						.from(OfflineFile.class).where("file_id", "=",
								file.fileId));
			} catch (DbException e) {

				e.printStackTrace();
			}
			if (quereFile != null) {
				// Copying the stored row id makes update write over the existing row instead of
				// leaving the file unmatched.
				file.id = quereFile.id;
				update(file);
			} else {
				insert(file);
			}
		}
	}

	public List<OfflineFile> queryAllUnDownloadFile() {
		List<OfflineFile> fileList = null;
		try {
			fileList = mDbUtils.findAll(Selector.from(OfflineFile.class).where(
					"local_path", "=", null));
		} catch (DbException e) {

			e.printStackTrace();
		}
		return fileList;
	}

	public boolean isHasDownload(int fileId) {
		OfflineFile quereFile = null;
		try {
			quereFile = mDbUtils.findFirst(Selector
					.from(OfflineFile.class).where("file_id", "=", fileId)
					.and("local_path","!=",null));
		} catch (DbException e) {
			e.printStackTrace();
		}
		return quereFile!=null;
	}
}
