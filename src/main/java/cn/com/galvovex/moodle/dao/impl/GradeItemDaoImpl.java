/*
 * Stores GradeItem rows and matches them by chapter_name rather than by a numeric key. Both insert
 * overloads end in saveOrUpdate, so inserting an item whose name is already stored replaces that
 * row. query(int, Grade) reads the items for one course and grade.
 */
package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.entities.Grade;
import cn.com.galvovex.moodle.entities.GradeItem;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class GradeItemDaoImpl extends BaseDaoImpl<GradeItem, String, Integer> {

    private GradeItemDaoImpl() {
    }

    private static GradeItemDaoImpl instance;

    /**
     * Created on the first call and reused after that.
     */
    public static GradeItemDaoImpl getInstance() {
        if (instance == null)
            instance = new GradeItemDaoImpl();
        return instance;
    }

    /**
     * Overrides the inherited plain save: the item takes the chapterId of the first stored row
     * with the same chapterName, and saveOrUpdate then writes it. Two items with the same name
     * therefore leave one row holding the later values. If the lookup throws, the item is saved
     * with its own chapterId.
     */
    @Override
    public void insert(GradeItem chapter) {
        GradeItem quereChapter = null;
        try {
            quereChapter = mDbUtils.findFirst(Selector
                    .from(GradeItem.class)
                    .where("chapter_name", "=", chapter.chapterName));
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (quereChapter != null)
            chapter.chapterId = quereChapter.chapterId;
        try {
            mDbUtils.saveOrUpdate(chapter);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null list is ignored; each item goes through the single-item insert above, in list order.
     */
    public void insert(List<GradeItem> chapterList) {
        if (chapterList != null) {
            for (GradeItem chapter : chapterList) {
                insert(chapter);
            }
        }
    }

    @Override
    public void deleteAll() {
        try {
            mDbUtils.deleteAll(GradeItem.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void delete(String columnName, String q) {
        try {
            mDbUtils.delete(query(GradeItem.class, columnName, q));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<GradeItem> queryAll() {
        List<GradeItem> list = null;
        try {
            list = mDbUtils.findAll(Selector.from(GradeItem.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * grade must be non-null. Its gradeId is read inside the try, but the NullPointerException
     * that a null grade causes is not a DbException, so it is not caught. Returns null if the
     * query fails.
     */
    public List<GradeItem> query(int courseId, Grade grade) {
        List<GradeItem> list = null;
        try {
            list = mDbUtils.findAll(Selector.from(GradeItem.class).where("course_id", "=", courseId).and(
                    WhereBuilder.b("grade_id", "=", grade.gradeId)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }


}
