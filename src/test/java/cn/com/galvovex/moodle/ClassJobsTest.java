/*
 * Drives the app's teacher screens against the test server: a head teacher's class list, roster,
 * student page and group message; an assistant's course list and a course's students and teachers;
 * and a host teacher's teaching-support list with its student and teacher pages. Each test logs in
 * through the base class, waits for a list to fill, then acts on views the way a user would. The
 * helpers pull to refresh, tap, scroll and find visible rows. Several tests change the cache
 * database or the app's token first, to check that a refresh replaces stale rows and that a
 * refused token leaves lists as they were, while messagesToSelf reads back from the server what a
 * send delivered.
 */
package cn.com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvovex.moodle.activity.AssistantStudent;
import cn.com.galvovex.moodle.activity.AssistantTeacher;
import cn.com.galvovex.moodle.activity.SupportStudent;
import cn.com.galvovex.moodle.activity.SupportTeacher;
import cn.com.galvovex.moodle.adapter.SuppTeacherAdapter;
import cn.com.galvovex.moodle.beans.TeacherInfo;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.utils.Constant;

import com.lidroid.xutils.db.sqlite.Selector;

/** 班主任的班级、辅助教师的课程、主持教师的教学支持、课程的学生和教师。 */
public class ClassJobsTest extends AppTestBase {

	/** 在列表顶部下拉再松手，像手指那样；再让刷新头回弹。 */
	private static void pull(ListView list) {
		// All events share one timestamp. The down lands at y=10, eight moves step by 30px from 40
		// to 250, and the up lands at 250, so the finger travels 240px down, which the list reads
		// as a pull from its top.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 250; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 250, 0));
		// After release the header springs back through computeScroll, so ten rounds of 50ms
		// settling, each with a scroll step, let that animation finish before the caller reads the
		// list.
		for (int i = 0; i < 10; i++) {
			settle(50);
			list.computeScroll();
		}
	}

	/** 点一下：不可用的控件不响应。 */
	private static void tap(View v) {
		// performClick runs the listener even on a disabled view, so without this check a second
		// tap on a send button that has been disabled would still count.
		if (v.isEnabled()) {
			v.performClick();
		}
	}

	/**
	 * True only while the most recently created dialog is still open; tests use it to wait for a
	 * loading dialog to close.
	 */
	private static boolean progressShown() {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	/** 替身里user发给user自己、内容为text的消息条数（用应用登录得到的token查）。 */
	private static int messagesToSelf(int user, String text) throws Exception {
		// The form body names the web-service function, takes the same user as sender and
		// receiver, and uses the token the app holds now, so the call runs as the logged-in user.
		HttpURLConnection c = (HttpURLConnection) new URL(Constant.SITE_INFO_URL).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("moodlewsrestformat=json&wsfunction=core_message_get_messages&useridto=" + user
				+ "&useridfrom=" + user + "&wstoken=" + MoodleApplication.token).getBytes(StandardCharsets.UTF_8));
		// Only rows whose text matches exactly are counted, so 0 means nothing with this text
		// arrived and 1 means a double send was not repeated.
		try (InputStream in = c.getInputStream()) {
			JSONArray list = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("messages");
			int n = 0;
			for (int i = 0; i < list.length(); i++) {
				n += text.equals(list.getJSONObject(i).getString("text")) ? 1 : 0;
			}
			return n;
		}
	}

