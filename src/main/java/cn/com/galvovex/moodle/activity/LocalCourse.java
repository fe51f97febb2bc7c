/*
 * Lists the downloaded files of one course, meaning Content rows that are not deleted and have
 * progress >= 0. An edit mode lets the user mark files through the adapter and save those marks.
 * If no such files are stored, the edit button is hidden and a request for the course's resource
 * modules is posted. The response is wrapped into an object, parsed into ChapterResult and handed
 * to a background pool thread to be saved. refreshView rereads the same filter whenever the list
 * must be rebuilt.
 */
package cn.com.galvovex.moodle.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.LocalCourseAdapter;
import cn.com.galvovex.moodle.beans.ChapterResult;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.GsonUtils;
import cn.com.galvovex.moodle.utils.HttpMamager;
import cn.com.galvovex.moodle.utils.LogAxe;
import cn.com.galvovex.moodle.utils.ThreadManager;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class LocalCourse extends Activity implements View.OnClickListener {

	private RelativeLayout local_course_return;
	private ImageView local_course_img;
	private ListView lv;
	private TextView name;
	private Handler handler;
	private LocalCourseAdapter adapter;
	private List<Content> list = new ArrayList<Content>();
	private List<Course> list1 = new ArrayList<Course>();
	private String fullname;
	private String course_id;
	boolean flag = true;
	boolean tagged = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_course);
		init();

		// The extras must carry course_name and course_id as strings; course_id is used directly
		// in queries and parsed to an int when a fetch is needed.
		fullname = getIntent().getExtras().getString("course_name");
		course_id = getIntent().getExtras().getString("course_id");

		name.setText(fullname);

		try {
			// Rows that a sync stored with progress -1 are excluded, so only files with recorded
			// progress appear.
			list = MoodleApplication.db.findAll(Selector.from(Content.class).where("course_id", "=", course_id)
					.and("is_delete", "=", 0).and("progress", ">=", 0));
			if (list != null && list.size() >= 1) {
				refreshView();
			} else {
				local_course_img.setVisibility(View.INVISIBLE);
				getData(Integer.valueOf(course_id));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		local_course_return.setOnClickListener(this);
		local_course_img.setOnClickListener(this);

	}

	private void refreshView() {
		try {
			list = MoodleApplication.db.findAll(Selector.from(Content.class).where("course_id", "=", course_id)
					.and("is_delete", "=", 0).and("progress", ">=", 0));
		} catch (DbException e) {
			e.printStackTrace();
		}

		if (list != null && list.size() >= 1) {
			// The edit button is shown only when there is at least one file to act on.
			local_course_img.setVisibility(View.VISIBLE);
			adapter.setList(list);
			lv.setAdapter(adapter);
			adapter.notifyDataSetInvalidated();
		} else {
			local_course_img.setVisibility(View.INVISIBLE);
		}
	}

	private void getData(final int courseId) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid", String.valueOf(courseId));
		params.addBodyParameter("options[0][name]", "modname");
		// The request is limited to modules whose modname is resource.
		params.addBodyParameter("options[0][value]", "resource");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);

		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
			@Override
			public void onSuccess(String response) {
				// 将响应切分成多段日志
				List<String> logs = LogAxe.cutLog(response);
				for (String s : logs) {
				}
				processData(response, courseId);

			}
		});

	}

	/**
	 * 解析数据
	 * 
	 * @param response
	 *            服务器返回指定courseid的资源结果集
	 */
	private void processData(String response, final int courseId) {
		// 将数组用对象包装成单个对象的形式解析
		String temp = "{\"items\":" + response + "}";
		final ChapterResult chapterResult = GsonUtils.jsonTobean(temp, ChapterResult.class);
		// Saving runs on the short thread pool so database writes stay off the UI thread.
		ThreadManager.getShortPool().execute(new Runnable() {

			@Override
			public void run() {
				saveDataToDB(chapterResult, courseId);
			}
		});
	}

	/**
	 * 保存到数据库
	 */
	private void saveDataToDB(final ChapterResult chapterResult, int courseId) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.local_course_return:
			// Result code 22 tells the calling screen that this one was closed through its back
			// button.
			setResult(22);
			finish();
			break;
		case R.id.local_course_img:
			// flag and tagged both start true and flip together, so only the tagged-true branch
			// runs when entering edit mode and the tagged-false branch when leaving. The first
			// press shows the delete icon and sets the adapter tag to false; the second press sets
			// it to true and then saves.
			if (flag) {
				local_course_img.setImageResource(R.drawable.delete);
				flag = false;
				if (tagged) {
					adapter.setTag(tagged ? false : true);
					tagged = false;
					adapter.notifyDataSetInvalidated();
				} else {
					adapter.setTag(tagged);
					tagged = true;
					adapter.notifyDataSetInvalidated();
				}
			} else {
				local_course_img.setImageResource(R.drawable.add);
				flag = true;
				if (tagged) {
					adapter.setTag(tagged ? false : true);
					tagged = false;
					adapter.notifyDataSetInvalidated();
				} else {
					adapter.setTag(tagged ? false : true);
					tagged = true;
					adapter.notifyDataSetInvalidated();
				}

				// The adapter's checked contents are written back in one saveOrUpdateAll call. The
				// list is then reread with the same filter, and a new adapter is built so rows
				// that no longer match drop out.
				List<Content> l = adapter.getChecks();
				try {
					MoodleApplication.db.saveOrUpdateAll(l);
				} catch (DbException e1) {
					e1.printStackTrace();
				}
				l.clear();
				try {
					list = MoodleApplication.db.findAll(Selector.from(Content.class).where("course_id", "=", course_id)
							.and("is_delete", "=", 0).and("progress", ">=", 0));
					adapter = new LocalCourseAdapter(this, list);
					lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	public void init() {
		name = (TextView) findViewById(R.id.local_course_name);
		local_course_return = (RelativeLayout) findViewById(R.id.local_course_return);
		local_course_img = (ImageView) findViewById(R.id.local_course_img);

		lv = (ListView) findViewById(R.id.local_course_lv);
		// The adapter starts with the empty list field; refreshView gives it data later.
		adapter = new LocalCourseAdapter(this, list);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Any message posted to this handler rebuilds the list from the database.
				refreshView();
			}
		};

	}
}
