/*
 * Shows one course's forum activities as an expandable list, grouped by course section. It reads
 * from the local xUtils database first and calls the Moodle web service only when the database
 * gives no forum groups. onCreate takes courseId from the intent, loads the matching Course rows
 * and binds the adapter to mAllListView, then calls getData. The network callback parses a JSON
 * array of sections and upserts sections, modules and their contents. It then rebuilds the list
 * through getDbData and expands every group. Tapping a forum child opens TalkActivity with that
 * forum's instance id and name.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.TalkActivity;
import cn.com.galvovex.moodle.adapter.FormListAdapter;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.Module;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class ForumActivity extends Activity implements View.OnClickListener, ExpandableListView.OnChildClickListener {

	private static int pos = 0;

	private RelativeLayout getBack;// 返回
	private ExpandableListView forumListView;

	private FormListAdapter adapter;

	private List<CourseItem> courseItemList;// 取出本mainname的所有子项

	private Gson gson = new Gson();
	private List<CourseItem> mAllListView = new ArrayList<CourseItem>();
	private List<Course> courseList;

	private int courseId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum);

		getBack = (RelativeLayout) findViewById(R.id.forum_back);
		forumListView = (ExpandableListView) findViewById(R.id.listView_forum);

		if (getIntent() != null) {
			// A missing extra leaves courseId at 0, which then drives every query and request
			// below.
			courseId = getIntent().getIntExtra("courseId", 0);
		}

		try {
			// The success callback takes the first row of courseList to link synced records to
			// their course, so it expects at least one stored Course with this id.
			courseList = MoodleApplication.db.findAll(Selector.from(Course.class).where("course_id", "=", courseId));
			if (courseList == null)
				courseList = new ArrayList<Course>();
		} catch (DbException e) {
			e.printStackTrace();
		}

		// The adapter gets the same list object that getDbData later clears and refills in place
		// and never replaces, so notifyDataSetChanged is enough to show new data.
		adapter = new FormListAdapter(this, mAllListView);
		forumListView.setAdapter(adapter);
		setListener();
		getData();
	}

	public void setListener() {
		getBack.setOnClickListener(this);
		forumListView.setOnChildClickListener(this);
	}

	public void getData() {
		getDbData();
		if (mAllListView == null || mAllListView.size() <= 0) {
			getForumData();
		} else {
			// Every group is expanded so all forums are visible without tapping a section.
			for (int i = 0; i < mAllListView.size(); i++) {
				forumListView.expandGroup(i);
			}
			adapter.notifyDataSetChanged();
		}
	}

	RequestCallBack<String> courseContentsResult = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// 保存到数据库

			Log.d("aaa", responseInfo.result);
			Course course = courseList.get(0);

			CourseItem[] data;
			try {
				// The response must be a bare JSON array of sections; if parsing fails, the method
				// returns and leaves the database and list untouched.
				data = gson.fromJson(responseInfo.result, CourseItem[].class);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			try {
				for (CourseItem c : data) {

					c.setCourse(course);
					// The lookup uses the server id while getId still holds it; only after this is
					// the server id moved into itemId and id swapped for the local key. For
					// example, server section 42 already stored locally as row 7 ends with itemId
					// 42 and id 7, so saveOrUpdate updates row 7 instead of inserting a duplicate.
					CourseItem cItem = MoodleApplication.db.findFirst(Selector.from(CourseItem.class)
							.where("item_id", "=", c.getId()));

					c.setItemId(c.getId());
					if (cItem == null) {
						c.setId(null);
					} else {
						c.setId(cItem.getId());
					}

					MoodleApplication.db.saveOrUpdate(c);// 保存courseItem

					if (c.getModules() != null && c.getModules().size() > 0) {
						for (Module m : c.getModules()) {

							// moduleId must be copied before setId overwrites the server id,
							// because the findFirst below still queries by m.getId().
							m.setModuleId(m.getId());
							m.setCourseItem(c);

							Module cModule = MoodleApplication.db.findFirst(Selector.from(Module.class).where(
									"module_id", "=", m.getId()));

							if (cModule == null) {
								m.setId(null);
							} else {
								m.setId(cModule.getId());
							}
							MoodleApplication.db.saveOrUpdate(m);// 保存module

							if (m.getContents() != null) {
								for (Content file : m.getContents()) {
									file.setModule(m);
									// Every sync resets each content to progress -1, not deleted,
									// with no file path. LocalCourse filters on progress >= 0, so
									// these rows stay out of its list.
									file.setProgress(-1);
									file.setIsDelete(0);
										file.setFilePath(null);
									file.setCourse(course);
									file.setTypeIconUrl(m.getIcon());

									// A content row is matched by file URL together with the
									// module's server id, so the same file under two modules is
									// kept as two rows.
									Content cFile = MoodleApplication.db.findFirst(Selector.from(Content.class).where(
											"fileurl", "=", file.getFileUrl()).and("module_id", "=", m.getModuleId()));
									if (cFile == null)
										file.setId(null);
									else
										file.setId(cFile.getId());

									MoodleApplication.db.saveOrUpdate(file);
								}
							}
						}
					}
				}
			} catch (DbException e) {
				// A DbException stops the remaining saves, but the code below still rereads
				// whatever was stored.
				e.printStackTrace();
			}

			getDbData();

			// If the reread finds no forum groups, the screen is left as it was.
			if (mAllListView == null || mAllListView.size() <= 0) {

			} else {

				for (int i = 0; i < mAllListView.size(); i++) {
					forumListView.expandGroup(i);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	public void getDbData() {
		try {
			courseItemList = MoodleApplication.db.findAll(Selector.from(CourseItem.class).where("course_id", "=",
					courseId));
			// The list is cleared only when section rows exist, so an empty query keeps the groups
			// already shown.
			if (courseItemList != null && courseItemList.size() > 0) {
				mAllListView.clear();
				for (CourseItem item : courseItemList) {
					List<Module> modules = MoodleApplication.db.findAll(Selector.from(Module.class).where(
							"course_item_id", "=", item.getItemId()).and("modname", "=", "forum"));
					// A section becomes a group only if it has at least one forum module, and its
					// module list is replaced with just those forums.
					if (modules != null && modules.size() > 0) {
						mAllListView.add(item);
						item.setModules(modules);
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	public void getForumData() {
		HttpUtils http = new HttpUtils();

		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		params.addBodyParameter("courseid", courseId + "");
		// The options pair asks the server to return only modules whose modname is forum.
		params.addBodyParameter("options[0][name]", "modname");
		params.addBodyParameter("options[0][value]", "forum");
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseContentsResult);
	}

	@Override
	public void onClick(View v) {
		if (v == getBack) {
			finish();
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		startOnClick(groupPosition, childPosition);
		// Returning false leaves the click unconsumed by this listener.
		return false;
	}

	private void startOnClick(int groupPosition, int childPosition) {

		// groupPosition indexes mAllListView and childPosition indexes the forum modules that
		// getDbData attached to that section.
		Module m = mAllListView.get(groupPosition).getModules().get(childPosition);
		String modName = m.getModName();
		if ("forum".equalsIgnoreCase(modName)) {
			Intent intent = new Intent(ForumActivity.this, TalkActivity.class);
			intent.putExtra("id", m.getInstance());
			intent.putExtra("title", m.getName());
			startActivity(intent);
		}

	}

}
