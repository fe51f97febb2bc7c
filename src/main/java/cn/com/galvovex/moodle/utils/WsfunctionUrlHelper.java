/*
 * Picks the web service function names and the service short name this app sends to the Moodle
 * server, based on a version number copied from MoodleApplication.verion. When VERSION is 2, each
 * getter puts PRIFIX in front of its base name. For any other value, most getters return the base
 * name unchanged. eidtVersion is the one shown way to change the version: it writes the
 * application field and the cached copy together, so every later getter call follows the new
 * value.
 */
package cn.com.galvovex.moodle.utils;

import cn.com.galvovex.moodle.MoodleApplication;

public class WsfunctionUrlHelper {
	/**
	 * Prepended by the getters when VERSION is 2, e.g. "core_course_get_contents" becomes
	 * "local_founder_core_course_get_contents".
	 */
	public static final String PRIFIX = "local_founder_";
	public static final String NOW_SERVICE = "founder_mobile_app";
	public static final String PRI_SERVICE  = "moodle_mobile_app";
	/**
	 * Initialized to PRI_SERVICE; getSERVICE does not read this field and chooses between
	 * NOW_SERVICE and PRI_SERVICE from VERSION instead.
	 */
	public static  String SERVICE = PRI_SERVICE;
	
	/**
	 * The base names are public and not final, so assigning one changes what its getter returns in
	 * either version.
	 */
	public static  String CORE_COURSE_GET_CONTENTS = "core_course_get_contents";
	
	public static   String CORE_CALENDAR_GET_CALENDAR_EVENTS = "core_calendar_get_calendar_events";
	
	public static   String CORE_COHORT_GET_COHORT_MEMBERS = "core_cohort_get_cohort_members";
	
	public static   String GRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT = "gradereport_overview_view_grade_report";

	public static   String CORE_USER_GET_USERS_BY_ID = "core_user_get_users_by_id";

	public static   String GET_REPORT_BY_COURSE_ID= "get_report_by_course_id";
	
	public static   String MOODLE_ENROL_GET_USERS_COURSES= "moodle_enrol_get_users_courses";
	
	public static   String MOODLE_WEBSERVICE_GET_SITEINFO= "moodle_webservice_get_siteinfo";
	
	public static   String CORE_MESSAGE_GET_MESSAGES= "core_message_get_messages";
	
	public static   String MOD_FORUM_ADD_FORUM_DISCUSSION= "mod_forum_add_forum_discussion";
	
	public static   String GRADEREPORT_USER_GET_GRADES_TABLE= "gradereport_user_get_grades_table";
	public static   String CORE_USER_UPDATE_USERS = "core_user_update_users";
	public static   String MOODLE_USER_GET_USERS_BY_COURSEID = "moodle_user_get_users_by_courseid";
	public static   String MOD_FORUM_ADD_FORUM_DISCUSSION_POSTS = "mod_forum_add_forum_discussion_posts";
	public static   String MOD_FORUM_GET_FORUM_DISCUSSION_POSTS = "mod_forum_get_forum_discussion_posts";
	public static   String CORE_MESSAGE_SEND_INSTANT_MESSAGES = "core_message_send_instant_messages";
	public static   String CORE_TEACHER_SEND_INSTANT_MESSAGES = "core_teacher_send_instant_messages";
	public static   String CORE_MESSAGE_GET_CONTACTS = "core_message_get_contacts";
	public static   String MOD_FORUM_GET_FORUM_DISCUSSIONS = "mod_forum_get_forum_discussions";
	public static   String GET_VERIFICATION_CODE = "get_verification_code";
	/**
	 * Already holds the PRIFIX text and has no getter, so it is the same whatever VERSION is.
	 */
	public static   String CORE_MESSAGE_DEL = "local_founder_core_message_del";
	/**
	 * Copied once when the class is initialized; a later direct write to MoodleApplication.verion
	 * is not seen here unless it goes through eidtVersion.
	 */
	static   int  VERSION = MoodleApplication.verion;
	/**
	 * Each getter follows this pattern: VERSION 2 gives PRIFIX plus the base name, and any other
	 * value gives the base name alone.
	 */
	public static  String getCORE_COURSE_GET_CONTENTS() {
		return  VERSION == 2 ? PRIFIX + CORE_COURSE_GET_CONTENTS : CORE_COURSE_GET_CONTENTS;
	}
	public static  String getCORE_CALENDAR_GET_CALENDAR_EVENTS() {
		return VERSION == 2 ? PRIFIX + CORE_CALENDAR_GET_CALENDAR_EVENTS : CORE_CALENDAR_GET_CALENDAR_EVENTS;
	}
	public static  String getCORE_COHORT_GET_COHORT_MEMBERS() {
		return VERSION == 2 ? PRIFIX + CORE_COHORT_GET_COHORT_MEMBERS : CORE_COHORT_GET_COHORT_MEMBERS;
	}
	public static  String getGRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT() {
		return VERSION == 2 ? PRIFIX + GRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT : GRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT;
	}
	public static  String getCORE_USER_GET_USERS_BY_ID() {
		return  VERSION == 2 ? PRIFIX + CORE_USER_GET_USERS_BY_ID : CORE_USER_GET_USERS_BY_ID;
	}
	
	
	/**
	 * Unlike most getters, the non-2 branch also adds a prefix: version 2 gives
	 * "local_founder_get_report_by_course_id", otherwise "local_get_report_by_course_id".
	 */
	public static  String getGET_REPORT_BY_COURSE_ID() {
		return  VERSION == 2 ? PRIFIX + GET_REPORT_BY_COURSE_ID : "local_" +GET_REPORT_BY_COURSE_ID;
	}
	public static  String getMOODLE_ENROL_GET_USERS_COURSES() {
		return VERSION == 2 ? PRIFIX + MOODLE_ENROL_GET_USERS_COURSES : MOODLE_ENROL_GET_USERS_COURSES;
	}
	
