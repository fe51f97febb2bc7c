/*
 * Shows one pager tab per course in the Course table, each tab a VpSimpleFragment that reads that
 * course's study record file from MoodleApplication.recordDIR. onCreate loads the courses and
 * requests the record from the Moodle web service for every course whose file is missing. It then
 * builds the fragments and attaches the adapter and indicator. RecordRequestCallBack writes each
 * JSON array response to the course's file and rebuilds any page for that course that is already
 * shown, so the file is the hand-off between the request and the fragments.
 */
package cn.com.galvovex.moodle.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.ViewPagerIndicator;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.Recard;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.FileHelper;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
 * 用户学习记录
 */
public class UserRecard extends FragmentActivity implements View.OnClickListener{

	/*
	 * 界面上面菜单控件
	 */
	private RelativeLayout user_recard_return;
	/**
	 * 存储fragment的集合
	 */
	private List<Fragment> mTabContents = new ArrayList<Fragment>();
	/**
	 * Fragment适配器
	 */
	private FragmentPagerAdapter mAdapter;
	/**
	 * ViewPager的引用
	 */
	private ViewPager mViewPager;
	/**
	 * 课程信息集合
	 */
	private List<Course> mDatas = new ArrayList<Course>();
	/**
	 * indicator的引用
	 */
	private ViewPagerIndicator mIndicator;
	/**
	 * 界面选项集合
	 */
	private List<String> mDatas1 = Arrays.asList("金融", "基础", "公共关",
			"社会调查", "国家开放", "lala");
	/*
	 *Gson gson数据解析
	 */
	private static Gson gson = new Gson();
	/**
	 * 学习记录
	 */
	@SuppressLint("UseSparseArrays")
	public static Map<Integer, Recard[]> rData = new HashMap<Integer, Recard[]>();

	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vp_indicator);
		initView();
		try {
			// On a DbException the empty list from the field initializer is kept, so no tabs are
			// built and no requests are sent.
			mDatas = MoodleApplication.db.findAll(Selector.from(Course.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		mIndicator.setTabItemTitles(mDatas);
		for (Course cr : mDatas) {
			String fileName = MoodleApplication.recordDIR + File.separator
		 			+ cr.getCourseId().toString();
		 	File f = new File(fileName);
		 	// The request is asynchronous. A page whose view is created before the file is written
		 	// is built again once the file is written.
		 	if (!f.exists()) {//本地无记录时从服务器获取
		 		// Once a file exists, this activity sends no further requests for that course, so
		 		// records already on disk are not fetched again here.
		 		getRecardList(cr.getCourseId());
		 	}
		}
		// initDatas must follow the course load, since it builds one fragment per entry of mDatas.
		// It must also precede setAdapter, since that is where mAdapter is created.
		initDatas();
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager, 0);
		//菜单控件点击事件
		user_recard_return.setOnClickListener(this);
	}

	/**
	 * 初始化布局菜单控件
	 * 
	 */
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.id_vp);
		mIndicator = (ViewPagerIndicator) findViewById(R.id.id_indicator);
		user_recard_return = (RelativeLayout) findViewById(R.id.user_recard_return);
	}

	/**
	 * 添加fragment的集合
	 * 
	 */
	private void initDatas() {
		// Fragments are added in mDatas order, so index i of mTabContents always belongs to
		// mDatas.get(i); the success callback relies on this pairing.
		for (Course data : mDatas) {
			VpSimpleFragment fragment = VpSimpleFragment.newInstance(data.getCourseId());
			mTabContents.add(fragment);
		}

		// getItem hands back the prebuilt instance rather than creating one, and getCount follows
		// mTabContents, so the page count equals the course count.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mTabContents.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mTabContents.get(position);
			}

		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回功能
		case R.id.user_recard_return:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 将记录写入文件
	 * 
	 * @param courseid
	 */
	private void getRecardList(int courseid) {
		// Sends the course id, the web service function name from WsfunctionUrlHelper and
		// MoodleApplication.token as a POST body to Constant.SITE_INFO_URL, asking for JSON. The
		// callback carries the course id so the reply lands in the right file.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid", String.valueOf(courseid));
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getGET_REPORT_BY_COURSE_ID());
		params.addBodyParameter("wstoken", MoodleApplication.token);

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				new RecordRequestCallBack(courseid));
	}

	/**
	 * A response that arrives after finish() still writes the file.
	 */
	private class RecordRequestCallBack extends RequestCallBack<String> {
		private Integer courseId;

		public RecordRequestCallBack(Integer courseId) {
			this.courseId = courseId;
		}

		/**
		 * Nothing is written on failure, so the file stays missing and the next onCreate requests
		 * it again.
		 */
		@Override
		public void onFailure(HttpException error, String msg) {

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// 错误对象（如令牌过期）或空内容不存为记录文件，文件仍不存在，下次打开再取
			if (!responseInfo.result.trim().startsWith("[")) return;
			String fileName = MoodleApplication.recordDIR + File.separator
					+ courseId.toString();
			FileHelper.writeSDJSONFile(fileName, responseInfo.result);
			// 这门课程已显示的页面按写好的文件重建
			for (int i = 0; i < mDatas.size(); i++) {
				Fragment f = mTabContents.get(i);
				if (courseId.equals(mDatas.get(i).getCourseId()) && f.isAdded()) {
					getSupportFragmentManager().beginTransaction().detach(f).attach(f).commitAllowingStateLoss();
				}
			}
		}

	}

}
