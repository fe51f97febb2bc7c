/*
 * Stores Grade rows through one shared instance and treats the pair (user_id, course_id) as the
 * key of a grade. insertOrUpdate and query(String, int) build the same two-column condition, so a
 * grade written by one is found by the other.
 */
package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.entities.Grade;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class GradeDaoImpl extends BaseDaoImpl<Grade, String, Integer> {
    private static GradeDaoImpl instance;

    private GradeDaoImpl() {
    }

    /**
     * Created on the first call and reused after that.
     */
    public static GradeDaoImpl getInstance() {
        if (instance == null)
            instance = new GradeDaoImpl();
        return instance;
    }

    @Override
    public void delete(String columnName, String q) {
        try {
            // Deletes only the first row whose columnName equals q, as found by the inherited
            // query.
            mDbUtils.delete(query(Grade.class, columnName, q));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        try {
            mDbUtils.deleteAll(Grade.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Grade> queryAll() {
        List<Grade> list = null;
        try {
            list = mDbUtils.findAll(Selector.from(Grade.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Expects a non-null list. For example, an incoming grade for user 7 in course 4 that matches
     * stored gradeId 15 takes gradeId 15 and overwrites that row; with no match, or when the
     * lookup throws, the grade is inserted.
     */
    public void insertOrUpdate(List<Grade> gradeList) {

        for (Grade grade : gradeList) {
            Grade quereGrade = null;
            try {
                quereGrade = mDbUtils
                        .findFirst(Selector
                                .from(Grade.class)
                                .where("user_id", "=", grade.userId)
                                .and(WhereBuilder.b("course_id", "=", grade.courseId)));
            } catch (DbException e) {
                e.printStackTrace();
            }

            if (quereGrade != null) {
                grade.gradeId = quereGrade.gradeId;
                update(grade);
            } else
                insert(grade);
        }
    }

    /**
     * Returns the first grade for this user and course, or null when none matches or the query
     * fails.
     */
    public Grade query(String userId, int courseId) {
        Grade quereGrade = null;
        try {
            quereGrade = mDbUtils.findFirst(Selector
                    .from(Grade.class).where("user_id", "=", userId)
                    .and(WhereBuilder.b("course_id", "=", courseId)));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return quereGrade;
    }
}
