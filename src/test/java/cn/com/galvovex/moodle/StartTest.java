package cn.com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

/** Start (fresh and with a saved login) and site choice. */
public class StartTest extends AppTestBase {

	@Test
	public void freshStartShowsLogin() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.com.galvovex.moodle");
		Activity splash = start(SplashActivity.class, launcher);
		Activity login = waitNext();
		assertTrue(login instanceof LoginActivity);
		waitFor(() -> texts(login).contains("华南教师研修网"));
		System.out.println(texts(login));
	}

	@Test
	public void savedHostTeacherLoginGoesHomeByToken() {
		login(1, R.id.compere_teacher, "huangmin", "huang123");
		Activity home = restart();
		assertTrue(home instanceof HomeActivity);
		assertEquals("course", ((FragmentTabHost) home.findViewById(R.id.tabhost)).getCurrentTabTag());
		assertEquals("1", MoodleApplication.ROLE);
		assertEquals("主持教师", MoodleApplication.TOROLE);
		assertEquals("core_user_get_users_by_id", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		((FragmentTabHost) home.findViewById(R.id.tabhost)).setCurrentTabByTag("mine");
		waitFor(() -> texts(home).contains("黄敏"));
	}

	@Test
	public void savedHeadTeacherLoginGoesHomeByBackEnd() {
		login(0, R.id.class_teacher, "chenjing", "chen123");
		Activity home = restart();
		assertTrue(home instanceof HomeActivity);
		assertEquals("301", MoodleApplication.userId);
		assertEquals("班主任", MoodleApplication.TOROLE);
		waitFor(() -> texts(home).contains("高一(1)班"));
	}

	@Test
	public void refusedSavedLoginGoesBackToLogin() {
		// 辅助教师（Moodle token）和班主任（后台登录）：保存的密码已不对
		for (Object[] who : new Object[][] { { R.id.assist_teacher, "lina", "li123" }, { R.id.class_teacher, "chenjing", "chen123" } }) {
			login(0, (Integer) who[0], (String) who[1], (String) who[2]);
			RuntimeEnvironment.getApplication().getSharedPreferences("autologin", 0).edit().putString("password", "old123").commit();
			Activity login = restart();
			assertTrue(login instanceof LoginActivity);
			waitFor(() -> who[1].equals(((TextView) login.findViewById(R.id.username)).getText().toString()));
		}
	}

	@Test
	public void siteChoiceSetsSiteVersionAndRoles() {
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitFor(() -> login.findViewById(R.id.layout_login).isClickable());
		login.findViewById(R.id.pull_down).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		waitFor(() -> texts(popup.getContentView()).equals("选择学校\n华南教师研修网\n香港教师研修网\n"));
		// 弹在登录页自己的窗口上
		assertSame(login.getWindow().getDecorView().getWindowToken(),
				((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).token);
		ListView sites = (ListView) popup.getContentView().findViewById(R.id.window_listview);

		shadowOf(sites).performItemClick(1);
		assertFalse(popup.isShowing());
		assertEquals("香港教师研修网", ((TextView) login.findViewById(R.id.moodle)).getText().toString());
		assertEquals(server.baseUrl() + "moodle/2/webservice/rest/server.php", Constant.SITE_INFO_URL);
		assertEquals("2", Constant.ID);
		assertEquals("core_user_get_users_by_id", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		assertRoles(login, true, false, false);
		assertTrue(((RadioButton) login.findViewById(R.id.compere_teacher)).isChecked());

		login.findViewById(R.id.pull_down).performClick();
		shadowOf(sites).performItemClick(0);
		assertEquals("华南教师研修网", ((TextView) login.findViewById(R.id.moodle)).getText().toString());
		assertEquals(server.baseUrl() + "moodle/1/login/token.php", Constant.LOGIN_URL);
		assertEquals("local_founder_core_user_get_users_by_id", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		assertRoles(login, false, true, true);
		assertTrue(((RadioButton) login.findViewById(R.id.assist_teacher)).isChecked());
		// 班主任没有手机号登录
		login.findViewById(R.id.class_teacher).performClick();
		assertEquals(View.GONE, login.findViewById(R.id.tel_login).getVisibility());
	}

	private static void assertRoles(Activity login, boolean host, boolean assist, boolean head) {
		assertEquals(host, login.findViewById(R.id.compere_teacher).isClickable());
		assertEquals(assist, login.findViewById(R.id.assist_teacher).isClickable());
		assertEquals(head, login.findViewById(R.id.class_teacher).isClickable());
	}

	/**
	 * Starts the app again as after a restart: the process's static values back to their first values,
	 * MoodleApplication.onCreate over the kept preferences and database, then the launcher. Returns the
	 * screen that the splash opens.
	 */
	static Activity restart() {
		MoodleApplication.token = null;
		MoodleApplication.userName = null;
		MoodleApplication.userId = null;
		MoodleApplication.moodleUserId = null;
		MoodleApplication.trueName = null;
		MoodleApplication.toName = null;
		MoodleApplication.ROLE = "1";
		MoodleApplication.TOROLE = "主持教师";
		MoodleApplication.verion = 1;
		Constant.resetUrl("", "0");
		Constant.MOODLENAME = null;
		((MoodleApplication) RuntimeEnvironment.getApplication()).onCreate();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.com.galvovex.moodle");
		start(SplashActivity.class, launcher);
		return waitNext();
	}
}
