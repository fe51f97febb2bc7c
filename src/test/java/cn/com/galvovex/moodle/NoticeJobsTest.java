/*
 * Tests of the notification side of the message tab: the two lists of sent notices and long-press
 * deletion, teaching-activity notices, homework reminders, and the head teacher's class affairs.
 * Helpers are static imports from MessageJobsTest; the ones here open the notice page, reopen it
 * so it rebuilds from the local database, open "+" menu entries, pick rows in popups, and delete
 * the first row. The stub records each notice with a type prefix: "1:" teaching activity, "2:"
 * homework, "3:" class affairs. As elsewhere, MoodleApplication.token is set to "expired" to force
 * refusals and restored before the next real send.
 */
package cn.com.galvovex.moodle;

import static cn.com.galvovex.moodle.MessageJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 已发通知的两个列表和长按删除、教学活动、作业提醒、班主任的班级事务和作业提醒。 */
public class NoticeJobsTest extends AppTestBase {

	/** 打开消息页的"通知" */
	private static Activity notices(Activity home) {
		messageTab(home);
		home.findViewById(R.id.rb_notification).performClick();
		// xl_list exists only on the notice page, so its presence shows the switch has finished.
		waitFor(() -> home.findViewById(R.id.xl_list) != null);
		return home;
	}

	/** 回到"消息"再进"通知"：通知页重建，两个列表重新读本地库 */
	private static void reopen(Activity home) {
		home.findViewById(R.id.rb_news).performClick();
		// Waiting until xl_list is gone ensures the old notice page is removed. Otherwise
		// notices() could find the old list and skip the reload.
		waitFor(() -> home.findViewById(R.id.xl_list) == null);
		notices(home);
	}

	/** 点"+"菜单的一项，返回打开的界面 */
	private static Activity menu(Activity home, int entry) {
		home.findViewById(R.id.iv_add).performClick();
		popup().getContentView().findViewById(entry).performClick();
		return waitNext();
	}

	/** 在打开的选择框（课程或班级）里点文字为name的一行 */
	private static void pick(String name) {
		ListView list = (ListView) popup().getContentView().findViewById(R.id.window_listview);
		waitFor(() -> texts(list).contains(name));
		// row finds a visible child view; getPositionForView turns it into the adapter position
		// that performItemClick expects.
		shadowOf(list).performItemClick(list.getPositionForView(row(list, R.id.pupop_item, name)));
	}

	/** 长按列表第一条，在确认框里点"确定" */
	private static void deleteFirst(Activity home) {
		ListView list = (ListView) home.findViewById(R.id.xl_list);
		// The listener is called directly on child 1 at position 1, which is the first notice row.
		// The confirm dialog it opens is then the latest dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("确定删除该消息?"));
		confirm.findViewById(R.id.btn_pos).performClick();
	}

	private static Activity assistantHome() {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		// Waiting for the second course name ensures the course list is stored before notice
		// screens need it.
		waitFor(() -> texts(home).contains("信息技术与学科融合"));
		return home;
	}

	/** 两个列表各显示已发的通知；长按删除，替身里也删了，下拉刷新后不再出现。 */
	@Test
	public void sentNoticesListedAndLongPressDeletes() {
		Activity home = notices(assistantHome());
		// Each notice row shows the text followed by the sender's name.
		waitFor(() -> shown(home).contains("本周五进行单元测验，请提前复习。\n张伟\n"));
		assertTrue(shown(home).contains("教学活动\n作业通知\n"));
		assertTrue(shown(home).contains("初中数学教学设计\n"));

		deleteFirst(home);
		waitFor(() -> !shown(home).contains("本周五进行单元测验"));
		// The stub's copy is gone too, not just the row on screen.
		assertFalse(server.messagesTo(1, 11).contains("1:本周五进行单元测验，请提前复习。"));
		pull((ListView) home.findViewById(R.id.xl_list));
		// The refresh shows the progress dialog right away; once it closes, the list has reloaded
		// without the deleted notice.
		assertTrue(progressShown());
		waitFor(() -> !progressShown());
		assertFalse(shown(home).contains("本周五进行单元测验"));

		home.findViewById(R.id.ctv_homework_notifa).performClick();
		waitFor(() -> shown(home).contains("初中数学教学设计单元作业一\n"));
		// The homework list shows reminded names joined by a comma, then the sender.
		assertTrue(shown(home).contains("提醒人员：\n赵磊,孙丽\n张伟\n"));
	}

