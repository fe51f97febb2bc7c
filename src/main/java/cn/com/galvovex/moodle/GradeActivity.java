/*
 * Shows one user's grade for a course: a round progress bar with the final grade and percentage,
 * and a list of grade items. Local database rows are used when a grade and its items exist.
 * Otherwise it posts a Moodle web-service request, and the parsed reply is saved on a background
 * pool. Each saved batch comes back through EventBus to onEventMainThread, which appends the items
 * and reloads the grade. Registration happens in onCreate and unregistration in onDestroy.
 */
package cn.com.galvovex.moodle;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.galvovex.moodle.adapter.GradeAdapter;
import cn.com.galvovex.moodle.beans.GradeResult;
import cn.com.galvovex.moodle.dao.impl.CourseDaoImpl;
import cn.com.galvovex.moodle.dao.impl.GradeDaoImpl;
import cn.com.galvovex.moodle.dao.impl.GradeItemDaoImpl;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.Grade;
import cn.com.galvovex.moodle.entities.GradeItem;
import cn.com.galvovex.moodle.eventbus.DbSavedEvent;
import cn.com.galvovex.moodle.utils.BeanAdapter;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.GsonUtils;
import cn.com.galvovex.moodle.utils.HttpMamager;
import cn.com.galvovex.moodle.utils.ThreadManager;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.RoundProgressBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 
 * 成绩
 *
 */
@ContentView(R.layout.grade_activity2)
public class GradeActivity extends FragmentActivity {
	/**
	 * Also used as the DbSavedEvent tag, so onEventMainThread handles only batches posted by
	 * saveDataToDB.
	 */
	public static final String TAG = "GradeActivity";

	@ViewInject(value = R.id.grade_act_listview)
	private ListView mListView;
	

	@ViewInject(value = R.id.course_info_name)
	//标题
	private TextView courseName;
	
	@ViewInject(value = R.id.rp_course_progress)
	private RoundProgressBar courseProgress;
	
	private Context mContext;
	
	private int courseId;
	
	private int userid;
	
	private GradeAdapter mAdapter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// Registered before initGradeData, so batches saved after a download are delivered here.
		EventBus.getDefault().register(this);
		mContext = this;
		// Must come before initViews and initGradeData, which both query by courseId.
		getExtraIntent();
		initViews();
		initGradeData();
	}
	
	private void initViews() {
		// 本地还没有该课程时（如从我的成绩打开）标题留空
		Course course=CourseDaoImpl.getInstance().query(courseId);
		if(course!=null) courseName.setText(course.getFullName());

		mAdapter = new GradeAdapter(mContext);
		mListView.setAdapter(mAdapter);
	}

	private void getExtraIntent() {

		if (getIntent() != null) {
			// Missing extras give 0 for both ids.
			courseId = getIntent().getIntExtra("courseId", 0);
			userid = getIntent().getIntExtra("userid", 0);
		}

	}

	
	private void initGradeData() {
		try {

			Grade grade = MoodleApplication.db.findFirst(Selector
					.from(Grade.class)
					.where("course_id", "=", courseId)
					.and(WhereBuilder.b("user_id", "=", userid)));
			// Reset to "0" so that a missing grade or a null finalGrade still shows a value.
			courseProgress.setGrade("0");
			if(grade!=null){
				
				
				if(grade.finalGrade!=null){
					courseProgress.setGrade(grade.finalGrade);
				}
				final int progress=grade.getPercentage();
				// Steps the bar up by one every 50 ms, e.g. a percentage of 80 takes 80 steps,
				// about four seconds.
				new Thread(new Runnable() {
					int i=0;
					@Override
					public void run() {
						while(i<progress){
							i++;
							courseProgress.setProgress(i);
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						
					}
				}).start();
				List<GradeItem> chapterList = GradeItemDaoImpl
						.getInstance().query(courseId,grade);
				if (chapterList != null && chapterList.size() != 0) {
					mAdapter.addToLast(chapterList);
					// Cached items end the method; a missing grade, an empty item list or a
					// DbException falls through to the download below.
					return;
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 本地没有成绩明细时从网络获取
		RequestParams params = new RequestParams();
		// Moodle web-service call for the user's grade table in this course, authenticated by the
		// stored token with a JSON reply.
		params.addBodyParameter("courseid", String.valueOf(courseId));
		params.addBodyParameter("userid", String.valueOf(userid));
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getGRADEREPORT_USER_GET_GRADES_TABLE());
		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {

			@Override
			public void onSuccess(String response) {
				processData(response);
			}
		});
		
	}

	
	private void processData(final String result) {
		// Empty replies and Moodle error replies, which carry an "errorcode" key, are dropped with
		// no message. Parsing runs on the calling thread and saving runs on the short pool.
		if(!TextUtils.isEmpty(result) && !result.contains("errorcode")){
		final GradeResult gradeResult = GsonUtils.jsonTobean(result, GradeResult.class);
		ThreadManager.getShortPool().execute(new Runnable() {
			
			@Override
			public void run() {
				saveDataToDB(gradeResult);
			}
		});
		}
	}

	private void saveDataToDB(GradeResult gradeResult) {
		List<Grade> gradeList = BeanAdapter.getGradeList(gradeResult);
		// Grades are stored first and read back, so the items built below refer to the saved grade
		// row.
		GradeDaoImpl.getInstance().insertOrUpdate(gradeList);
		
		Grade grade = GradeDaoImpl.getInstance().query(String.valueOf(userid), courseId);
		
		Course course = CourseDaoImpl.getInstance().query(courseId);
		int j = gradeResult.data.size();
		// Each element of data becomes its own batch and event, so a reply with two tables appends
		// to the list twice.
		for (int i = 0; i < j; i++) {
			List<GradeItem> chapterList = BeanAdapter.getGradeChapterList(
					gradeResult.data.get(i).tabledata, grade,course);
			GradeItemDaoImpl.getInstance().insert(chapterList);
			EventBus.getDefault().post(new DbSavedEvent(chapterList, TAG));
		}

	}

	/**
	 * Runs on the main thread. The grade is read again from the database because saveDataToDB
	 * stored it before posting, and the progress animation restarts for every matching event.
	 */
	public void onEventMainThread(DbSavedEvent event) {
		if (TAG.equals(event.tag)) {
			mAdapter.addToLast((List) event.obj);
			try {
				Grade grade = MoodleApplication.db.findFirst(Selector
						.from(Grade.class)
						.where("course_id", "=", courseId)
						.and(WhereBuilder.b("user_id", "=", userid)));
				if(grade!=null){
					
				
					if(grade.finalGrade!=null){
					courseProgress.setGrade(grade.finalGrade);
					}
					final int progress=grade.getPercentage();
					new Thread(new Runnable() {
						int i=0;
						@Override
						public void run() {
							while(i<progress){
								i++;
								courseProgress.setProgress(i);
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
						}
					}).start();
					
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@OnClick(R.id.btn_exit)
	public void goBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering ends delivery of later events to this finished activity.
		EventBus.getDefault().unregister(this);
	}
}
