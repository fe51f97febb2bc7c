/*
 * Robolectric tests that drive the account screens the way a user would: set text fields, tap
 * views, then wait with waitFor until the expected toast or state shows up. New screens are
 * followed with next and waitNext, which open the activity the app started. Verification codes are
 * taken from the server fixture's last SMS for a number. Results are checked in SharedPreferences,
 * the MoodleApplication statics and the local database. Each test relies on the per-test server
 * and fresh app state that AppTestBase sets up.
 */
package cn.com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvovex.moodle.entities.UserResult;

/** Password login, phone login, profile completion, forgotten password. */
public class AccountJobsTest extends AppTestBase {

	@Test
	public void passwordLoginGoesHome() throws Exception {
		// Site 0 is the first in the list; login returns whichever activity the app starts after
		// the tap.
		Activity home = login(0, R.id.assist_teacher, "lina", "li123");
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(R.id.tabhost);
		assertEquals("course", tabs.getCurrentTabTag());
		tabs.setCurrentTabByTag("mine");
		// Profile data loads asynchronously, so the test waits for the name to show on the mine
		// tab.
		waitFor(() -> texts(home).contains("李娜"));
		// The role is saved under "autologin" as its display label, not as a code.
		assertEquals("辅助教师", RuntimeEnvironment.getApplication().getSharedPreferences("autologin", 0).getString("role", null));
	}

	@Test
	public void passwordLoginSaysWhatIsWrong() {
		LoginActivity login = loginScreen();
		// An empty username is reported first, before the password is checked.
		type(login, R.id.username, "");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, "lina");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// 辅助教师走Moodle token，班主任走后台登录
		type(login, R.id.password, "wrong1");
		login.findViewById(R.id.login).performClick();
		// The two roles produce different error texts, and waitFor matches each one exactly.
		waitFor(() -> "用户名或密码错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
		login.findViewById(R.id.class_teacher).performClick();
		type(login, R.id.username, "chenjing");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// After failed attempts the button is usable again.
		assertTrue(login.findViewById(R.id.login).isClickable());
		// None of the failed attempts started another activity.
		assertNull(next());
	}

	@Test
	public void phoneLoginGoesHome() throws Exception {
		// another teacher logged in on this phone before
		login(0, R.id.assist_teacher, "zhangwei", "zhang123");
		LoginActivity login = loginScreen();
		login.findViewById(R.id.tel_login).performClick();
		Activity tel = next();
		type(tel, R.id.tel_num, "13800138002");
		tel.findViewById(R.id.getcode).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		// The send button is checked right after the toast.
		assertTrue(tel.findViewById(R.id.getcode).isClickable());
		// The code is read from what the server last issued for this number.
		type(tel, R.id.code, server.lastSmsCode("13800138002"));
		tel.findViewById(R.id.setcode).performClick();
		assertEquals("验证成功", ShadowToast.getTextOfLatestToast());
		// 又要了一条验证码：框里的旧码后台不认
		newCode(tel, R.id.getcode);
		// Login is tapped without resubmitting, so the code still in the box is the one refused.
		tel.findViewById(R.id.tel_code_login).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(tel, R.id.code, server.lastSmsCode("13800138002"));
		tel.findViewById(R.id.setcode).performClick();
		tel.findViewById(R.id.tel_code_login).performClick();
		Activity home = waitNext();
		assertTrue(home instanceof HomeActivity);
		// The session belongs to the account bound to the phone number, not to the user who logged
		// in before on this phone.
		assertEquals("3", MoodleApplication.userId);
		assertEquals("lina", MoodleApplication.userName);
		HomeJobsTest.tab(home, "mine");
		// The screen texts are passed as the assertion message so a failure shows what was on
		// screen.
		assertTrue(texts(home), texts(home).startsWith("我的\n李娜\n"));
	}