	/**
	 * 班主任：删掉的班级事务和作业提醒，再进通知页也不再出现（本地副本按Moodle用户id删）；token失效时删除被拒，
	 * 这一条留着。
	 */
	@Test
	public void headTeacherDeletedNoticesStayDeleted() {
		Activity home = notices(headTeacherHome());
		waitFor(() -> shown(home).contains("高一(1)班\n"));
		assertTrue(shown(home).startsWith("班级事务\n作业通知\n"));
		assertTrue(shown(home).contains("本周五下午召开家长会。\n陈静\n"));
		String token = MoodleApplication.token;
		// With the token expired the delete is refused. After waitAnswers the row is still there.
		MoodleApplication.token = "expired";
		deleteFirst(home);
		waitAnswers();
		assertTrue(shown(home).contains("本周五下午召开家长会。\n陈静\n"));
		MoodleApplication.token = token;
		deleteFirst(home);
		waitFor(() -> !shown(home).contains("本周五下午召开家长会。"));

		home.findViewById(R.id.ctv_homework_notifa).performClick();
		waitFor(() -> shown(home).contains("提醒人员：\n周强\n陈静\n"));
		assertTrue(shown(home).contains("请按时提交英语作文。\n"));
		deleteFirst(home);
		waitFor(() -> !shown(home).contains("请按时提交英语作文。"));

		// Reopening reloads both lists from the local database, so the deletions must have removed
		// the local copies as well.
		reopen(home);
		waitFor(() -> !progressShown());
		assertFalse(shown(home).contains("本周五下午召开家长会。"));
		home.findViewById(R.id.ctv_homework_notifa).performClick();
		waitFor(() -> !progressShown());
		assertFalse(shown(home).contains("请按时提交英语作文。"));
		// Deleting the reminder also removed it from the stub for 周强 (user 13).
		assertFalse(server.messagesTo(1, 13).toString().contains("英语作文"));
	}

