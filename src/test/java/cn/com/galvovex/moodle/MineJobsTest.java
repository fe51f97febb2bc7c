/*
 * Tests of the "Mine" tab: the class list, per-course learning records, and settings (about,
 * download location, update, clear cache, log out). Helpers imported from HomeJobsTest log in,
 * switch tabs, tap into screens and confirm dialogs. Several checks stop the stub server and start
 * a new one on the same port, so the second opening can only show what the app saved locally.
 * Tests also swap the static MoodleApplication.token to "expired" to show refused replies leave
 * nothing stored, and restore it before refetching.
 */
package cn.com.galvovex.moodle;

import static cn.com.galvovex.moodle.HomeJobsTest.confirm;
import static cn.com.galvovex.moodle.HomeJobsTest.home;
import static cn.com.galvovex.moodle.HomeJobsTest.tab;
import static cn.com.galvovex.moodle.HomeJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.com.galvovex.moodle.activity.AboutActivity;
import cn.com.galvovex.moodle.activity.DownloadManageActivity;
import cn.com.galvovex.moodle.activity.SettingActivity;
import cn.com.galvovex.moodle.activity.UserClass;
import cn.com.galvovex.moodle.activity.UserInformation;
import cn.com.galvovex.moodle.activity.UserRecard;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.User;
import stubs.server.StubServer;

/** 我的班级，学习记录，设置。 */
public class MineJobsTest extends AppTestBase {

