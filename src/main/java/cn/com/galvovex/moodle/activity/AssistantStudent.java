/*
 * Shows the students enrolled in one course, reading the local xUtils database first and asking
 * the server only when the cache has no rows for the course or the query throws. The course id
 * comes from the "courseid" intent extra. Server results are merged into the local Student table,
 * and then the table is re-read for this course. studentList is cleared and refilled in place,
 * then the adapter is notified. Pull-to-refresh always goes to the network. The progress dialog
 * opened in getStudentData is dismissed either on a cache hit or in one of the network callbacks.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.SupportStudentAdapter;
import cn.com.galvovex.moodle.entities.CourseMessageEntity;
import cn.com.galvovex.moodle.entities.Student;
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
 * @Description: 选课的学生列表Activity
 * @FileName:AssistantStudent.java
 */
public class AssistantStudent extends Activity implements View.OnClickListener {

	private XCustomListView support_student_lv;// 选课学生列表
	private SupportStudentAdapter adapter;// 选课学生的适配器
	/**
	 * Handed to the adapter in onCreate; the code refills this list and calls notifyDataSetChanged
	 * instead of giving the adapter a new list.
	 */
	private List<Student> studentList = new ArrayList<Student>();// 学生列表
	private RelativeLayout back;// 返回

	private Gson gson = new Gson();
	/**
	 * Stays 0 when the intent has no "courseid" extra, and 0 is then used in both the local query
	 * and the request URL.
	 */
	private int courseId;// 课程ID号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_assistant_student);
		getIntentData();
		support_student_lv = (XCustomListView) findViewById(R.id.support_student_lv);
		back = (RelativeLayout) findViewById(R.id.back);
		// The adapter must exist before getStudentData runs, because a cache hit calls
		// notifyDataSetChanged immediately.
		adapter = new SupportStudentAdapter(this, studentList);
		support_student_lv.setAdapter(adapter);
		support_student_lv.setPullRefreshEnable(true);
		support_student_lv.setPullLoadEnable(false);
		getStudentData();
		setListener();

	}

	/**
	 * @Description: 获得Intent里面传过来的数据
	 */
	private void getIntentData() {
		if (getIntent() != null) {
			courseId = getIntent().getIntExtra("courseid", 0);
		}
	}

	/**
	 * @Description: 获得选课学生的信息
	 */
	private void getStudentData() {
		MyAlertMessage.showProgressBar("正在获取学生信息。。。", this);
		try {
			List<Student> list = MoodleApplication.db.findAll(Selector.from(Student.class).where("courseid", "=",
					courseId));
			// A null or empty cached result falls through to the network, the same as a
			// DbException does below.
			if (list != null && list.size() > 0) {
				studentList.clear();
				studentList.addAll(list);
				adapter.notifyDataSetChanged();
				MyAlertMessage.dismissProgress();
			} else {
				getNetworkData();
			}
		} catch (DbException e) {
			e.printStackTrace();
			getNetworkData();
		}

	}

	/**
	 * @Description: 设置监听器
	 */
	private void setListener() {
		back.setOnClickListener(this);
		support_student_lv.setXListViewListener(new XCustomListView.IXListViewListener() {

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
	 * @Description: 从网络上获得选课学生的信息
	 */
	private void getNetworkData() {
		HttpUtils http = new HttpUtils();
		// For courseId 12 the request goes to BASEURL + "/course/courseus/12/" + Constant.ID; the
		// reply arrives asynchronously in callBack.
		http.send(HttpRequest.HttpMethod.GET, Constant.BASEURL + "/course/courseus/" + courseId + "/" + Constant.ID, callBack);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			this.finish();
			break;
		}

	}

	/**
	 * @Description: 从网络上获得选课学生的信息的回调接口
	 */
	RequestCallBack<String> callBack = new RequestCallBack<String>() {

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result = responseInfo.result;
			try {
				JSONObject object = new JSONObject(result);
				// getString throws if "status" is absent; the catch below then skips the merge,
				// but stop and dismissProgress still run.
				String status = object.getString("status");
				String message = object.optString("message");
				if ("true".equals(status)) {
					// The anonymous subclass keeps the generic List<CourseMessageEntity> type so
					// Gson can build typed elements.
					TypeToken<List<CourseMessageEntity>> typeToken = new TypeToken<List<CourseMessageEntity>>() {
					};
					List<CourseMessageEntity> list = gson.fromJson(message,
							typeToken.getType());
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getStudents() != null && list.get(i).getStudents().size() > 0) {
								for (int j = 0; j < list.get(i).getStudents().size(); j++) {
									// Each student is stamped with its entry's courseid before the
									// lookup and save, so stored rows can be found per course.
									list.get(i).getStudents().get(j).setCourseid(list.get(i).getCourseid());
									// A stored row is matched on courseid plus areaid. A missing
									// row is inserted. An existing one is updated only when its
									// count differs.
									Student student = MoodleApplication.db.findFirst(Selector.from(Student.class)
											.where("courseid", "=", list.get(i).getCourseid()).and("areaid", "=", list
													.get(i).getStudents().get(j).getAreaid()));
									if (student == null) {
										student = list.get(i).getStudents().get(j);
										MoodleApplication.db.save(student);
									} else {
										if (list.get(i).getStudents().get(j).getAreaid() == student.getAreaid()) {
											if (list.get(i).getStudents().get(j).getCount() != student.getCount()) {
												if (list.get(i).getStudents().get(j).getCourseid() == student
														.getCourseid()) {
													student.setCount(list.get(i).getStudents().get(j).getCount());
													MoodleApplication.db.update(student);
												}
											}
										}
									}
								}
							}
						}
					}
					// The re-read uses this screen's courseId. Rows saved for other courses in the
					// response are kept in the database but not shown.
					List<Student> students = MoodleApplication.db.findAll(Selector.from(Student.class).where(
							"courseid", "=", courseId));
					// The list is replaced only when the table has rows for this course, so an
					// empty result leaves the current list on screen.
					if (status != null && students.size() > 0) {
						studentList.clear();
						studentList.addAll(students);

					}
					adapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Ends the pull-refresh animation on every success path, including a parse failure.
			support_student_lv.stop();
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			support_student_lv.stop();
			MyAlertMessage.dismissProgress();
			Toast.makeText(AssistantStudent.this, "获取数据失败", Toast.LENGTH_SHORT).show();

		}

	};
}
