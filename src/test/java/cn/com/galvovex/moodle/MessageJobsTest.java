package cn.com.galvovex.moodle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvovex.moodle.view.XCustomListView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageJobsTest extends AppTestBase {

	@Test
	public void explore24() throws Exception {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		settle(2000);
		System.out.println("== messages\n" + texts(home));
		AppStart.screenshot(home, new File("/tmp/i10/j24-news.png"));
		XCustomListView lv = (XCustomListView) home.findViewById(R.id.pulltorefresh);
		System.out.println("count " + lv.getCount());
		shadowOf((ListView) lv).performItemClick(1);
		Activity chat = waitNext();
		settle(1000);
		System.out.println("== chat " + chat.getClass() + "\n" + texts(chat));
		((EditText) chat.findViewById(R.id.messageContent)).setText("好的，周五截止。");
		chat.findViewById(R.id.sendMessage).performClick();
		settle(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		System.out.println("== chat after\n" + texts(chat));
		AppStart.screenshot(chat, new File("/tmp/i10/j25-chat.png"));
		home.findViewById(R.id.rb_notification).performClick();
		settle(2000);
		System.out.println("== notices\n" + texts(home));
		AppStart.screenshot(home, new File("/tmp/i10/j26-notices.png"));
		home.findViewById(R.id.iv_add).performClick();
		settle(300);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("== pop\n" + texts(pop.getContentView()));
		pop.getContentView().findViewById(R.id.ll_teach_act).performClick();
		Activity teach = waitNext();
		settle(500);
		System.out.println("== teach " + teach.getClass() + "\n" + texts(teach));
		AppStart.screenshot(teach, new File("/tmp/i10/j27-teach.png"));
	}

	static void pull(XCustomListView lv) {
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 400; y += 50) {
			lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	static void longPress(ListView lv, int position) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
	}

	@Test
	public void explore26() throws Exception {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		settle(1000);
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		XCustomListView lv = (XCustomListView) home.findViewById(R.id.xl_list);
		System.out.println("count " + lv.getCount());
		longPress(lv, 1);
		settle(300);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("== dialog\n" + texts(d.getWindow().getDecorView()));
		d.findViewById(R.id.btn_pos).performClick();
		settle(1500);
		System.out.println("== after delete\n" + texts(home) + " count " + lv.getCount());
		home.findViewById(R.id.ctv_homework_notifa).performClick();
		settle(1500);
		System.out.println("== homework\n" + texts(home));
		AppStart.screenshot(home, new File("/tmp/i10/j26-hw.png"));
		XCustomListView hw = (XCustomListView) home.findViewById(R.id.xl_list);
		pull(hw);
		settle(1500);
		System.out.println("== hw after pull\n" + texts(home));
		home.findViewById(R.id.tv_teach_action).performClick();
		settle(1500);
		System.out.println("== teach again\n" + texts(home));
	}

	@Test
	public void explore28() throws Exception {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		settle(2000);
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		settle(1000);
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		home.findViewById(R.id.iv_add).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.ll_hw_noti).performClick();
		Activity hw = waitNext();
		settle(1500);
		System.out.println("== hw " + texts(hw));
		AppStart.screenshot(hw, new File("/tmp/i10/j28-hw.png"));
		ListView lv = (ListView) hw.findViewById(R.id.xl_list);
		shadowOf(lv).performItemClick(1);
		Activity mem = waitNext();
		settle(2000);
		System.out.println("== members " + texts(mem));
		mem.findViewById(R.id.tv_all_choice).performClick();
		settle(200);
		AppStart.screenshot(mem, new File("/tmp/i10/j28-members.png"));
		mem.findViewById(R.id.tv_send).performClick();
		settle(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + mem.isFinishing());
		home.findViewById(R.id.rb_news).performClick();
		settle(500);
		home.findViewById(R.id.rb_notification).performClick();
		settle(500);
		home.findViewById(R.id.ctv_homework_notifa).performClick();
		settle(1500);
		System.out.println("== hw list\n" + texts(home));
	}

	@Test
	public void explore29() throws Exception {
		Activity home = login(0, R.id.class_teacher, "chenjing", "chen123");
		settle(3000);
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		settle(1500);
		System.out.println("== news3\n" + texts(home));
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		System.out.println("== notices3\n" + texts(home));
		AppStart.screenshot(home, new File("/tmp/i10/j29-notices.png"));
		home.findViewById(R.id.iv_add).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("== pop\n" + texts(pop.getContentView()));
		pop.getContentView().findViewById(R.id.ll_teach_act).performClick();
		Activity cls = waitNext();
		settle(1500);
		System.out.println("== class " + texts(cls));
		AppStart.screenshot(cls, new File("/tmp/i10/j29-class.png"));
		((EditText) cls.findViewById(R.id.et_message)).setText("下周一升旗仪式，请穿校服。");
		cls.findViewById(R.id.tv_send).performClick();
		settle(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + cls.isFinishing());
		home.findViewById(R.id.iv_add).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.ll_hw_noti).performClick();
		Activity hw = waitNext();
		settle(1500);
		System.out.println("== hw3 " + texts(hw));
		AppStart.screenshot(hw, new File("/tmp/i10/j29-hw.png"));
		ListView lv = (ListView) hw.findViewById(R.id.xl_list);
		lv.getChildAt(2).findViewById(R.id.iv_choice).performClick();
		((EditText) hw.findViewById(R.id.et_message)).setText("周末完成英语作文。");
		hw.findViewById(R.id.tv_send).performClick();
		settle(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + hw.isFinishing());
		home.findViewById(R.id.rb_news).performClick();
		settle(500);
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		System.out.println("== class list\n" + texts(home));
		XCustomListView cl = (XCustomListView) home.findViewById(R.id.xl_list);
		longPress(cl, 1);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		settle(1500);
		System.out.println("== class list after del\n" + texts(home));
		home.findViewById(R.id.ctv_homework_notifa).performClick();
		settle(1500);
		System.out.println("== hw list\n" + texts(home));
		home.findViewById(R.id.rb_news).performClick();
		settle(500);
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		System.out.println("== class list again\n" + texts(home));
	}

	@Test
	public void explore30() throws Exception {
		Activity home = login(0, R.id.class_teacher, "chenjing", "chen123");
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("class");
		XCustomListView lv = (XCustomListView) home.findViewById(R.id.listView_my_class);
		waitFor(() -> lv.getCount() > 2);
		shadowOf((ListView) lv).performItemClick(1);
		Activity detail = waitNext();
		ListView roster = detail.findViewById(R.id.listView_class_detail);
		waitFor(() -> roster.getCount() > 2);
		settle(500);
		for (int visit = 0; visit < 2; visit++) {
			shadowOf(roster).performItemClick(3);
			Activity student = waitNext();
			settle(1500);
			System.out.println("== student visit " + visit + "\n" + texts(student));
			AppStart.screenshot(student, new File("/tmp/i10/j30-student" + visit + ".png"));
			if (visit == 1) {
				student.findViewById(R.id.textView_sendMessage).performClick();
				Activity chat = waitNext();
				settle(500);
				System.out.println("== chat " + chat.getIntent().getExtras() + "\n" + texts(chat));
				((EditText) chat.findViewById(R.id.messageContent)).setText("周强同学，请来办公室。");
				chat.findViewById(R.id.sendMessage).performClick();
				settle(1500);
				System.out.println("toast " + ShadowToast.getTextOfLatestToast() + "\n" + texts(chat));
				for (String[] w : server.weichatSent()) System.out.println("weichat " + w[0] + " | " + w[1]);
			}
			student.finish();
		}
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		settle(1500);
		System.out.println("== list3\n" + texts(home));
		detail.findViewById(R.id.textView_send_message).performClick();
		Activity group = waitNext();
		settle(1000);
		System.out.println("== group\n" + texts(group));
		group.findViewById(R.id.button_select_all).performClick();
		((EditText) group.findViewById(R.id.editText_message)).setText("明天春游，八点集合。");
		group.findViewById(R.id.button_send_message).performClick();
		settle(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + group.isFinishing());
		for (String[] w : server.weichatSent()) System.out.println("weichat " + w[0] + " | " + w[1]);
		Activity cls = start(ClassActionActivity.class, new android.content.Intent());
		settle(1500);
		System.out.println("== classaction\n" + texts(cls));
		AppStart.screenshot(cls, new File("/tmp/i10/j29-classaction.png"));
		cls.findViewById(R.id.ll_course_choice).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		shadowOf((ListView) pop.getContentView().findViewById(R.id.window_listview)).performItemClick(1);
		settle(1500);
		((EditText) cls.findViewById(R.id.et_message)).setText("二班周三大扫除。");
		cls.findViewById(R.id.tv_send).performClick();
		settle(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + "\n" + texts(cls));
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		System.out.println("== notices\n" + texts(home));
		for (int u = 11; u <= 16; u++) System.out.println("to " + u + " " + server.messagesTo(1, u));
	}

	@Test
	public void explore25() throws Exception {
		Activity home = login(1, R.id.compere_teacher, "huangmin", "huang123");
		XCustomListView courses = (XCustomListView) home.findViewById(R.id.course_list);
		pull(courses);
		waitFor(() -> courses.getAdapter().getCount() == 4);
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		settle(1500);
		XCustomListView lv = (XCustomListView) home.findViewById(R.id.pulltorefresh);
		shadowOf((ListView) lv).performItemClick(1);
		Activity chat = waitNext();
		settle(500);
		((EditText) chat.findViewById(R.id.messageContent)).setText("收到，谢谢。");
		chat.findViewById(R.id.sendMessage).performClick();
		settle(1500);
		System.out.println("== chat\n" + texts(chat));
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		System.out.println("== notices1\n" + texts(home));
		home.findViewById(R.id.iv_add).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.ll_teach_act).performClick();
		Activity teach = waitNext();
		teach.findViewById(R.id.ll_course_choice).performClick();
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		System.out.println("== courses\n" + texts(pop.getContentView()));
		shadowOf((ListView) pop.getContentView().findViewById(R.id.window_listview)).performItemClick(1);
		((EditText) teach.findViewById(R.id.et_message)).setText("下周二公开课。");
		teach.findViewById(R.id.tv_send).performClick();
		settle(1500);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast() + " finishing " + teach.isFinishing());
		home.findViewById(R.id.rb_news).performClick();
		settle(300);
		home.findViewById(R.id.rb_notification).performClick();
		settle(1500);
		System.out.println("== notices1 after\n" + texts(home));
		Activity other = login(1, R.id.compere_teacher, "chanwai", "stu123");
		System.out.println("other " + other.getClass());
		if (other instanceof InformationActivity) return;
		((FragmentTabHost) other.findViewById(R.id.tabhost)).setCurrentTabByTag("message");
		settle(1500);
		System.out.println("== receiver\n" + texts(other));
	}
}