	@Test
	public void phoneLoginRefusesBadNumberAndCode() {
		loginScreen().findViewById(R.id.tel_login).performClick();
		Activity tel = next();
		// This number fails a local format check; the toast appears at once, so no wait is needed.
		type(tel, R.id.tel_num, "12345678901");
		tel.findViewById(R.id.getcode).performClick();
		assertEquals("手机号格式错误", ShadowToast.getTextOfLatestToast());
		tel.findViewById(R.id.setcode).performClick();
		assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
		type(tel, R.id.tel_num, "13800138002");
		tel.findViewById(R.id.getcode).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		String code = server.lastSmsCode("13800138002");
		// Picks a six-digit code that differs from the real one: if the real one is 000000, it
		// types 111111.
		type(tel, R.id.code, code.equals("000000") ? "111111" : "000000");
		tel.findViewById(R.id.setcode).performClick();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		tel.findViewById(R.id.tel_code_login).performClick();
		// Login stays refused while no correct code has been submitted.
		assertEquals("请先提交正确验证码", ShadowToast.getTextOfLatestToast());
		assertNull(next());

		// 没注册的手机号：后台的话照说
		loginScreen().findViewById(R.id.tel_login).performClick();
		Activity other = next();
		type(other, R.id.tel_num, "13900000000");
		other.findViewById(R.id.getcode).performClick();
		// The server's own message is shown for a number with no account.
		waitFor(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void profileCompletionSavesEmailAndPhoneThenRestartLogsIn() throws Exception {
		// This account's profile still needs completing, so login opens InformationActivity
		// instead of home.
		Activity info = login(0, R.id.assist_teacher, "wangfang", "wang123");
		assertTrue(info instanceof InformationActivity);
		// The texts are joined in screen order, one per line.
		assertTrue(texts(info).contains("王芳\n邮箱\n学习中心\n华南教师研修网\n"));
		type(info, R.id.email, "wangfang@example.com");
		info.findViewById(R.id.last).performClick();
		Activity check = waitNext();
		assertTrue(check instanceof TelCheckActivity);
		// The success toast can arrive after the next screen opens, so it is awaited separately.
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		type(check, R.id.tel_haoma, "13800138004");
		check.findViewById(R.id.tel_getcode).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(check.findViewById(R.id.tel_getcode).isClickable());
		type(check, R.id.tel_code, server.lastSmsCode("13800138004"));
		check.findViewById(R.id.tel_setcode).performClick();
		// Asking again issues a new code, so the one submitted above is refused at confirm.
		newCode(check, R.id.tel_getcode);
		check.findViewById(R.id.tel_code_sure).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(check, R.id.tel_code, server.lastSmsCode("13800138004"));
		check.findViewById(R.id.tel_setcode).performClick();
		check.findViewById(R.id.tel_code_sure).performClick();
		assertTrue(waitNext() instanceof HomeActivity);
		// The local database is checked to confirm that both the email and the phone were saved.
		UserResult me = MoodleApplication.db.findFirst(Selector.from(UserResult.class).where("id", "=", "4"));
		assertEquals("wangfang@example.com", me.email);
		assertEquals("13800138004", me.phone2);

		// After a restart, the saved login goes straight to home as the same user.
		Activity home = StartTest.restart();
		assertTrue(home instanceof HomeActivity);
		assertEquals("4", MoodleApplication.userId);
		assertEquals("1", cn.com.galvovex.moodle.utils.Constant.ID);
	}

	@Test
	public void forgottenPasswordIsReplaced() throws Exception {
		loginScreen().findViewById(R.id.fouget).performClick();
		Activity alter = next();
		type(alter, R.id.tel_nums, "13800138002");
		alter.findViewById(R.id.getpassword).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(alter.findViewById(R.id.getpassword).isClickable());
		type(alter, R.id.code, server.lastSmsCode("13800138002"));
		alter.findViewById(R.id.setcode).performClick();
		type(alter, R.id.newpasswords, "new1");
		alter.findViewById(R.id.tel_code_sure).performClick();
		// The short password is refused by a local check before any request is sent.
		assertEquals("密码过短,重新输入", ShadowToast.getTextOfLatestToast());
		type(alter, R.id.newpasswords, "newpass1");
		newCode(alter, R.id.getpassword);
		alter.findViewById(R.id.tel_code_sure).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code leaves the screen open so the user can retry.
		assertFalse(alter.isFinishing());
		type(alter, R.id.code, server.lastSmsCode("13800138002"));
		alter.findViewById(R.id.setcode).performClick();
		alter.findViewById(R.id.tel_code_sure).performClick();
		// The screen finishes itself once the password has been changed.
		waitFor(() -> alter.isFinishing());
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		LoginActivity login = loginScreen();
		type(login, R.id.username, "lina");
		type(login, R.id.password, "li123");
		login.findViewById(R.id.login).performClick();
		// The old password no longer works, and the next line confirms the new one does.
		waitFor(() -> "用户名或密码错误，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login(0, R.id.assist_teacher, "lina", "newpass1") instanceof HomeActivity);
	}

	/** The login screen once the site list has come. */
	private static LoginActivity loginScreen() {
		// The login area becomes clickable once the site list has arrived; callers rely on that
		// before typing.
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitFor(() -> login.findViewById(R.id.layout_login).isClickable());
		return login;
	}

	/** 再要一条验证码，等它发到 */
	private static void newCode(Activity a, int button) {
		// Clearing toasts keeps waitFor from matching the earlier "code sent" toast.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Sets the text directly, without key events.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
