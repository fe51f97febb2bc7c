/*
 * 学校后台与Moodle web service的替身（测试和README的启动命令用）：种子数据的结构。
 * Stands in for the school's back-end and the Moodle web service; these classes hold seed.json in memory.
 * 时间字段是相对值：ago、seen为几小时前，day为距今天的天数，hour为当天几点。
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Seed {
	Version version;
	Map<String, String> areas;
	List<Site> sites;

	static class Version {
		String version;
		String file;
	}

	/** 一个Moodle站点和它在学校后台的数据 */
	static class Site {
		int id;
		int istotal;
		String name;
		String version;
		List<User> users;
		List<Course> courses;
		List<Grade> grades;
		List<Event> events;
		List<Cohort> cohorts;
		List<Clazz> classes;
		List<Note> messages;
		/** 运行中保存的站内消息（种子消息展开后加上应用发来的） */
		transient List<Msg> msgs = new ArrayList<Msg>();
	}

	static class User {
		int id;
		/** 班主任在学校后台的id（role为3时） */
		int head;
		int area;
		String username, password, fullname, role, phone, email, sex, nation, education, major, department, idnumber,
				interests;
		double seen;
		transient long lastaccess;
	}

	static class Course {
		int id;
		String shortname, fullname, summary, idnumber;
		boolean image;
		int[] teachers, students;
		List<Material> materials;
		List<Section> sections;
	}

	static class Material {
		int id;
		String name;
	}

	static class Section {
		int id;
		String name, summary;
		List<Mod> modules;
	}

	/** 课程模块：forum、assign、resource、quiz、page */
	static class Mod {
		int id, instance, views;
		double max, seen;
		/** resource的文件名；text为文件内容或页面正文 */
		String modname, name, file, text;
		List<Disc> discussions;
		transient Course course;
		transient Section section;
	}

	static class Disc {
		int id;
		List<Post> posts;
		transient Mod forum;
	}

	static class Post {
		int id, user, parent;
		String subject, message;
		double ago;
		transient long created;
	}

	static class Grade {
		int user, course;
		/** 模块id -> 分数 */
		Map<String, Double> items;
	}

	static class Event {
		int id, course, user, day, hour, dur;
		String name;
	}

	static class Cohort {
		int id;
		String name;
		int[] members;
	}

	/** 班主任的班级 */
	static class Clazz {
		int id, head;
		String name;
		int[] students;
	}

	/** 种子里的一条消息或通知（type: 0私信 1教学活动 2作业提醒 3班级事务），按收件人展开成Msg */
	static class Note {
		int from, type, course;
		int[] to;
		String subject, text;
		double ago;
	}

	/** 一条站内消息，同一次发送的各条共用batch和time */
	static class Msg {
		int id, from, to, type, course, batch;
		long time;
		String subject, text;
	}
}
