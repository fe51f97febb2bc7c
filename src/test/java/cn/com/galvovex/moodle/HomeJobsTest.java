/*
 * Checks the home screen's tabs for each teacher role, the "mine" tab's entries, profile pages,
 * the calendar and the grade screens under Robolectric. home logs in and asserts the home activity
 * opened; tab switches tabs and idles the main looper so the tab's content is built before it is
 * read. tap waits for a started activity and checks its exact class, while tapIntent only reads
 * the intent that was started. pull and tapPoint send raw touch events, and the calendar helpers
 * turn a date into a month label and a grid cell. Some tests depend on state kept from an earlier
 * login, such as the last site chosen or the stored course list.
 */
package cn.com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvovex.moodle.activity.AboutActivity;
import cn.com.galvovex.moodle.activity.SettingActivity;
import cn.com.galvovex.moodle.activity.UserCalendar;
import cn.com.galvovex.moodle.activity.UserClass;
import cn.com.galvovex.moodle.activity.UserGrade;
import cn.com.galvovex.moodle.activity.UserMessage;
import cn.com.galvovex.moodle.activity.UserMessage_old;
import cn.com.galvovex.moodle.activity.UserRecard;
import cn.com.galvovex.moodle.adapter.CalendarViewAdapter;
import cn.com.galvovex.moodle.view.CustomCalendar;
import cn.com.galvovex.moodle.view.XCustomListView;

/** 首页各角色的标签，"我的"页的入口，个人信息，日程，我的成绩。 */
public class HomeJobsTest extends AppTestBase {

	/**
	 * site selects the server entry and role is the id of the role button on the login page.
	 */
	static Activity home(int site, int role, String user, String password) {
		Activity home = login(site, role, user, password);
		assertTrue(home instanceof HomeActivity);
		return home;
	}

