/*
 * Drives the app's forum, thread, reply, member and grade screens under Robolectric, using the
 * login, wait and text helpers inherited from AppTestBase. openCourse logs in and opens a course,
 * openForum and openMembers step from that course into child screens, and row and tapRow find list
 * rows by their visible text. Screens started for a result do not get their result back
 * automatically, so tests peek the request intent and hand the result back with receiveResult.
 * Refused-token tests set the shared MoodleApplication.token to "expired" and later put the saved
 * token back.
 */
package cn.com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvovex.moodle.activity.UserMessage;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.fragment.CourseAllFragment;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.view.RoundProgressBar;

/** 讨论区话题、话题回复、课程成员、成绩明细。 */
public class ForumJobsTest extends AppTestBase {

	/** 以辅助教师张伟登录，在课程列表点第row行（1起），返回打开的课程页。 */
	private static CourseActivity openCourse(int row) {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("course");
		// The view variable is effectively final, so the lambda below can keep polling the same
		// list.
		ListView courses = (ListView) home.findViewById(R.id.support_lv);
		// Header and footer views are taken out of the count, so the wait ends only once real
		// course rows reach the 1-based row asked for, not while just the wrapper views exist.
		waitFor(() -> courses.getAdapter() != null
				&& courses.getAdapter().getCount() - courses.getHeaderViewsCount() - courses.getFooterViewsCount() >= row);
		shadowOf(courses).performItemClick(row);
		// The cast throws if the click opened any screen other than a course page.
		return (CourseActivity) waitNext();
	}

	/** 课程页“讨论”页：点开第一章，再点其中的讨论区。 */
	private static TalkActivity openForum(CourseActivity course) {
		// Stays null if no CourseAllFragment is attached, and the click below then throws; if
		// several match, the last one wins.
		ExpandableListView list = null;
		for (Fragment f : course.getSupportFragmentManager().getFragments()) {
			if (f instanceof CourseAllFragment) {
				list = (ExpandableListView) f.getView().findViewById(R.id.course_item_list);
			}
		}
		// Position 0 is the first chapter's group row, which this click expands; only after that
		// does position 1 exist as its first child, the forum entry.
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		TalkActivity talk = (TalkActivity) waitNext();
		ListView topics = (ListView) talk.findViewById(R.id.talk_listview);
		// The adapter also counts the pull header and the footer (an empty forum reports 2), so
		// more than 2 means at least one topic row has loaded.
		waitFor(() -> topics.getAdapter().getCount() > 2);
		return talk;
	}

	/** 课程页点人数，等成员列表出来。 */
	private static MemberActivity openMembers(CourseActivity course) {
		course.findViewById(R.id.textView_people_number).performClick();
		MemberActivity members = (MemberActivity) waitNext();
		// Counting the wrapped adapter leaves out the header and footer, so any count above zero
		// means at least one member has arrived.
		waitFor(() -> adapter(members).getCount() > 0);
		return members;
	}

	/**
	 * Unwraps the HeaderViewListAdapter so getCount and getItem see only member entries; the cast
	 * throws if the list adapter is not wrapped.
	 */
	private static ListAdapter adapter(MemberActivity members) {
		return ((HeaderViewListAdapter) ((ListView) members.findViewById(R.id.member_act_listview)).getAdapter())
				.getWrappedAdapter();
	}

	/** 列表里显示着text的那一行。 */
	private static View row(ListView list, String text) {
		// Only rows laid out on screen are searched, so a row scrolled out of view is not found;
		// the first row whose text contains the match wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in\n" + texts(list));
	}

	private static void tapRow(ListView list, String text) {
		// getPositionForView turns the child view into an adapter position that counts header
		// views, which is what performItemClick expects.
		shadowOf(list).performItemClick(list.getPositionForView(row(list, text)));
	}

