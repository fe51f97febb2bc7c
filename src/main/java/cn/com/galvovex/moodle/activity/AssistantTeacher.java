/*
 * Lists the teachers linked to one course and opens a detail screen for the tapped teacher. Local
 * lookup goes through a join table. CourseTeacherRelation rows for courseId supply teacher ids,
 * and those ids select Teacher rows by mteacherid. If either step returns nothing or the database
 * throws, the data is fetched from the network. A server reply fills teacherList directly, records
 * any missing course–teacher relation and saves the teachers, so the next visit can be served from
 * the database. Pull-to-refresh always goes to the network.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.StudentDetailActivity;
import cn.com.galvovex.moodle.adapter.AssistantTeacherAdapter;
import cn.com.galvovex.moodle.entities.CourseMessageEntity;
import cn.com.galvovex.moodle.entities.CourseTeacherRelation;
import cn.com.galvovex.moodle.entities.Teacher;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description: 学生栏目支持教师列表的界面
 * @FileName:AssistantTeacher.java
 */
public class AssistantTeacher extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private XCustomListView support_teacher_lv;// 支持教师列表
	private AssistantTeacherAdapter adapter;// 支持教师的适配器
	/**
	 * Shared with the adapter and indexed by onItemClick, so its order must match the rows on
	 * screen.
	 */
	private List<Teacher> teacherList = new ArrayList<Teacher>();// 支持教师的列表
	private RelativeLayout teacher_back;// 返回

	private Gson gson = new Gson();
	/**
	 * Defaults to 0 when the intent lacks "courseid".
	 */
	private int courseId;// 课程的ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_assistant_teacher);

		getIntentData();

		support_teacher_lv = (XCustomListView) findViewById(R.id.support_teacher_lv);
		teacher_back = (RelativeLayout) findViewById(R.id.teacher_back);
		teacher_back.setOnClickListener(this);

		adapter = new AssistantTeacherAdapter(this, teacherList);
		support_teacher_lv.setAdapter(adapter);
		support_teacher_lv.setPullRefreshEnable(true);
		support_teacher_lv.setPullLoadEnable(false);
		setListener();
		getTeacherData();
	}

	/**
	 * @Description: 获得Intent传递过来的数据
	 */
	private void getIntentData() {
		if (getIntent() != null) {
			courseId = getIntent().getIntExtra("courseid", 0);
		}
	}

	/**
	 * @Description: 设置监听器
	 */
	private void setListener() {
		support_teacher_lv.setOnItemClickListener(this);
		support_teacher_lv.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getNetworkData();
			}

			@Override
			public void onLoadMore() {
			}
		});
	}

	/**
	 * @Description: 从本地和网络上获取数据
	 */
	private void getTeacherData() {
		MyAlertMessage.showProgressBar("正在获取教师信息。。。", this);
		try {
			List<CourseTeacherRelation> relations = MoodleApplication.db.findAll(Selector.from(
					CourseTeacherRelation.class).where("courseid", "=", courseId));
			if (relations != null && relations.size() > 0) {
				// Collects the teacher ids from the relation rows; the save check in onSuccess
				// keeps each (courseid, teacherid) pair to a single row.
				List<Integer> list = new ArrayList<Integer>();
				for(int i = 0 ;i<relations.size();i++){
					list.add(relations.get(i).getTeacherid());
				}
				// The "in" condition matches any collected id; for example, relations with
				// teacherid 3 and 7 select the teachers whose mteacherid is 3 or 7.
				List<Teacher> teachers = MoodleApplication.db.findAll(Selector.from(Teacher.class).where("mteacherid", "in",list));
				if (teachers != null && teachers.size() > 0) {
					teacherList.clear();
					teacherList.addAll(teachers);
					adapter.notifyDataSetChanged();
					MyAlertMessage.dismissProgress();
				}else{
					getNetworkData();
				}
			}else{
				getNetworkData();
			}
		} catch (DbException e) {
			e.printStackTrace();
			getNetworkData();
		}

	}

	/**
	 * @Description: 从网络上获取数据
	 */
	private void getNetworkData() {
		HttpUtils http = new HttpUtils();
		// Same endpoint as the student list; each course entry in the reply carries both teachers
		// and students.
		http.send(HttpRequest.HttpMethod.GET, Constant.BASEURL + "/course/courseus/" + courseId + "/" + Constant.ID, callBack);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.teacher_back:
			this.finish();
			break;

		}

	}

	/**
	 * @Description: 从网络上获取教师信息并保存到本地的回调接口
	 */
	RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result = responseInfo.result;
			try {
				JSONObject object = new JSONObject(result);
				String status = object.getString("status");
				String message = object.optString("message");
				if ("true".equals(status)) {
					TypeToken<List<CourseMessageEntity>> typeToken = new TypeToken<List<CourseMessageEntity>>() {
					};
					List<CourseMessageEntity> list = gson.fromJson(message,
							typeToken.getType());
					if (list != null && list.size() > 0) {
						// Cleared only when the parsed list is non-empty. After that, teachers
						// from every entry are appended in response order.
						teacherList.clear();
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getTeachers() != null && list.get(i).getTeachers().size() > 0) {
								for (int j = 0; j < list.get(i).getTeachers().size(); j++) {
									teacherList.add(list.get(i).getTeachers().get(j));
									// Each teacher is recorded against this screen's courseId
									// rather than the entry's own course id. A relation is saved
									// only if none exists, so repeated refreshes add no
									// duplicates.
									CourseTeacherRelation relation = MoodleApplication.db.findFirst(Selector.from(CourseTeacherRelation.class).where("courseid", "=", courseId).and("teacherid","=", list.get(i).getTeachers().get(j).getMteacherid()));
									if(relation == null){
										relation = new CourseTeacherRelation();
										relation.setCourseid(courseId);
										relation.setTeacherid(list.get(i).getTeachers().get(j).getMteacherid());
										MoodleApplication.db.save(relation);
									}
								}
							}
						}
						if(teacherList != null && teacherList.size() > 0){
							// Inserts new teacher rows or updates existing ones, so the local
							// lookup in getTeacherData can find them later.
							MoodleApplication.db.saveOrUpdateAll(teacherList);
						}
					}
					// Runs even when the reply held no entries, in which case the previous list
					// stays as it was.
					adapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stops the pull-refresh animation whether parsing succeeded or not.
			support_teacher_lv.stop();
			MyAlertMessage.dismissProgress();

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			support_teacher_lv.stop();
			MyAlertMessage.dismissProgress();
			Toast.makeText(AssistantTeacher.this, "获取教师信息失败", Toast.LENGTH_SHORT).show();

		}

	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, StudentDetailActivity.class);
		// 列表头部占了第一个位置
		intent.putExtra("studentid", teacherList.get(position - 1).getMteacherid());
		startActivity(intent);
	}
}
