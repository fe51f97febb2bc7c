/*
 * Stores Course rows through one shared instance, keyed by course_id. insertOrUpdate chooses
 * between insert and update for each course, queryAllId reduces queryAll to a list of ids, and the
 * int query overload looks up one course without naming a column.
 */
package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.entities.Course;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class CourseDaoImpl extends BaseDaoImpl<Course, String, Integer> {
    private CourseDaoImpl() {
    }

    private static CourseDaoImpl instance;

    /**
     * Created on the first call and reused after that.
     */
    public static CourseDaoImpl getInstance() {
        if (instance == null)
            instance = new CourseDaoImpl();
        return instance;
    }

    @Override
    public void delete(String columnName, String q) {
        try {
            mDbUtils.delete(query(Course.class, columnName, q));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteAll() {
        try {
            mDbUtils.deleteAll(Course.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Course> queryAll() {
        List<Course> list = null;
        try {
            list = mDbUtils.findAll(Selector.from(Course.class));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns an empty list, never null, when queryAll yields null, for example after a failed
     * query; otherwise the ids follow the order that queryAll returns.
     */
    public List<Integer> queryAllId() {
        List<Integer> idList = new ArrayList<>();
        List<Course> allCourses = queryAll();
        if (allCourses == null)
            return idList;
        for (Course course : allCourses) {
            idList.add(course.getCourseId());
        }
        return idList;
    }

    /**
     * Overloads the inherited query(Class, String, Q); this version is fixed to the course_id
     * column, takes an int and returns null on no match or failure.
     */
    public Course query(int courseId) {
        Course quereCourse = null;
        try {
            quereCourse = mDbUtils.findFirst(Selector.from(Course.class)
                    .where("course_id", "=", courseId));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return quereCourse;
    }

    /**
     * Expects a non-null list. A course whose course_id is already stored goes through update,
     * which calls saveOrUpdate; otherwise the course is inserted. A failed lookup counts as no
     * match, so that course is inserted.
     */
    public void insertOrUpdate(List<Course> courseList) {
        for (Course course : courseList) {
            Course quereCourse = null;
            try {
                quereCourse = mDbUtils.findFirst(Selector.from(Course.class)
                        .where("course_id", "=", course.getCourseId()));
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (quereCourse != null) {
                course.setCourseId(quereCourse.getCourseId());
                update(course);
            } else
                insert(course);
        }
    }

}
