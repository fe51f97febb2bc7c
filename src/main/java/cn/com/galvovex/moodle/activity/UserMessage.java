/*
 * Shows a profile page: when the "flag" extra is true, the stored User row whose user_id equals
 * the "id" extra; otherwise the logged-in user's own record, read from LoginResult for role "3" or
 * from UserResult for other roles. init binds the views and initImageLoaderOption builds the image
 * settings before any field is filled. A reply action opens SendMessageActivity with the looked-up
 * User's details, and onCreate hides it in the cases where there is no one else to reply to.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.SendMessageActivity;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.entities.UserResult;
import cn.com.galvovex.moodle.utils.Constant;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserMessage extends Activity implements View.OnClickListener {

	/**
	 * Used by every image load here; an empty or failing image URL shows the person drawable.
	 */
	private DisplayImageOptions options;
	private TextView reply;
	private LinearLayout table;
	private LinearLayout minute;
	private TextView username;
	private TextView edu_name;
	private TextView national_name;
	private TextView email;
	private TextView phone;
	private String courseName;
	private LoginResult mLoginResult;
	private User user;
	ImageView menu_user_img;
	/**
	 * Value of the "flag" extra, false when absent; selects whose profile is shown.
	 */
	private boolean flag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_message_new);
		// init binds the views every branch below writes to, and the options are built next so
		// each displayImage call gets the placeholder settings.
		init();
		initImageLoaderOption();
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		courseName = intent.getStringExtra("courseName");
		try {
			// Looked up on both paths: besides the flag display, this row supplies the reply
			// action's data. It stays null when the id matches no row or the query fails.
			user = MoodleApplication.db.findFirst((Selector.from(
					User.class).where("user_id", "=", id)));			
		} catch (DbException e) {
			e.printStackTrace();
		}		
		
		flag=intent.getBooleanExtra("flag", false);
		if(flag){
			if (user != null) {
				username.setText(user.fullname.trim());
				ImageLoader.getInstance().displayImage(user.getSmallImageUrl(),
						menu_user_img, options);
				username.setText(user.fullname);
				edu_name.setText(Constant.MOODLENAME);
				national_name.setText(user.department);
				email.setText(user.email);
				phone.setText(user.phone);
				ImageLoader.getInstance().displayImage(
						user.smallImageUrl, menu_user_img,
						options);
			} else {
				// An empty URI makes the loader show the person drawable set by
				// showImageForEmptyUri.
				ImageLoader.getInstance().displayImage(
						"",
						menu_user_img, options);
			}
		}else{
			try {
				// Role "3" reads the LoginResult row, whose teacher and major texts fill the
				// second and third fields; other roles read UserResult and show
				// Constant.MOODLENAME and the department instead.
				if("3".equals(MoodleApplication.ROLE)){
					mLoginResult=MoodleApplication.db.findFirst(Selector.from(LoginResult.class).where("id","==", MoodleApplication.userId));
					if(mLoginResult!=null){
						username.setText(mLoginResult.getName());
						edu_name.setText(mLoginResult.getTeacher());
						national_name.setText(mLoginResult.getMajor());
						email.setText(mLoginResult.getEmail());
						phone.setText(mLoginResult.getPhone());
						if(mLoginResult!=null&&!mLoginResult.equals("")){
							ImageLoader.getInstance().displayImage(mLoginResult.getImage(),
									menu_user_img, options);
						}else{
							ImageLoader.getInstance().displayImage(
									"",
									menu_user_img, options);
						}
						
					}
				}else{
					UserResult result = MoodleApplication.db.findFirst((Selector.from(
							UserResult.class).where("id", "==",
									MoodleApplication.userId)));
					if(result!=null){
						username.setText(result.username);
						edu_name.setText(Constant.MOODLENAME);
						national_name.setText(result.department);
						email.setText(result.email);
						// The phone field is filled from phone2.
						phone.setText(result.phone2);
						if(result!=null&&!result.equals("")){
							ImageLoader.getInstance().displayImage(result.getProfileimageurlsmall(),
									menu_user_img, options);
						}else{
							ImageLoader.getInstance().displayImage(
									"",
									menu_user_img, options);
						}
						
					}
				}
				
			} catch (DbException e1) {
				e1.printStackTrace();
			}
		}
			
		findViewById(R.id.user_message_retuen).setOnClickListener(this);
		reply.setOnClickListener(this);
		// The reply action is hidden when the shown id equals the logged-in user's id, and when no
		// stored user was found for the id (there is no one to reply to).
		if(MoodleApplication.userId!=null&&id!=null){
			if(MoodleApplication.userId.equals(id)){
				reply.setVisibility(View.GONE);
			}
		}
		if (user == null) reply.setVisibility(View.GONE);
		
	}

	/**
	 * Unlike UserClass, no memory or disk caching is requested; only the bitmap format and the
	 * placeholder for empty or failing URIs are set.
	 */
	private void initImageLoaderOption() {
		// DisplayImageOptions是用于设置图片显示的类
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 设置图片以如何的编码方式显示
				.showImageForEmptyUri(R.drawable.person)
				// 设置图片Uri为空时显示的图片
				 .showImageOnFail(R.drawable.person) // 设置图片加载/解码过程中错误时候显示的图片
				.build();// 构建完成
	}

	private void init() {
		reply = (TextView) findViewById(R.id.user_reply);
		table = (LinearLayout) findViewById(R.id.name);
		minute = (LinearLayout) findViewById(R.id.minute_infation);
		username = (TextView) findViewById(R.id.username);
		menu_user_img = (ImageView) findViewById(R.id.menu_user_img);
		edu_name = (TextView) findViewById(R.id.study_address);
		national_name = (TextView) findViewById(R.id.user_depart);
		email = (TextView) findViewById(R.id.email);
		phone = (TextView) findViewById(R.id.mobilePhone);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_message_retuen:
			finish();
			break;
		// Opens SendMessageActivity for the user found by the "id" extra. The action is hidden when
		// that lookup matched no row.
		case R.id.user_reply:
			Intent intent = new Intent(UserMessage.this,
					SendMessageActivity.class);
			// Carries the shown user's names, the numeric user id, the courseName extra passed on
			// unchanged, and an "index" of 1.
			Bundle bundle=new Bundle();
			bundle.putString("username", user.fullname);
			bundle.putString("fullname", user.username);
			bundle.putString("courseName", courseName);
			bundle.putInt("userid", user.userId);
			bundle.putInt("index", 1);
			intent.putExtras(bundle);
			startActivity(intent);
		default:
			break;
		}
	}
}
