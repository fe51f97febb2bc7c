/*
 * Stores Chapter rows through one shared instance and matches incoming chapters to stored ones by
 * chapter_id, so a repeated load overwrites rows instead of duplicating them. insertOrUpdate
 * writes through the inherited insert and update, and the lookups return null when their query
 * throws.
 */
package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.entities.Chapter;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class ChapterDaoImpl extends BaseDaoImpl<Chapter, String, Integer> {

    private ChapterDaoImpl() {
    }

    private static ChapterDaoImpl instance;

    /**
     * Created on the first call and reused after that, so all callers share the DbUtils handle
     * copied at that moment.
     */
    public static ChapterDaoImpl getInstance() {
        if (instance == null)
            instance = new ChapterDaoImpl();
        return instance;
    }

    @Override
    public void delete(String columnName, String q) {
        try {
            // Deletes the first row whose columnName equals q, which is found through the
            // inherited query.
            mDbUtils.delete(query(Chapter.class, columnName, q));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        try {
            mDbUtils.deleteAll(Chapter.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Chapter> queryAll() {
        List<Chapter> list = null;
        try {
            list = mDbUtils.findAll(Selector.from(Chapter.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    public Chapter queryById(int chapterId) {
        Chapter quereChapter = null;
        try {
            quereChapter = mDbUtils.findFirst(Selector.from(Chapter.class).where(
                    "chapter_id", "=", chapterId));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return quereChapter;
    }

    /**
     * Expects a non-null list; each chapter is looked up by its chapterId before it is written.
     */
    public void insertOrUpdate(List<Chapter> chapterList) {

        for (Chapter chapter : chapterList) {
            Chapter quereChapter = null;
            try {
                quereChapter = mDbUtils.findFirst(Selector.from(Chapter.class)
                        .where("chapter_id", "=", chapter.chapterId));
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (quereChapter != null) {
                // Copying the stored local id makes update overwrite that row: an incoming
                // chapterId 12 that matches a stored row with id 3 takes id 3 and replaces row 3.
                // If the lookup throws, the chapter is inserted as a new row.
                chapter.id = quereChapter.id;
                update(chapter);
            } else {
                insert(chapter);
            }
        }
    }
}
