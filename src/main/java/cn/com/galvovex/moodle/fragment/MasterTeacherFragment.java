/*
 * Shows the current user's courses in a pull-to-refresh list, where each row can carry student and
 * teacher counts. onCreateView first reads cached CourseName and StudentInfo rows from the local
 * xUtils database. If courses are cached, it builds the adapter from them, adding counts when
 * StudentInfo rows exist; otherwise it calls getCourseNameList. That request's response goes to
 * courseNameResult, which saves each course and sends one count request per course. Each count
 * response goes to courseNumberResult, which fills the shared stutentCount/teacherCount maps,
 * stores StudentInfo rows and rebuilds the adapter. Clicking a row opens SupportStudent or
 * SupportTeacher with the course id as "CourseId".
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.activity.SupportStudent;
import cn.com.galvovex.moodle.activity.SupportTeacher;
import cn.com.galvovex.moodle.adapter.MasterTeacherAdapter;
import cn.com.galvovex.moodle.beans.CourseName;
import cn.com.galvovex.moodle.beans.Message;
import cn.com.galvovex.moodle.beans.StudentInfo;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;

/**
 * @see 教学支持
 * 1，接收课程名称列表
 * 2，请求课程人数统计
 * 3，刷新数据
 */
public class MasterTeacherFragment extends Fragment {

