/*
 * Exercises the host teacher's course screens: the course list stored at login, the course page's
 * tabs, module web pages and member count, file download and local deletion, the materials grid,
 * the forum list, topic pages and a progress bar's drawing. Tests reach a screen by logging in and
 * clicking, by starting an activity with an intent, or by hosting a fragment in a bare
 * FragmentActivity. Results are checked both on screen and in the app's cache database through
 * small Selector helpers. Some tests restart the server or hold its monitor, to see how the app
 * handles a refused token or answers that arrive after the page has closed.
 */
package cn.com.galvovex.moodle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.lidroid.xutils.db.sqlite.Selector;

import cn.com.galvovex.moodle.activity.ForumActivity;
import cn.com.galvovex.moodle.activity.LocalCourse;
import cn.com.galvovex.moodle.activity.MasterTopic;
import cn.com.galvovex.moodle.activity.TopicNum;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.Module;
import cn.com.galvovex.moodle.fragment.CourseAllFragment;
import cn.com.galvovex.moodle.fragment.CourseResFragment;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.view.AnimProgressBar;
import cn.com.galvovex.moodle.view.XCustomListView;
import stubs.server.StubServer;

/** Course list, course page, files, materials, forums, topics (host teacher huangmin, site 2). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseJobsTest extends AppTestBase {

	/**
	 * The course tabs keep forums and assignments only, so no screen of the app shows a file row. This is the
	 * course page's own fragment with its filter set to files, as CourseForumFragment and CourseTestFragment set theirs.
	 */
	public static class CourseFileFragment extends CourseAllFragment {
		/**
		 * The fragment framework re-creates fragments through a public no-argument constructor, so
		 * this one fixes course 48.
		 */
		public CourseFileFragment() {
			super(48, null);
		}

		/**
		 * Lets a test pick another course, such as 49, whose contents are not stored yet.
		 */
		CourseFileFragment(int courseId) {
			super(courseId, null);
		}

		/**
		 * Ignores the filter the parent passes and always lists resource modules, which are the
		 * file rows.
		 */
		@Override
		protected void initData(String moduleName) {
			super.initData("resource");
		}
	}

	@Test
	public void courseListStoredAtLoginRefreshesAndOpensCourse() throws Exception {
		Activity home = login(1, R.id.compere_teacher, "huangmin", "huang123");
		XCustomListView list = (XCustomListView) home.findViewById(R.id.course_list);
		// the login stored her two courses: listed at once, each once (plus header and footer)
		assertEquals(4, list.getAdapter().getCount());
		// Gives the rows time to be laid out before their texts are read.
		settle(300);
		assertTrue(texts(list).contains("课堂评估\n黄敏\n"));
		assertTrue(texts(list).contains("STEM"));
		// a pull fetches them again from Moodle and still lists each once
		pull(list);
		settle(500);
		// After the refresh the count is still four, so the fetched courses replace the stored
		// ones instead of being appended.
		assertEquals(4, list.getAdapter().getCount());
		// images from the back-end: course 48 has one, course 49 none
		waitFor(() -> course(48).getImageurl() != null);
		// Course 48's image URL is the site base URL with the back end's image path appended.
		assertEquals(Constant.BASEURL + "course/img/2-48.png", course(48).getImageurl());
		assertNull(course(49).getImageurl());

		// Position 1 is the first course, 48, whose contents are fetched before the page opens.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Activity course = waitNext();
		assertEquals("课堂评估与反馈", ((TextView) course.findViewById(R.id.textView_title)).getText().toString());
		// The fetch stores exactly one course item for course 48.
		assertEquals(1, MoodleApplication.db.count(Selector.from(CourseItem.class).where("course_id", "=", 48)));
		// contents stored: the row opens the course at once
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertTrue(next() instanceof CourseActivity);
		// the stored courses show without a refresh
		Activity again = start(HomeActivity.class, new Intent());
		settle(300);
		assertTrue(texts(again).contains("STEM"));
	}

	@Test
	public void courseTabsOpenModulesMembersAndRefresh() throws Exception {
		FragmentActivity course = openCourse();
		// The all tab shows forums only: expanding group 0 shows the forum with its topic count,
		// and the assignment title stays absent.
		ExpandableListView talks = tab(course, CourseAllFragment.class);
		talks.performItemClick(talks.getChildAt(0), 0, 0);
		settle(300);
		assertTrue(texts(talks).contains("讨论区\n话题数量：1个"));
		assertFalse(texts(talks).contains("评估量规设计"));
		// The forum row opens the talk page with forum id 4 and the forum's name as title.
		talks.performItemClick(talks.getChildAt(1), 1, 0);
		Intent talk = shadowOf(course).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals(4, talk.getIntExtra("id", 0));
		assertEquals("讨论区", talk.getStringExtra("title"));

		course.findViewById(R.id.course_res).performClick();
		settle(300);
		ExpandableListView works = tab(course, CourseResFragment.class);
		assertTrue(texts(works).contains("评估量规设计"));
		// Each refresh waits for its own success toast; resetting first keeps the second wait from
		// accepting the first toast.
		for (int i = 0; i < 2; i++) {
			ShadowToast.reset();
			course.findViewById(R.id.course_refresh).performClick();
			waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		}
		settle(300);
		// After two refreshes the assignment tab still has one group with one child.
		assertEquals(1, works.getExpandableListAdapter().getGroupCount());
		assertEquals(1, works.getExpandableListAdapter().getChildrenCount(0));
		// The database still holds three modules for course item 181 and one content row for
		// module 1803, so a refresh rewrites rows rather than adding copies.
		assertEquals(3, MoodleApplication.db.count(Selector.from(Module.class).where("course_item_id", "=", 181)));
		assertEquals(1, MoodleApplication.db.count(Selector.from(Content.class).where("module_id", "=", 1803)));

		works.performItemClick(works.getChildAt(1), 1, 0);
		Activity html = waitNext();
		WebView web = (WebView) html.findViewById(R.id.html);
		// first logged in to the site (the form posted, not in the URL), then the module's page
		assertEquals(Constant.LOGIN_URL, HtmlActivity.login);
		assertTrue(HtmlActivity.loginForm.startsWith("username=huangmin&password=huang123&service="));
		// Finishing the login page is what makes the web view load the module's grading page.
		shadowOf(web).getWebViewClient().onPageFinished(web, HtmlActivity.login);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(Constant.DEFAULT_URL + "mod/assign/view.php?id=1802&action=grading", page);
		// The page is fetched directly from the server to check it is the assignment's page.
		assertTrue(get(page).contains("<h2>评估量规设计</h2>"));
		// made again (turned): its own web view logs in and opens the page
		Activity turned = Robolectric.buildActivity(HtmlActivity.class, html.getIntent()).setup().recreate().get();
		WebView again = (WebView) turned.findViewById(R.id.html);
		shadowOf(again).getWebViewClient().onPageFinished(again, HtmlActivity.login);
		assertEquals(page, shadowOf(again).getLastLoadedUrl());

		course.findViewById(R.id.textView_people_number).performClick();
		Intent members = shadowOf(course).getNextStartedActivity();
		assertEquals(MemberActivity.class.getName(), members.getComponent().getClassName());
		assertEquals(48, members.getIntExtra("courseId", 0));
		// The member page gets the course id, the member count of 3 and the course name.
		assertEquals(3, members.getIntExtra("members", 0));
		assertEquals("课堂评估与反馈", members.getStringExtra("courseName"));
		course.findViewById(R.id.btn_exit).performClick();
		assertTrue(course.isFinishing());

		// opened by an intent without the member count: the members page still opens, the count unknown
		CourseActivity bare = start(CourseActivity.class, new Intent().putExtra("courseId", 48));
		bare.findViewById(R.id.textView_people_number).performClick();
		assertEquals(0, shadowOf(bare).getNextStartedActivity().getIntExtra("members", -1));
	}

	/** The user leaves the course page before the tabs' refreshes are answered: nothing is shown, nothing fails. */
	@Test
	public void refreshAnsweredAfterLeavingTheCourse() {
		login(1, R.id.compere_teacher, "huangmin", "huang123");
		ActivityController<CourseActivity> page = Robolectric.buildActivity(CourseActivity.class,
				new Intent().putExtra("courseId", 48)).setup();
		synchronized (server) { // the stand-in answers only after the page is gone
			// Refreshes the all tab, switches to the assignment tab and refreshes it, then clears
			// the toasts before destroying the page, so any toast counted afterwards comes from a
			// late answer.
			page.get().findViewById(R.id.course_refresh).performClick();
			page.get().findViewById(R.id.course_res).performClick();
			page.get().findViewById(R.id.course_refresh).performClick();
			ShadowToast.reset();
			page.pause().stop().destroy();
		}
		// Stored course items show that the late answers arrived and were handled; the pause then
		// gives their callbacks time to run.
		waitFor(() -> first(Selector.from(CourseItem.class).where("course_id", "=", 48)) != null);
		settle(1000);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void courseFileDownloadsAndLocalCourseDeletesIt() throws Exception {
		openCourse();
		// Hosts the file fragment alone and expands its first group, so child 1 is the file row.
		CourseFileFragment files = showFiles();
		View download = files.courseItemListView.getChildAt(1).findViewById(R.id.course_item_download);
		assertEquals(View.VISIBLE, download.getVisibility());
		download.performClick();
		Content file = file();
		// Read right after the click, the file row's progress is still 0.
		assertEquals(0, file.getProgress());
		// The download is done when the stored progress reaches 100; then the button is disabled.
		waitFor(() -> file().getProgress() == 100);
		settle(100);
		assertFalse(download.isEnabled());
		File saved = new File(file().getFilePath());
		// The file is saved in the app's file folder with the text the server sent.
		assertEquals(new File(MoodleApplication.fileDIR), saved.getParentFile());
		assertEquals("形成性评估手册\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

		// The local-course page takes the course id as a String, "48", unlike the int extras
		// elsewhere.
		Activity local = start(LocalCourse.class,
				new Intent().putExtra("course_name", "课堂评估与反馈").putExtra("course_id", "48"));
		ListView rows = (ListView) local.findViewById(R.id.local_course_lv);
		settle(300);
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(texts(local).contains("assessment.txt"));
		// The same image button is clicked before and after the row is ticked; after the second
		// click the list is empty and the content row has isDelete set to 1.
		local.findViewById(R.id.local_course_img).performClick();
		settle(300);
		rows.getChildAt(0).findViewById(R.id.local_check).performClick();
		local.findViewById(R.id.local_course_img).performClick();
		settle(300);
		assertEquals(0, rows.getAdapter().getCount());
		assertEquals(1, file().isDelete);
	}

	@Test
	public void materialsByIntentFromBackEndThenStored() {
		Intent intent = new Intent().putExtra("courseId", 31);
		Activity materials = start(CourseListActivity.class, intent);
		GridView grid = (GridView) materials.findViewById(R.id.gv);
		waitFor(() -> grid.getAdapter() != null);
		settle(300);
		// Course 31 has two materials; the wait for an adapter covers the back-end fetch.
		assertEquals(2, grid.getAdapter().getCount());
		assertTrue(texts(grid).contains("教学设计模板\n优秀课例视频"));
		// stored: the next opening shows them without asking
		Activity again = start(CourseListActivity.class, intent);
		assertEquals(2, ((GridView) again.findViewById(R.id.gv)).getAdapter().getCount());
		again.findViewById(R.id.material_return).performClick();
		assertTrue(again.isFinishing());
	}

	@Test
	public void forumActivityListsTheCourseForumsOnly() throws Exception {
		// Opening the course stores modules of every kind, so the forum page must filter them.
		openCourse(); // the course's contents are stored, all kinds of modules
		Activity forums = start(ForumActivity.class, new Intent().putExtra("courseId", 48));
		settle(300);
		String shown = texts(forums);
		// Only the forum appears; the assignment and the file of the same course are left out.
		assertTrue(shown.contains("第一讲\n讨论区\n话题数量：1个\n"));
		assertFalse(shown.contains("评估量规设计"));
		assertFalse(shown.contains("评估手册"));
		Calendar seen = Calendar.getInstance();
		// viewtime holds seconds; multiplying by 1000L makes milliseconds as a long, so the
		// product cannot overflow an int.
		seen.setTimeInMillis(module(1801).getViewtime() * 1000L);
		// DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 indexes the string. For a
		// Wednesday, 4 picks index 3, '三', and the page must contain "日周三\n".
		assertTrue(shown.contains("日周" + "日一二三四五六".charAt(seen.get(Calendar.DAY_OF_WEEK) - 1) + "\n"));
		ExpandableListView list = (ExpandableListView) forums.findViewById(R.id.listView_forum);
		// Child 1 is the forum row under the first section; it opens the talk page for forum 4.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent talk = shadowOf(forums).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		assertEquals(4, talk.getIntExtra("id", 0));
		forums.findViewById(R.id.forum_back).performClick();
		assertTrue(forums.isFinishing());
	}

	@Test
	public void masterTopicOpensTopicNum() {
		Activity topics = start(MasterTopic.class, new Intent());
		assertTrue(texts(topics).contains("第一章 金融市场概论\n任务3:讨论区\n话题数量:4个"));
		topics.findViewById(R.id.topic_all).performClick();
		// The topic page starts straight from the click, so next() finds it without waiting.
		Activity num = next();
		assertTrue(num instanceof TopicNum);
		ListView list = (ListView) num.findViewById(R.id.master_topic_num_lv);
		// The topic list has five adapter rows.
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(texts(num).contains("第一章讨论与答疑"));
		num.findViewById(R.id.master_topic_num_return).performClick();
		assertTrue(num.isFinishing());
	}

	/** The site no longer knows the token: the tab refresh and the file download say they failed. */
	@Test
	public void refusedTokenFailsRefreshAndDownload() throws Exception {
		FragmentActivity course = openCourse();
		int port = server.port();
		// A new server on the same port no longer knows the token issued at login, so each request
		// is refused.
		server.stop();
		server = StubServer.start(port);
		course.findViewById(R.id.course_refresh).performClick();
		waitFor(() -> "刷新失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh keeps the one group already shown, in both tabs.
		assertEquals(1, tab(course, CourseAllFragment.class).getExpandableListAdapter().getGroupCount());
		course.findViewById(R.id.course_res).performClick();
		// Clears the first failure toast so the wait sees the second tab's own failure.
		ShadowToast.reset();
		course.findViewById(R.id.course_refresh).performClick();
		waitFor(() -> "刷新失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, tab(course, CourseResFragment.class).getExpandableListAdapter().getGroupCount());

		CourseFileFragment files = showFiles();
		View download = files.courseItemListView.getChildAt(1).findViewById(R.id.course_item_download);
		download.performClick();
		waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
		// A failed download leaves the button enabled and the stored progress at 0, so it can be
		// tried again.
		assertTrue(download.isEnabled());
		assertEquals(0, file().getProgress());
	}

	/**
	 * STEM 教学 (course 49) before its contents are stored: the file tab, refreshed, lists its files, one of them
	 * without a stored file row (the site sends none for a resource that lost its file), and downloads the one whose
	 * name has no extension.
	 */
	@Test
	public void filesOfARefreshedCourseIncludingOneWithoutExtensionDownload() throws Exception {
		login(1, R.id.compere_teacher, "huangmin", "huang123");
		CourseFileFragment files = host(new CourseFileFragment(49));
		// Course 49 has no stored contents, so the fragment starts with no groups until the
		// refresh fills them.
		assertEquals(0, files.courseItemListView.getExpandableListAdapter().getGroupCount());
		files.getRefreshData();
		waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		// Expands the first group; child 1 beneath it is the first file row, module 2102.
		files.courseItemListView.performItemClick(files.courseItemListView.getChildAt(0), 0, 0);
		settle(300);
		assertTrue(texts(files.getView()).contains("实验记录表"));
		assertTrue(texts(files.getView()).contains("器材清单"));
		View download = files.courseItemListView.getChildAt(1).findViewById(R.id.course_item_download);
		download.performClick();
		waitFor(() -> content(2102).getProgress() == 100);
		// The downloaded file holds exactly the text the server sent.
		assertEquals("实验记录表\n", new String(Files.readAllBytes(new File(content(2102).getFilePath()).toPath()), StandardCharsets.UTF_8));

		ShadowToast.reset();
		files.getRefreshData();
		waitFor(() -> "刷新成功".equals(ShadowToast.getTextOfLatestToast()));
		// a second refresh writes over the file's row and adds none
		assertEquals(1, MoodleApplication.db.count(Selector.from(Content.class).where("module_id", "=", 2102)));
	}

	/** A wide, short progress bar (side padding above its end's radius) at 0%: the fill keeps to its round end. */
	@Test
	public void progressBarFillKeepsToItsRoundEnd() {
		AnimProgressBar bar = new AnimProgressBar(RuntimeEnvironment.getApplication());
		// The bar is laid out 1000 by 30 and drawn into a bitmap of the same size at 0%.
		bar.layout(0, 0, 1000, 30);
		Bitmap shot = Bitmap.createBitmap(1000, 30, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(shot));
		// A point at x=44 lies inside the drawn round end and has the bar's fill color; a point at
		// x=27 lies left of that end and stays fully transparent.
		assertEquals(Color.parseColor("#FF1992F5"), shot.getPixel(44, 19));
		assertEquals(0, Color.alpha(shot.getPixel(27, 17)));
	}

	/** Logs in as huangmin and opens 课堂评估与反馈 (course 48), whose contents it fetches. */
	private static FragmentActivity openCourse() {
		// Settles so the list rows exist, clicks position 1, the first course, 48, then waits for
		// its page and for its tabs to lay out.
		Activity home = login(1, R.id.compere_teacher, "huangmin", "huang123");
		XCustomListView list = (XCustomListView) home.findViewById(R.id.course_list);
		settle(300);
		list.performItemClick(list.getChildAt(1), 1, 0);
		FragmentActivity course = (FragmentActivity) waitNext();
		settle(300);
		return course;
	}

	/** Pulls the list down past its header and lets go, as a finger does. */
	private static void pull(View list) {
		// The down lands at y=10, ten moves step by 40px up to 400, and the up lands at 400, a
		// 390px drag; unlike the pull in the class tests it does not wait for the header to spring
		// back.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 40; y <= 400; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	private static ExpandableListView tab(FragmentActivity course, Class<?> page) {
		// Searches the course page's attached fragments and returns the list of the first one of
		// the requested kind, failing if none is attached.
		for (Fragment f : course.getSupportFragmentManager().getFragments()) {
			if (f instanceof CourseAllFragment && page == CourseAllFragment.class) {
				return ((CourseAllFragment) f).courseItemListView;
			}
			if (f instanceof CourseResFragment && page == CourseResFragment.class) {
				return ((CourseResFragment) f).courseItemListView;
			}
		}
		throw new AssertionError("no page " + page);
	}

	private static CourseFileFragment showFiles() {
		CourseFileFragment files = host(new CourseFileFragment());
		// Expands group 0 so its file rows become children, then checks the handbook title is
		// shown.
		files.courseItemListView.performItemClick(files.courseItemListView.getChildAt(0), 0, 0);
		settle(300);
		assertTrue(texts(files.getView()).contains("评估手册"));
		return files;
	}

	private static <T extends Fragment> T host(T fragment) {
		// A bare activity holds the fragment in the content view; executePendingTransactions runs
		// the commit now, so the fragment's views exist when it is returned.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		settle(300);
		return fragment;
	}

	private static Course course(int id) {
		return first(Selector.from(Course.class).where("course_id", "=", id));
	}

	private static Module module(int id) {
		return first(Selector.from(Module.class).where("module_id", "=", id));
	}

	/** The row the download button works on (评估手册, module 1803). */
	private static Content file() {
		return content(1803);
	}

	private static Content content(int moduleId) {
		return first(Selector.from(Content.class).where("module_id", "=", moduleId));
	}

	private static <T> T first(Selector selector) {
		try {
			// findFirst gives null when no row matches, which the waits rely on; its checked
			// exception becomes an AssertionError so lambdas can call this.
			return MoodleApplication.db.findFirst(selector);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String get(String url) throws Exception {
		// Reads the whole response body as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
