/*
 * Links a course to a user in table course_user_mapping through two xUtils foreign columns,
 * course_id and _id, with mappingId as the row key. There are no accessors; callers set the public
 * fields directly.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 课程与关注此课程的用户的对应关系 one to many
 */
@Table(name = "course_user_mapping")
public class CourseUserMapping {

    public static final String ID_FIELD_NAME = "course_user_mapping_id";
    @Id(column = ID_FIELD_NAME)
    public int mappingId;


    public static final String COURSE_ID_FIELD_NAME = "course_id";
    @Foreign(column = COURSE_ID_FIELD_NAME, foreign = COURSE_ID_FIELD_NAME)
    public Course course;

    public static final String USER_ID_FIELD_NAME = "_id";
    @Foreign(column = USER_ID_FIELD_NAME, foreign = USER_ID_FIELD_NAME)
    public User user;



}
