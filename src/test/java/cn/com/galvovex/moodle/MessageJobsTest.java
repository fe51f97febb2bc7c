/*
 * Robolectric tests that drive the message tab, one-to-one chats, sending from a profile, and
 * group sending to chosen students. Each test logs in through the base class and reads screens as
 * their visible text, one line per text view. It then checks what the stub server recorded:
 * messages per recipient, each with a type prefix, and calls to the WeChat gateway. The helpers
 * above the tests are static so NoticeJobsTest can import them. MoodleApplication.token is a
 * static field; tests set it to "expired" to force a refused request and must restore it before
 * the next send. The latest toast, dialog and popup are global Robolectric state, so every check
 * reads whichever one appeared most recently.
 */
package cn.com.galvovex.moodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvovex.moodle.activity.AssistantTeacher;
import cn.com.galvovex.moodle.beans.StudentBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/** 消息页、私信会话、个人资料页发消息、群发。通知见 NoticeJobsTest。 */
public class MessageJobsTest extends AppTestBase {

	// ------------------------------------------------------------------ 小工具（NoticeJobsTest 也用）

	/** 主页切到"消息"标签 */
	static Activity messageTab(Activity home) {
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		// The tab's fragment is attached after the tab switch, so message_layout can still be null
		// here; waiting for it keeps callers from reading an empty page.
		waitFor(() -> home.findViewById(R.id.message_layout) != null);
		return home;
	}

	/** 消息页里子页面（消息列表或通知页）上的全部文字 */
	static String shown(Activity home) {
		View v = home.findViewById(R.id.message_layout);
		// Returns "" rather than failing while the layout is absent, so this can be polled inside
		// waitFor conditions before the page has appeared.
		return v == null ? "" : texts(v);
	}

	/** 在列表顶部下拉再松手，像用户那样触发刷新 */
	static void pull(ListView list) {
		// The gesture starts near the top at y=10, moves down in 30px steps (13 moves: 40, 70, …
		// 400), and releases at 400, a 390px downward drag. All events share one timestamp.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static boolean progressShown() {
		// The latest dialog is null until any dialog is created. isShowing separates an open
		// progress dialog from a dismissed one. Only the most recent dialog is checked, so a newer
		// dialog of another kind hides an older one.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	static PopupWindow popup() {
		// Robolectric keeps the last shown popup on the application shadow even after dismissal,
		// which lets tests assert that it closed.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** 列表中文字为name的那一行 */
	static View row(ListView list, int nameId, String name) {
		// Only children currently laid out are scanned (getChildCount, not the adapter count), so
		// a row scrolled off screen is not found. contentEquals compares the CharSequence without
		// copying it to a String.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(nameId);
			if (tv != null && name.contentEquals(tv.getText())) {
				return list.getChildAt(i);
			}
		}
		// The failure lists every visible text in the list, so a wrong or missing name is easy to
		// spot.
		throw new AssertionError("no row " + name + " in " + texts(list));
	}

	/** 在会话里点"发送"，等到发出（提示"发送成功"、输入框清空） */
	static void send(Activity chat) {
		chat.findViewById(R.id.sendMessage).performClick();
		// Sending is asynchronous; the success toast is the completion signal, and only after it
		// is the cleared input checked.
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", ((EditText) chat.findViewById(R.id.messageContent)).getText().toString());
	}

	/** 班主任登录并等班级列表载入（班级存入本地库） */
	static Activity headTeacherHome() {
		Activity home = login(0, R.id.class_teacher, "chenjing", "chen123");
		ListView classes = (ListView) home.findViewById(R.id.listView_my_class);
		// The second class appearing shows the whole class list has loaded, not just the first
		// row.
		waitFor(() -> texts(classes).contains("高一(2)班"));
		return home;
	}

	/** 班主任在"班级"标签打开高一(1)班的花名册 */
	static Activity roster(Activity home) {
		// Position 1 is the row the roster wait below confirms as 高一(1)班, since 周强 is one of its
		// students.
		shadowOf((ListView) home.findViewById(R.id.listView_my_class)).performItemClick(1);
		Activity detail = waitNext();
		ListView roster = (ListView) detail.findViewById(R.id.listView_class_detail);
		waitFor(() -> texts(roster).contains("周强"));
		return detail;
	}

	// ------------------------------------------------------------------ 各项工作