	/**
	 * 选课程发教学活动通知，课程的学生都收到，已发列表里出现。自己是学员的课程被拒收、token失效时发送失败：
	 * 都有提示，输入留着。
	 */
	@Test
	public void teachingActivityNoticeGoesToTheChosenCourse() {
		Activity home = notices(assistantHome());
		waitFor(() -> shown(home).contains("本周五进行单元测验"));
		Activity teach = menu(home, R.id.ll_teach_act);
		assertTrue(texts(teach).contains("发布教学活动\n发送\n发送到\n初中数学教学设计\n"));
		teach.findViewById(R.id.ll_course_choice).performClick();
		waitFor(() -> texts(popup().getContentView()).startsWith("选择课程\n初中数学教学设计\n信息技术与学科融合\n"));
		// 班级管理实务 is a course where this user is a student, so the send is refused with 不是该课程的老师
		// and the typed text stays.
		pick("班级管理实务");
		type(teach, R.id.et_message, "下周三集体备课。");
		teach.findViewById(R.id.tv_send).performClick();
		waitFor(() -> "不是该课程的老师".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下周三集体备课。", ((EditText) teach.findViewById(R.id.et_message)).getText().toString());
		teach.findViewById(R.id.ll_course_choice).performClick();
		pick("信息技术与学科融合");
		assertTrue(texts(teach).contains("发送到\n信息技术与学科融合\n"));
		String token = MoodleApplication.token;
		MoodleApplication.token = "expired";
		teach.findViewById(R.id.tv_send).performClick();
		waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下周三集体备课。", ((EditText) teach.findViewById(R.id.et_message)).getText().toString());
		MoodleApplication.token = token;

		teach.findViewById(R.id.tv_send).performClick();
		waitFor(teach::isFinishing);
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		// Exactly the four students of the chosen course receive it; user 13 is not in that
		// course.
		for (int student : new int[] { 11, 12, 15, 16 }) {
			assertTrue(server.messagesTo(1, student).contains("1:下周三集体备课。"));
		}
		assertFalse(server.messagesTo(1, 13).contains("1:下周三集体备课。"));

		reopen(home);
		waitFor(() -> shown(home).contains("信息技术与学科融合\n"));
		assertTrue(shown(home).contains("下周三集体备课。\n张伟\n"));
	}

	/**
	 * 选课程的作业，再选提醒的人，发出后只有他们收到，作业通知列表列出提醒人员。token失效后作业列表下拉刷新
	 * 得到错误对象：列表清空，不留旧行。
	 */
	@Test
	public void homeworkReminderGoesToTheChosenMembers() {
		Activity home = notices(assistantHome());
		waitFor(() -> shown(home).contains("本周五进行单元测验"));
		Activity hw = menu(home, R.id.ll_hw_noti);
		// The homework screen reuses the id xl_list for its list of assignments.
		ListView modules = (ListView) hw.findViewById(R.id.xl_list);
		waitFor(() -> texts(modules).contains("单元作业一"));
		assertTrue(texts(hw).contains("初中数学教学设计\n"));
		shadowOf(modules).performItemClick(1);
		Activity choice = waitNext();
		assertTrue(choice instanceof NotificationMemberChoiceActivity);
		ListView members = (ListView) choice.findViewById(R.id.xl_members);
		waitFor(() -> texts(members).contains("吴婷"));
		assertTrue(texts(choice).contains("初中数学教学设计单元作业一\n全选\n"));
		// Only 赵磊 and 周强 are ticked; the check below uses 周强 (13) as a receiver and 14 as someone
		// who must not get it.
		row(members, R.id.member_item_name, "赵磊").findViewById(R.id.iv_choice).performClick();
		row(members, R.id.member_item_name, "周强").findViewById(R.id.iv_choice).performClick();

		choice.findViewById(R.id.tv_send).performClick();
		waitFor(choice::isFinishing);
		assertEquals("消息发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server.messagesTo(1, 13).contains("2:初中数学教学设计单元作业一"));
		assertFalse(server.messagesTo(1, 14).contains("2:初中数学教学设计单元作业一"));

		reopen(home);
		home.findViewById(R.id.ctv_homework_notifa).performClick();
		waitFor(() -> shown(home).contains("提醒人员：\n赵磊,周强\n张伟\n"));

		// The token is left expired for the rest of the test; the refresh gets an error object and
		// the old rows must be cleared, not kept.
		MoodleApplication.token = "expired";
		pull(modules);
		waitAnswers();
		assertFalse(texts(modules).contains("单元作业一"));
	}

	/**
	 * 班主任的"+"：班级事务发给全班，作业提醒发给选中的学生（换过班级后先前选的不算），两者都出现在她的列表里。
	 */
	@Test
	public void headTeacherSendsClassAffairsAndHomework() {
		Activity home = notices(headTeacherHome());
		waitFor(() -> shown(home).contains("本周五下午召开家长会。"));
		home.findViewById(R.id.iv_add).performClick();
		assertEquals("班级事务\n作业通知\n", texts(popup().getContentView()));
		popup().getContentView().findViewById(R.id.ll_teach_act).performClick();
		Activity affairs = waitNext();
		assertTrue(affairs instanceof HomeworkMasterNotificationActivity);
		waitFor(() -> !progressShown());
		assertTrue(texts(affairs).contains("发布班级事务\n发送\n"));
		assertTrue(texts(affairs).contains("高一(1)班\n"));
		type(affairs, R.id.et_message, "下周一升旗仪式，请穿校服。");
		affairs.findViewById(R.id.tv_send).performClick();
		waitFor(affairs::isFinishing);
		assertEquals("消息发送成功", ShadowToast.getTextOfLatestToast());
		for (int student : new int[] { 11, 12, 13 }) {
			// Class affairs from this screen are stored as "3:", class name, "#*", then the text,
			// for all three students of the class.
			assertTrue(server.messagesTo(1, student).contains("3:高一(1)班#*下周一升旗仪式，请穿校服。"));
		}

		Activity homework = menu(home, R.id.ll_hw_noti);
		ListView students = (ListView) homework.findViewById(R.id.xl_list);
		waitFor(() -> texts(students).contains("周强"));
		// 赵磊 is ticked, then the class is switched away and back. The selection must be reset, so
		// only 孙丽 (user 12) receives it and 赵磊 (11) does not.
		row(students, R.id.member_item_name, "赵磊").findViewById(R.id.iv_choice).performClick();
		homework.findViewById(R.id.ll_course_choice).performClick();
		pick("高一(2)班");
		waitFor(() -> texts(students).contains("吴婷"));
		homework.findViewById(R.id.ll_course_choice).performClick();
		pick("高一(1)班");
		waitFor(() -> texts(students).contains("周强"));
		row(students, R.id.member_item_name, "孙丽").findViewById(R.id.iv_choice).performClick();
		type(homework, R.id.et_message, "周末完成英语作文。");
		homework.findViewById(R.id.tv_send).performClick();
		waitFor(homework::isFinishing);
		assertTrue(server.messagesTo(1, 12).contains("2:周末完成英语作文。"));
		assertFalse(server.messagesTo(1, 11).contains("2:周末完成英语作文。"));

		reopen(home);
		waitFor(() -> shown(home).contains("下周一升旗仪式，请穿校服。\n陈静\n"));
		home.findViewById(R.id.ctv_homework_notifa).performClick();
		waitFor(() -> shown(home).contains("周末完成英语作文。\n"));
		assertTrue(shown(home).contains("提醒人员：\n孙丽\n陈静\n"));
	}

	/**
	 * ClassActionActivity（按intent）：换到高一(2)班后发出，只有二班学生收到，列表里出现；被拒收的（只有空格）
	 * 留在输入框并有提示；以"#*"结尾的也照常列出。
	 */
	@Test
	public void classActionGoesToTheChosenClass() {
		Activity home = headTeacherHome();
		ClassActionActivity affairs = start(ClassActionActivity.class, new Intent());
		waitFor(() -> !progressShown());
		assertTrue(texts(affairs).contains("发布班级事务\n发送\n班级\n高一(1)班\n"));
		affairs.findViewById(R.id.ll_course_choice).performClick();
		// Popup position 1 is 高一(2)班, as the label check below confirms.
		shadowOf((ListView) popup().getContentView().findViewById(R.id.window_listview)).performItemClick(1);
		waitFor(() -> !progressShown());
		assertTrue(texts(affairs).contains("班级\n高一(2)班\n"));

		type(affairs, R.id.et_message, "二班周三大扫除。");
		affairs.findViewById(R.id.tv_send).performClick();
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		// Only the three second-class students receive it; the stored text has no class prefix,
		// unlike the "+" menu's affairs screen.
		for (int student : new int[] { 14, 15, 16 }) {
			assertTrue(server.messagesTo(1, student).contains("3:二班周三大扫除。"));
		}
		assertFalse(server.messagesTo(1, 11).toString().contains("二班周三大扫除"));
		type(affairs, R.id.et_message, "  ");
		affairs.findViewById(R.id.tv_send).performClick();
		waitFor(() -> "消息内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("  ", ((EditText) affairs.findViewById(R.id.et_message)).getText().toString());
		// A text ending in "#*" is accepted, and the list below shows it as a line ending before
		// those two characters.
		type(affairs, R.id.et_message, "周五交回执#*");
		affairs.findViewById(R.id.tv_send).performClick();
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));

		notices(home);
		waitFor(() -> shown(home).contains("高一(2)班\n"));
		assertTrue(shown(home).contains("二班周三大扫除。\n陈静\n"));
		assertTrue(shown(home), shown(home).contains("周五交回执\n"));
	}

	/** 按intent打开作业提醒，本机没有存课程（班主任登录不取课程）：取作业得到错误对象，界面照常留着，列表为空。 */
	@Test
	public void homeworkReminderWithoutStoredCoursesStaysOpen() {
		headTeacherHome();
		HomeworkNotificationActivity hw = start(HomeworkNotificationActivity.class, new Intent());
		waitAnswers();
		assertFalse(hw.isFinishing());
		// With no stored courses the assignment fetch fails, yet the screen stays open and the
		// list count stays at 2.
		assertEquals(2, ((ListView) hw.findViewById(R.id.xl_list)).getCount());
	}

	/** 空内容不发；班主任的作业提醒没选学生也不发。 */
	@Test
	public void emptyNoticeOrNoStudentIsNotSent() {
		TeachActionActivity teach = start(TeachActionActivity.class, new Intent());
		teach.findViewById(R.id.tv_send).performClick();
		// An empty notice is refused at once: the toast is read with no wait, so no request is
		// involved.
		assertEquals("发送消息不能为空", ShadowToast.getTextOfLatestToast());

		HomeworkMasterNotificationActivity homework = start(HomeworkMasterNotificationActivity.class,
				new Intent().putExtra("type", "homework"));
		homework.findViewById(R.id.tv_send).performClick();
		assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
		type(homework, R.id.et_message, "周末完成英语作文。");
		homework.findViewById(R.id.tv_send).performClick();
		// With text but no student selected the send is refused. The button stays enabled and the
		// screen stays open.
		assertEquals("未选择学生", ShadowToast.getTextOfLatestToast());
		assertTrue(homework.findViewById(R.id.tv_send).isEnabled());
		assertFalse(homework.isFinishing());
	}
}
