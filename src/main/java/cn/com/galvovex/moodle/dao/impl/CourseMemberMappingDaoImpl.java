/*
 * Stores CourseUserMapping rows that link a course to a user and answers in both directions:
 * member ids for a course and course ids for a member. Unlike the other DAOs here it catches every
 * Exception, not only DbException, so a failure inside a lookup is printed and treated as no
 * result.
 */
package cn.com.galvovex.moodle.dao.impl;

import cn.com.galvovex.moodle.entities.CourseUserMapping;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.List;

public class CourseMemberMappingDaoImpl extends
        BaseDaoImpl<CourseUserMapping, String, Integer> {
    private CourseMemberMappingDaoImpl() {
    }

    private static CourseMemberMappingDaoImpl instance;

    /**
     * Created on the first call and reused after that.
     */
    public static CourseMemberMappingDaoImpl getInstance() {
        if (instance == null)
            instance = new CourseMemberMappingDaoImpl();
        return instance;
    }

    @Override
    public void delete(String columnName, String q) {
    }

    @Override
    public void deleteAll() {
        try {
            mDbUtils.deleteAll(CourseUserMapping.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<CourseUserMapping> queryAll() {
        List<CourseUserMapping> list = null;
        try {
            list = mDbUtils.findAll(Selector.from(CourseUserMapping.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void insertOrUpdate(List<CourseUserMapping> mappingList) {
        // A null or empty list returns at once without touching the database.
        if (mappingList == null || mappingList.size() == 0)
            return;
        for (CourseUserMapping mapping : mappingList) {
            CourseUserMapping quereMapping = null;
            try {
                // A stored mapping matches on the pair (course_id, _id), with _id compared against
                // the user's local id.
                quereMapping = mDbUtils.findFirst(Selector
                        .from(CourseUserMapping.class)
                        // 没办法，外键 关联id「字段名称」叫"course_id"
                        .where("course_id", "=", mapping.course.getCourseId())
                        //「字段名称」叫"_id"
                        .and(WhereBuilder.b("_id", "=", mapping.user.id)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Copying the stored mappingId makes update overwrite the existing row. Because any
            // Exception is caught, a null course or user on the incoming mapping makes the lookup
            // fail, and the mapping then goes to insert.
            if (quereMapping != null) {
                mapping.mappingId = quereMapping.mappingId;
                update(mapping);
            } else
                insert(mapping);
        }
    }

    /**
     * 通过课程 查询学生 id 和老师id
     *
     * @param courseId
     * @return
     */
    public List<Integer> queryMemberByCourseId(int courseId) {
        // Collects user.userId, not the _id used for matching, for each row with this course_id.
        // Null rows and rows without a user are skipped, and the result is an empty list, never
        // null, when nothing matches or the query fails.
        List<CourseUserMapping> mappingList = null;
        List<Integer> queryList = new ArrayList<>();
        try {
            mappingList = mDbUtils.findAll(Selector.from(
                    CourseUserMapping.class).where("course_id", "=", courseId));
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (mappingList != null) {
            for(CourseUserMapping mapping:mappingList){
                if(mapping != null && mapping.user != null){
                    queryList.add(mapping.user.userId);
                }
            }
            return queryList;
        }

        return queryList;
    }


    /**
     * memberId is compared with the _id column, the same value insertOrUpdate matches against, and
     * the course ids of the matching rows are returned; the list is empty when nothing matches or
     * the query fails.
     */
    public List<Integer> queryCourseByMemberId(int memberId) {
        List<CourseUserMapping> mappingList = null;
        List<Integer> queryList = new ArrayList<>();
        try {
            mappingList = mDbUtils.findAll(Selector.from(
                    CourseUserMapping.class).where("_id", "=", memberId));
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (mappingList != null) {
            for(CourseUserMapping mapping:mappingList){
               queryList.add(mapping.course.getCourseId());
            }
            return queryList;
        }

        return queryList;
    }
}
