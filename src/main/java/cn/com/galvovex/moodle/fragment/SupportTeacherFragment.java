/*
 * Shows a pull-to-refresh list of the user's Moodle courses and opens a course's detail screen
 * when a row is tapped. On creation the list is filled from the local Course table, or, when that
 * table is empty, by a POST to the Moodle web service whose reply is upserted into the database
 * and copied into allList, the list the adapter draws. A tap stores the zero-based row index in
 * the static pos. If CourseItem rows already exist for that course, CourseActivity opens at once;
 * otherwise the course contents are downloaded, and their sections, modules and files are upserted
 * before CourseActivity opens. Every onSuccess and onFailure callback dismisses the shared
 * MyAlertMessage progress dialog.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.com.galvovex.moodle.CourseActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.SupportTeacherAdapter;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.CourseMessageEntity;
import cn.com.galvovex.moodle.entities.CourseTeacherRelation;
import cn.com.galvovex.moodle.entities.Student;
import cn.com.galvovex.moodle.entities.Teacher;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

import org.json.JSONObject;

/**
 * 辅导老师列表Fragment
 *
 */
public class SupportTeacherFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private View view;
	private SupportTeacherAdapter adapter;
	private Gson gson = new Gson();
	private XCustomListView support_lv;
	/**
	 * Backing list shared with the adapter. It is cleared and refilled in place rather than
	 * replaced, so the adapter keeps seeing the same instance.
	 */
	private List<Course> allList = new ArrayList<Course>();
	/**
	 * Server course ids joined with "-", built in courseDataResult and used as a path segment in
	 * getStudentNum.
	 */
	private StringBuffer courseId;
	private List<String> list;
	/**
	 * Only appended to, with the entries from each successful student-count reply.
	 */
	private List<CourseMessageEntity> numberList = new ArrayList<CourseMessageEntity>();
	/**
	 * Zero-based allList index of the last tapped row. It is static, so every instance shares it,
	 * and courseContentsResult reads it when its asynchronous reply arrives.
	 */
	private static int pos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.supportteacher, container, false);
		support_lv = (XCustomListView) view.findViewById(R.id.support_lv);

		// The adapter wraps allList itself, so later notifyDataSetChanged calls show whatever was
		// put into it.
		adapter = new SupportTeacherAdapter(getActivity(), allList);
		support_lv.setAdapter(adapter);
		// Only pull-to-refresh is enabled; load-more stays off, which matches the empty
		// onLoadMore.
		support_lv.setPullRefreshEnable(true);
		support_lv.setPullLoadEnable(false);

		setListener();

		// Runs after the adapter is attached, so the notifyDataSetChanged call inside it reaches a
		// bound list.
		getCourseDBData();

		return view;
	}

	private void setListener() {
		support_lv.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getCourseData();
				// The request is asynchronous, so this stops the indicator before the reply
				// arrives; both course callbacks call stop again when they finish.
				support_lv.stop();
			}

			@Override
			public void onLoadMore() {

			}
		});
		support_lv.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * 获取数据库中的数据
	 */
	private void getCourseDBData() {
		// When the table has rows the dialog is dismissed below; otherwise courseDataResult
		// dismisses it.
		MyAlertMessage.showProgressBar("正在获取课程列表。。。", getActivity());
		try {
			List<Course> dbList = MoodleApplication.db.findAll(Selector.from(Course.class));

			// A null or empty result falls through to the network request.
			if (dbList != null && dbList.size() > 0) {
				allList.clear();
				allList.addAll(dbList);
				adapter.notifyDataSetChanged();
				MyAlertMessage.dismissProgress();
			} else {
				getCourseData();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取插入数据库的所有课程数据
	 */
	private void getCourseData() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// The user id and token are read from MoodleApplication, so both must be set before this
		// runs.
		params.addBodyParameter("userid", MoodleApplication.userId);
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOODLE_ENROL_GET_USERS_COURSES());
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseDataResult);
	}

	RequestCallBack<String> courseDataResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				TypeToken<List<Course>> type = new TypeToken<List<Course>>() {
				};
				// A reply that is not a JSON array, such as an error object, makes Gson throw; the
				// catch below absorbs it and the list is left unchanged.
				List<Course> courses = gson.fromJson(responseInfo.result, type.getType());
				if (courses != null && courses.size() > 0) {
					for (int i = 0; i < courses.size(); i++) {
						Course cc = MoodleApplication.db.findFirst(Selector.from(Course.class).where(
								"course_id", "=", courses.get(i).getId()));

						// The server id is moved into courseId, and id becomes the local key: null
						// for a new row so save assigns one, or the stored row's id so
						// saveOrUpdate overwrites it. For example, server course 7 already stored
						// as local row 2 ends up with courseId 7 and id 2.
						if (cc == null) {
							courses.get(i).setCourseId(courses.get(i).getId());
							courses.get(i).setId(null);
							MoodleApplication.db.save(courses.get(i));
						} else {
							courses.get(i).setCourseId(courses.get(i).getId());
							courses.get(i).setId(cc.getId());
							MoodleApplication.db.saveOrUpdate(courses.get(i));
						}
					}

					// Rows in the table that the reply no longer lists are not deleted; only
					// allList is replaced.
					allList.clear();
					allList.addAll(courses);

					courseId = new StringBuffer();
					// 拼接courseId
					for (int i = 0; i < courses.size(); i++) {

						// Only the last id gets no separator, so ids 3, 7 and 12 give "3-7-12".
						if (i < courses.size() - 1) {
							courseId.append(courses.get(i).getCourseId());
							courseId.append("-");
						} else {
							courseId.append(courses.get(i).getCourseId());
						}
					}

					if (allList != null && allList.size() > 0) {
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				// 数据库出错，或回复不是课程数组（如token失效时的错误对象）
				e.printStackTrace();
			}

			// Runs after a caught exception too, so the dialog and the refresh indicator still
			// close.
			MyAlertMessage.dismissProgress();
			support_lv.stop();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			support_lv.stop();
			Toast.makeText(getActivity(), "获取课程列表失败", Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * 获取学生人数
	 */
	private void getStudentNum() {
		HttpUtils http = new HttpUtils();
		// Relies on courseId from an earlier successful courseDataResult; the path ends with the
		// joined ids and Constant.ID.
		http.send(HttpRequest.HttpMethod.GET, Constant.BASEURL + "/course/courseus/" + courseId + "/" + Constant.ID,
				studentNumResult);
	}

	RequestCallBack<String> studentNumResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result = responseInfo.result;
			try {
				JSONObject object = new JSONObject(result);
				// getString throws when "status" is missing, which the catch absorbs; "message" is
				// itself a JSON array string that Gson parses again below.
				String status = object.getString("status");
				String message = object.optString("message");
				if ("true".equals(status)) {
					TypeToken<List<CourseMessageEntity>> type = new TypeToken<List<CourseMessageEntity>>() {
					};
					List<CourseMessageEntity> list = gson.fromJson(message, type.getType());

					if (list != null && list.size() > 0) {
						numberList.addAll(list);
						MoodleApplication.db.saveOrUpdateAll(list);
						List<Teacher> teacherList = new ArrayList<Teacher>();
						// 存课程班次
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getStudents() != null && list.get(i).getStudents().size() > 0) {
								for (int j = 0; j < list.get(i).getStudents().size(); j++) {
									// Each Student takes its parent entry's courseid before the
									// lookup, so the stored row is tied to that course.
									list.get(i).getStudents().get(j).setCourseid(list.get(i).getCourseid());
									// A Student is matched on the pair of courseid and areaid. A
									// new pair is saved, and an existing row has only its count
									// changed, and only when the count differs: course 5, area 2
									// stored with 10 and received with 12 becomes 12.
									Student student = MoodleApplication.db.findFirst(Selector
											.from(Student.class)
											.where("courseid", "=", list.get(i).getCourseid())
											.and("areaid", "=", list.get(i).getStudents().get(j).getAreaid()));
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
							// 存老师
							if (list.get(i).getTeachers() != null && list.get(i).getTeachers().size() > 0) {
								for (int j = 0; j < list.get(i).getTeachers().size(); j++) {
									// Teachers are collected here and written together by
									// saveOrUpdateAll after the loop.
									teacherList.add(list.get(i).getTeachers().get(j));
									CourseTeacherRelation relation = MoodleApplication.db
											.findFirst(Selector
													.from(CourseTeacherRelation.class)
													.where("courseid", "=", courseId)
													.and("teacherid",
															"=", list.get(i).getTeachers().get(j).getMteacherid()));
									// A relation is saved only when the lookup finds none, using
									// the teacher's own courseid and mteacherid.
									if (relation == null) {
										CourseTeacherRelation newRelation = new CourseTeacherRelation();
										newRelation.setCourseid(list.get(i).getTeachers().get(j).getCourseid());
										newRelation.setTeacherid(list.get(i).getTeachers().get(j).getMteacherid());
										MoodleApplication.db.save(newRelation);

									}
								}
							}
						}

						if (teacherList != null && teacherList.size() > 0) {
							MoodleApplication.db.saveOrUpdateAll(teacherList);
						}
					}
					// Refreshes whenever status is "true", even if the list was empty.
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			MyAlertMessage.dismissProgress();
			support_lv.stop();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			support_lv.stop();
		}
	};

	/**
	 * 获取课程详细信息
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions are one greater than allList indices, so one is subtracted here and below.
		pos = position - 1;

		Integer courseId = allList.get(position - 1).getCourseId();

		long count = 0;
		try {
			// If counting throws, count stays 0, so the contents are fetched from the server.
			count = MoodleApplication.db.count(Selector.from(CourseItem.class).where("course_id", "=", courseId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (count < 1) {
			// A null type requests every module type.
			getCourseContents(courseId.toString(), null);
		} else {
			startCourseInfo(position - 1);

		}
	}

	/**
	 * 从服务器获取课程详细信息
	 * 
	 * @param id
	 *            Course ID
	 * @param type
	 *            要获取的Module名称：如“resource”
	 */
	private void getCourseContents(String id, String type) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		params.addBodyParameter("courseid", id);
		// The filter is optional; type "resource" adds options[0][name]=modname and
		// options[0][value]=resource.
		if (type != null) {
			params.addBodyParameter("options[0][name]", "modname");
			params.addBodyParameter("options[0][value]", type);
		}
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// The socket timeout is 90 × 1000 ms, which is 90 seconds, for this request only.
		http.configSoTimeout(90 * 1000);
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseContentsResult);
	}

	RequestCallBack<String> courseContentsResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
			// The dialog opens when the request starts, because onItemClick shows none itself.
			MyAlertMessage.showProgressBar("正在获取课程详细信息...", getActivity());
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("aaa", responseInfo.result);
			// Reads the static pos when the reply arrives, so the course is whichever row was
			// tapped last.
			Course course = allList.get(pos);
			CourseItem[] data;
			try {
				// If the body does not parse as a CourseItem array, the method closes the progress
				// dialog and returns before saving anything or opening the course.
				data = gson.fromJson(responseInfo.result, CourseItem[].class);
			} catch (Exception e) {
				e.printStackTrace();
				MyAlertMessage.dismissProgress();
				return;
			}
			try {
				for (CourseItem c : data) {
					c.setCourse(course);
					CourseItem cItem = MoodleApplication.db.findFirst(Selector.from(CourseItem.class)
							.where("item_id", "=", c.getId()));
					// The same id swap as for courses: the server id goes into itemId, matched on
					// item_id, and id takes the stored row's key or null.
					c.setItemId(c.getId());
					if (cItem == null) {
						c.setId(null);
					} else {
						c.setId(cItem.getId());
					}

					MoodleApplication.db.saveOrUpdate(c);
					for (cn.com.galvovex.moodle.entities.Module m : c.getModules()) {
						m.setModuleId(m.getId());
						// Each module is linked to its section and upserted by module_id in the
						// same way.
						m.setCourseItem(c);
						cn.com.galvovex.moodle.entities.Module cModule = MoodleApplication.db
								.findFirst(Selector.from(cn.com.galvovex.moodle.entities.Module.class).where(
										"module_id", "=", m.getId()));

						if (cModule == null) {
							m.setId(null);
						} else {
							m.setId(cModule.getId());
						}
						MoodleApplication.db.saveOrUpdate(m);
						// The contents may be null for a module, which is then skipped.
						if (null != m.getContents()) {
							for (Content file : m.getContents()) {
								file.setModule(m);
								// Progress is reset to -1, isDelete to 0 and filePath to null.
								// Because an existing row is matched on fileurl and module_id and
								// then overwritten, fetching again clears these fields on rows
								// already stored.
								file.setProgress(-1);
								file.setIsDelete(0);
								file.setFilePath(null);
								file.setTypeIconUrl(m.getIcon());

								Content cFile = MoodleApplication.db.findFirst(Selector.from(Content.class)
										.where("fileurl", "=", file.getFileUrl())
										.and("module_id", "=", m.getModuleId()));
								if (cFile == null) {
									file.setId(null);
								} else {
									file.setId(cFile.getId());
								}
								MoodleApplication.db.saveOrUpdate(file);
							}
						}
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

			// Also reached after a DbException stops the loop, so the course opens with whatever
			// was saved.
			startCourseInfo(pos);
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// On failure only the dialog closes; no message is shown and no activity starts.
			MyAlertMessage.dismissProgress();
		}
	};

	/**
	 * 启动CourseActivity
	 * 
	 * @param position
	 *            从0开始
	 */
	protected void startCourseInfo(int position) {
		// The position must be a valid zero-based allList index. Both the local id and the server
		// courseId are passed on.
		Intent intent = new Intent(getActivity(), CourseActivity.class);
		intent.putExtra("id", allList.get(position).getId());
		intent.putExtra("courseId", allList.get(position).getCourseId());
		intent.putExtra("courseName", allList.get(position).getFullName());
		intent.putExtra("imageUrl", allList.get(position).getImageurl());
		intent.putExtra("number", allList.get(position).getNum());
		getActivity().startActivity(intent);
	}
}
