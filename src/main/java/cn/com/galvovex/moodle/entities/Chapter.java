/*
 * Maps one row of table chapter, with _id as the primary key and the chapter's own id kept in the
 * separate column chapter_id. Each column name is a public constant beside its field, so queries
 * can name columns without repeating literals. The course field is an xUtils foreign link held in
 * column course_id, which makes a chapter point at one Course.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Chapter 章,章节
 *
 */
@Table(name = "chapter")
public class Chapter {

	public static final String ID_FIELD_NAME = "_id";//主键
	@Id(column = ID_FIELD_NAME)
	public int id;

	public static final String CHAPTER_ID_FIELD_NAME = "chapter_id";//chapter的id
	@Column(column = CHAPTER_ID_FIELD_NAME)
	public int chapterId;

	public static final String CHAPTER_SUMMARY_FIELD_NAME = "chapter_summary";//简介
	@Column(column = CHAPTER_SUMMARY_FIELD_NAME)
	public String summary;

	public static final String CHAPTER_NAME_FIELD_NAME = "chapter_name";//名字
	@Column(column = CHAPTER_NAME_FIELD_NAME)
	public String chapterName;

	//简介格式
	public static final String SUMMARY_FORMAT_FIELD_NAME = "summary_format";
	@Column(column = SUMMARY_FORMAT_FIELD_NAME)
	public int summaryformat;

	public static final String CHAPTER_VISIBLE_FIELD_NAME = "chapter_visible";//是否可见
	@Column(column = CHAPTER_VISIBLE_FIELD_NAME)
	public int visible;

	public static final String COURSE_ID_FIELD_NAME = "course_id";//课程id
	@Foreign(column = COURSE_ID_FIELD_NAME, foreign = COURSE_ID_FIELD_NAME)
	public Course course;



}
