/*
 * Lets the user pick members of one course and send each of them an instant message whose text is
 * the course name followed by the module name. Members are first loaded from the local
 * course-member mapping. If that yields none, or the user pulls to refresh, they are fetched from
 * the server, shown, and saved back to the database on a pool thread. A DbSavedEvent tagged with
 * TAG then refreshes the list. memberList backs the adapter, while selectedUsers and isCheckAll
 * together decide which rows draw as checked and who receives the message. After a successful
 * send, a copy of the message is stored locally and the screen closes.
 */
package cn.com.galvovex.moodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.beans.MemberResult;
import cn.com.galvovex.moodle.dao.impl.CourseDaoImpl;
import cn.com.galvovex.moodle.dao.impl.CourseMemberMappingDaoImpl;
import cn.com.galvovex.moodle.dao.impl.UserDaoImpl;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseUserMapping;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.eventbus.DbSavedEvent;
import cn.com.galvovex.moodle.utils.BeanAdapter;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.GsonUtils;
import cn.com.galvovex.moodle.utils.HttpMamager;
import cn.com.galvovex.moodle.utils.ThreadManager;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天选择成员，参与群聊
 */

public class NotificationMemberChoiceActivity extends FragmentActivity
		implements
			View.OnClickListener {

	public static final String TAG = "MemberActivity";

	private TextView tv_all_choice;

	private TextView tv_course_module_name;

	private RelativeLayout iv_back;

	private Context mContext;

	private TextView tv_send;

	private XCustomListView xl_members;

	private MemberAdapter mAdapter;

	/**
	 * Rows shown by MemberAdapter; replaced wholesale by processData when server data arrives.
	 */
	private List<User> memberList = new ArrayList<User>();

	/**
	 * Recipients of the next send, each user at most once; the all-choice button fills it from
	 * memberList or empties it.
	 */
	private List<User> selectedUsers = new ArrayList<User>();

	/**
	 * Holds only the position most recently bound by getView.
	 */
	private int mPosition;

	/**
	 * While true, every row draws as checked regardless of selectedUsers. Unchecking any single row turns
	 * it off again.
	 */
	private boolean isCheckAll = false;

	private DisplayImageOptions options;

	/**
	 * Defaults to 0 when the launching intent carries no courseId.
	 */
	private int courseId;

	private String courseName;

	private String moduleName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_member_choice_activity);

		mContext = this;

		initImageLoaderOption();

		// Must run before initViews, which builds the title from courseName and moduleName.
		getExtraIntent();
		initViews();

		// Runs after initViews because it notifies mAdapter, which initViews creates.
		initMemberData();

	}

	private void initImageLoaderOption() {
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initViews() {
		iv_back = (RelativeLayout) findViewById(R.id.iv_back);
		tv_all_choice = (TextView) findViewById(R.id.tv_all_choice);
		tv_course_module_name = (TextView) findViewById(R.id.tv_course_module_name);
		tv_send = (TextView) findViewById(R.id.tv_send);
		xl_members = (XCustomListView) findViewById(R.id.xl_members);

		iv_back.setOnClickListener(this);
		tv_all_choice.setOnClickListener(this);
		tv_send.setOnClickListener(this);

		tv_course_module_name.setText(courseName + moduleName);
		mAdapter = new MemberAdapter();
		xl_members.setAdapter(mAdapter);
		xl_members.setPullRefreshEnable(true);
		xl_members.setPullLoadEnable(false);
		xl_members.setXListViewListener(new XCustomListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// A refresh replaces memberList, so any previous selection and the select-all
				// state are reset first.
				isCheckAll = false;
				tv_all_choice.setText("全选");
				selectedUsers.clear();
				getMemberListForSer();
			}

			@Override
			public void onLoadMore() {
			}
		});
	}

	private void getExtraIntent() {
		if (getIntent() != null) {
			courseId = getIntent().getIntExtra("courseId", 0);
			courseName = getIntent().getStringExtra("courseName");
			moduleName = getIntent().getStringExtra("moduleName");
		}
	}

	/**
	 * 从本地数据库当前读取成员信息
	 */
	private void initMemberData() {
		// Each course member id found in the local mapping is looked up as a User, in the order
		// the mapping returns them.
		memberList.clear();
		List<Integer> memberIds = CourseMemberMappingDaoImpl.getInstance()
				.queryMemberByCourseId(courseId);
		for (Integer memberId : memberIds) {
			User member = UserDaoImpl.getInstance().queryById(memberId);
			memberList.add(member);
		}
		// An empty local result triggers the server fetch instead; a non-empty one is shown
		// without contacting the server.
		if (memberList.size() != 0) {
			mAdapter.notifyDataSetChanged();
		} else {
			getMemberListForSer();
		}

	}

	/**
	 * 从学校服务器获取成员信息
	 */
	private void getMemberListForSer() {

		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid", String.valueOf(courseId));
		// Paging options ask for members from offset 0 with a limit of 100, so a course with 150
		// members shows at most the first 100.
		params.addBodyParameter("options[0][name]", "limitfrom");
		params.addBodyParameter("options[0][value]", String.valueOf(0));
		params.addBodyParameter("options[1][name]", "limitnumber");
		params.addBodyParameter("options[1][value]", String.valueOf(100));
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOODLE_USER_GET_USERS_BY_COURSEID());

		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
			@Override
			public void onSuccess(String response) {
				// Stops the pull-to-refresh indicator before the response is parsed, whatever the
				// parse outcome.
				xl_members.stop();
				processData(response);
			}
		});
	}

	/**
	 * 解析Json，应用数据，保存数据
	 * 
	 * @param result
	 */
	private void processData(String result) {
		// A response containing "errorcode" is treated as an error and leaves the current list and
		// database untouched.
		if (!TextUtils.isEmpty(result) && !result.contains("errorcode")) {
			final List<MemberResult> memberLists = new ArrayList<MemberResult>();
			MemberResult[] members = GsonUtils.jsonTobean(result,
					MemberResult[].class);
			for (MemberResult member : members) {
				memberLists.add(member);
			}
			// memberList is reassigned here, not updated in place, so the adapter reads the new
			// list on the next notify.
			memberList = BeanAdapter.getMemberUserList(memberLists);
			// 应用数据
			if (memberList != null && memberList.size() > 0) {
				mAdapter.notifyDataSetChanged();
			}
			// 保存数据
			ThreadManager.getShortPool().execute(new Runnable() {
				@Override
				public void run() {
					// The database write runs on a pool thread so the UI thread only updates the
					// list.
					saveDataToDB(memberLists);
				}
			});
		}
	}

	/**
	 * 异步 保存人员数据到数据库
	 * 
	 * @param resultMemberList
	 */
	private void saveDataToDB(List<MemberResult> resultMemberList) {
		// Users are written before the mappings so each mapping can reference the stored row
		// fetched back by userId below.
		UserDaoImpl.getInstance().insertOrUpdate(memberList);
		Course queryCourse = CourseDaoImpl.getInstance().query(courseId);
		List<CourseUserMapping> mappingList = new ArrayList<CourseUserMapping>();
		for (User member : memberList) {
			User queryMember = UserDaoImpl.getInstance().queryById(
					member.userId);
			CourseUserMapping mapping = new CourseUserMapping();
			mapping.course = queryCourse;
			mapping.user = queryMember;
			mappingList.add(mapping);
		}
		// Pairs every saved member with the course loaded above, then stores all pairs in one
		// call.
		CourseMemberMappingDaoImpl.getInstance().insertOrUpdate(mappingList);
		// Posting memberList with TAG lets onEventMainThread refresh the list on the UI thread
		// once the write has finished.
		EventBus.getDefault().post(new DbSavedEvent(memberList, TAG));
	}

	public void onEventMainThread(DbSavedEvent event) {
		// Events carrying another tag are ignored, so saves from other screens do not touch this
		// list.
		if (TAG.equals(event.tag)) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_all_choice :
				// Clearing first means the deselect branch leaves selectedUsers empty. For
				// example, with 3 members the first tap selects 3 and shows "全不选", and the second
				// tap selects 0 and shows "全选".
				selectedUsers.clear();
				if (!isCheckAll) {
					for (User user : memberList) {
						selectedUsers.add(user);
					}
					isCheckAll = true;
					tv_all_choice.setText("全不选");
				} else {
					isCheckAll = false;
					tv_all_choice.setText("全选");
				}
				mAdapter.notifyDataSetChanged();
				break;
			case R.id.tv_send :
				// The button stays disabled until messageBack reports success or failure, so one
				// tap sends at most one request.
				tv_send.setEnabled(false);
				sendGroupMessage();
				break;
			case R.id.iv_back :
				finish();
				break;
		}
	}

	private void sendGroupMessage() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES());
		if (selectedUsers != null && selectedUsers.size() > 0) {
			// Adds one indexed message entry per recipient. With two selected users, the request
			// carries messages[0] and messages[1], both with the same text.
			for (int i = 0; i < selectedUsers.size(); i++) {
				params.addBodyParameter("messages[" + i + "][founder_type]",
						"2");
				params.addBodyParameter("messages[" + i + "][touserid]",
						selectedUsers.get(i).getUserId() + "");
				params.addBodyParameter("messages[" + i + "][text]", courseName
						+ moduleName);
				params.addBodyParameter("messages[" + i + "][textformat]", "1");
			}
		}
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, messageBack);
	}

	RequestCallBack<String> messageBack = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result = responseInfo.result;
			// Only a JSON array counts as success; an object or any other response shows the
			// failure toast.
			if (result.startsWith("[")) {
				try {
					JSONArray array = new JSONArray(result);
					JSONObject object = array.getJSONObject(0);
					int mesg = object.optInt("msgid");
					long time = object.optLong("time");
					// Only the first array element's msgid is checked; a value of 0 or more counts
					// as sent.
					if (mesg >= 0) {
						if (selectedUsers != null && selectedUsers.size() > 0) {
							try {
								MessageResult sendMessage = new MessageResult();
								sendMessage.setSmallmessage(courseName
										+ moduleName);
								sendMessage.setUseridfrom(Integer
										.parseInt(MoodleApplication.userId));
								// The stored copy names no single recipient id; all recipients are
								// kept as a comma-joined name list built below.
								sendMessage.setUseridto(0);
								sendMessage.setTimecreated(time);
								sendMessage
										.setUserfromfullname(MoodleApplication.trueName);
								StringBuilder sb = new StringBuilder();
								// Commas go between names only, so recipients A and B give "A,B".
								for (int i = 0; i < selectedUsers.size(); i++) {
									if (i == selectedUsers.size() - 1) {
										sb.append(selectedUsers.get(i).getFullname());
									} else {
										sb.append(selectedUsers.get(i).getFullname()
												+ ",");
									}
								}
								sendMessage.setUsertofullname(sb.toString());
								sendMessage.setRead(1);
								sendMessage.setSubject(courseName);
								sendMessage.setFounderType(2);
								sendMessage.setId(mesg);
								MoodleApplication.db.save(sendMessage);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Toast.makeText(NotificationMemberChoiceActivity.this,
								"消息发送成功", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(NotificationMemberChoiceActivity.this,
								"消息发送失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(NotificationMemberChoiceActivity.this,
						"消息发送失败", Toast.LENGTH_SHORT).show();
			}
			// Re-enables sending after every success-path outcome, including a JSON parse error,
			// which shows no toast.
			tv_send.setEnabled(true);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(NotificationMemberChoiceActivity.this, "消息发送失败",
					Toast.LENGTH_SHORT).show();
			tv_send.setEnabled(true);
		}
	};

	class MemberAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return memberList.size() > 0 ? memberList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return memberList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Records the position being bound on each call.
			mPosition = position;
			final ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.notification_member_choice_item, null);
				holder = new ViewHolder();
				holder.iv_choice = (CheckBox) convertView
						.findViewById(R.id.iv_choice);
				holder.member_item_image = (ImageView) convertView
						.findViewById(R.id.member_item_image);
				holder.member_item_name = (TextView) convertView
						.findViewById(R.id.member_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final User user = memberList.get(position);
			if (user != null) {
				ImageLoader.getInstance().displayImage(user.smallImageUrl,
						holder.member_item_image, options);
				// Select-all overrides selectedUsers for drawing; otherwise a row is checked only
				// if its user is in selectedUsers.
				if (isCheckAll) {
					holder.iv_choice.setChecked(true);
				} else {
					if (selectedUsers.contains(user)) {
						holder.iv_choice.setChecked(true);
					} else {
						holder.iv_choice.setChecked(false);
					}
				}
				holder.member_item_name.setText(user.fullname);
			}
			// The listener is set again on every bind because rows are recycled, so it must
			// capture the user now shown.
			holder.iv_choice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A CheckBox changes its checked state before its click listener runs, so this
					// value is the state just chosen by the tap.
					boolean ischecked = holder.iv_choice.isChecked();

					if (ischecked) {
						// The contains check keeps each user in selectedUsers at most once.
						if (!selectedUsers.contains(user)) {
							selectedUsers.add(user);
						}
					} else {
						// Clearing select-all here keeps the other rows checked, because
						// select-all already copied every member into selectedUsers.
						isCheckAll = false;
						tv_all_choice.setText("全选");
						if (selectedUsers.contains(user)) {
							selectedUsers.remove(user);
						}
					}

				}
			});
			return convertView;
		}
	}

	private class ViewHolder {
		private CheckBox iv_choice;

		private ImageView member_item_image;

		private TextView member_item_name;
	}
}