	/** 消息/通知切换，"+"只在通知页出现，菜单打开教学活动和作业通知。 */
	@Test
	public void messageTabSwitchesAndPlusMenuOpensNoticeScreens() {
		Activity home = messageTab(login(0, R.id.assist_teacher, "zhangwei", "zhang123"));
		// 每行标题是发信人，下面是消息
		waitFor(() -> shown(home).contains("赵磊\n张老师，单元作业一什么时候截止？\n"));
		assertTrue(shown(home).contains("李娜\n明天的教研活动我来准备材料。\n"));
		// On the message subpage the "+" button is hidden; it should only become visible after
		// switching to notifications.
		assertEquals(View.GONE, home.findViewById(R.id.iv_add).getVisibility());

		home.findViewById(R.id.rb_notification).performClick();
		waitFor(() -> shown(home).contains("本周五进行单元测验，请提前复习。"));
		// The notification page begins with its two sub-list labels, ahead of any notice text.
		assertTrue(shown(home).startsWith("教学活动\n作业通知\n"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.iv_add).getVisibility());

		home.findViewById(R.id.iv_add).performClick();
		assertEquals("教学活动\n作业通知\n", texts(popup().getContentView()));
		popup().getContentView().findViewById(R.id.ll_teach_act).performClick();
		// Choosing an entry closes the popup before the new screen starts, so the next "+" click
		// must open it again.
		assertFalse(popup().isShowing());
		assertTrue(waitNext() instanceof TeachActionActivity);
		home.findViewById(R.id.iv_add).performClick();
		popup().getContentView().findViewById(R.id.ll_hw_noti).performClick();
		assertTrue(waitNext() instanceof HomeworkNotificationActivity);

		home.findViewById(R.id.rb_news).performClick();
		waitFor(() -> shown(home).contains("张老师，单元作业一什么时候截止？"));
		assertEquals(View.GONE, home.findViewById(R.id.iv_add).getVisibility());
	}

