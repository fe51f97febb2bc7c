package cn.com.galvovex.moodle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import com.lidroid.xutils.HttpUtils;

import cn.com.galvovex.moodle.utils.ThreadManager;
import de.greenrobot.event.EventBus;

import stubs.server.StubServer;

/** Starts the back-end stand-in once and drives the app as a user would: waits, follows started screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
	protected static StubServer server;

	/** Before the app is made, so that Constant.BASEURL names the stand-in. */
	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("moodle.baseurl", server.baseUrl());
		}
	}

	/**
	 * Each test gets a new stand-in with fresh seed data, on the same port. Each test also gets a new
	 * Application and database, but the dao singletons keep the database of the test that made them.
	 */
	@Before
	public void freshServerAndDaos() throws Exception {
		int port = server.port();
		server.stop();
		server = StubServer.start(port);
		for (String name : new String[] { "Chapter", "Course", "CourseMemberMapping", "Grade", "GradeItem", "OfflineFile",
				"User" }) {
			Field f = Class.forName("cn.com.galvovex.moodle.dao.impl." + name + "DaoImpl").getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * Requests and database writes still under way when a test ends finish here, so that they reach
	 * neither the next test's stand-in nor its main looper (Robolectric drops the callbacks that they
	 * leave queued). The next test also gets a new EventBus: a delivery dropped that way would leave
	 * the old one's main-thread poster stuck.
	 */
	@After
	public void finishRequests() throws Exception {
		Field f = HttpUtils.class.getDeclaredField("EXECUTOR");
		f.setAccessible(true);
		awaitIdle((ThreadPoolExecutor) f.get(null));
		awaitIdle((ThreadPoolExecutor) ThreadManager.getShortPool());
		f = EventBus.class.getDeclaredField("defaultInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Waits until the requests sent so far have answered, then runs their callbacks on the main looper. */
	protected static void waitAnswers() {
		try {
			Field f = HttpUtils.class.getDeclaredField("EXECUTOR");
			f.setAccessible(true);
			awaitIdle((ThreadPoolExecutor) f.get(null));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void awaitIdle(ThreadPoolExecutor pool) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Runs the main looper (and its clock) until the condition holds, at most 15 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity that the app started, created and shown, or null. */
	protected static Activity next() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the app starts another activity, then opens it. */
	protected static Activity waitNext() {
		final Activity[] got = new Activity[1];
		waitFor(() -> (got[0] = next()) != null);
		return got[0];
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Logs in on the login screen as a user does: waits for the site list, picks the site (its position in
	 * the list) and the role button, types the name and password, taps 登录. Returns the next screen.
	 */
	protected static Activity login(int site, int roleButton, String user, String password) {
		LoginActivity login = start(LoginActivity.class, new Intent());
		waitFor(() -> login.findViewById(R.id.layout_login).isClickable());
		if (site != 0) {
			login.findViewById(R.id.pull_down).performClick();
			ListView sites = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.window_listview);
			shadowOf(sites).performItemClick(site);
		}
		login.findViewById(roleButton).performClick();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
		return waitNext();
	}

	/** All texts on the screen, in order. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	protected static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}
}
