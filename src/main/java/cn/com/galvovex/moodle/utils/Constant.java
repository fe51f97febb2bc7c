/*
 * Holds the fixed school-backend addresses and the changeable addresses of the chosen Moodle site.
 * The backend addresses are built once, when the class loads, from the moodle.baseurl system
 * property. The site addresses start as bare relative paths and become full addresses only after
 * resetUrl is called with a site root, so callers must call it before using SITE_INFO_URL or
 * LOGIN_URL for a request. The class also lists the entity classes that get a database table.
 */
package cn.com.galvovex.moodle.utils;

/**
 * 常量：学校后台地址、所选Moodle站点的地址，以及需要建表的实体类。
 */
public class Constant {

	/**
	 * 学校后台的根地址，以"/"结尾。取自系统属性 moodle.baseurl，未设置时为本机回环地址。
	 */
	public static final String BASEURL = baseUrl(System.getProperty("moodle.baseurl", "http://127.0.0.1:8081/"));

	/** 学校后台：Moodle站点列表（GET） */
	public static final String MOODLE_URL = BASEURL + "moodle/list";
	/** 学校后台：班主任登录（POST teacher, password, type, moodleid） */
	public static final String LOGINURL = BASEURL + "login/headmaster";
	/** 学校后台：发送短信验证码（POST phone） */
	public static final String CODE = BASEURL + "sms/code";
	/** 学校后台：重置密码（POST phone, password） */
	public static final String PASSWORD_URL = BASEURL + "password/reset";
	/** 微信通知网关，调用方在后面接收件人和"&content=" */
	public static final String WEICHAT = BASEURL + "weichat/send?touser=";

	/** 所选Moodle站点的根地址，以"/"结尾 */
	public static String DEFAULT_URL = "";
	/** 所选Moodle站点的id */
	public static String ID = "0";
	/** 所选Moodle站点的名称 */
	public static String MOODLENAME;
	/** Moodle web service 接口地址 */
	public static String SITE_INFO_URL = "webservice/rest/server.php";
	/** Moodle 获取token的地址 */
	public static String LOGIN_URL = "login/token.php";

	/**
	 * 数据库中保存的实体类，启动时逐个建表，清除缓存时逐个删表重建。
	 */
	public static Class<?>[] dbClass = {
			cn.com.galvovex.moodle.entities.AllGrade.class,
			cn.com.galvovex.moodle.entities.CalendarResult.class,
			cn.com.galvovex.moodle.entities.Chapter.class,
			cn.com.galvovex.moodle.entities.ClassStudentRelation.class,
			cn.com.galvovex.moodle.entities.Content.class,
			cn.com.galvovex.moodle.entities.Course.class,
			cn.com.galvovex.moodle.entities.CourseItem.class,
			cn.com.galvovex.moodle.entities.CourseMessageEntity.class,
			cn.com.galvovex.moodle.entities.CourseTeacherRelation.class,
			cn.com.galvovex.moodle.entities.CourseUserMapping.class,
			cn.com.galvovex.moodle.entities.Grade.class,
			cn.com.galvovex.moodle.entities.GradeItem.class,
			cn.com.galvovex.moodle.entities.Information.class,
			cn.com.galvovex.moodle.entities.LoginResult.class,
			cn.com.galvovex.moodle.entities.Material.class,
			cn.com.galvovex.moodle.entities.MessageResult.class,
			cn.com.galvovex.moodle.entities.Module.class,
			cn.com.galvovex.moodle.entities.Moodle.class,
			cn.com.galvovex.moodle.entities.MyClassBean.class,
			cn.com.galvovex.moodle.entities.OfflineFile.class,
			cn.com.galvovex.moodle.entities.ReplyDescription.class,
			cn.com.galvovex.moodle.entities.ReplyPosts.class,
			cn.com.galvovex.moodle.entities.Student.class,
			cn.com.galvovex.moodle.entities.StudentInfo.class,
			cn.com.galvovex.moodle.entities.TalkList.class,
			cn.com.galvovex.moodle.entities.Teacher.class,
			cn.com.galvovex.moodle.entities.User.class,
			cn.com.galvovex.moodle.entities.UserResult.class,
			cn.com.galvovex.moodle.beans.CourseName.class,
			cn.com.galvovex.moodle.beans.StudentBean.class,
			cn.com.galvovex.moodle.beans.StudentInfo.class,
			cn.com.galvovex.moodle.beans.TeacherInfo.class };

	/**
	 * 选择（或恢复）Moodle站点后重新计算站点相关的地址。
	 * 
	 * @param moodleUrl
	 *            站点根地址，可不带结尾的"/"；首次启动时为空串
	 * @param moodleId
	 *            站点id
	 */
	public static void resetUrl(String moodleUrl, String moodleId) {
		// A null address is treated like the empty first-launch value, so the later steps never
		// see null.
		if (moodleUrl == null) {
			moodleUrl = "";
		}
		// The slash is added only to a non-empty address, so an empty address stays empty and the
		// two service paths stay relative; for example "x/moodle" becomes "x/moodle/" and
		// SITE_INFO_URL becomes "x/moodle/webservice/rest/server.php".
		if (moodleUrl.length() > 0 && !moodleUrl.endsWith("/")) {
			moodleUrl = moodleUrl + "/";
		}
		DEFAULT_URL = moodleUrl;
		// The id is stored exactly as given, with no check, so a null id is kept as null.
		ID = moodleId;
		// Both paths are rebuilt from their fixed suffixes rather than appended to their current
		// values, so calling resetUrl again for another site does not stack prefixes.
		SITE_INFO_URL = DEFAULT_URL + "webservice/rest/server.php";
		LOGIN_URL = DEFAULT_URL + "login/token.php";
	}

	/**
	 * Ensures a trailing slash so the backend paths above can be appended directly; a value
	 * already ending in "/" is returned unchanged.
	 */
	private static String baseUrl(String url) {
		return url.endsWith("/") ? url : url + "/";
	}
}