	/**
	 * 点会话进聊天，每条消息下有时间；被拒收的（只有空格）和token失效时的都留在输入框并有提示；回复进替身、
	 * 出现在会话里，收信人登录后在自己的消息列表里看到。
	 */
	@Test
	public void replyShowsInConversationAndInReceiversList() {
		Activity home = messageTab(login(0, R.id.assist_teacher, "zhangwei", "zhang123"));
		ListView list = (ListView) home.findViewById(R.id.pulltorefresh);
		waitFor(() -> texts(list).contains("赵磊"));
		// The refresh toast is checked right after the gesture with no wait, so it is expected
		// synchronously on release. The list is then awaited again because it reloads.
		pull(list);
		assertEquals("正在刷新数据", ShadowToast.getTextOfLatestToast());
		waitFor(() -> texts(list).contains("赵磊"));
		// Position 1 opens the conversation with 赵磊, whose message was listed first above.
		shadowOf(list).performItemClick(1);
		Activity chat = waitNext();
		assertTrue(chat instanceof SendMessageActivity);
		// The time line under a message may be HH:mm alone, MM-dd HH:mm, or a full year-month-day
		// form. (?s) lets the trailing .* span the remaining lines. The full chat text is the
		// failure message.
		assertTrue(texts(chat), texts(chat).matches("(?s)赵磊\n张老师，单元作业一什么时候截止？\n(\\d\\d\\d\\d-)?(\\d\\d-\\d\\d )?\\d\\d:\\d\\d\n.*"));

		// Whitespace-only content is rejected before any request: the toast differs from the
		// empty-field toast, the spaces stay, and the button stays enabled.
		type(chat, R.id.messageContent, "  ");
		chat.findViewById(R.id.sendMessage).performClick();
		waitFor(() -> "消息内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("  ", ((EditText) chat.findViewById(R.id.messageContent)).getText().toString());
		assertTrue(chat.findViewById(R.id.sendMessage).isEnabled());
		// The real token is saved so it can be put back. With "expired" the stub refuses the send,
		// the app shows 发送失败, and the typed text is kept for a retry.
		String token = MoodleApplication.token;
		MoodleApplication.token = "expired";
		type(chat, R.id.messageContent, "好的，周五截止。");
		chat.findViewById(R.id.sendMessage).performClick();
		waitFor(() -> "发送失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("好的，周五截止。", ((EditText) chat.findViewById(R.id.messageContent)).getText().toString());
		assertTrue(chat.findViewById(R.id.sendMessage).isEnabled());
		// The token must be restored before send(), or the helper's wait for 发送成功 would never
		// succeed.
		MoodleApplication.token = token;

		send(chat);
		assertTrue(texts(chat).contains("好的，周五截止。"));
		// The stub records each message as prefix and text; direct messages carry "0:", while
		// NoticeJobsTest expects "1:" to "3:" for notices. The message goes to user 11.
		assertTrue(server.messagesTo(1, 11).contains("0:好的，周五截止。"));

		// Logging in as the receiver (a second login in the same test) proves the reply reached
		// his own message list, not just the sender's chat view.
		Activity other = messageTab(login(0, R.id.assist_teacher, "zhaolei", "stu123"));
		waitFor(() -> shown(other).contains("好的，周五截止。"));
	}

	/** 资料页第一次从Moodle取、第二次从本地读，两次都显示姓名、邮箱和电话；"发消息"打开会话并发出。 */
	@Test
	public void profileOpenedTwiceThenSendOpensTheChat() {
		login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		AssistantTeacher teachers = start(AssistantTeacher.class, new Intent().putExtra("courseid", 31));
		ListView list = (ListView) teachers.findViewById(R.id.support_teacher_lv);
		waitFor(() -> texts(list).contains("李娜"));
		Activity profile = null;
		// Two visits: the first loads the profile from Moodle, the second from the local copy.
		// Only the first checks the subject line. The second profile stays open for the send step.
		for (int visit = 0; visit < 2; visit++) {
			shadowOf(list).performItemClick(2);
			// p is a fresh local so the lambda below captures a final variable, while profile
			// keeps the last one for use after the loop.
			Activity p = profile = waitNext();
			// 进度框全局只有一个，主页课程表的回复也会关掉它：等资料本身
			waitFor(() -> !progressShown() && texts(p).contains("姓名\n李娜\n"));
			assertTrue(texts(p).contains("邮箱\nlina@example.com\n电话\n13800138002\n"));
			assertEquals("李娜", ((TextView) p.findViewById(R.id.textView_name)).getText().toString());
			if (visit == 0) {
				assertTrue(texts(p).contains("专业\n语文\n"));
				// Finishing the first profile makes the second click open a new screen rather than
				// reuse this one.
				p.finish();
			}
		}

		profile.findViewById(R.id.textView_sendMessage).performClick();
		Activity chat = waitNext();
		assertTrue(chat instanceof SendMessageActivity);
		assertEquals("李娜", ((TextView) chat.findViewById(R.id.sendName)).getText().toString());
		type(chat, R.id.messageContent, "李老师，明天的材料我来打印。");
		send(chat);
		assertTrue(texts(chat).contains("李老师，明天的材料我来打印。"));
		assertTrue(server.messagesTo(1, 3).contains("0:李老师，明天的材料我来打印。"));
	}

	/**
	 * 班主任：从学生资料页发消息，同时经微信网关通知（登录名、[班级-班主任-姓名]前缀）；
	 * 会话随后出现在她的消息列表里（消息按她的Moodle用户id存）。
	 */
	@Test
	public void headTeacherMessageFromProfileGoesToWeChatAndHerList() {
		Activity home = headTeacherHome();
		Activity detail = roster(home);
		// Position 3 in the roster is 周强, as the name check below confirms.
		shadowOf((ListView) detail.findViewById(R.id.listView_class_detail)).performItemClick(3);
		Activity profile = waitNext();
		waitFor(() -> !progressShown());
		assertTrue(texts(profile).contains("姓名\n周强\n"));
		profile.findViewById(R.id.textView_sendMessage).performClick();
		Activity chat = waitNext();
		assertEquals("周强", ((TextView) chat.findViewById(R.id.sendName)).getText().toString());

		type(chat, R.id.messageContent, "周强同学，请来办公室。");
		send(chat);
		assertTrue(texts(chat).contains("周强同学，请来办公室。"));
		// 周强 is user 13; the message is stored as a direct message with the "0:" prefix.
		assertTrue(server.messagesTo(1, 13).contains("0:周强同学，请来办公室。"));
		// 微信通知是另一个请求，可能比消息的回复晚到
		waitFor(() -> server.weichatSent().size() == 1);
		// The gateway gets the student's login name and the text prefixed with class, role and
		// teacher name in brackets.
		assertArrayEquals(new String[] { "zhouqiang", "[高一(1)班-班主任-陈静]周强同学，请来办公室。" },
				server.weichatSent().get(0));

		messageTab(home);
		// 刚发的一条先从本地库列出，孙丽的消息随后从替身取来
		waitFor(() -> shown(home).contains("周强同学，请来办公室。") && shown(home).contains("孙丽\n陈老师，我明天请假一天。\n"));
	}

	/** 群发给选中的学生，每人一条；微信网关收到以"|"分隔的登录名；与学生的会话里有这一条。 */
	@Test
	public void groupMessageReachesEachChosenStudent() {
		Activity detail = roster(headTeacherHome());
		detail.findViewById(R.id.textView_send_message).performClick();
		Activity group = waitNext();
		assertTrue(group instanceof SendGroupMessageActivity);
		ListView rows = (ListView) group.findViewById(R.id.listView_send_message);
		// Three rows is the full class, so the name lookups below cannot miss a row that has not
		// been laid out yet.
		waitFor(() -> rows.getChildCount() == 3);
		row(rows, R.id.textView_name, "赵磊").findViewById(R.id.toggleButon_select).performClick();
		row(rows, R.id.textView_name, "孙丽").findViewById(R.id.toggleButon_select).performClick();
		type(group, R.id.editText_message, "明天春游，八点集合。");
		group.findViewById(R.id.button_send_message).performClick();
		// A successful group send closes the screen. The success toast is read only after that.
		waitFor(group::isFinishing);
		assertEquals("消息发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server.messagesTo(1, 11).contains("0:明天春游，八点集合。"));
		assertTrue(server.messagesTo(1, 12).contains("0:明天春游，八点集合。"));
		// 周强 (user 13) was not selected, so he must not receive it; 11 and 12 each get their own
		// copy.
		assertFalse(server.messagesTo(1, 13).contains("0:明天春游，八点集合。"));
		waitFor(() -> server.weichatSent().size() == 1);
		// The two chosen login names are joined by "|" in one gateway call, not sent as one call
		// per student.
		assertArrayEquals(new String[] { "zhaolei|sunli", "[高一(1)班-班主任-陈静]明天春游，八点集合。" },
				server.weichatSent().get(0));

		// Reopens 赵磊 (roster position 1) to check that the group message also shows up in his
		// one-to-one chat.
		shadowOf((ListView) detail.findViewById(R.id.listView_class_detail)).performItemClick(1);
		Activity profile = waitNext();
		waitFor(() -> !progressShown());
		assertTrue(texts(profile).contains("姓名\n赵磊\n"));
		profile.findViewById(R.id.textView_sendMessage).performClick();
		Activity chat = waitNext();
		// A fixed pause lets the chat load its history before asserting; the chat's full text is
		// the failure message.
		settle(300);
		assertTrue(texts(chat), texts(chat).contains("明天春游，八点集合。"));
	}

	/** 空消息不发；群发时没选学生、没写内容也不发，各有提示。 */
	@Test
	public void emptyMessageOrNoRecipientIsNotSent() {
		// Opens a chat directly from intent extras (user id, index and display name) without going
		// through any list.
		SendMessageActivity chat = start(SendMessageActivity.class,
				new Intent().putExtra("userid", 11).putExtra("index", 2).putExtra("username", "赵磊"));
		chat.findViewById(R.id.sendMessage).performClick();
		// Pressing send with nothing typed gives this toast, which differs from the whitespace
		// case's 消息内容不能为空.
		assertEquals("发送消息不能为空", ShadowToast.getTextOfLatestToast());

		// Gson builds a one-student list. Its copy into an ArrayList is what goes into the intent
		// as the studentList extra.
		List<StudentBean> students = new Gson().fromJson(
				"[{\"id\":11,\"studentid\":11,\"username\":\"zhaolei\",\"name\":\"赵磊\"}]",
				new TypeToken<List<StudentBean>>() {
				}.getType());
		SendGroupMessageActivity group = start(SendGroupMessageActivity.class, new Intent()
				.putExtra("studentList", new ArrayList<StudentBean>(students)).putExtra("className", "高一(1)班"));
		ListView rows = (ListView) group.findViewById(R.id.listView_send_message);
		waitFor(() -> rows.getChildCount() == 1);
		View select = rows.getChildAt(0).findViewById(R.id.toggleButon_select);
		// First case: the student is selected but no text is typed.
		select.performClick();
		group.findViewById(R.id.button_send_message).performClick();
		assertEquals("发送消息内容不能为空", ShadowToast.getTextOfLatestToast());
		// Second case: the same toggle deselects the student and text is typed, so only the
		// missing recipient blocks the send.
		select.performClick();
		type(group, R.id.editText_message, "明天春游。");
		group.findViewById(R.id.button_send_message).performClick();
		assertEquals("请选择要发送信息的学生", ShadowToast.getTextOfLatestToast());
		// After the pause the screen must still be open and the stub must hold no message for user
		// 11 containing the text.
		settle(300);
		assertFalse(group.isFinishing());
		assertFalse(server.messagesTo(1, 11).toString().contains("明天春游"));
	}
}
