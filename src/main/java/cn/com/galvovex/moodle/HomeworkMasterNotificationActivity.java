/*
 * Composes one text message and posts it as instant messages to students of a chosen class, then
 * stores a local copy of what was sent. A "type" extra of "class" picks a layout without a student
 * list, and every loaded student becomes a recipient. Without it, a checkable list fills idList
 * instead. Classes come from the local database, and the first one is preselected. Students come
 * from cached relation and student rows, or else from a network call whose result is cached for
 * later. sendGroupMessage builds indexed form fields, and messageBack saves a MessageResult record
 * and closes the screen on success.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.beans.StudentBean;
import cn.com.galvovex.moodle.entities.ClassStudentRelation;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.entities.MyClassBean;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.HttpHelper;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkMasterNotificationActivity extends Activity implements OnClickListener{

	private LinearLayout ll_course_choice;
	private TextView tv_cancle;
	private TextView tv_title;
	private TextView tv_send;
	private EditText et_message;
	private TextView tv_all_choice;
	private XCustomListView xl_list;
	/**
	 * Students of the selected class. MemberAdapter renders them, and class mode sends to all of
	 * them.
	 */
	private List<StudentBean> mStudentList = new ArrayList<StudentBean>();
	/**
	 * Chosen recipients. In class mode sendGroupMessage overwrites this with every entry of
	 * mStudentList just before sending.
	 */
	private List<StudentBean> idList = new ArrayList<StudentBean>();
	private MemberAdapter memberAdapter;
	/**
	 * While true, MemberAdapter shows every row checked regardless of what idList holds.
	 */
	private boolean isCheckAll = false;
	
	private List<MyClassBean> classList;
	private PopupWindow mPopupWindow;
	private TextView tv_class;
	private PopupWindowAdapter adapter;
	
	/**
	 * Stays 0 when no class is cached, and is then used as-is in the cache query and the request
	 * URL.
	 */
	private int classId;//班级ID
	private String message;
	private String type;
	/**
	 * Used as the subject of the saved record, and in class mode as a prefix of each message text.
	 */
	private String className;
	
	private Gson gson = new Gson();
	private HttpUtils http;
	
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the exact value "class" switches modes; null or any other value gives the
		// student-list layout.
		type = getIntent().getStringExtra("type");
		if (type != null&&type.equals("class")) {
			setContentView(R.layout.activity_teach_action);
		}else{
			setContentView(R.layout.activity_homework_headmaster_notifiction);
		}
		
		// Must run before initView, which reads classList to preselect the first class.
		getClassData();
		initView();
		// Must run after initView: getStudentList uses the http field assigned there, and a cache
		// hit refreshes memberAdapter.
		getQueryData();
		initImageLoaderOption();
	}
	
	private void initImageLoaderOption() {
		// RGB_565 stores two bytes per pixel instead of four, which is enough for small avatars.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initView() {
		http = HttpHelper.getInstence(this);
		// The list and select-all views exist only in the non-class layout; in class mode they
		// stay null, so later uses check for null.
		if (type == null || !type.equals("class")) {
			xl_list = (XCustomListView) findViewById(R.id.xl_list);
			tv_all_choice = (TextView) findViewById(R.id.tv_all_choice);
			tv_all_choice.setOnClickListener(this);
		}
		
		et_message = (EditText) findViewById(R.id.et_message);
		tv_class = (TextView) findViewById(R.id.tv_typecontent);
		ll_course_choice = (LinearLayout) findViewById(R.id.ll_course_choice);
		tv_cancle = (TextView) findViewById(R.id.tv_cancle);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_send = (TextView) findViewById(R.id.tv_send);
		
		tv_cancle.setOnClickListener(this);
		tv_send.setOnClickListener(this);
		ll_course_choice.setOnClickListener(this);
		
		if (type != null&&type.equals("class")) {
			tv_title.setText("发布班级事务");
			et_message.setHint("输入班级事务内容");
		}
		
		// With no cached classes, classId stays 0 and the class label keeps its layout text.
		if (classList!=null&&classList.size()>0) {
			tv_class.setText(classList.get(0).getName());
			classId = classList.get(0).getId();
			className = classList.get(0).getName();
		}
		
		if (type == null || !type.equals("class")) {
			memberAdapter = new MemberAdapter();
			xl_list.setAdapter(memberAdapter);
			xl_list.setPullRefreshEnable(true);// 允许下拉
			xl_list.setPullLoadEnable(false);// 不允许上拉加载
			xl_list.setXListViewListener(new XCustomListView.IXListViewListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh skips the cache and refetches from the network, dropping the
					// current selection first.
					idList.clear();
					isCheckAll = false;
					tv_all_choice.setText("全选");
					getStudentList();
				}
				@Override
				public void onLoadMore() {
					
				}
			});
		}
	}
	
	private void getClassData() {
		try {
			// findAll may return null, so an empty list is substituted to keep the adapter's size
			// calls working.
			classList= MoodleApplication.db.findAll(MyClassBean.class);
			if (classList==null) {
				classList = new ArrayList<MyClassBean>();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	
	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			
		}
	};
	/**
	 * 打开班级选择列表
	 */
	public void createPopulWindow() {

		// The popup is built once and reused. On later calls, an already showing popup is
		// dismissed and then shown again below the class row.
		if (mPopupWindow == null) {
			View contentView = LayoutInflater.from(this).inflate(R.layout.window_listview, null);
			TextView title = (TextView) contentView.findViewById(R.id.title);
			title.setText("选择班级");
			ImageView iv_close = (ImageView) contentView.findViewById(R.id.iv_close);
			iv_close.setVisibility(View.GONE);
			
			mPopupWindow = new PopupWindow(contentView,
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
			mPopupWindow.setOnDismissListener(onDismissListener);
			
			ListView mListView = (ListView) contentView.findViewById(R.id.window_listview);
			adapter = new PopupWindowAdapter();
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking a class reloads its students, from the cache first, and drops the
					// selection and the select-all state made in the previous class.
					idList.clear();
					isCheckAll = false;
					if (tv_all_choice != null) {
						tv_all_choice.setText("全选");
					}
					// position indexes classList directly, because PopupWindowAdapter lists
					// classList in order.
					classId = classList.get(position).getId();
					className = classList.get(position).getName();
					tv_class.setText(className);
					mPopupWindow.dismiss();
					getQueryData();
				}
			});
		} else {
			mPopupWindow.dismiss();
		}

		// Dims the activity window while the popup is open.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Replaces the listener set when the popup was built, so alpha returns to 1 on every
		// dismiss.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});

		mPopupWindow.showAsDropDown(ll_course_choice, 0, 0);// 在课程选项下面弹出mPopupWindowlist
		// 在点击屏幕的时候其他区域可用
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);

		mPopupWindow.getContentView().requestFocus();

		mPopupWindow.update();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			finish();
			break;
		case R.id.tv_all_choice:
			// The select-all toggle clears first, so the second press leaves nothing chosen. For
			// example, with 3 students the first press puts 3 in idList and the second leaves 0.
			idList.clear();
			
			if (!isCheckAll) {
				for (StudentBean studentBean : mStudentList) {
					idList.add(studentBean);
				}
				isCheckAll = true;
				tv_all_choice.setText("全不选");
			}else{
				isCheckAll = false;
				tv_all_choice.setText("全选");
			}
			memberAdapter.notifyDataSetChanged();
			break;
		case R.id.ll_course_choice:
			createPopulWindow();
			break;
		case R.id.tv_send:
			
			// Disabled so repeated taps can't post twice. Every path that ends without a request,
			// and both request callbacks, enable it again.
			tv_send.setEnabled(false);
			if (TextUtils.isEmpty(et_message.getText().toString())) {
				Toast.makeText(this, "消息不能为空", Toast.LENGTH_SHORT).show();
				tv_send.setEnabled(true);
			}else{
				sendGroupMessage();
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送系统即时消息
	 */
	private void sendGroupMessage() {
		// A fresh HttpUtils per send rather than the shared http field.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		// Moodle web service parameters: JSON response format, the user's token, and below the
		// wsfunction name.
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		if (type != null) {
			if (type.equals("class")) {
				params.addBodyParameter("messages[0][founder_type]", "3");
			}else{
				params.addBodyParameter("messages[0][founder_type]", "2");
			}
			
		}
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES());
		if (type != null&&type.equals("class")) {
			idList.clear();
			idList.addAll(mStudentList);
		}
		if (idList != null&&idList.size()>0) {
			// Each recipient gets its own indexed group of fields. With two students,
			// messages[0][...] and messages[1][...] are sent. In class mode the text becomes
			// className + "#*" + input, so class "A" and input "hi" give "A#*hi".
			for (int i = 0; i <idList.size(); i++) {
		    	params.addBodyParameter("messages["+i+"][touserid]", idList.get(i).getStudentid()+"");
		    	if (type != null&&type.equals("class")) {//班级事务
		    		params.addBodyParameter("messages["+i+"][founder_type]", "3");
					params.addBodyParameter("messages["+i+"][text]", className+"#*"+et_message.getText().toString());
				}else{
					params.addBodyParameter("messages["+i+"][founder_type]", "2");
			    	params.addBodyParameter("messages["+i+"][text]", et_message.getText().toString());
				}
		    	
		    	params.addBodyParameter("messages["+i+"][textformat]", "1");
			}
			
			http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, messageBack);
		}else{
			// Reached in list mode when nothing is checked, and in class mode when no students are
			// loaded.
			Toast.makeText(this, "未选择学生", Toast.LENGTH_SHORT).show();
			tv_send.setEnabled(true);
		}
	}
	
	/**
	 * 确认发送消息结果
	 */
	RequestCallBack<String> messageBack =  new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result =  responseInfo.result;
			// Only a JSON array body is inspected; any other body shows the failure toast.
			if (result.startsWith("[")) {
				try {
					// Only the first element is read. optInt yields 0 when msgid is absent, and 0
					// passes the >= 0 test.
					JSONObject object = new JSONArray(result).getJSONObject(0);
					int mesg = object.optInt("msgid");//消息是否发送成功
					long time = object.optLong("time");
					if (mesg >=0) {
						
						// Builds a single local record for the whole send, with recipient names
						// joined by commas, for example "Li,Wang". useridto is 0 and the id is the
						// returned msgid.
						if(idList != null&&idList.size()>0){
							try {
								MessageResult sendMessage = new MessageResult();
								sendMessage.setSmallmessage(et_message.getText().toString());
								// Role "3" takes the sender id from moodleUserId, other roles from
								// userId. A non-numeric id throws, the surrounding catch skips
								// saving, and success is still reported.
								if (MoodleApplication.ROLE.equals("3")) {
									sendMessage.setUseridfrom(Integer.parseInt(MoodleApplication.moodleUserId));
								}else{
									sendMessage.setUseridfrom(Integer.parseInt(MoodleApplication.userId));
								}
								sendMessage.setUseridto(0);
								sendMessage.setTimecreated(time);
								sendMessage.setUserfromfullname(MoodleApplication.trueName);
								StringBuilder names = new StringBuilder();
								for (int i = 0; i < idList.size(); i++) {
									if (i==idList.size()-1) {
										names.append(idList.get(i).getName());
									}else{
										names.append(idList.get(i).getName()+",");
									}
								}
								sendMessage.setUsertofullname(names.toString());
								sendMessage.setRead(1);
								sendMessage.setSubject(className);
								if (type != null) {
									if (type.equals("class")) {
										sendMessage.setFounderType(3);
									}else{
										sendMessage.setFounderType(2);
									}
								}
								
								sendMessage.setId(mesg);
								MoodleApplication.db.save(sendMessage);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						Toast.makeText(HomeworkMasterNotificationActivity.this, "消息发送成功", Toast.LENGTH_SHORT).show();
						// The screen closes only on success; on failure it stays open with the
						// text kept for another try.
						finish();
					}else{
						Toast.makeText(HomeworkMasterNotificationActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					// A malformed array shows no toast; only the send button is enabled again.
					e.printStackTrace();
				}
			}else{
				Toast.makeText(HomeworkMasterNotificationActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
			}
			
			tv_send.setEnabled(true);
		}
		
		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(HomeworkMasterNotificationActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
			tv_send.setEnabled(true);
		}
	};
	
	/**
	 * 获取学生列表
	 */
	private void getQueryData() {
		// The progress bar is dismissed either on a cache hit here or by getStudentListResult on
		// either outcome.
		MyAlertMessage.showProgressBar("正在获取学生信息。。。", this);
		try {
			// Two-step cache lookup: relation rows for classId give student ids, then the students
			// with those ids are loaded. An empty step or a DbException falls through to the
			// network.
			List<ClassStudentRelation> relationList = MoodleApplication.db.findAll(Selector.from(ClassStudentRelation.class).where("classId", "=", classId));
			
			if (relationList != null && relationList.size() > 0) {
				List<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < relationList.size(); i++) {
					list.add(relationList.get(i).getStudentId());
				}
				List<StudentBean> stuList = MoodleApplication.db.findAll(Selector.from(StudentBean.class).where("id", "in", list));
				if (stuList != null&& stuList.size()>0) {
					mStudentList.clear();
					mStudentList.addAll(stuList);
					if (memberAdapter != null) {
						memberAdapter.notifyDataSetChanged();
					}
					MyAlertMessage.dismissProgress();
					return;
				}
				getStudentList();
			}else{
				getStudentList();
			}
			
		} catch (DbException e) {
			e.printStackTrace();
			getStudentList();
		}
	}
	
	private void getStudentList() {
		// The request path is BASEURL + "course/cusers/" + classId + "/" + Constant.ID. With
		// classId 12 the path segment is "course/cusers/12/".
		http.send(HttpRequest.HttpMethod.GET, Constant.BASEURL+"course/cusers/"+classId+"/"+Constant.ID, getStudentListResult);
	}
	
	RequestCallBack<String> getStudentListResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			
			String result = responseInfo.result;
			try {
				// The body is an object with a boolean status, and message holds the student array
				// as a JSON string that Gson parses.
				JSONObject object = new JSONObject(result);
				boolean status = object.optBoolean("status");
				String message = object.optString("message");
				
				// A false status leaves mStudentList unchanged but still stops the list and
				// dismisses the progress bar below.
				if (status) {
					TypeToken<List<StudentBean>> typeToken = new TypeToken<List<StudentBean>>(){};
					List<StudentBean> list = gson.fromJson(message, typeToken.getType());
					
					List<ClassStudentRelation> caList = new ArrayList<ClassStudentRelation>();
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							ClassStudentRelation csRelation = new ClassStudentRelation();
							csRelation.setStudentId(list.get(i).getId());
							csRelation.setClassId(classId);
							caList.add(csRelation);
							try {
								// A relation row is saved only when none exists for this class and
								// student, so repeated refreshes don't duplicate rows.
								ClassStudentRelation csr = MoodleApplication.db.findFirst(Selector.from(ClassStudentRelation.class)
										.where("classId", "=",classId)
										.and("studentId", "=", list.get(i).getId()));
								if (csr == null) {
									MoodleApplication.db.save(csRelation);
								}
								
							} catch (DbException e) {
								e.printStackTrace();
							}
							
						}
						try {
							// Inserts new students and updates existing ones, so the next
							// getQueryData for this class finds them in the cache.
							MoodleApplication.db.saveOrUpdateAll(list);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					
					mStudentList.clear();
					// A true status with an empty or missing message parses to null: no students.
					if (list != null) {
						mStudentList.addAll(list);
					}
					if (memberAdapter != null) {
						memberAdapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (xl_list != null) {
				xl_list.stop();
			}
			
			MyAlertMessage.dismissProgress();
		}
		
		@Override
		public void onFailure(HttpException error, String msg) {
			if (xl_list != null) {
				xl_list.stop();
			}
			MyAlertMessage.dismissProgress();
		}
	};
	
	/**
	 * 班级适配器
	 */
	class PopupWindowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns classList.size(), which is 0 for an empty list.
			return classList.size()>0?classList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return classList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(HomeworkMasterNotificationActivity.this).inflate(R.layout.pupop_item, null);
			}
			final TextView pupopItem = ViewHolder.get(convertView, R.id.pupop_item);//班级名字
			((ImageView) ViewHolder.get(convertView, R.id.pupop_chocie)).setVisibility(View.GONE);
			
			pupopItem.setText(classList.get(position).getName());
			
			return convertView;
		}
	}
	
	/**
	 * 添加成员列表adapter
	 */
	class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mStudentList.size()>0?mStudentList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return mStudentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MemberViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(HomeworkMasterNotificationActivity.this, R.layout.notification_member_choice_item, null);
				holder = new MemberViewHolder();
				holder.iv_choice = (CheckBox) convertView.findViewById(R.id.iv_choice);
				holder.member_item_image = (ImageView) convertView.findViewById(R.id.member_item_image);
				holder.member_item_name = (TextView) convertView.findViewById(R.id.member_item_name);
			
				convertView.setTag(holder);
			} else {
				holder = (MemberViewHolder) convertView.getTag();
			}
			final StudentBean studentBean = mStudentList.get(position);
			
			if (studentBean != null) {
				// Avatar URL is DEFAULT_URL + "userfile.php/" + studentid + "/user/icon/".
				ImageLoader.getInstance().displayImage(Constant.DEFAULT_URL+"userfile.php/"+studentBean.getStudentid()+"/user/icon/", 
						holder.member_item_image,options);
				// Rows are recycled, so each bind must set the checkbox explicitly from isCheckAll
				// or idList membership.
				if (isCheckAll) {
					holder.iv_choice.setChecked(true);
				}else{
					if (idList.contains(studentBean)) {
						holder.iv_choice.setChecked(true);
					}else{
						holder.iv_choice.setChecked(false);
					}
				}
				
				holder.member_item_name.setText(studentBean.getName());
			}
			
			final MemberViewHolder finalHolder = holder;
			// Set again on every bind so a recycled row's listener refers to its current student.
			// Unchecking clears the select-all state; checking never sets it, even when every
			// student ends up chosen.
			holder.iv_choice.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean ischecked = finalHolder.iv_choice.isChecked();
					if (ischecked) {
						if (!idList.contains(studentBean)) {
							idList.add(studentBean);
						}
					}else{
						isCheckAll = false;
						tv_all_choice.setText("全选");
						if (idList.contains(studentBean)) {
							idList.remove(studentBean);
						}
					}
				}
			});
			
			return convertView;
		}
	}
	
	/**
	 * Caches one row's child views in its tag so getView avoids repeated findViewById calls.
	 */
	private class MemberViewHolder {
		private CheckBox iv_choice;
		private ImageView member_item_image;
		private TextView member_item_name;
	}
}