	/** 主持教师黄敏登录，教学支持页第一门课（课堂评估与反馈，48）点“教师”，返回教师列表。 */
	private static SupportTeacher openTeachers() {
		// The wait for a teacher count keeps the click from landing on a list still being filled;
		// child 1 is the first course row, as the comment above says, and child 0 sits above it.
		Activity home = login(1, R.id.compere_teacher, "huangmin", "huang123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("support");
		waitFor(() -> home.findViewById(R.id.master_teacher_lv) != null
				&& texts(home.findViewById(R.id.master_teacher_lv)).contains("教师:1人"));
		ListView courses = (ListView) home.findViewById(R.id.master_teacher_lv);
		courses.getChildAt(1).findViewById(R.id.master_item_teacher).performClick();
		SupportTeacher teachers = (SupportTeacher) waitNext();
		waitFor(() -> texts(teachers).contains("黄敏"));
		return teachers;
	}

	@Test
	public void headTeacherClassesRosterStudentAndGroupMessage() {
		Activity home = login(0, R.id.class_teacher, "chenjing", "chen123");
		waitFor(() -> home.findViewById(R.id.listView_my_class) != null
				&& texts(home.findViewById(R.id.listView_my_class)).contains("高一(2)班"));
		ListView classes = (ListView) home.findViewById(R.id.listView_my_class);
		// Both classes with three members each must appear in this order, checked as one joined
		// string of the rows' texts.
		assertTrue(texts(classes).contains("高一(1)班\n3人\n高一(2)班\n3人\n"));

		// 缓存里的旧班名：换个页签再回来，列表取自缓存；下拉刷新后是后台的
		try {
			// Renames class 401 directly in the cache so that a list built from the cache shows
			// the old name; the test declares no exception, so a database failure becomes an
			// AssertionError.
			MoodleApplication.db.execNonQuery("UPDATE my_class SET name = '旧班名' WHERE id = 401");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(R.id.tabhost);
		// Leaving the class tab and coming back rebuilds its list from the cache, so seeing the
		// old name proves the cached rows were used and the back end was not asked.
		tabs.setCurrentTabByTag("mine");
		settle(200);
		tabs.setCurrentTabByTag("class");
		waitFor(() -> home.findViewById(R.id.listView_my_class) != null
				&& texts(home.findViewById(R.id.listView_my_class)).contains("旧班名"));
		ListView cached = (ListView) home.findViewById(R.id.listView_my_class);
		// The pull asks the back end again, so the real class name must replace the cached one.
		pull(cached);
		waitFor(() -> texts(cached).contains("高一(1)班"));

		// Position 1 is the first class row, which opens the roster of class 401.
		shadowOf(cached).performItemClick(1);
		ClassDetailActivity detail = (ClassDetailActivity) waitNext();
		ListView roster = (ListView) detail.findViewById(R.id.listView_class_detail);
		waitFor(() -> texts(roster).contains("周强"));
		// The page's text begins with the class name and then the group-message button, before any
		// roster row.
		assertTrue(texts(detail).startsWith("高一(1)班\n群发消息\n"));
		assertTrue(texts(roster).endsWith("赵磊\n孙丽\n周强\n"));
		// Once the roster is filled the loading dialog must already be closed.
		assertFalse(progressShown());

		// Position 1 is the first student; the intent must carry that student's id, 11, and the
		// class name.
		shadowOf(roster).performItemClick(1);
		Activity student = waitNext();
		assertTrue(student instanceof StudentDetailActivity);
		assertEquals(11, student.getIntent().getIntExtra("studentid", 0));
		assertEquals("高一(1)班", student.getIntent().getStringExtra("className"));
		// The name is filled in only after the student's data has loaded, so the test waits for
		// the dialog to close before reading it.
		waitFor(() -> !progressShown());
		assertEquals("赵磊", ((TextView) student.findViewById(R.id.textView_name)).getText().toString());

		detail.findViewById(R.id.textView_send_message).performClick();
		Activity group = waitNext();
		assertTrue(group instanceof SendGroupMessageActivity);
		assertEquals("高一(1)班", group.getIntent().getStringExtra("className"));
		// The group-message page receives the whole roster, all three students, as one
		// serializable list extra.
		assertEquals(3, ((List<?>) group.getIntent().getSerializableExtra("studentList")).size());
		assertTrue(texts(group).contains("赵磊\n孙丽\n周强\n"));
	}

	@Test
	public void assistantCoursesWithImagesOpenTheCourse() throws Exception {
		Activity home = login(0, R.id.assist_teacher, "lina", "li123");
		waitFor(() -> home.findViewById(R.id.support_lv) != null
				&& texts(home.findViewById(R.id.support_lv)).contains("班级管理实务"));
		ListView courses = (ListView) home.findViewById(R.id.support_lv);
		// Both courses with their learner counts, in order, as one joined string.
		assertTrue(texts(courses).contains("初中数学教学设计\n已有6人在学习\n班级管理实务\n已有5人在学习\n"));
		// 课程图片的地址取来后记进缓存
		waitFor(() -> {
			try {
				Course c = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", 31));
				return c.getImageurl() != null && c.getImageurl().startsWith("http");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// Position 1 is the first course, 31, which has no stored items yet, so opening it first
		// fetches its contents.
		shadowOf(courses).performItemClick(1);
		Activity course = waitNext();
		assertTrue(course instanceof CourseActivity);
		assertEquals(31, course.getIntent().getIntExtra("courseId", 0));
		assertEquals("初中数学教学设计", course.getIntent().getStringExtra("courseName"));
		// Opening the course must have stored its items in the cache.
		assertTrue(MoodleApplication.db.count(Selector.from(CourseItem.class).where("course_id", "=", 31)) > 0);
		// 内容已缓存：再点一次不再请求，课程页立刻打开
		shadowOf(courses).performItemClick(1);
		assertEquals(CourseActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getComponent().getClassName());
	}

	/** 辅助教师的课程，token已失效：下拉刷新后列表照旧；点没缓存的课程，进度框关掉，不打开。 */
	@Test
	public void assistantCoursesWithRefusedToken() throws Exception {
		Activity home = login(0, R.id.assist_teacher, "lina", "li123");
		waitFor(() -> home.findViewById(R.id.support_lv) != null
				&& texts(home.findViewById(R.id.support_lv)).contains("班级管理实务"));
		ListView courses = (ListView) home.findViewById(R.id.support_lv);
		// Replaces the token from the login with a value the server does not accept.
		MoodleApplication.token = "0123456789abcdef0123456789abcdef";
		pull(courses);
		waitAnswers();
		// A refused refresh keeps the rows already shown instead of clearing the list.
		assertTrue(texts(courses).contains("初中数学教学设计\n已有6人在学习\n班级管理实务\n"));
		// This course has not been opened in this test, so the click must fetch its contents: the
		// dialog opens, closes on the refused answer, and no activity starts.
		shadowOf(courses).performItemClick(1);
		assertTrue(progressShown());
		waitFor(() -> !progressShown());
		assertNull(next());
	}

	/** 教学支持页的缓存人数过时：下拉刷新后，再切回来显示的缓存也是新的；token失效时下拉，列表照旧。 */
	@Test
	public void hostSupportRefreshUpdatesCachedCounts() throws Exception {
		Activity home = login(1, R.id.compere_teacher, "huangmin", "huang123");
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(R.id.tabhost);
		tabs.setCurrentTabByTag("support");
		waitFor(() -> home.findViewById(R.id.master_teacher_lv) != null
				&& texts(home.findViewById(R.id.master_teacher_lv)).contains("课堂评估与反馈\n学生:2人\n"));
		// Sets the cached student count for course 48 to 9 in the table behind StudentInfo;
		// courseId is stored as text, hence the quotes.
		MoodleApplication.db.execNonQuery("UPDATE cn_com_galvovex_moodle_beans_StudentInfo SET sc = 9 WHERE courseId = '48'");
		// Switching tabs away and back rebuilds the support list from the cache, so the stale 9
		// shows.
		tabs.setCurrentTabByTag("course");
		tabs.setCurrentTabByTag("support");
		waitFor(() -> texts(home.findViewById(R.id.master_teacher_lv)).contains("课堂评估与反馈\n学生:9人\n"));
		// The pull fetches the real count, 2, from the back end.
		pull((ListView) home.findViewById(R.id.master_teacher_lv));
		waitFor(() -> texts(home.findViewById(R.id.master_teacher_lv)).contains("课堂评估与反馈\n学生:2人\n"));
		// Switching again rebuilds from the cache, so still seeing 2 proves the refresh also wrote
		// the cache.
		tabs.setCurrentTabByTag("course");
		tabs.setCurrentTabByTag("support");
		settle(100);
		assertTrue(texts(home.findViewById(R.id.master_teacher_lv)).contains("课堂评估与反馈\n学生:2人\n"));

		// With a refused token the pull fails and the count from the last good refresh stays.
		MoodleApplication.token = "0123456789abcdef0123456789abcdef";
		pull((ListView) home.findViewById(R.id.master_teacher_lv));
		waitAnswers();
		assertTrue(texts(home.findViewById(R.id.master_teacher_lv)).contains("课堂评估与反馈\n学生:2人\n"));
	}

	@Test
	public void hostSupportCountsStudentsTeachersAndGroupMessage() throws Exception {
		Activity home = login(1, R.id.compere_teacher, "huangmin", "huang123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("support");
		// Both courses must show their student and teacher counts, in this order.
		waitFor(() -> home.findViewById(R.id.master_teacher_lv) != null && texts(home.findViewById(R.id.master_teacher_lv))
				.contains("课堂评估与反馈\n学生:2人\n教师:1人\nSTEM 教学\n学生:1人\n教师:1人\n"));
		ListView courses = (ListView) home.findViewById(R.id.master_teacher_lv);

		// The student button in the first course row opens the per-district count page; each
		// district has one student.
		courses.getChildAt(1).findViewById(R.id.master_item_student).performClick();
		Activity students = waitNext();
		assertTrue(students instanceof SupportStudent);
		waitFor(() -> texts(students).contains("天河区"));
		assertTrue(texts(students).endsWith("越秀区\n1\n天河区\n1\n"));

		courses.getChildAt(1).findViewById(R.id.master_item_teacher).performClick();
		SupportTeacher teachers = (SupportTeacher) waitNext();
		waitFor(() -> texts(teachers).contains("黄敏\n香港教师研修网\n"));
		ListView list = (ListView) teachers.findViewById(R.id.supp_teacher_lv);
		// The refresh installs a new adapter object, so a change of identity shows the data was
		// reloaded.
		Object before = list.getAdapter();
		pull(list);
		// The toast appears as soon as the pull starts, before the answer arrives.
		assertEquals("正在刷新数据", ShadowToast.getTextOfLatestToast());
		waitFor(() -> list.getAdapter() != before);

		// The send button turns on selection; select-all then flips its label to the select-none
		// text.
		teachers.findViewById(R.id.sendMessage).performClick();
		teachers.findViewById(R.id.button_select_alls).performClick();
		assertEquals("全不选", ((TextView) teachers.findViewById(R.id.button_select_alls)).getText().toString());
		((EditText) teachers.findViewById(R.id.editText_messages)).setText("周三下午教研");
		teachers.findViewById(R.id.button_send_messages).performClick();
		// The page finishes only after a send succeeds, and only then is the success toast
		// checked.
		waitFor(teachers::isFinishing);
		assertEquals("消息已发送", ShadowToast.getTextOfLatestToast());
		// User 2 is the logged-in host teacher and the course's only teacher, so a message to all
		// teachers lands in their own inbox.
		assertEquals(1, messagesToSelf(2, "周三下午教研"));
	}

	@Test
	public void courseStudentsAndTeachersByIntent() {
		login(0, R.id.assist_teacher, "lina", "li123");
		AssistantStudent students = start(AssistantStudent.class, new Intent().putExtra("courseid", 31));
		waitFor(() -> texts(students).contains("天河区"));
		assertTrue(texts(students).endsWith("越秀区\n2人\n天河区\n2人\n"));

		AssistantTeacher teachers = start(AssistantTeacher.class, new Intent().putExtra("courseid", 31));
		ListView list = (ListView) teachers.findViewById(R.id.support_teacher_lv);
		waitFor(() -> texts(list).contains("李娜"));
		assertTrue(texts(list).endsWith("张伟\n华南教师研修网\n李娜\n华南教师研修网\n"));
		shadowOf(list).performItemClick(1);
		Activity detail = waitNext();
		assertTrue(detail instanceof StudentDetailActivity);
		assertEquals(2, detail.getIntent().getIntExtra("studentid", 0));
		waitFor(() -> texts(detail).contains("zhangwei@example.com"));
		assertEquals("张伟", ((TextView) detail.findViewById(R.id.textView_name)).getText().toString());
	}

	/** 不选人、不写内容都不发；令牌被拒时说发送失败、留在本页；选了再全选、连点两下发送，每位老师只收到一条。 */
	@Test
	public void teacherGroupMessageRules() throws Exception {
		SupportTeacher teachers = openTeachers();
		View send = teachers.findViewById(R.id.button_send_messages);
		EditText text = (EditText) teachers.findViewById(R.id.editText_messages);
		// Turns on selection mode with nobody chosen, so the first send is rejected for lack of
		// recipients.
		teachers.findViewById(R.id.sendMessage).performClick();
		text.setText("无人可收");
		tap(send);
		assertEquals("请选择要发送信息的学生", ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) teachers.findViewById(R.id.supp_teacher_lv);
		// Choosing the teacher by hand and then pressing select-all must not list them twice,
		// which the final count of exactly one message checks.
		list.getChildAt(1).findViewById(R.id.toggle).performClick();
		teachers.findViewById(R.id.button_select_alls).performClick();
		// Even with recipients chosen, empty content is rejected with its own toast.
		text.setText("");
		send.performClick();
		assertEquals("发送消息内容不能为空", ShadowToast.getTextOfLatestToast());

		String token = MoodleApplication.token;
		// With a refused token the send fails with a toast and the page stays open; the real token
		// is put back afterwards.
		MoodleApplication.token = "expired";
		text.setText("听课安排");
		tap(send);
		waitFor(() -> "消息发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(teachers.isFinishing());
		MoodleApplication.token = token;

		text.setText("听课安排");
		// Two taps in a row: tap skips the second if the button has been disabled, and the server
		// must hold exactly one copy.
		tap(send);
		tap(send);
		waitFor(teachers::isFinishing);
		// The text rejected at the start, with nobody chosen, must never have been sent.
		assertEquals(0, messagesToSelf(2, "无人可收"));
		assertEquals(1, messagesToSelf(2, "听课安排"));
	}

	/** 教师列表缓存了旧数据时，下拉刷新换成后台的。 */
	@Test
	public void teacherListRefreshReplacesStaleCache() throws Exception {
		login(1, R.id.compere_teacher, "huangmin", "huang123");
		// A cached row for course 48 with teacher 2 and an old site name, saved before the page
		// opens. The page's extra key is "CourseId", capital C.
		TeacherInfo stale = new TeacherInfo(2, "黄敏", "旧站点");
		stale.setCourseId("48");
		stale.setSc(2);
		stale.setTc(1);
		MoodleApplication.db.save(stale);
		SupportTeacher teachers = start(SupportTeacher.class, new Intent().putExtra("CourseId", 48));
		// The stale row shows at once, without waiting, so the page's first list comes from the
		// cache.
		assertTrue(texts(teachers).contains("黄敏\n旧站点\n"));
		pull((ListView) teachers.findViewById(R.id.supp_teacher_lv));
		// The pull replaces the cached site name with the back end's.
		waitFor(() -> texts(teachers).contains("黄敏\n香港教师研修网\n"));
	}

	/** 教师多于一屏：勾了第一位再滚到底勾最后一位，选中的正是这两位，滚回来第一位还勾着。 */
	@Test
	public void teacherChoiceFollowsTheRowsWhenScrolled() throws Exception {
		login(1, R.id.compere_teacher, "huangmin", "huang123");
		// Fifteen teachers, ids 101 to 115, are more than one screen, so rows scrolled out get
		// reused for rows scrolled in.
		for (int i = 1; i <= 15; i++) {
			TeacherInfo t = new TeacherInfo(100 + i, "教师" + i, "香港教师研修网");
			t.setCourseId("48");
			t.setSc(2);
			t.setTc(15);
			MoodleApplication.db.save(t);
		}
		SupportTeacher teachers = start(SupportTeacher.class, new Intent().putExtra("CourseId", 48));
		teachers.findViewById(R.id.sendMessage).performClick();
		ListView list = (ListView) teachers.findViewById(R.id.supp_teacher_lv);
		settle(100);
		// Rows are found by their text, not their position, because reused views change which
		// child holds which teacher.
		row(list, "教师1\n").findViewById(R.id.toggle).performClick();
		scroll(list, 1);
		row(list, "教师15\n").findViewById(R.id.toggle).performClick();
		SuppTeacherAdapter adapter = (SuppTeacherAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The adapter's chosen ids must be exactly the first and last teacher, in the order they
		// were ticked.
		assertEquals("[101, 115]", adapter.idList.toString());
		scroll(list, -1);
		// The first row, rebuilt from a reused view, must show its tick again, and scrolling must
		// not change the chosen ids.
		assertTrue(((CheckBox) row(list, "教师1\n").findViewById(R.id.toggle)).isChecked());
		assertEquals("[101, 115]", adapter.idList.toString());
	}

	/** 像手指那样一屏一屏地滚到底（1）或顶（-1），滚出的行留给新行复用 */
	private static void scroll(ListView list, int dir) {
		// At most ten steps of half the list's height each, stopping early once the list cannot
		// move further that way; with a height of 800 each step moves 400px, negative for dir -1.
		for (int i = 0; i < 10 && list.canScrollList(dir); i++) {
			list.scrollListBy(dir * list.getHeight() / 2);
			settle(50);
		}
	}

	/** 列表里正显示的、文字以text开头的行 */
	private static View row(ListView list, String text) {
		// Only attached children, that is rows on screen, are searched. Callers end text with
		// "\n", so "教师1\n" cannot match the rows 教师10 to 教师15.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).startsWith(text)) {
				return list.getChildAt(i);
			}
		}
		// The failure shows the texts on screen to explain the miss.
		throw new AssertionError(text + " not shown: " + texts(list));
	}

	/** 后台没有的课程和班级：列表为空，进度框关掉，不崩。 */
	@Test
	public void unknownCourseOrClassLeavesListsEmpty() {
		login(0, R.id.class_teacher, "chenjing", "chen123");
		// Class 499 is not on the back end, so the roster request returns nothing.
		ClassDetailActivity detail = start(ClassDetailActivity.class,
				new Intent().putExtra("classId", 499).putExtra("className", "无此班"));
		waitFor(() -> !progressShown());
		// A count of 2 is this list when empty, per the test's description: only the rows the list
		// adds around its data.
		assertEquals(2, ((ListView) detail.findViewById(R.id.listView_class_detail)).getAdapter().getCount());

		AssistantStudent students = start(AssistantStudent.class, new Intent().putExtra("courseid", 99));
		waitFor(() -> !progressShown());
		AssistantTeacher teachers = start(AssistantTeacher.class, new Intent().putExtra("courseid", 99));
		waitFor(() -> !progressShown());
		assertEquals(2, ((ListView) students.findViewById(R.id.support_student_lv)).getAdapter().getCount());
		assertEquals(2, ((ListView) teachers.findViewById(R.id.support_teacher_lv)).getAdapter().getCount());
		// No toast at all: an unknown course or class is not shown as an error.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
