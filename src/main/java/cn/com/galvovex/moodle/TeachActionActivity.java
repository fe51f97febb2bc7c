/*
 * Lets a teacher pick one of the locally stored courses and post a text message for it to the
 * Moodle web service, then store the accepted message locally and close. The course list is loaded
 * from the database before the views are set up, so the first course can be preselected; the
 * picker popup, its adapter and the item-click handler all read that same courseList. Choosing an
 * item overwrites courseId and courseName, which sendMessage posts. The send button stays disabled
 * from the click until sendResult handles success or failure.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeachActionActivity  extends Activity implements View.OnClickListener {
	private TextView tv_course;
	private EditText et_message;
	private TextView tv_send;
	private TextView tv_cancle;
	private LinearLayout ll_course_choice;
	/**
	 * courseId and courseName hold the current selection; they stay null when courseList is empty
	 * or unreadable, and sendMessage posts whatever they hold.
	 */
	private String courseId;
	/**
	 * Captured on the send click and read again in onSuccess to fill the saved record.
	 */
	private String message;
	private String courseName;
	private PopupWindow mPopupWindow ;
	
	private List<Course> courseList;
	private PopupWindowAdapter adapter;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teach_action);
		
		// getCourseData must run before initView, because initView reads courseList to preselect a
		// course.
		getCourseData();
		initView();
	}

	private void initView() {
		tv_course = (TextView) findViewById(R.id.tv_typecontent);
		et_message = (EditText) findViewById(R.id.et_message);
		ll_course_choice = (LinearLayout) findViewById(R.id.ll_course_choice);
		tv_cancle = (TextView) findViewById(R.id.tv_cancle);
		tv_send = (TextView) findViewById(R.id.tv_send);
		tv_send.setOnClickListener(this);
		tv_cancle.setOnClickListener(this);
		ll_course_choice.setOnClickListener(this);
		// Preselecting the first course lets a message be sent without opening the picker; with no
		// courses the label keeps its layout text.
		if (courseList!=null&&courseList.size()>0) {
			tv_course.setText(courseList.get(0).getFullName());
			courseId = courseList.get(0).getCourseId().toString();
			courseName = courseList.get(0).getFullName();
		}
	}
	private void getCourseData(){
		try {
			// If findAll throws DbException, courseList keeps its earlier value, which is null on
			// the first call, and initView's null check then skips preselection.
			courseList = MoodleApplication.db.findAll(Course.class);
			if (courseList==null) {
				courseList = new ArrayList<Course>();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Builds the popup only on the first call; later calls dismiss it and show it again at the
	 * same anchor. Each call dims the activity window to alpha 0.7 and installs a dismiss listener
	 * that puts alpha back to 1.
	 */
	public void createPopulWindow(){
		if (mPopupWindow == null) {
			View v = LayoutInflater.from(this).inflate(R.layout.window_listview, null);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText("选择课程");
			ImageView iv_close=(ImageView)v.findViewById(R.id.iv_close);
			iv_close.setVisibility(View.GONE);
			// Created non-focusable; focus and outside touch are switched on after showing, and
			// update() applies them.
			mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			mPopupWindow.setOnDismissListener(onDismissListener);
			ListView mListView = (ListView) v.findViewById(R.id.window_listview);
			adapter = new PopupWindowAdapter(); 
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
						// position indexes courseList directly, since the adapter maps list
						// positions one to one onto rows.
						courseId = courseList.get(position).getCourseId().toString();
						courseName= courseList.get(position).getFullName();
						tv_course.setText(courseName);
						mPopupWindow.dismiss();
				}
			});
		}
		else{
			mPopupWindow.dismiss();
		}
		
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 0.7f;
		params.dimAmount = 0.7f;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Replaces the empty listener set during construction; only alpha is restored on dismiss.
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});
		mPopupWindow.showAsDropDown(ll_course_choice, 0, 0);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.update();
	}
	  PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
	
			}
		};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
			
		case R.id.ll_course_choice:
			createPopulWindow();
			break;
			
		case R.id.tv_send:
			message = et_message.getText().toString();
			if(!TextUtils.isEmpty(message)){
				// Disabling stops duplicate posts while the request is in flight; both callbacks
				// enable it again.
				tv_send.setEnabled(false);
				sendMessage();
			}else {
				Toast.makeText(this, "发送消息不能为空", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Posts one message using the form field syntax messages[0][...], with textformat and
	 * founder_type both "1"; sendResult handles the reply.
	 */
	private void sendMessage() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter","true");
		
		params.addBodyParameter("messages[0][courseid]", courseId);
		params.addBodyParameter("messages[0][text]", message);
		params.addBodyParameter("messages[0][textformat]", "1");
		params.addBodyParameter("messages[0][founder_type]", "1");
		
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_TEACHER_SEND_INSTANT_MESSAGES());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL,
				params, sendResult);
	}
	/**
	 * Expects a JSON array whose first object carries msgid, errormessage and time. For example
	 * msgid 42 is above 0, so the message is saved with id 42 and the activity finishes; a missing
	 * msgid gives 0 via optInt and shows errormessage instead. A body that is not an array throws
	 * JSONException and shows the failure toast.
	 */
	RequestCallBack<String> sendResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("ddd", responseInfo.result);
			String result = responseInfo.result;
			JSONArray jArray;
			try {
				jArray = new JSONArray(result);
				JSONObject obj = jArray.getJSONObject(0);
				int mesg = obj.optInt("msgid");
				String errmessage =obj.optString("errormessage");
				long time = obj.optLong("time");
				if(mesg>0){
					et_message.setText("");
					// The local record uses the course name as subject and the server's msgid as
					// id, so the stored message matches the one the server accepted.
					MessageResult messageBean = new MessageResult();
					messageBean.setSmallmessage(message);
					messageBean.setUseridfrom(Integer.parseInt(MoodleApplication.userId));
					messageBean.setUseridto(0);
					messageBean.setTimecreated(time);
					messageBean.setUserfromfullname(MoodleApplication.trueName);
					messageBean.setRead(1);
					messageBean.setSubject(courseName);
					messageBean.setFounderType(1);
					messageBean.setId(mesg);
					MoodleApplication.db.save(messageBean);
					InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
					m.hideSoftInputFromWindow(et_message.getWindowToken(), 0); 
					Toast.makeText(TeachActionActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(TeachActionActivity.this, errmessage, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(TeachActionActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}catch (DbException e) {
				e.printStackTrace();
			}
			tv_send.setEnabled(true);
		}
	
		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(TeachActionActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
			tv_send.setEnabled(true);
		}
	};
	/**
	 * Reads courseList live on each call, and getItemId returns the position rather than a course
	 * id.
	 */
	class PopupWindowAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return courseList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return courseList.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(TeachActionActivity.this).inflate(R.layout.pupop_item, null);
			}
			TextView tv = ViewHolder.get(convertView, R.id.pupop_item);
			tv.setText(courseList.get(position).getFullName());
			ImageView imageview = ViewHolder.get(convertView, R.id.pupop_chocie);
			// The choice mark is hidden on every row because this picker shows no selected state.
			imageview.setVisibility(View.GONE);
			return convertView;
		}
		
	}
}
