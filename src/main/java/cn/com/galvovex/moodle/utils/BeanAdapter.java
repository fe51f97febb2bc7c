/*
 * Converts parsed server results into entities ready to save: members into User, per-course grade
 * summaries into Grade, and grade table rows into GradeItem. Each method returns an empty list for
 * null input and copies fields one to one, leaving local ids unset. The progress and percentage
 * strings become whole numbers through parseInt.
 */
package cn.com.galvovex.moodle.utils;

import cn.com.galvovex.moodle.beans.GradeResult;
import cn.com.galvovex.moodle.beans.MemberResult;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.Grade;
import cn.com.galvovex.moodle.entities.GradeItem;
import cn.com.galvovex.moodle.entities.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 把服务器返回的数据转换成要保存的实体
 */
public class BeanAdapter {

	/**
	 * 课程成员转换成 User
	 */
	public static List<User> getMemberUserList(List<MemberResult> memberResults) {
		List<User> users = new ArrayList<User>();
		if (memberResults == null) {
			return users;
		}
		for (MemberResult member : memberResults) {
			User user = new User();
			user.userId = member.id;
			user.username = member.username;
			user.fullname = member.fullname;
			user.imageUrl = member.profileimageurl;
			user.smallImageUrl = member.profileimageurlsmall;
			user.lastaccess = member.lastaccess;
			user.department = member.department;
			user.email = member.email;
			// MemberResult's phone2 is stored under User's phone column.
			user.phone = member.phone2;
			user.interests = member.interests;
			user.idnumber = member.idnumber;
			user.icq = member.icq;
			user.skype = member.skype;
			user.institution = member.institution;
			user.address = member.address;
			user.yahoo = member.yahoo;
			users.add(user);
		}
		return users;
	}

	/**
	 * 每门课程的总成绩转换成 Grade
	 */
	public static List<Grade> getGradeList(GradeResult gradeResult) {
		List<Grade> grades = new ArrayList<Grade>();
		if (gradeResult == null || gradeResult.data == null) {
			return grades;
		}
		for (GradeResult.Data data : gradeResult.data) {
			Grade grade = new Grade();
			grade.userId = data.userid;
			grade.userFullName = data.userfullname;
			grade.courseId = data.courseid;
			grade.couseName = data.cousename;
			grade.maxDepth = data.maxdepth;
			grade.progress = parseInt(data.progress);
			// Without a finalgrade object, finalGrade, maxGrade, minGrade and percentage keep
			// their defaults.
			if (data.finalgrade != null) {
				grade.finalGrade = data.finalgrade.grade;
				grade.maxGrade = data.finalgrade.grademax;
				grade.minGrade = data.finalgrade.grademin;
				grade.percentage = parseInt(data.finalgrade.percentage);
			}
			grades.add(grade);
		}
		return grades;
	}

	/**
	 * 成绩表的每一行转换成 GradeItem
	 */
	public static List<GradeItem> getGradeChapterList(List<GradeResult.Data.Tabledata> tabledatas, Grade grade,
			Course course) {
		List<GradeItem> items = new ArrayList<GradeItem>();
		if (tabledatas == null) {
			return items;
		}
		for (GradeResult.Data.Tabledata t : tabledatas) {
			GradeItem item = new GradeItem();
			// Every item points to the same grade and course objects that were passed in.
			item.grade = grade;
			item.course = course;
			item.chapterName = t.modname;
			item.score = t.grade;
			item.range = t.range;
			item.percentage = t.percentage;
			item.maxGrade = t.grademax;
			item.minGrade = t.grademin;
			items.add(item);
		}
		return items;
	}

	/**
	 * 取字符串开头的数字部分（如"85.00 %"得85），没有数字时为0
	 */
	private static int parseInt(String s) {
		if (s == null) {
			return 0;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.trim().toCharArray()) {
			// Keeps digits, at most one dot and a leading minus, and stops at the first other
			// character. "1.2.3" keeps "1.2", and "85.00 %" keeps "85.00".
			if ((c >= '0' && c <= '9') || (c == '.' && sb.indexOf(".") < 0) || (c == '-' && sb.length() == 0)) {
				sb.append(c);
			} else {
				break;
			}
		}
		try {
			// "85.5" rounds to 86 and "-2.5" to -2. An empty or lone "-" or "." buffer throws
			// NumberFormatException, so "abc" yields 0.
			return (int) Math.round(Double.parseDouble(sb.toString()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
