/*
 * Holds one course module as Gson reads it from JSON and as xUtils stores it in table module,
 * linked to its CourseItem through column course_item_id. Most fields carry both a JSON key and a
 * column name; the icon, for example, comes from the JSON key modicon. numreplies, grade and
 * viewtime have columns but no SerializedName, and contents carries neither annotation. toString
 * prints all fifteen fields, including the nested courseItem and contents.
 */
package cn.com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * Module Module具体学习模块
 *
 */
@Table(name = "module")
public class Module extends EntityBase {

	@Column(column = "module_id")
	@SerializedName("moduleId")
	private Integer moduleId;
	@Column(column = "name")
	@SerializedName("name")
	private String name;
	@Column(column = "url")
	@SerializedName("url")
	private String url;
	@Column(column = "summary")
	@SerializedName("summary")
	private String summary;
	@Column(column = "icon")
	@SerializedName("modicon")
	private String icon;
	@Column(column = "modplural")
	@SerializedName("modplural")
	private String modplural;
	/**
	 * visible is a boxed Integer here, while Course keeps its visible as a String; a missing JSON
	 * key leaves it null.
	 */
	@Column(column = "visible")
	@SerializedName("visible")
	private Integer visible;
	@Column(column = "indent")
	@SerializedName("indent")
	private Integer indent;
	@Column(column = "instance")
	@SerializedName("instance")
	private Integer instance;
	@Column(column = "modname")
	@SerializedName("modname")
	private String modName;

	/**
	 * xUtils resolves courseItem by matching this row's course_item_id against the item_id column
	 * of CourseItem.
	 */
	@Foreign(column = "course_item_id", foreign = "item_id")
	private CourseItem courseItem;

	private List<Content> contents;

	/**
	 * These three fields have no SerializedName, so Gson matches them by field name: numreplies,
	 * grade and viewtime.
	 */
	@Column(column = "numreplies")
	private String numreplies;//群组作业可见回复

	@Column(column = "grade")
	private String grade;//成绩

	/**
	 * viewtime is a primitive long, so an unset value holds 0 rather than null, unlike the boxed
	 * Integer fields above.
	 */
	@Column(column = "viewtime")
	private long viewtime;//查看时间

	public String getNumreplies() {
		return numreplies;
	}

	public void setNumreplies(String numreplies) {
		this.numreplies = numreplies;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public long getViewtime() {
		return viewtime;
	}

	public void setViewtime(long viewtime) {
		this.viewtime = viewtime;
	}

	public Integer getModuleId() {
		return moduleId;
	}

	public void setModuleId(Integer moduleId) {
		this.moduleId = moduleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getModplural() {
		return modplural;
	}

	public void setModplural(String modplural) {
		this.modplural = modplural;
	}

	public Integer getVisible() {
		return visible;
	}

	public void setVisible(Integer visible) {
		this.visible = visible;
	}

	public Integer getIndent() {
		return indent;
	}

	public void setIndent(Integer indent) {
		this.indent = indent;
	}

	public Integer getInstance() {
		return instance;
	}

	public void setInstance(Integer instance) {
		this.instance = instance;
	}

	public String getModName() {
		return modName;
	}

	public void setModName(String modName) {
		this.modName = modName;
	}

	public CourseItem getCourseItem() {
		return courseItem;
	}

	public void setCourseItem(CourseItem courseItem) {
		this.courseItem = courseItem;
	}

	public List<Content> getContents() {
		return contents;
	}

	public void setContents(List<Content> contents) {
		this.contents = contents;
	}


	@Override
	public String toString() {
		return "Module [moduleId=" + moduleId + ", name=" + name + ", url="
				+ url + ", summary=" + summary + ", icon=" + icon
				+ ", modplural=" + modplural + ", visible=" + visible
				+ ", indent=" + indent + ", instance=" + instance + ", modName="
				+ modName + ", contents=" + contents
				+ ", courseItem=" + courseItem 
				+ ", numreplies="+numreplies
				+", grade="+grade
				+", viewtime="+viewtime+"]";
	}

}