	public static String getMOODLE_WEBSERVICE_GET_SITEINFO() {
		return VERSION == 2 ? PRIFIX + MOODLE_WEBSERVICE_GET_SITEINFO : MOODLE_WEBSERVICE_GET_SITEINFO;
	}
	public static  String getCORE_MESSAGE_GET_MESSAGES() {
		return   VERSION == 2 ? PRIFIX + CORE_MESSAGE_GET_MESSAGES : CORE_MESSAGE_GET_MESSAGES;
	}
	public static String getMOD_FORUM_ADD_FORUM_DISCUSSION() {
		return VERSION == 2 ? PRIFIX + MOD_FORUM_ADD_FORUM_DISCUSSION : MOD_FORUM_ADD_FORUM_DISCUSSION;
	}
	
	public static String getGRADEREPORT_USER_GET_GRADES_TABLE() {
		return VERSION == 2 ? PRIFIX + GRADEREPORT_USER_GET_GRADES_TABLE : GRADEREPORT_USER_GET_GRADES_TABLE;
	}
	
	public static String getCORE_USER_UPDATE_USERS() {
		return VERSION == 2 ? PRIFIX + CORE_USER_UPDATE_USERS : CORE_USER_UPDATE_USERS;
	}
	public static String getMOODLE_USER_GET_USERS_BY_COURSEID() {
		return  VERSION == 2 ? PRIFIX + MOODLE_USER_GET_USERS_BY_COURSEID : MOODLE_USER_GET_USERS_BY_COURSEID;
	}
	public static String getMOD_FORUM_ADD_FORUM_DISCUSSION_POSTS() {
		return  VERSION == 2 ? PRIFIX + MOD_FORUM_ADD_FORUM_DISCUSSION_POSTS : MOD_FORUM_ADD_FORUM_DISCUSSION_POSTS;
	}
	public static String getMOD_FORUM_GET_FORUM_DISCUSSION_POSTS() {
		return  VERSION == 2 ? PRIFIX + MOD_FORUM_GET_FORUM_DISCUSSION_POSTS : MOD_FORUM_GET_FORUM_DISCUSSION_POSTS;
	}
	public static String getCORE_MESSAGE_SEND_INSTANT_MESSAGES() {
		return  VERSION == 2 ? PRIFIX + CORE_MESSAGE_SEND_INSTANT_MESSAGES : CORE_MESSAGE_SEND_INSTANT_MESSAGES;
	}
	public static String getCORE_MESSAGE_GET_CONTACTS() {
		return  VERSION == 2 ? PRIFIX + CORE_MESSAGE_GET_CONTACTS : CORE_MESSAGE_GET_CONTACTS;
	}
	public static String getMOD_FORUM_GET_FORUM_DISCUSSIONS() {
		return  VERSION == 2 ? PRIFIX + MOD_FORUM_GET_FORUM_DISCUSSIONS : MOD_FORUM_GET_FORUM_DISCUSSIONS;
	}
	/**
	 * Same two-prefix scheme as getGET_REPORT_BY_COURSE_ID: "local_founder_get_verification_code"
	 * for version 2, "local_get_verification_code" otherwise.
	 */
	public static String getGET_VERIFICATION_CODE() {
		return  VERSION == 2 ? PRIFIX + GET_VERIFICATION_CODE : "local_" + GET_VERIFICATION_CODE;
	}
	/**
	 * Chooses the service short name from VERSION, so it switches together with the function names
	 * after eidtVersion.
	 */
	public static String getSERVICE() {
		return VERSION == 2 ? NOW_SERVICE : PRI_SERVICE;
	}
	public static String getCORE_TEACHER_SEND_INSTANT_MESSAGES() {
		return  VERSION == 2 ? PRIFIX + CORE_TEACHER_SEND_INSTANT_MESSAGES : CORE_TEACHER_SEND_INSTANT_MESSAGES;
	}
	/**
	 * Updates the application-wide value and the cached copy, so every getter reflects the new
	 * version on its next call; a null argument throws NullPointerException when it is unboxed.
	 */
	public static void eidtVersion(Integer version){
		MoodleApplication.verion = version;
		VERSION = MoodleApplication.verion;
	}
}
