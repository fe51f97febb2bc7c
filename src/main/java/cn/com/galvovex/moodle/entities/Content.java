/*
 * A downloadable file of a course module, parsed from JSON and stored in table content together
 * with its local download state. fileName, fileUrl and fileSize carry SerializedName keys.
 * filePath, typeIconUrl, progress and isDelete have no JSON key and are set through setters.
 * module and course link the row to its parent rows through foreign-key columns.
 */
package cn.com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

/**
 * Content 模块里的文件（json的contents的一项），也记录下载状态。
 * progress: -1未下载，0到99下载中，100已下载。filePath是保存到本地的路径，不取json的filepath。
 */
@Table(name = "content")
public class Content extends EntityBase {

	@SerializedName("filename")
	@Column(column = "filename")
	private String fileName;//文件名

	@SerializedName("fileurl")
	@Column(column = "fileurl")
	private String fileUrl;//下载地址

	/**
	 * A boxed Long, so a missing size stays null; the setter takes a primitive and so cannot set
	 * it back to null.
	 */
	@SerializedName("filesize")
	@Column(column = "filesize")
	private Long fileSize;//文件大小(字节)

	@Column(column = "filepath")
	private String filePath;//本地路径

	@Column(column = "type_icon")
	private String typeIconUrl;//模块图标

	/**
	 * A new object starts at 0, which the class comment's range reads as downloading; set -1
	 * explicitly for a file not yet fetched.
	 */
	@Column(column = "progress")
	private int progress;//下载进度

	@Column(column = "is_delete")
	public int isDelete;//1已删除

	@Foreign(column = "module_id", foreign = "module_id")
	private Module module;

	@Foreign(column = "course_id", foreign = "course_id")
	private Course course;

	/**
	 * 没有列注解，只在本地文件列表里标记是否选中
	 */
	private boolean selected;

	public String getFileName() {
		return fileName;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTypeIconUrl() {
		return typeIconUrl;
	}

	public void setTypeIconUrl(String typeIconUrl) {
		this.typeIconUrl = typeIconUrl;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public void setModule(Module module) {
		this.module = module;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
