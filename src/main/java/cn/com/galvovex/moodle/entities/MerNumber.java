/*
 * Read-only Gson model of a class member. It has no table annotation and no setters.
 */
package cn.com.galvovex.moodle.entities;

/**
 * 班级成员（Gson，AllNumbers.userlist的元素）。lastaccess是秒。
 */
public class MerNumber {

	private int id;//moodle用户id
	private String name;
	private String profileimageurl;
	private String profileimageurlsmall;
	/**
	 * Seconds, so multiply by 1000 before treating it as Java milliseconds.
	 */
	private long lastaccess;//最后访问时间

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProfileimageurl() {
		return profileimageurl;
	}

	public String getProfileimageurlsmall() {
		return profileimageurlsmall;
	}

	public long getLastaccess() {
		return lastaccess;
	}
}