	/** 手指在列表顶部往下拉再松开（下拉刷新）。 */
	private static void pull(ListView list) {
		// Every event shares time t; the touch handling only sees the y coordinates.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves go from y 30 to 450 in steps of 20 (22 moves), so the drag grows step by step to
		// 440 px below the 10 px press point before release.
		for (int y = 30; y <= 450; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses, and throws
		// NoSuchFieldException if the name is missing.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * setText fires the field's text watchers, which is how the thread's send button becomes
	 * enabled in the tests.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void j20ForumListsDiscussionsAndAddedTopicShowsOnReturn() {
		TalkActivity talk = openForum(openCourse(1));
		String shown = texts(talk);
		assertTrue(shown, shown.contains("课程讨论区"));
		// texts joins each visible text with a newline, so subject, reply count and author must
		// appear as adjacent views in this order.
		assertTrue(shown, shown.contains("第一单元学习心得\n(1回复)\n孙丽"));
		assertTrue(shown, shown.contains("如何设计有效的课堂提问？\n(2回复)\n张伟"));

		talk.findViewById(R.id.add_topic).performClick();
		// The request intent is captured before waitNext takes the started screen, so the result
		// can be routed back to the matching request later.
		Intent asked = shadowOf(talk).peekNextStartedActivityForResult().intent;
		Activity add = waitNext();
		assertEquals("课程讨论区", ((TextView) add.findViewById(R.id.add_forum)).getText().toString());
		type(add, R.id.add_subject, "分层作业怎么布置");
		type(add, R.id.add_title, "请分享各自的分层作业设计。");
		add.findViewById(R.id.add_commit).performClick();
		// A successful commit finishes the add screen; the wait ends only then.
		waitFor(add::isFinishing);
		shadowOf(talk).receiveResult(asked, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// The new topic appears with no replies and with the logged-in teacher as author once the
		// result reaches the forum page.
		waitFor(() -> texts(talk).contains("分层作业怎么布置\n(0回复)\n张伟"));

		// 标题和正文各在其位：新话题的帖子里标题是标题，正文是正文
		tapRow((ListView) talk.findViewById(R.id.talk_listview), "分层作业怎么布置");
		Activity thread = waitNext();
		waitFor(() -> texts(thread).contains("请分享各自的分层作业设计。"));
		assertEquals("分层作业怎么布置", ((TextView) thread.findViewById(R.id.reply_name)).getText().toString());
	}

	@Test
	public void j21ThreadShowsPostsTakesAReplyAndReplyActivityAnswersAPost() {
		TalkActivity talk = openForum(openCourse(1));
		tapRow((ListView) talk.findViewById(R.id.talk_listview), "第一单元学习心得");
		Intent asked = shadowOf(talk).peekNextStartedActivityForResult().intent;
		Activity thread = waitNext();
		waitFor(() -> texts(thread).contains("写得很好，继续加油。"));
		String shown = texts(thread);
		assertTrue(shown, shown.contains("第一单元学习心得\n由 孙丽 发表于 "));
		assertTrue(shown, shown.contains("孙丽\n函数概念的引入很关键。"));
		View send = thread.findViewById(R.id.reply_send);
		// Send stays disabled while the reply field is empty.
		assertFalse(send.isEnabled());

		type(thread, R.id.reply_edit, "我来补充一点。");
		assertTrue(send.isEnabled());
		send.performClick();
		waitFor(() -> texts(thread).contains("张伟\n我来补充一点。"));
		assertEquals("消息回复成功", ShadowToast.getTextOfLatestToast());
		// A successful send clears the input field.
		assertEquals("", ((EditText) thread.findViewById(R.id.reply_edit)).getText().toString());
		shadowOf(talk).receiveResult(asked, shadowOf(thread).getResultCode(), shadowOf(thread).getResultIntent());
		// After the result is delivered, the topic's reply count goes up from 1 to 2.
		waitFor(() -> texts(talk).contains("第一单元学习心得\n(2回复)"));

		// 回复某一帖（孙丽的首帖，话题2、帖4）
		Intent post = new Intent().putExtra("subject", "第一单元学习心得")
				.putExtra("message", "函数概念的引入很关键。").putExtra("discussion", 2).putExtra("parent", 4);
		// ReplyActivity is started directly with the post's subject, text, discussion and parent
		// extras instead of through a thread tap.
		ReplyActivity reply = start(ReplyActivity.class, post);
		assertTrue(texts(reply).contains("第一单元学习心得\n函数概念的引入很关键。"));
		type(reply, R.id.reply_subject, "回复：引入");
		type(reply, R.id.reply_message, "可以用生活中的例子引入。");
		reply.findViewById(R.id.reply_replymessage).performClick();
		waitFor(reply::isFinishing);
		assertEquals(15867, shadowOf(reply).getResultCode());
		assertEquals("消息回复成功", ShadowToast.getTextOfLatestToast());
		// The thread does not show the answer by itself; refresh reloads its posts.
		thread.findViewById(R.id.refresh).performClick();
		waitFor(() -> texts(thread).contains("张伟\n可以用生活中的例子引入。"));
	}

	@Test
	public void j22MembersPageOnLoadMoreRowOpensProfileGradeOpensGrades() {
		CourseActivity course = openCourse(4);
		assertTrue(texts(course).contains("教育心理学\n11人"));
		MemberActivity members = openMembers(course);
		ListView list = (ListView) members.findViewById(R.id.member_act_listview);
		// The course has 11 members but the first page holds only 10.
		assertEquals(10, adapter(members).getCount());
		assertEquals("张伟", ((User) adapter(members).getItem(0)).fullname);

		// 滑到底，点“查看更多”
		list.setSelection(list.getCount() - 1);
		settle(300);
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
		// The "load more" tap fetches the second page, which adds the eleventh member.
		waitFor(() -> adapter(members).getCount() == 11);
		assertEquals("韩雨", ((User) adapter(members).getItem(10)).fullname);
		list.setSelection(0);
		settle(300);
		pull(list);
		// A pull-to-refresh reloads only the first page, so the count drops back from 11 to 10.
		waitFor(() -> adapter(members).getCount() == 10);

		tapRow(list, "冯雪");
		Activity profile = waitNext();
		assertTrue(profile instanceof UserMessage);
		assertTrue(texts(profile).contains("冯雪"));
		row(list, "冯雪").findViewById(R.id.grade).performClick();
		// getNextStartedActivity reads the grade screen's intent without waiting for it to start.
		Intent grade = shadowOf(members).getNextStartedActivity();
		assertEquals(GradeActivity.class.getName(), grade.getComponent().getClassName());
		assertEquals(36, grade.getIntExtra("courseId", 0));
		assertEquals(16, grade.getIntExtra("userid", 0));

		members.findViewById(R.id.back_btn).performClick();
		assertTrue(members.isFinishing());
	}

	@Test
	public void j23GradeShowsItemsAndRingWithCourseTotal() throws Exception {
		MemberActivity members = openMembers(openCourse(1));
		row((ListView) members.findViewById(R.id.member_act_listview), "赵磊").findViewById(R.id.grade).performClick();
		Activity grade = waitNext();
		RoundProgressBar ring = (RoundProgressBar) grade.findViewById(R.id.rp_course_progress);
		waitFor(() -> texts(grade).contains("单元测验一"));
		String shown = texts(grade);
		assertTrue(shown, shown.startsWith("初中数学教学设计\n"));
		assertTrue(shown, shown.contains("单元作业一\n得分：85.00\n百分比：85.00 %\n满分：100"));
		assertTrue(shown, shown.contains("单元测验一\n得分：9.00\n百分比：90.00 %\n满分：10"));
		// 总分 94/110，圆环写 94.00，填到 85%
		assertEquals("94.00", field(ring, "grade"));
		// The progress value can change after the screen appears, so this polls it; reflection's
		// checked exceptions are rethrown as AssertionError because the lambda cannot throw them.
		waitFor(() -> {
			try {
				return (Integer) field(ring, "progress") == 85;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void forumWithoutTopicsSaysSoAndUnknownForumClosesWithItsError() {
		// The login stores the token that the directly started forum screens use.
		login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		TalkActivity empty = start(TalkActivity.class, new Intent().putExtra("id", 3).putExtra("title", "答疑区"));
		waitFor(() -> "暂无话题，请点击右上角添加话题".equals(ShadowToast.getTextOfLatestToast()));
		// 只有下拉头和底部，没有话题行
		assertEquals(2, ((ListView) empty.findViewById(R.id.talk_listview)).getAdapter().getCount());
		assertFalse(empty.isFinishing());

		// An id with no matching forum makes the page finish and show the server's error message
		// as a toast.
		TalkActivity unknown = start(TalkActivity.class, new Intent().putExtra("id", 99).putExtra("title", "无"));
		waitFor(unknown::isFinishing);
		assertEquals("Can not find data record in database table forum.", ShadowToast.getTextOfLatestToast());
	}

	/** token失效时，话题页的首次载入、发送、刷新和回复某一帖都得到错误对象：不崩溃，输入和帖子都在。 */
	@Test
	public void threadAndReplyWithARefusedTokenKeepTheScreen() {
		login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		// The valid token is saved so it can be restored between refused attempts.
		String token = MoodleApplication.token;
		Intent topic = new Intent().putExtra("id", 2).putExtra("title", "第一单元学习心得");
		MoodleApplication.token = "expired";
		ReplyMessageActivity first = start(ReplyMessageActivity.class, topic);
		type(first, R.id.reply_edit, "我来补充一点。");
		first.findViewById(R.id.reply_send).performClick();
		// Waits for the refused answers, then checks the screen was not closed by the error.
		waitAnswers();
		assertFalse(first.isFinishing());

		MoodleApplication.token = token;
		ReplyMessageActivity thread = start(ReplyMessageActivity.class, topic);
		waitFor(() -> texts(thread).contains("写得很好，继续加油。"));
		// Posts are loaded with the good token first; the send and refresh below then both get
		// error objects.
		MoodleApplication.token = "expired";
		type(thread, R.id.reply_edit, "我来补充一点。");
		thread.findViewById(R.id.reply_send).performClick();
		thread.findViewById(R.id.refresh).performClick();
		waitAnswers();
		// The typed reply stays in the field after a refused send.
		assertEquals("我来补充一点。", ((EditText) thread.findViewById(R.id.reply_edit)).getText().toString());
		assertTrue(texts(thread).contains("第一单元学习心得\n由 孙丽 发表于 "));

		ReplyActivity reply = start(ReplyActivity.class, new Intent().putExtra("discussion", 2).putExtra("parent", 4));
		type(reply, R.id.reply_subject, "回复：引入");
		type(reply, R.id.reply_message, "可以用生活中的例子引入。");
		reply.findViewById(R.id.reply_replymessage).performClick();
		waitAnswers();
		assertFalse(reply.isFinishing());
	}

	@Test
	public void emptyTopicOrReplyFieldsAreRefused() {
		// No login is needed; empty fields are rejected before any request is made.
		Intent forum = new Intent().putExtra("forumid", 1).putExtra("forumname", "课程讨论区");
		AddTopicActivity add = start(AddTopicActivity.class, forum);
		type(add, R.id.add_subject, "只有标题");
		add.findViewById(R.id.add_commit).performClick();
		assertEquals("请填写标题或正文", ShadowToast.getTextOfLatestToast());
		type(add, R.id.add_subject, "");
		type(add, R.id.add_title, "只有正文");
		add.findViewById(R.id.add_commit).performClick();
		// A count of 2 shows the body-only attempt was also refused with its own toast.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(add.isFinishing());

		ReplyActivity reply = start(ReplyActivity.class, new Intent().putExtra("discussion", 2).putExtra("parent", 4));
		type(reply, R.id.reply_message, "没有标题");
		reply.findViewById(R.id.reply_replymessage).performClick();
		// A reply with a message but no subject is refused and its screen stays open.
		assertEquals("填写消息", ShadowToast.getTextOfLatestToast());
		assertFalse(reply.isFinishing());
	}

	/** 令牌失效时成员页关掉“正在加载”，之后仍可下拉重试；令牌恢复后下拉取回成员。 */
	@Test
	public void refusedTokenEndsTheMembersLoadAndAPullTriesAgain() {
		CourseActivity course = openCourse(1);
		String token = MoodleApplication.token;
		MoodleApplication.token = "expired";
		course.findViewById(R.id.textView_people_number).performClick();
		MemberActivity members = (MemberActivity) waitNext();
		ListView list = (ListView) members.findViewById(R.id.member_act_listview);
		// The wait ends once the loading dialog closes after the refused request.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		pull(list);
		settle(500);
		MoodleApplication.token = token;
		// With the token back, a second pull loads all 6 members of the first course.
		pull(list);
		waitFor(() -> adapter(members).getCount() == 6);
	}

	/** 另一门课的成员页带来成员的新资料：李娜刚在别处登录，再看第一门课的成员（取自缓存）也是“刚刚”。 */
	@Test
	public void membersFetchedForAnotherCourseUpdateTheStoredOnes() throws Exception {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("course");
		ListView courses = (ListView) home.findViewById(R.id.support_lv);
		// More than 4 rows means rows 1 and 3 used below are both present.
		waitFor(() -> courses.getAdapter() != null && courses.getAdapter().getCount() > 4);
		assertTrue(linaAmongMembers(courses, 1).contains("5小时前"));
		// Opening the login URL directly logs another user in on the test server, which changes
		// that member's last-access time.
		new URL(Constant.LOGIN_URL + "?username=lina&password=li123&service=moodle_mobile_app").openStream().close();
		// Course 3's member page fetches fresh member data, including the new last-access time.
		assertTrue(linaAmongMembers(courses, 3).contains("刚刚"));
		// Course 1 is opened again; its member row now shows the updated time too, so the stored
		// member records were changed by course 3's fetch.
		assertTrue(linaAmongMembers(courses, 1).contains("刚刚"));
	}

	/** 点课程列表第row行，打开成员页，返回李娜那一行的文字。 */
	private static String linaAmongMembers(ListView courses, int row) {
		shadowOf(courses).performItemClick(row);
		CourseActivity course = (CourseActivity) waitNext();
		MemberActivity members = openMembers(course);
		settle(300);
		String shown = texts(row((ListView) members.findViewById(R.id.member_act_listview), "李娜"));
		// Both screens are finished so the next call starts again from the home course list.
		members.finish();
		course.finish();
		return shown;
	}

	@Test
	public void membersOpenedAgainAreAllTakenFromTheCache() {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("course");
		ListView courses = (ListView) home.findViewById(R.id.support_lv);
		waitFor(() -> courses.getAdapter() != null && courses.getAdapter().getCount() > 4);
		// 初中数学教学设计，再两次班级管理实务（李娜、张伟、周强、吴婷、郑凯）
		MemberActivity members = null;
		// Course row 1, then row 3 twice; the second visit to row 3 is the one checked.
		for (int row : new int[] { 1, 3, 3 }) {
			shadowOf(courses).performItemClick(row);
			CourseActivity course = (CourseActivity) waitNext();
			members = openMembers(course);
			members.finish();
			course.finish();
		}
		// The last page opened shows that course's 5 members, first in the expected order.
		assertEquals(5, adapter(members).getCount());
		assertEquals("李娜", ((User) adapter(members).getItem(0)).fullname);
	}
}
