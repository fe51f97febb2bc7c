/*
 * userid is kept as a string rather than parsed to a number; both fields have getters only.
 */
package cn.com.galvovex.moodle.beans;

/**
 * moodle_webservice_get_siteinfo的返回：当前用户的id和姓名。
 */
public class SiteInfoResult {

	private String userid;
	private String fullname;

	public String getUserid() {
		return userid;
	}

	public String getFullname() {
		return fullname;
	}
}
