/*
 * Lists the people of one course with their counts and keeps a local database copy. onCreate reads
 * the course id from the launching intent and shows cached StudentInfo rows for that course; it
 * asks the server only when none are cached. The server reply is merged into the database, with
 * rows matched by course and name. The list is then rebuilt from the database, so the screen shows
 * stored rows rather than the raw reply. Pull-to-refresh repeats the server request.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.SuppStudentAdapter;
import cn.com.galvovex.moodle.beans.Message;
import cn.com.galvovex.moodle.beans.StudentInfo;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.view.XCustomListView;
import cn.com.galvovex.moodle.view.XCustomListView.IXListViewListener;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SupportStudent extends Activity implements OnClickListener {
	private static Gson gson = new Gson();
	private SuppStudentAdapter adapter;
	private int courseId;
	private List<StudentInfo> students = new ArrayList<StudentInfo>();
	private List<StudentInfo> stu;
	private XCustomListView support_student_lv;
	private RelativeLayout backs;
	HashMap<Integer, String> names = new HashMap<Integer, String>();
	HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
	private int sc;// 学生人数
	private int tc;// 老师人数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.supp_student);
		// The launching intent must carry a CourseId extra; without any extras this line throws.
		courseId = getIntent().getExtras().getInt("CourseId");

		support_student_lv = (XCustomListView) findViewById(R.id.supp_student_lv);
		support_student_lv.setPullRefreshEnable(true);
		// Load-more is switched off, and onLoadMore does nothing.
		support_student_lv.setPullLoadEnable(false);
		support_student_lv.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
				Toast.makeText(SupportStudent.this, "正在刷新数据", Toast.LENGTH_SHORT).show();
				dbRefresh();
				// stop runs as soon as the request is sent, not when its reply arrives.
				support_student_lv.stop();
			}

			@Override
			public void onLoadMore() {
			}
		});
		backs = (RelativeLayout) findViewById(R.id.backs);
		try {
			stu = MoodleApplication.db
					.findAll(Selector.from(StudentInfo.class).where("courseId", "==", courseId));
			// An empty cache triggers the first fetch; a database error skips both branches and
			// leaves the list empty.
			if (stu != null && stu.size() > 0) {
				for (StudentInfo info : stu) {
					info.setName(info.getName());
					info.setCount(info.getCount());
					students.add(info);
				}
				adapter = new SuppStudentAdapter(SupportStudent.this, students);
				support_student_lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				getCourseNumberList();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		backs.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backs:
			finish();
			break;
		default:
			break;
		}
	}

	private void getCourseNumberList() {
		HttpUtils http = new HttpUtils();
		// The URL joins the base address, the course id and Constant.ID, and the reply goes to
		// courseNumberResult.
		String url = Constant.BASEURL + "course/courseus/" + courseId + "/" + Constant.ID;
		http.send(HttpMethod.GET, url, courseNumberResult);
	}

	RequestCallBack<String> courseNumberResult = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("a", responseInfo.result);
			cn.com.galvovex.moodle.beans.Number num = gson.fromJson(responseInfo.result,
					cn.com.galvovex.moodle.beans.Number.class);
			// Each message carries its own student and teacher totals, which are copied onto every
			// student in that message, so sc and tc end up holding the last message's values.
			List<Message> message = num.getMessage();
			for (int i = 0; i < message.size(); i++) {
				List<StudentInfo> stu_info = message.get(i).getStudent();
				sc = message.get(i).getStudentCount();
				tc = message.get(i).getTeacherCount();
				for (int j = 0; j < stu_info.size(); j++) {
					stu_info.get(j).setName(stu_info.get(j).getName());
					stu_info.get(j).setCount(stu_info.get(j).getCount());
					stu_info.get(j).setCourseId(courseId + "");
					stu_info.get(j).setSc(sc);
					stu_info.get(j).setTc(tc);
					try {
						// An existing row only takes the new count and keeps its other stored
						// fields. An unmatched student is saved with courseId, sc and tc set.
						StudentInfo info = MoodleApplication.db.findFirst(Selector.from(StudentInfo.class).where("courseId", "==", courseId).and("name", "==", stu_info.get(j).getName()));
						if(info != null){
							info.setCount(stu_info.get(j).getCount());
							MoodleApplication.db.saveOrUpdate(info);
						}else{
							MoodleApplication.db.save(stu_info.get(j));
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}
			// The list is rebuilt from the database rather than from the reply, so it also keeps
			// stored rows that the server no longer returns.
			try {
				stu = MoodleApplication.db
						.findAll(Selector.from(StudentInfo.class).where("courseId", "==", courseId));
				// Clearing first keeps a refresh from adding the same rows twice.
				students.clear();
				for (StudentInfo info : stu) {
					info.setName(info.getName());
					info.setCount(info.getCount());
					students.add(info);
				}
				adapter = new SuppStudentAdapter(SupportStudent.this, students);
				support_student_lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};

	public void dbRefresh() {
		getCourseNumberList();
	}
}