	private XCustomListView master_teacher_lv;
	private MasterTeacherAdapter adapter;
	private List<CourseName> cName;
	/**
	 * Student and teacher count of the Message being handled in courseNumberResult, copied onto
	 * each of its StudentInfo rows.
	 */
	private int sc;
	private int tc;
	/**
	 * Maps course id to student count; a repeated id is overwritten, so the latest value wins,
	 * e.g. {12=30}.
	 */
	HashMap<Integer, Integer> stutentCount = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> teacherCount = new HashMap<Integer, Integer>();
	private List<StudentInfo> sInfo;
	private static Gson gson = new Gson();
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.master_teacher, container, false);

		master_teacher_lv = (XCustomListView) view
				.findViewById(R.id.master_teacher_lv);
		master_teacher_lv.setPullRefreshEnable(true);
		// Only pull-to-refresh is active, so onLoadMore is never expected to do anything.
		master_teacher_lv.setPullLoadEnable(false);

		master_teacher_lv.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				Toast.makeText(getActivity(), "正在刷新数据", Toast.LENGTH_SHORT)
						.show();
				dbRefresh();
				// The list is stopped as soon as dbRefresh returns, which only sends the request;
				// the rows are replaced later by the HTTP callbacks.
				master_teacher_lv.stop();
			}

			@Override
			public void onLoadMore() {

			}
		});

		try {
			cName = MoodleApplication.db.findAll(Selector
					.from(CourseName.class));
			sInfo = MoodleApplication.db.findAll(Selector
					.from(StudentInfo.class));
			// A null or empty course list both count as "nothing cached" and lead to the network
			// fetch.
			if (cName != null && cName.size() > 0) {
				if (sInfo != null && sInfo.size() > 0) {
					for (StudentInfo s : sInfo) {
						// The stored courseId string is parsed to the map key, e.g. "12" with sc
						// 30 gives stutentCount {12=30}; a non-numeric id throws
						// NumberFormatException, which the DbException catch does not handle.
						stutentCount.put(Integer.parseInt(s.getCourseId()),
								s.getSc());
						teacherCount.put(Integer.parseInt(s.getCourseId()),
								s.getTc());
					}
					adapter = new MasterTeacherAdapter(getActivity(), cName,
							stutentCount, teacherCount);
					adapter.setOnItemClickListener(new MasterTeacherAdapter.OnItemClickListener() {

						@Override
						public void onItemClick(int index, int courseId) {
							// Index 1 opens the student view; any other index opens the teacher
							// view.
							if (index == 1) {
								Intent intent = new Intent(getActivity(),
										SupportStudent.class);
								intent.putExtra("CourseId", courseId);
								startActivity(intent);
							} else {
								Intent intent = new Intent(getActivity(),
										SupportTeacher.class);
								intent.putExtra("CourseId", courseId);
								startActivity(intent);
							}
						}
					});
					master_teacher_lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					// Without cached StudentInfo rows, the adapter is built from course names
					// alone, with no counts.
					adapter = new MasterTeacherAdapter(getActivity(), cName);
					adapter.setOnItemClickListener(new MasterTeacherAdapter.OnItemClickListener() {

						@Override
						public void onItemClick(int index, int courseId) {
							if (index == 1) {
								Intent intent = new Intent(getActivity(),
										SupportStudent.class);
								intent.putExtra("CourseId", courseId);
								startActivity(intent);
							} else {
								Intent intent = new Intent(getActivity(),
										SupportTeacher.class);
								intent.putExtra("CourseId", courseId);
								startActivity(intent);
							}
						}
					});
					master_teacher_lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

			} else {
				// The list stays empty until courseNameResult receives the response.
				getCourseNameList();

			}
		} catch (DbException e) {
			// Database errors are only logged; the inflated view is still returned, possibly with
			// no adapter set.
			e.printStackTrace();
		}

		Log.i("onCreateView", "onCreateView--------------");
		return view;
	}

	/**
	 * 获取课程列表,存入数据库
	 */
	private void getCourseNameList() {
		// Posts a form to Constant.SITE_INFO_URL asking for the user's enrolled courses in JSON,
		// authenticated with the application's user id and token.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("userid", MoodleApplication.userId);
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOODLE_ENROL_GET_USERS_COURSES());
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				courseNameResult);

	}

	RequestCallBack<String> courseNameResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
		}

		// A failed request is ignored and the list keeps whatever it showed before.
		@Override
		public void onFailure(HttpException error, String msg) {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("a", responseInfo.result);
			// Gson throws if the body is not a JSON array, for example an error object: the list
			// then stays as it is.
			CourseName[] courseName;
			try {
				courseName = gson.fromJson(responseInfo.result, CourseName[].class);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			for (CourseName name : courseName) {
				CourseName na = null;
				try {
					// A course is matched by comparing the stored courseId column with the id from
					// the server.
					na = MoodleApplication.db.findFirst(Selector.from(
							CourseName.class).where("courseId", "==",
							name.getId()));
					if (na == null) {
						// A new course keeps its server id in courseId, is saved, and then its
						// counts are requested, e.g. id 7 gives BASEURL + "course/courseus/7/" +
						// Constant.ID.
						name.setCourseId(name.getId());
						MoodleApplication.db.save(name);
						HttpUtils http = new HttpUtils();
						String str = Constant.BASEURL + "course/courseus/"
								+ name.getId() + "/" + Constant.ID;
						// All count requests share the single courseNumberResult instance, so
						// responses are handled in whatever order they arrive.
						http.send(HttpRequest.HttpMethod.GET, str, courseNumberResult);
						name.setId(null);
					} else {
						// The stored row's key replaces the server id before saving, so that
						// row is updated.
						name.setCourseId(name.getId());
						name.setId(na.getId());
						MoodleApplication.db.saveOrUpdate(name);
						HttpUtils http = new HttpUtils();
						String str = Constant.BASEURL + "course/courseus/"
								+ name.getCourseId() + "/" + Constant.ID;
						http.send(HttpRequest.HttpMethod.GET, str, courseNumberResult);
					}

				} catch (DbException e1) {
					e1.printStackTrace();
				}

			}
			try {
				// The adapter is rebuilt from every stored course without counts; the counts are
				// added when each courseNumberResult response rebuilds it again.
				cName = MoodleApplication.db.findAll(Selector
						.from(CourseName.class));
				adapter = new MasterTeacherAdapter(getActivity(), cName);
				adapter.setOnItemClickListener(new MasterTeacherAdapter.OnItemClickListener() {

					@Override
					public void onItemClick(int index, int courseId) {
						if (index == 1) {
							Intent intent = new Intent(getActivity(),
									SupportStudent.class);
							intent.putExtra("CourseId", courseId);
							startActivity(intent);
						} else {
							Intent intent = new Intent(getActivity(),
									SupportTeacher.class);
							intent.putExtra("CourseId", courseId);
							startActivity(intent);
						}
					}
				});
				master_teacher_lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (DbException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 获取课程人数,将其更新到数据库
	 */
	RequestCallBack<String> courseNumberResult = new RequestCallBack<String>() {

		// Course id of the Message currently being processed.
		private String courseId;

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("a", responseInfo.result);
			// The body is read as a Number object whose messages each describe one course's counts
			// and student entries.
			cn.com.galvovex.moodle.beans.Number num = gson.fromJson(responseInfo.result,
					cn.com.galvovex.moodle.beans.Number.class);
			List<Message> message = num.getMessage();

			for (Message m : message) {
				List<StudentInfo> stu_info = m.getStudent();
				m.getTeacher();
				sc = m.getStudentCount();
				tc = m.getTeacherCount();
				// 将课程ID和相应的统计人数存入HashMap
				courseId = m.getCourseid();
				// Both maps are keyed by the parsed course id, so a later response for the same
				// course replaces the earlier counts.
				stutentCount.put(Integer.parseInt(courseId), sc);
				teacherCount.put(Integer.parseInt(courseId), tc);

				// Each StudentInfo is tagged with its course id and that course's counts before it
				// is saved or merged.
				for (int j = 0; j < stu_info.size(); j++) {
					stu_info.get(j).setName(stu_info.get(j).getName());
					stu_info.get(j).setCount(stu_info.get(j).getCount());
					stu_info.get(j).setCourseId(
							m.getCourseid() + "");
					stu_info.get(j).setSc(sc);
					stu_info.get(j).setTc(tc);
					StudentInfo info;
					try {
						// A row is matched by courseId and name together. An existing row gets
						// its count and the course's sc/tc refreshed, which onCreateView reads
						// from the cache.
						info = MoodleApplication.db.findFirst(Selector.from(StudentInfo.class)
								.where("courseId", "==", m.getCourseid() + "")
								.and("name", "==", stu_info.get(j).getName()));
						if (info != null) {
							info.setCount(stu_info.get(j).getCount());
							info.setSc(sc);
							info.setTc(tc);
							MoodleApplication.db.saveOrUpdate(info);
						} else {
							// Without a matching row, the parsed StudentInfo is inserted as a new
							// row.
							MoodleApplication.db.save(stu_info.get(j));
						}
					} catch (DbException e) {
						e.printStackTrace();
					}

				}
			}
			// The whole list is rebuilt on every count response, using cName from the last load
			// together with all counts collected so far.
			adapter = new MasterTeacherAdapter(getActivity(), cName,
					stutentCount, teacherCount);
			adapter.setOnItemClickListener(new MasterTeacherAdapter.OnItemClickListener() {

				@Override
				public void onItemClick(int index, int courseId) {
					if (index == 1) {
						Intent intent = new Intent(getActivity(),
								SupportStudent.class);
						intent.putExtra("CourseId", courseId);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getActivity(),
								SupportTeacher.class);
						intent.putExtra("CourseId", courseId);
						startActivity(intent);
					}

				}
			});
			master_teacher_lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}
	};

	/**
	 * Refreshing always goes back to the network through getCourseNameList rather than rereading
	 * the database.
	 */
	public void dbRefresh() {
		getCourseNameList();

	}

}
