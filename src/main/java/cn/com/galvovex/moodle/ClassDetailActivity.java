/*
 * Shows the students of one class, identified by the classId and className intent extras, in a
 * pull-to-refresh list. Students are first read from the local relation and student tables, and
 * the course-users web endpoint is used when that finds nothing or on a pull refresh. The fetched
 * students are cached with saveOrUpdateAll. Tapping a row opens StudentDetailActivity for that
 * student, and the send button hands the whole loaded list to SendGroupMessageActivity.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.galvovex.moodle.beans.StudentBean;
import cn.com.galvovex.moodle.entities.ClassStudentRelation;
import cn.com.galvovex.moodle.entities.StudentInfo;
import cn.com.galvovex.moodle.utils.BitmapHelp;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.HttpHelper;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.view.CircleImageView;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@ContentView(R.layout.activity_class_detail)
public class ClassDetailActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	@ViewInject(R.id.imageView_back)
	private RelativeLayout backView;
	@ViewInject(R.id.textView_class_name)
	private TextView className;
	@ViewInject(R.id.listView_class_detail)
	private XCustomListView classDetailListView;
	@ViewInject(R.id.textView_send_message)
	private TextView sendMssage;
	private ClassDetailAdapter adapter;
	private int classId;
	private String classNameString;
	private HttpUtils http;
	private Gson gson = new Gson();
	private List<StudentBean> mStudentList = new ArrayList<StudentBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			// A missing classId extra leaves the value 0, and that 0 is then used in both the
			// local query and the request URL.
			classId = getIntent().getIntExtra("classId", 0);
			classNameString = getIntent().getStringExtra("className");
		}
		// Injection must happen before initView, which uses the injected list and title views.
		ViewUtils.inject(this);
		initView();
		setListener();
		getQueryData();
	}

	private void initView() {
		http = HttpHelper.getInstence(this);
		// The adapter holds the same list object as mStudentList, so the clear and addAll calls
		// followed by notifyDataSetChanged refresh the rows.
		adapter = new ClassDetailAdapter(this, mStudentList);
		classDetailListView.setAdapter(adapter);
		if (!TextUtils.isEmpty(classNameString)) {
			className.setText(classNameString);
		}
	}

	private void setListener() {
		classDetailListView.setPullRefreshEnable(true);
		classDetailListView.setPullLoadEnable(false);
		backView.setOnClickListener(this);
		sendMssage.setOnClickListener(this);
		classDetailListView.setOnItemClickListener(this);
		// A pull refresh always goes to the network and skips the local tables; load-more is
		// disabled above and its callback is empty.
		classDetailListView.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getStudentList();

			}

			@Override
			public void onLoadMore() {

			}
		});
	}

	/**
	 * 得到指定班级的学生信息
	 */
	private void getQueryData() {
		MyAlertMessage.showProgressBar("正在获取学生信息。。。", this);
		try {

			// This activity's own web callback writes no ClassStudentRelation rows, so local hits
			// depend on relation rows saved elsewhere, for example by ClassActionActivity's fetch.
			List<ClassStudentRelation> relationList = MoodleApplication.db
					.findAll(Selector.from(ClassStudentRelation.class).where(
							"classId", "=", classId));
			if (relationList != null && relationList.size() > 0) {
				List<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < relationList.size(); i++) {
					list.add(relationList.get(i).getStudentId());
				}
				List<StudentBean> stuList = MoodleApplication.db
						.findAll(Selector.from(StudentBean.class).where("id",
								"in", list));
				if (stuList != null && stuList.size() > 0) {
					mStudentList.clear();
					mStudentList.addAll(stuList);
					adapter.notifyDataSetChanged();
					MyAlertMessage.dismissProgress();
				} else {
					getStudentList();
				}
			} else {
				getStudentList();
			}
		} catch (DbException e) {
			e.printStackTrace();
			getStudentList();
		}
	}

	private void getStudentList() {
		http.send(
				HttpRequest.HttpMethod.GET,
				Constant.BASEURL + "course/cusers/" + classId + "/" + Constant.ID,
				getStudentListResult);
	}

	/**
	 * Same response format as the class-action screen: a boolean "status" and a "message" string
	 * holding a JSON array of students.
	 */
	RequestCallBack<String> getStudentListResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			String result = arg0.result;
			try {
				JSONObject object = new JSONObject(result);
				boolean status = object.optBoolean("status");
				String message = object.optString("message");
				if (status) {
					TypeToken<List<StudentBean>> typeToken = new TypeToken<List<StudentBean>>() {
					};
					List<StudentBean> list = gson.fromJson(message,
							typeToken.getType());
					List<StudentInfo> caList = new ArrayList<StudentInfo>();
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							StudentInfo info = new StudentInfo();
							// Fields are copied from StudentBean into StudentInfo, with phone
							// stored as phone2 and name as fullname.
							info.setStudentid(list.get(i).getStudentid());
							info.setEmail(list.get(i).getEmail());
							info.setPhone2(list.get(i).getPhone());
							info.setFullname(list.get(i).getName());
							info.setName(list.get(i).getName());
							caList.add(info);
							// A StudentInfo copy is saved only when no relation row with this
							// studentId exists in any class.
							try {
								ClassStudentRelation csr = MoodleApplication.db
										.findFirst(Selector
												.from(ClassStudentRelation.class)
												.where("studentId",
														"=", list.get(i)
																.getStudentid()));
								if (csr == null) {
									MoodleApplication.db
											.save(info);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}

						}
						try {
							MoodleApplication.db
									.saveOrUpdateAll(list);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					// A false status or a JSONException leaves the list and adapter untouched.
					mStudentList.clear();
					// A true status with an empty or missing message parses to null: no students.
					if (list != null) {
						mStudentList.addAll(list);
					}
					adapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The list's stop() and the progress dismissal run on success, on a JSON error and on
			// network failure alike.
			classDetailListView.stop();
			MyAlertMessage.dismissProgress();

		}

		@Override
		public void onFailure(HttpException arg0,
				String arg1) {
			classDetailListView.stop();
			MyAlertMessage.dismissProgress();

		}
	};

	@Override
	public void onClick(View v) {
		// The two ifs are independent; a view other than the back and send views does nothing.
		Intent intent = new Intent();
		if (v == backView) {
			finish();
		}
		if (v == sendMssage) {
			intent.setClass(this, SendGroupMessageActivity.class);
			// mStudentList is an ArrayList, so the cast to Serializable holds, and the receiver
			// gets the students loaded at the moment of the click.
			intent.putExtra("studentList", (Serializable) mStudentList);
			// Appending "" turns a missing class name into the text "null" rather than a null
			// extra.
			intent.putExtra("className", classNameString + "");
			startActivity(intent);
		}
	}

	/**
	 * Renders each student as an avatar and a name. getItem and getItemId return placeholders, so
	 * callers index mStudentList directly.
	 */
	class ClassDetailAdapter extends BaseAdapter {
		final int TYPE_0 = 0;
		final int TYPE_1 = 1;
		private Context context;
		private List<StudentBean> list;

		public ClassDetailAdapter(Context context, List<StudentBean> list) {
			this.context = context;
			this.list = list;
			// The bitmapUtils field is declared on the adapter instance. The display config
			// decodes as RGB_565, caps the decoded size at the screen size and uses the
			// head-portrait icon both while loading and on failure.
			if (bitmapUtils == null) {
				bitmapUtils = BitmapHelp.getBitmapUtils(context
						.getApplicationContext());
			}
			config = new BitmapDisplayConfig();
			config.setBitmapConfig(Bitmap.Config.RGB_565);
			config.setBitmapMaxSize(BitmapCommonUtils
					.getScreenSize(ClassDetailActivity.this));
			config.setLoadingDrawable(getResources().getDrawable(
					R.drawable.icon_head_portrait));
			config.setLoadFailedDrawable(getResources().getDrawable(
					R.drawable.icon_head_portrait));
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Even positions report type 0 and odd positions type 1; getView builds the same row
			// layout for both.
			return position % 2 == 0 ? TYPE_0 : TYPE_1;
		}

		private BitmapUtils bitmapUtils;
		private BitmapDisplayConfig config;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder myHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_listview_classdetail, null);
				myHolder = new ViewHolder();
				myHolder.headPortrait = (CircleImageView) convertView
						.findViewById(R.id.imageView_head_portrait);
				myHolder.studentName = (TextView) convertView
						.findViewById(R.id.textView_student_name);
				myHolder.buttom_line = convertView
						.findViewById(R.id.buttom_line);

				convertView.setTag(myHolder);
			} else {
				myHolder = (ViewHolder) convertView.getTag();
			}
			// The avatar URL is built from the student id: with studentid 42 it is DEFAULT_URL +
			// "userfile.php/42/user/icon/".
			bitmapUtils.display(myHolder.headPortrait, Constant.DEFAULT_URL
					+ "userfile.php/" + list.get(position).getStudentid()
					+ "/user/icon/", config);
			myHolder.studentName.setText(list.get(position).getName());

			return convertView;
		}

		class ViewHolder {
			private CircleImageView headPortrait;
			private TextView studentName;
			private View buttom_line;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		@SuppressWarnings("unused")
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, StudentDetailActivity.class);
		// The clicked position is reduced by one before indexing mStudentList, so list row 1 maps
		// to student 0. The same shifted index supplies both the student id and the username.
		intent.putExtra("studentid", mStudentList.get(position - 1)
				.getStudentid());
		intent.putExtra("className", classNameString + "");
		intent.putExtra("userName", mStudentList.get(position - 1).getUsername());
		startActivity(intent);

	}
}
