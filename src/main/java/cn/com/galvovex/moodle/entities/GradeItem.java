/*
 * Stores one graded item in table grade_item, keyed by chapter_id, with foreign links to its Grade
 * through grade_id and to its Course through course_id. Score, range, percentage and the max and
 * min grades are all kept as strings. It has no accessors and does not extend EntityBase, so
 * callers set the public fields directly.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * GradeItem 具体成绩项
 *
 */
@Table(name = "grade_item")
public class GradeItem {

    public static final String ID_FIELD_NAME = "chapter_id";//chapterid
    /**
     * Because chapter_id is the primary key, the table holds at most one row per chapter id.
     */
    @Id(column = ID_FIELD_NAME)
    public int chapterId;

    @Foreign(column = "grade_id", foreign = "grade_id")
    public Grade grade;

    public static final String COURSE_ID_FIELD_NAME = "course_id";
    @Foreign(column = COURSE_ID_FIELD_NAME, foreign = COURSE_ID_FIELD_NAME)
    public Course course;

    public static final String CHAPTER_NAME_FIELD_NAME = "chapter_name";//name
    @Column(column = CHAPTER_NAME_FIELD_NAME)
    public String chapterName;

    public static final String CHAPTER_SCORE_FIELD_NAME = "chapter_score";//分数
    @Column(column = CHAPTER_SCORE_FIELD_NAME)
    public String score;

    public static final String CHAPTER_RANGE_FIELD_NAME = "chapter_range";//前20.8%
    @Column(column = CHAPTER_RANGE_FIELD_NAME)
    public String range;

    public static final String CHAPTER_PERCENT_FIELD_NAME = "chapter_percent";
    @Column(column = CHAPTER_PERCENT_FIELD_NAME)
    public String percentage;

    public static final String MAX_GRADE = "max_grade";
    @Column(column = MAX_GRADE)
    public String maxGrade;

    public static final String MIN_GRADE = "min_grade";
    @Column(column = MIN_GRADE)
    public String minGrade;

}
