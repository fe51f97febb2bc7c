/*
 * Shows the members of one course in a pull-to-refresh list, filled first from the local store and
 * otherwise from the Moodle web service. Course id and expected member total arrive as intent
 * extras. Server pages are requested by offset, parsed, saved on a background pool and handed back
 * through a DbSavedEvent to onEventMainThread, which appends them to the adapter. The shared
 * fields mLimitfrom, mMembers and isRefresh track the next offset, the expected total and whether
 * a refresh is running.
 */
package cn.com.galvovex.moodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.adapter.MemberAdapter;
import cn.com.galvovex.moodle.beans.MemberResult;
import cn.com.galvovex.moodle.dao.impl.CourseDaoImpl;
import cn.com.galvovex.moodle.dao.impl.CourseMemberMappingDaoImpl;
import cn.com.galvovex.moodle.dao.impl.UserDaoImpl;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseUserMapping;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.eventbus.DbSavedEvent;
import cn.com.galvovex.moodle.utils.BeanAdapter;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.GsonUtils;
import cn.com.galvovex.moodle.utils.HttpMamager;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.ThreadManager;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.member_activity)
public class MemberActivity extends FragmentActivity {

	public static final String TAG = "MemberActivity";

	private Context mContext;
	@ViewInject(R.id.member_act_listview)
	private XCustomListView mListView;
	private int courseId;
	/**
	 * Page size; each server request asks for this many members, starting at mLimitfrom.
	 */
	private int mRequestNum = 10;
	private MemberAdapter mAdapter;
	/**
	 * Offset of the next page to request. It is set from the cache size in initMemberData and
	 * moved forward by mRequestNum after each successful answer.
	 */
	private int mLimitfrom;
	private boolean isRefresh;
	private User user;
	@ViewInject(R.id.member_act_info_image)
	private ImageView infoUserImage;
	@ViewInject(R.id.member_info_name)
	private TextView infoUserName;
	List<User> memberList = new ArrayList<User>();
	/**
	 * Expected member total from the intent, used as the upper bound for loading more.
	 */
	private int mMembers;
    private DisplayImageOptions options;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering lets onEventMainThread receive DbSavedEvent; onDestroy unregisters so the
		// bus stops holding this activity.
		EventBus.getDefault().register(this);
		ViewUtils.inject(this);
		mContext = this;
		initImageLoaderOption();
		// Extras are read before initViews because the adapter is built with courseId, and before
		// initMemberData, which queries by it.
		getExtraIntent();
		initViews();
		initMemberData();
	}

	private void initImageLoaderOption() {
	       // RGB_565 stores two bytes per pixel instead of four, which halves avatar bitmap memory
	       // but drops alpha.
	       options = new DisplayImageOptions.Builder()
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .build();
	}
	private void initViews() {
		
		// The header shows a name and avatar only when a stored user matches the global user id.
		if(MoodleApplication.userId!=null){
			int userId = Integer.parseInt(MoodleApplication.userId);
			user = UserDaoImpl.getInstance().queryById(userId);
		}
		
		if(user!=null){
			infoUserName.setText(user.fullname);
	        ImageLoader.getInstance().displayImage(user.smallImageUrl, infoUserImage, options);
		}
		
		
		mAdapter = new MemberAdapter(mContext, courseId, getIntent()
				.getStringExtra("courseName"));
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setDivider(null);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new XCustomListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// isRefresh blocks a second refresh until onEventMainThread clears it after the
				// saved page arrives, or processData does when the answer brings no members. The
				// event is posted before the flag is set, so its handler still sees isRefresh as
				// false.
				if (!isRefresh) {
					memberList.clear();
					EventBus.getDefault().post(
							new DbSavedEvent(memberList, TAG));
					isRefresh = true;
					getSerMemberData(0, mRequestNum);
				} else {
					mListView.stop();
				}
			}

			@Override
			public void onLoadMore() {
				// For example, mMembers 25 and mLimitfrom 20 requests one more page. Its success
				// moves mLimitfrom to 30, so the next pull only stops the footer.
				if (mLimitfrom < mMembers) {
					getSerMemberData(mLimitfrom, mRequestNum);
				} else {
					mListView.stop();
				}

			}
		});
	}

	private void getExtraIntent() {
		if (getIntent() != null) {
			courseId = getIntent().getIntExtra("courseId", 0);
			mMembers = getIntent().getIntExtra("members", 0);
		}
	}

	private void initMemberData() {
		MyAlertMessage.showProgressBar("正在加载...", this);

		// Cached members come from the course mapping table, and each user is looked up by id.
		List<Integer> memberIds = CourseMemberMappingDaoImpl.getInstance()
				.queryMemberByCourseId(courseId);
		for (Integer memberId : memberIds) {
			User member = UserDaoImpl.getInstance().queryById(memberId);
			memberList.add(member);
		}

		if (memberList.size() != 0) {
			mAdapter.addToLast(memberList);
			MyAlertMessage.dismissProgress();
			// mLimitfrom is capped at the expected total: 12 cached of 30 gives 12, while 40
			// cached of 30 gives 30, and that stops further loading.
			if (memberList.size() < mMembers) {
				mLimitfrom = memberList.size();
			} else {
				mLimitfrom = mMembers;
			}
		} else {
			// No cached members, so the list is fetched from the server. The progress bar is
			// dismissed when the save event arrives, or when the answer brings no members.
			getSerMemberData(0, 30);
		}

	}

	private void getSerMemberData(final int limitfrom, int limitnumber) {

		// The options array is sent as indexed name/value pairs, and the count sent is
		// mRequestNum.
		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid", String.valueOf(courseId));
		params.addBodyParameter("options[0][name]", "limitfrom");
		params.addBodyParameter("options[0][value]", String.valueOf(limitfrom));
		params.addBodyParameter("options[1][name]", "limitnumber");
		params.addBodyParameter("options[1][value]",
				String.valueOf(mRequestNum));
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper
				.getMOODLE_USER_GET_USERS_BY_COURSEID());
		final HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager
				.setSuccessListener(new HttpMamager.SuccessListener() {
					@Override
					public void onSuccess(String response) {
						// The offset moves forward by a full page whatever the answer holds, so a
						// request from 10 sets mLimitfrom to 20.
						mLimitfrom = limitfrom + mRequestNum;
						if (mListView != null) {
							mListView.stop();
						}
						processData(response);
					}
				});
	}

	private void processData(String result) {
		// Empty bodies and responses holding a Moodle error code are dropped, so nothing is saved
		// and no event is posted: the progress bar closes and a later refresh may try again.
		if (TextUtils.isEmpty(result) || result.contains("errorcode")) {
			MyAlertMessage.dismissProgress();
			isRefresh = false;
			return;
		}
		final List<MemberResult> memberLists = new ArrayList<MemberResult>();
		// The body is expected to be a JSON array, and each element becomes a MemberResult.
		MemberResult[] members = GsonUtils.jsonTobean(result,
				MemberResult[].class);
		for (MemberResult member : members) {
			memberLists.add(member);
		}
		if (memberLists.size() > 0) {
			// Database writes run off the main thread; the list is updated later from the event
			// that saveDataToDB posts.
			ThreadManager.getShortPool().execute(new Runnable() {
				@Override
				public void run() {
					// On refresh the stored users and mappings are deleted first, so the new first
					// page replaces the cache instead of adding to it.
					if (isRefresh)
						deleteDataFromDB();
					saveDataToDB(memberLists);
				}
			});
		} else {
			MyAlertMessage.dismissProgress();
			isRefresh = false;
		}
	}

	private void saveDataToDB(List<MemberResult> resultMemberList) {
		List<User> memberLists = BeanAdapter.getMemberUserList(resultMemberList);
		UserDaoImpl.getInstance().insertOrUpdate(memberLists);

		// Each mapping pairs the stored course row with the user as read back after the insert.
		Course queryCourse = CourseDaoImpl.getInstance().query(courseId);
		List<CourseUserMapping> mappingList = new ArrayList<>();
		for (User member : memberLists) {
			User queryMember = UserDaoImpl.getInstance().queryById(member.userId);
			CourseUserMapping mapping = new CourseUserMapping();
			mapping.course = queryCourse;
			mapping.user = queryMember;
			mappingList.add(mapping);
		}

		CourseMemberMappingDaoImpl.getInstance().insertOrUpdate(mappingList);
		// Posted from the pool thread; EventBus delivers it to onEventMainThread on the main
		// thread.
		EventBus.getDefault().post(
				new DbSavedEvent(memberLists, TAG));
	}

	private void deleteDataFromDB() {
		UserDaoImpl.getInstance().deleteAll();
		CourseMemberMappingDaoImpl.getInstance().deleteAll();
	}

	@SuppressWarnings("unchecked")
	public void onEventMainThread(DbSavedEvent event) {
		// Only events with this TAG add rows, but any DbSavedEvent closes the progress bar and
		// clears isRefresh.
		if (TAG.equals(event.tag)) {
			mAdapter.addToLast((List<User>) event.obj);
		}
		MyAlertMessage.dismissProgress();
		if (isRefresh) {
			isRefresh = false;
		}
	}

	@OnClick(R.id.back_btn)
	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

}