	/**
	 * Reads adapter items (getCount and getItemAtPosition), so rows off screen are included. Every
	 * item is cast to User, so the adapter must hold User objects.
	 */
	private static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			names.add(((User) lv.getItemAtPosition(i)).fullname);
		}
		return names;
	}

	/** 本地库里已记下图片地址的课程数 */
	private static long coursesWithImage() {
		try {
			// Counts rows in the local Course table whose image URL is set. The checked exception
			// from findAll is wrapped so this can be called inside a waitFor lambda.
			return MoodleApplication.db.findAll(Course.class).stream().filter(c -> c.getImageurl() != null).count();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The assistant teacher's classmates in display order, compared with the list's toString form.
	 */
	private static final String COHORT = "[张伟, 李娜, 王芳, 赵磊, 孙丽]";

	/** 停掉替身打开界面（只能用缓存），再在同一端口起一个新的 */
	private static <T extends Activity> T offline(Activity from, int id, Class<T> cls) throws Exception {
		// The port is read before stopping, because the new server must listen where the app
		// already points.
		int port = server.port();
		server.stop();
		try {
			return tap(from, id, cls);
		} finally {
			// Restarting in finally keeps a running server for later steps even when tap throws.
			// The shared server field is replaced with the new instance.
			server = StubServer.start(port);
		}
	}

	@Test
	public void myClassFetchedThenCached() throws Exception {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		tab(home, "mine");
		UserClass first = tap(home, R.id.user_class_name, UserClass.class);
		ListView lv = (ListView) first.findViewById(R.id.user_class_listview);
		waitFor(() -> lv.getCount() > 0);
		assertEquals(COHORT, names(lv).toString());
		// The fetched member ids are saved as one comma-separated string: five ids for the five
		// names above.
		assertEquals("2,3,4,11,12", first.getSharedPreferences("id", 0).getString("str_id", null));
		first.findViewById(R.id.user_class_return_icon).performClick();
		assertTrue(first.isFinishing());

		// With the server down, the same five names must come from the local cache.
		UserClass again = offline(home, R.id.user_class_name, UserClass.class);
		assertEquals(COHORT, names((ListView) again.findViewById(R.id.user_class_listview)).toString());

		// 换一位老师登录（班主任，她的 Moodle 账号在另一个班）：列出她的班
		Activity head = home(0, R.id.class_teacher, "chenjing", "chen123");
		tab(head, "mine");
		UserClass hers = tap(head, R.id.user_class_name, UserClass.class);
		ListView herList = (ListView) hers.findViewById(R.id.user_class_listview);
		waitFor(() -> herList.getCount() > 0);
		assertEquals("[陈静, 李娜, 吴婷]", names(herList).toString());
	}

	@Test
	public void myClassShowsOnlyTheCohort() throws Exception {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		// 课程成员页存下的别的用户（不在班里）
		User other = new User();
		// User 13 is stored locally but is not a classmate; the list still shows only the five, so
		// it is filtered by class membership, not by every stored user.
		other.userId = 13;
		other.fullname = "钱程";
		MoodleApplication.db.save(other);
		tab(home, "mine");
		UserClass mates = tap(home, R.id.user_class_name, UserClass.class);
		ListView lv = (ListView) mates.findViewById(R.id.user_class_listview);
		waitFor(() -> lv.getCount() > 0);
		assertEquals(COHORT, names(lv).toString());

		// 同一列表的另一个界面（按 intent）：返回按钮是布局里的 RelativeLayout
		UserInformation info = start(UserInformation.class, new Intent());
		// Checked right after start with no wait, so UserInformation fills its list from the data
		// the previous screen already saved.
		assertEquals(COHORT, names((ListView) info.findViewById(R.id.user_class_listview)).toString());
		info.findViewById(R.id.user_class_return_icon).performClick();
		assertTrue(info.isFinishing());
	}

	/** 学习记录当前页的分组列表 */
	private static ExpandableListView page(Activity a, String text) {
		// Pages are the ViewPager's children. Returns null until a page with the text exists, so
		// callers can poll it with waitFor.
		ViewPager vp = (ViewPager) a.findViewById(R.id.id_vp);
		for (int i = 0; i < vp.getChildCount(); i++) {
			if (texts(vp.getChildAt(i)).contains(text)) {
				return (ExpandableListView) vp.getChildAt(i).findViewById(R.id.ExpandableListView01);
			}
		}
		return null;
	}

	@Test
	public void learningRecordsPerCourse() throws Exception {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		// 学习记录按本地库里的课程分页：等课程表取来（课程页列出）再打开
		waitFor(() -> texts(home).contains("初中数学教学设计"));
		tab(home, "mine");
		UserRecard rec = tap(home, R.id.user_text, UserRecard.class);
		// The page titles are the course names in local database order, after the screen title.
		assertTrue(texts(rec).startsWith("学习记录\n初中数学教学设计\n信息技术与学科融合\n班级管理实务\n"));
		// 第一页（课程31）在记录文件写好后显示各章
		waitFor(() -> page(rec, "课程概述\n第一单元 函数\n") != null);
		// Each course's records are written to a file named by course id under recordDIR; course
		// 31 is the first page.
		assertTrue(new File(MoodleApplication.recordDIR, "31").exists());
		ExpandableListView chapters = page(rec, "课程概述");
		// Clicking group 1 (the second chapter) expands it; idling the main looper runs the
		// expansion before its children are read.
		chapters.performItemClick(chapters.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(chapters), texts(chapters).contains("单元作业一"));
		assertTrue(texts(chapters), texts(chapters).contains("阅读3次"));
		rec.findViewById(R.id.user_recard_return).performClick();
		assertTrue(rec.isFinishing());

		// 再打开时从文件读回
		UserRecard again = offline(home, R.id.user_text, UserRecard.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(again, "课程概述\n第一单元 函数\n") != null);
	}

	/**
	 * Returns the latest dialog only if its message view shows exactly msg, otherwise null, so
	 * waitFor can poll for a specific dialog.
	 */
	private static Dialog dialogSaying(String msg) {
		Dialog d = ShadowDialog.getLatestDialog();
		View text = d == null ? null : d.findViewById(R.id.txt_msg);
		return text != null && msg.equals(((TextView) text).getText().toString()) ? d : null;
	}

	@Test
	public void settingsAboutDownloadPlaceAndUpdate() throws Exception {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		tab(home, "mine");
		SettingActivity set = tap(home, R.id.mine_setting, SettingActivity.class);
		assertTrue(texts(set).startsWith("设置\n教师助手 1.0\n检查更新\n清除缓存\n下载管理\n关于我们\n退出当前账号\n"));
		AboutActivity about = tap(set, R.id.about_us, AboutActivity.class);
		assertTrue(texts(about).contains("教师助手 1.0"));

		// 手机存储和SD卡（构建给的第二存储）两处：点哪个选哪个，下次启动起下载放在所选处
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String phone = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "moodle_teacher";
		String sd = new File(System.getenv("SECONDARY_STORAGE"), "moodle_teacher").getAbsolutePath();
		DownloadManageActivity place = tap(set, R.id.download_manage, DownloadManageActivity.class);
		assertEquals(View.VISIBLE, place.findViewById(R.id.all).getVisibility());
		place.findViewById(R.id.sd_img).performClick();
		// Each tap sets rootDIR at once, switching between the two paths.
		assertEquals(sd, MoodleApplication.rootDIR);
		place.findViewById(R.id.phone_img).performClick();
		assertEquals(phone, MoodleApplication.rootDIR);
		((MoodleApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals(phone + File.separator + "file", MoodleApplication.fileDIR);
		place.findViewById(R.id.downloadmanage_return).performClick();
		assertTrue(place.isFinishing());

		// 后台有 1.1：确认后下载，清空缓存，交给系统安装
		set.findViewById(R.id.checkUpdate).performClick();
		waitFor(() -> dialogSaying("确定升级?") != null);
		confirm("确定升级?");
		Intent[] install = new Intent[1];
		// The one-slot array lets the lambda hand back the intent. getNextStartedActivity removes
		// the intent from Robolectric's queue, so it is captured on the poll that finds it.
		waitFor(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The download lands as updata.apk in the app's external files dir and must be non-empty.
		// The local Course table is emptied as part of the update.
		assertEquals(new File(set.getExternalFilesDir(null), "updata.apk"), apk);
		assertTrue(apk.length() > 0);
		assertTrue(MoodleApplication.db.findAll(Course.class).isEmpty());
	}

	/** 后台有 1.0.1（比 1.0 新）：提示升级；存储不可用时下载失败，进度框关掉，本地数据留着 */
	@Test
	public void dottedVersionOfferedAndFailedDownloadClosesProgress() throws Exception {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		waitFor(() -> texts(home).contains("初中数学教学设计"));
		// The stub now offers 1.0.1, which must count as newer than the installed 1.0 even though
		// it has an extra dotted part.
		server.newestVersion("1.0.1");
		tab(home, "mine");
		SettingActivity set = tap(home, R.id.mine_setting, SettingActivity.class);
		set.findViewById(R.id.checkUpdate).performClick();
		waitFor(() -> dialogSaying("确定升级?") != null);
		// Storage is unmounted after the prompt appears but before confirming, so only the
		// download itself fails.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		confirm("确定升级?");
		waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog here is the download progress dialog; it must be closed, and the
		// courses must survive because the cache is not cleared.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(MoodleApplication.db.findAll(Course.class).isEmpty());
	}

	/** 令牌被拒时学习记录不存下错误，令牌好了再打开就取到各章 */
	@Test
	public void learningRecordsFetchedAgainAfterARefusedToken() throws Exception {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		waitFor(() -> texts(home).contains("初中数学教学设计"));
		// 第二存储在各测试间留着：课程31还没有记录文件
		File record = new File(MoodleApplication.recordDIR, "31");
		record.delete();
		String token = MoodleApplication.token;
		MoodleApplication.token = "expired";
		tab(home, "mine");
		tap(home, R.id.user_text, UserRecard.class);
		// A fixed pause, as there is no text to wait for. The refused reply must not be written to
		// the record file.
		settle(1000);
		assertFalse(record.exists());
		MoodleApplication.token = token;
		// With the real token back, opening the records again fetches the chapters.
		UserRecard again = tap(home, R.id.user_text, UserRecard.class);
		waitFor(() -> page(again, "课程概述\n第一单元 函数\n") != null);
	}

	/** 令牌被拒时我的班级不崩、不记下；班主任按 intent 打开的同一列表是她 Moodle 账号所在的班 */
	@Test
	public void myClassAfterARefusedTokenAndHeadTeacherByIntent() throws Exception {
		Activity head = home(0, R.id.class_teacher, "chenjing", "chen123");
		waitFor(() -> texts(head).contains("高一(1)班"));
		String token = MoodleApplication.token;
		MoodleApplication.token = "expired";
		tab(head, "mine");
		UserClass mates = tap(head, R.id.user_class_name, UserClass.class);
		UserInformation info = start(UserInformation.class, new Intent());
		settle(1000);
		// Both screens, the fragment-opened one and the intent-opened one, stay empty after the
		// refusal, and no id string is saved.
		assertEquals(0, ((ListView) mates.findViewById(R.id.user_class_listview)).getCount());
		assertEquals(0, ((ListView) info.findViewById(R.id.user_class_listview)).getCount());
		assertEquals("", info.getSharedPreferences("id", 0).getString("str_id", ""));
		MoodleApplication.token = token;
		UserInformation again = start(UserInformation.class, new Intent());
		ListView lv = (ListView) again.findViewById(R.id.user_class_listview);
		// After restoring the token a new screen fetches again, and the list is the head teacher's
		// own class.
		waitFor(() -> lv.getCount() > 0);
		assertEquals("[陈静, 李娜, 吴婷]", names(lv).toString());
	}

	@Test
	public void clearCacheThenLogOut() throws Exception {
		Activity home = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		// 课程31、32的图片地址也要先记进课程表：晚到的回复会碰上清空了的表
		waitFor(() -> texts(home).contains("初中数学教学设计") && coursesWithImage() == 2);
		tab(home, "mine");
		SettingActivity set = tap(home, R.id.mine_setting, SettingActivity.class);
		// 清除缓存：本地数据清空，回到登录页，账号还记着
		set.findViewById(R.id.ll_clear).performClick();
		confirm("确定清除应用缓存吗？");
		// Clearing the cache goes back to login and finishes both the home and settings screens.
		// The saved user name is kept, but the course table is emptied.
		assertEquals(LoginActivity.class, waitNext().getClass());
		assertTrue(home.isFinishing() && set.isFinishing());
		assertTrue(MoodleApplication.db.findAll(Course.class).isEmpty());
		assertEquals("zhangwei", set.getSharedPreferences("autologin", 0).getString("userName", null));

		// 退出当前账号：忘掉自动登录，本地数据留着
		Activity again = home(0, R.id.assist_teacher, "zhangwei", "zhang123");
		waitFor(() -> texts(again).contains("初中数学教学设计"));
		tab(again, "mine");
		SettingActivity set2 = tap(again, R.id.mine_setting, SettingActivity.class);
		set2.findViewById(R.id.exit).performClick();
		confirm("确定退出当前账号吗？");
		assertEquals(LoginActivity.class, waitNext().getClass());
		assertTrue(again.isFinishing());
		// Logging out removes every auto-login entry but keeps local data, the reverse of clearing
		// the cache.
		assertTrue(set2.getSharedPreferences("autologin", 0).getAll().isEmpty());
		assertFalse(MoodleApplication.db.findAll(Course.class).isEmpty());
	}
}