	static void tab(Activity home, String tag) {
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
		// Idling runs the posted fragment transaction, so the new tab's views exist right after
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 点击后打开应用启动的界面，并检查它的类 */
	static <T extends Activity> T tap(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		Activity next = waitNext();
		// assertEquals on Class needs the exact class; a subclass fails.
		assertEquals(cls, next.getClass());
		return cls.cast(next);
	}

	static Intent tapIntent(Activity from, int id) {
		from.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the intent from the application's shadow, so starts from any context are seen; the
		// new activity is not created.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** 自定义对话框（view.AlertDialog）上点"确定" */
	static void confirm(String msg) {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		// The dialog's message must match exactly before its positive button is clicked.
		assertEquals(msg, ((TextView) d.findViewById(R.id.txt_msg)).getText().toString());
		d.findViewById(R.id.btn_pos).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 手指在列表顶部下拉再松开 */
	static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// Press at y 50, then moves from 100 to 400 in steps of 50 (7 moves), then release at 400.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 100; y <= 400; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static void tapPoint(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A press and release at the same point acts as a tap at those coordinates; idling then
		// runs whatever the tap posted.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertTabs(Activity home, String labels) {
		// Tab labels are the last texts on the home screen, so endsWith checks both which tabs
		// exist and their order.
		assertTrue(texts(home), texts(home).endsWith(labels));
	}

	@Test
	public void homeTabsByRole() {
		// 辅助教师：课程、消息、我的
		Activity assistant = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		assertTabs(assistant, "课程\n消息\n我的\n");
		waitFor(() -> texts(assistant).contains("初中数学教学设计\n已有6人在学习"));
		tab(assistant, "message");
		waitFor(() -> texts(assistant).contains("张老师，单元作业一什么时候截止？"));

		// 班主任：班级、消息、我的
		Activity head = home(0, R.id.class_teacher, "chenjing", "chen123");
		assertTabs(head, "班级\n消息\n我的\n");
		// The head teacher's first tab lists classes with their member count.
		waitFor(() -> texts(head).contains("高一(1)班\n3人"));
		tab(head, "message");
		waitFor(() -> texts(head).contains("陈老师，我明天请假一天。"));
		tab(head, "mine");
		assertTrue(texts(head).contains("我的\n陈静\n"));

		// 主持教师：课程、教学支持、消息、我的；登录页记着上次的站点，所以放在最后；课程表登录时已存好
		Activity host = home(1, R.id.compere_teacher, "huangmin", "huang123");
		assertTabs(host, "课程\n教学支持\n消息\n我的\n");
		waitFor(() -> texts(host).contains("课堂评估\n黄敏\n"));
		tab(host, "support");
		waitFor(() -> texts(host).contains("课堂评估与反馈\n学生:2人\n教师:1人"));
		tab(host, "message");
		waitFor(() -> texts(host).contains("黄老师您好，作业已提交。"));
		tab(host, "mine");
		// The "mine" tab's entries must appear in exactly this order right after the user's name.
		assertTrue(texts(host).startsWith("我的\n黄敏\n个人信息\n我的班级\n学习记录\n我的日历\n我的成绩\n设置\n关于我们\n退出登录\n"));
	}

	@Test
	public void mineTabEntries() {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		tab(home, "mine");
		// Both entries must open the user's own profile.
		for (int id : new int[] { R.id.personal, R.id.user_message }) {
			Intent own = tapIntent(home, id);
			assertEquals(UserMessage.class.getName(), own.getComponent().getClassName());
			assertEquals("2", own.getStringExtra("id"));
			// The default passed is true, so reading false proves the extra was set to false.
			assertFalse(own.getBooleanExtra("flag", true));
		}
		// ids and screens are parallel arrays: each entry must open the screen at the same index.
		int[] ids = { R.id.user_class_name, R.id.user_text, R.id.user_calendar, R.id.user_grades, R.id.mine_setting };
		Class<?>[] screens = { UserClass.class, UserRecard.class, UserCalendar.class, UserGrade.class, SettingActivity.class };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(screens[i].getName(), tapIntent(home, ids[i]).getComponent().getClassName());
		}
		AboutActivity about = tap(home, R.id.setting_about_us, AboutActivity.class);
		assertTrue(texts(about).contains("关于我们\n教师助手 1.0\n"));
		about.findViewById(R.id.about_return).performClick();
		assertTrue(about.isFinishing());

		// 退出登录：清掉自动登录，回到登录页
		home.findViewById(R.id.user_exit).performClick();
		confirm("确定退出当前账号吗？");
		assertEquals(LoginActivity.class, waitNext().getClass());
		assertTrue(home.isFinishing());
		// Logging out clears every key in the auto-login preferences.
		assertTrue(home.getSharedPreferences("autologin", 0).getAll().isEmpty());
	}

	@Test
	public void ownAndMemberProfiles() {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		tab(home, "mine");
		UserMessage own = tap(home, R.id.user_message, UserMessage.class);
		assertEquals("个人信息\nzhangwei\n学习中心\n华南教师研修网\n院系\n数学教研组\n邮箱\nzhangwei@example.com\n电话\n13800138001\n",
				texts(own));
		// Your own profile has no reply button.
		assertEquals(View.GONE, own.findViewById(R.id.user_reply).getVisibility());

		// 我的班级里点李娜：她的资料，回复打开与她的对话
		UserClass mates = tap(home, R.id.user_class_name, UserClass.class);
		ListView lv = (ListView) mates.findViewById(R.id.user_class_listview);
		waitFor(() -> texts(mates).contains("李娜"));
		for (int i = 0; i < lv.getCount(); i++) {
			// Matches on the adapter item's fullname rather than row text and clicks every
			// matching position.
			if ("李娜".equals(((cn.com.galvovex.moodle.entities.User) lv.getItemAtPosition(i)).fullname)) {
				shadowOf(lv).performItemClick(i);
			}
		}
		UserMessage lina = (UserMessage) waitNext();
		assertTrue(texts(lina).startsWith("个人信息\n李娜\n"));
		Intent reply = tapIntent(lina, R.id.user_reply);
		assertEquals(SendMessageActivity.class.getName(), reply.getComponent().getClassName());
		// The reply intent carries the member's user id and display name to the message screen.
		assertEquals(3, reply.getIntExtra("userid", 0));
		assertEquals("李娜", reply.getStringExtra("username"));

		// 旧版资料页（按 intent）：自己的显示详情、不能回复；别人的相反
		UserMessage_old self = start(UserMessage_old.class, new Intent().putExtra("id", "2"));
		assertTrue(texts(self).contains("初中数学"));
		assertEquals(View.GONE, self.findViewById(R.id.user_reply).getVisibility());
		UserMessage_old other = start(UserMessage_old.class, new Intent().putExtra("id", "3").putExtra("flag", true));
		assertTrue(texts(other).contains("李娜"));
		// When flag is set, the old profile page hides the name view and shows reply.
		assertEquals(View.GONE, other.findViewById(R.id.name).getVisibility());
		assertEquals(View.VISIBLE, other.findViewById(R.id.user_reply).getVisibility());

		// 没带 id、或库里没有这位用户：无人可回复，两个资料页都不显示回复
		UserMessage none = start(UserMessage.class, new Intent().putExtra("flag", true));
		assertEquals(View.GONE, none.findViewById(R.id.user_reply).getVisibility());
		UserMessage_old unknown = start(UserMessage_old.class, new Intent().putExtra("id", "99").putExtra("flag", true));
		assertEquals(View.GONE, unknown.findViewById(R.id.user_reply).getVisibility());
	}

	private static CustomCalendar shownMonth(Activity a) {
		ViewPager vp = (ViewPager) a.findViewById(R.id.vp_calendar);
		// The pager cycles through three month views, so the current position modulo 3 picks the
		// one on screen.
		return ((CalendarViewAdapter<CustomCalendar>) vp.getAdapter()).getAllItems()[vp.getCurrentItem() % 3];
	}

	/** 点月历上某一天的格子 */
	private static void tapDay(Activity a, Calendar day) {
		CustomCalendar cal = shownMonth(a);
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK is 1 for Sunday, so the first day's weekday minus 1 is the number of blank
		// cells before it. Adding day-of-month minus 1 gives the cell index; for a month starting
		// on Wednesday (4), day 10 gives 3 + 9 = 12.
		int index = first.get(Calendar.DAY_OF_WEEK) - 1 + day.get(Calendar.DAY_OF_MONTH) - 1;
		float w = cal.getWidth() / 7f, h = cal.getHeight() / 7f;
		// The view is split into a 7 by 7 grid; +1.5 skips the top row and aims at the cell's
		// centre, so index 12 lands in column 5, y = 2.5 row heights.
		tapPoint(cal, w * (index % 7 + 0.5f), h * (index / 7 + 1.5f));
	}

	@Test
	public void calendarByDayAndMonth() {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		tab(home, "mine");
		UserCalendar cal = tap(home, R.id.user_calendar, UserCalendar.class);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The expected text is built from the device's current date, so this test follows the real
		// clock.
		String today = day.format(new Date());
		// 数据到达后列出今天的事项（课程32今天14点的教研活动，时长2小时）
		waitFor(() -> texts(cal).contains("教研活动：公开课观摩(截止时间:" + today + ")"));
		Calendar now = Calendar.getInstance();
		TextView month = (TextView) cal.findViewById(R.id.tvCurrentMonth);
		// The month label is the year, 年, the unpadded month number, then 月; Calendar months start
		// at 0, hence the +1.
		assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月", month.getText().toString());

		// 翻到35天后的班会课展示，再翻回三天前自己的备课
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DAY_OF_MONTH, 35);
		// The next-month button is clicked until the label shows the target month, so that day's
		// cell is in the grid.
		showMonth(cal, later);
		tapDay(cal, later);
		assertTrue(texts(cal), texts(cal).contains(day.format(later.getTime()) + "\n班会课展示"));
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DAY_OF_MONTH, -3);
		showMonth(cal, before);
		tapDay(cal, before);
		assertTrue(texts(cal), texts(cal).contains(day.format(before.getTime()) + "\n个人备课"));
	}

	/** 令牌被拒、本地没有事项：说请求失败，点日子照常列出（没有事项） */
	@Test
	public void calendarWithARefusedToken() {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		waitFor(() -> texts(home).contains("初中数学教学设计"));
		// The token is spoiled only after the course list has loaded, so just the calendar request
		// is refused.
		MoodleApplication.token = "expired";
		tab(home, "mine");
		UserCalendar cal = tap(home, R.id.user_calendar, UserCalendar.class);
		waitFor(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DAY_OF_MONTH, -3);
		showMonth(cal, before);
		tapDay(cal, before);
		// Tapping a day still works offline and reports that it has no events.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(before.getTime()) + ":无事项", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) cal.findViewById(R.id.calendar_id)).getCount());
	}

	/** 点上月、下月按钮直到显示这一天的月份 */
	private static void showMonth(Activity a, Calendar c) {
		TextView month = (TextView) a.findViewById(R.id.tvCurrentMonth);
		// Months are compared as year*12 + month; for example, month 3 of year Y becomes Y*12 + 3,
		// so adjacent months differ by 1, even across a year end.
		int want = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) + 1;
		while (true) {
			// Splitting the label on 年 or 月 leaves the year and the month number as the first two
			// parts.
			String[] ym = month.getText().toString().split("[年月]");
			int shown = Integer.parseInt(ym[0]) * 12 + Integer.parseInt(ym[1]);
			if (shown == want) {
				break;
			}
			a.findViewById(shown < want ? R.id.btnNextMonth : R.id.btnPreMonth).performClick();
			// Waits for the clicked month to be drawn before the label is read again.
			settle(400);
		}
	}

	@Test
	public void myGradesOpenTheDetail() {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		// 明细页的课程名取自本地库：等课程表取来（课程页列出）再去
		waitFor(() -> texts(home).contains("初中数学教学设计"));
		tab(home, "mine");
		UserGrade grades = tap(home, R.id.user_grades, UserGrade.class);
		waitFor(() -> texts(grades).contains("班级管理实务\n成绩 : 88.0\n明细\n"));
		assertTrue(texts(grades).contains("初中数学教学设计\n成绩 : -\n"));
		ListView lv = (ListView) grades.findViewById(R.id.grade_listview);
		View row = null;
		// If several rows start with the course name, the last one is used.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (texts(lv.getChildAt(i)).startsWith("班级管理实务")) {
				row = lv.getChildAt(i);
			}
		}
		row.findViewById(R.id.mingxi).performClick();
		GradeActivity detail = (GradeActivity) waitNext();
		// The detail screen is opened for the logged-in user's own id.
		assertEquals(2, detail.getIntent().getIntExtra("userid", 0));
		// 本人这门课的成绩表
		waitFor(() -> texts(detail).contains("班会设计方案"));
		assertTrue(texts(detail), texts(detail).contains("班级管理实务"));
		assertTrue(texts(detail), texts(detail).contains("88.00"));
	}

	/** 张伟看过成绩后，李娜在这台手机上用手机号登录（本地数据留着）：她的成绩页只列她的课程和成绩 */
	@Test
	public void gradesOfTheNextTeacherOnThisPhone() {
		Activity his = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		tab(his, "mine");
		UserGrade hisGrades = tap(his, R.id.user_grades, UserGrade.class);
		waitFor(() -> texts(hisGrades).contains("班级管理实务\n成绩 : 88.0\n"));

		// A fresh login page is started on the same device, so the data stored for the first
		// teacher stays in place.
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitFor(() -> login.findViewById(R.id.layout_login).isClickable());
		login.findViewById(R.id.tel_login).performClick();
		Activity tel = waitNext();
		((EditText) tel.findViewById(R.id.tel_num)).setText("13800138002");
		tel.findViewById(R.id.getcode).performClick();
		// The code comes from the test server, which records the last SMS code sent to each
		// number.
		waitFor(() -> server.lastSmsCode("13800138002") != null);
		((EditText) tel.findViewById(R.id.code)).setText(server.lastSmsCode("13800138002"));
		// The code is confirmed first, then the phone-number login is submitted.
		tel.findViewById(R.id.setcode).performClick();
		tel.findViewById(R.id.tel_code_login).performClick();
		Activity hers = waitNext();
		tab(hers, "mine");
		UserGrade grades = tap(hers, R.id.user_grades, UserGrade.class);
		waitFor(() -> texts(grades).contains("班级管理实务\n成绩 : -\n"));
		// The previous teacher's grade for the same course must not leak into this list.
		assertFalse(texts(grades).contains("88.0"));
	}

	@Test
	public void headTeacherGradesOfHerMoodleAccount() {
		// 班主任的成绩按她的 Moodle id 取；这门课不在本地课程表里，明细照样打开
		Activity home = home(0, R.id.class_teacher, "chenjing", "chen123");
		tab(home, "mine");
		UserGrade grades = tap(home, R.id.user_grades, UserGrade.class);
		waitFor(() -> texts(grades).contains("信息技术与学科融合\n成绩 : 93.0\n"));
		ListView lv = (ListView) grades.findViewById(R.id.grade_listview);
		// The first row is this teacher's only listed course, which is not in the local course
		// table.
		lv.getChildAt(0).findViewById(R.id.mingxi).performClick();
		GradeActivity detail = (GradeActivity) waitNext();
		waitFor(() -> texts(detail).contains("融合案例设计"));
		assertTrue(texts(detail), texts(detail).contains("93.00"));
	}
}
