package cn.com.galvovex.moodle;

import android.app.Activity;
import android.support.v4.app.FragmentTabHost;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest extends AppTestBase {

	@Before
	public void log() {
		ShadowLog.stream = System.out;
	}

	private static void shot(Activity a, String name) throws Exception {
		AppStart.screenshot(a, new File("/tmp/i7/" + name + ".png"));
		System.out.println("=== " + name + " " + a.getClass().getSimpleName() + "\n" + texts(a));
	}

	private Activity open(Activity home, int id, String name) throws Exception {
		home.findViewById(id).performClick();
		Activity a = waitNext();
		settle(3000);
		shot(a, name);
		return a;
	}

	private void mine(String role, Activity home) throws Exception {
		FragmentTabHost th = (FragmentTabHost) home.findViewById(R.id.tabhost);
		th.setCurrentTabByTag("mine");
		settle(1000);
		open(home, R.id.user_message, role + "-usermessage");
		open(home, R.id.user_class_name, role + "-userclass");
		open(home, R.id.user_text, role + "-userrecard");
		open(home, R.id.user_calendar, role + "-usercalendar");
		Activity g = open(home, R.id.user_grades, role + "-usergrade");
		android.widget.ListView lv = (android.widget.ListView) g.findViewById(R.id.grade_listview);
		if (lv.getChildCount() > 0) {
			lv.getChildAt(0).findViewById(R.id.mingxi).performClick();
			Activity ga = waitNext();
			settle(3000);
			shot(ga, role + "-gradeactivity");
		}
		open(home, R.id.mine_setting, role + "-setting");
		open(home, R.id.setting_about_us, role + "-about");
	}

	@Test
	public void explore2() throws Exception {
		Activity home = login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		settle(2000);
		mine("r2", home);
	}

	@Test
	public void explore3() throws Exception {
		Activity home = login(0, R.id.class_teacher, "chenjing", "chen123");
		settle(2000);
		mine("r3", home);
	}

	@Test
	public void explore1() throws Exception {
		Activity home = login(1, R.id.compere_teacher, "huangmin", "huang123");
		settle(2000);
		mine("r1", home);
	}
}
