/*
 * Stores one user's grade for one course in table grade, keyed by grade_id, with user_id and
 * course_id both marked NotNull. Every column but progress is named by a public constant, and the
 * six static getters return the first six of these, such as getIdFieldName returning grade_id.
 * finalGrade, maxGrade and minGrade are strings, while percentage and progress are ints. toString
 * prints all eleven fields.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NotNull;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Grade 成绩
 *
 */
@Table(name = "grade")
public class Grade {

	public static final String ID_FIELD_NAME = "grade_id";//id
	@Id(column = ID_FIELD_NAME)
	public int gradeId;

	public static final String USER_ID_FIELD_NAME = "user_id";//userid
	/**
	 * NotNull puts a NOT NULL rule on the column, but an int field is never null, so a userId that
	 * was never set is saved as 0 and passes.
	 */
	@Column(column = USER_ID_FIELD_NAME)
	@NotNull
	public int userId;

	public static final String USER_NAME_FIELD_NAME = "user_name";//username
	@Column(column = USER_NAME_FIELD_NAME)
	public String userFullName;

	public static final String COURSE_ID_FIELD_NAME = "course_id";//courseid
	@NotNull
	@Foreign(column = COURSE_ID_FIELD_NAME, foreign = COURSE_ID_FIELD_NAME)
	public int courseId;

	public static final String COURSE_NAME_FIELD_NAME = "course_name";//coursename
	@Column(column = COURSE_NAME_FIELD_NAME)
	public String couseName;

	public static final String MAX_DEPTH_FIELD_NAME = "grade_max_depth";//最大层次
	@Column(column = MAX_DEPTH_FIELD_NAME)
	public int maxDepth;

	public static final String FINALGRADE = "final_grade";//最终成绩
	@Column(column = FINALGRADE)
	public String finalGrade;

	public static final String MAX_GRADE = "max_grade";//最大成绩
	@Column(column = MAX_GRADE)
	public String maxGrade;

	public static final String MIN_GRADE = "min_grade";//最小成绩
	@Column(column = MIN_GRADE)
	public String minGrade;

	public static final String PERCENTAGE = "percentage";//百分比
	@Column(column = PERCENTAGE)
	public int percentage;

	/**
	 * progress is the only column here named by a literal instead of a constant, so no static
	 * getter returns its name.
	 */
	@Column(column = "progress")
	public int progress;

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getCouseName() {
		return couseName;
	}

	public void setCouseName(String couseName) {
		this.couseName = couseName;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * These static getters return the column-name constants, so callers can name columns without
	 * creating an instance.
	 */
	public static String getIdFieldName() {
		return ID_FIELD_NAME;
	}

	public static String getUserIdFieldName() {
		return USER_ID_FIELD_NAME;
	}

	public static String getUserNameFieldName() {
		return USER_NAME_FIELD_NAME;
	}

	public static String getCourseIdFieldName() {
		return COURSE_ID_FIELD_NAME;
	}

	public static String getCourseNameFieldName() {
		return COURSE_NAME_FIELD_NAME;
	}

	public static String getMaxDepthFieldName() {
		return MAX_DEPTH_FIELD_NAME;
	}

	public void setMaxGrade(String maxGrade) {
		this.maxGrade = maxGrade;
	}

	public String getMaxGrade() {
		return maxGrade;
	}

	public void setMinGrade(String minGrade) {
		this.minGrade = minGrade;
	}

	public String getMinGrade() {
		return minGrade;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}

	/**
	 * The getter is spelled getFinalgrade while the setter is setFinalGrade; code that looks up
	 * accessors by name must use these exact spellings.
	 */
	public String getFinalgrade() {
		return finalGrade;
	}

	public void setFinalGrade(String finalGrade) {
		this.finalGrade = finalGrade;
	}

	@Override
	public String toString() {
		return "Grade [gradeId=" + gradeId + ", userId=" + userId
				+ ", userFullName=" + userFullName + ", courseId=" + courseId
				+ ", couseName=" + couseName + ", maxDepth=" + maxDepth
				+ ", maxGrade=" + maxGrade + ",finalGrade=" + finalGrade + ", minGrade=" + minGrade
				+ ", percentage=" + percentage + ",progress=" + progress+ "]";
	}

}
