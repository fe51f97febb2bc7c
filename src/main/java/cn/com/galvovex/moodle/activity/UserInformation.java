/*
 * Shows the cohort member list in the same steps as UserClass: ids cached as a comma-joined string
 * under "str_id" in the "id" preferences are looked up in the User table, and when that entry is
 * empty a web-service request is posted and allclassResult handles its reply. The handler saves
 * unseen members, refreshes the list after each cohort, and stores the collected ids, which
 * UserClass also reads. It differs by logging the raw reply and by building no image display
 * options.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.UserClassAdapter;
import cn.com.galvovex.moodle.entities.AllNumbers;
import cn.com.galvovex.moodle.entities.MerNumber;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.utils.Constant;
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

import java.util.List;

/**
 * Shows the same cohort-member list as UserClass, on the user_class layout.
 */
public class UserInformation extends Activity implements View.OnClickListener{
	
	private ListView lv;
	private View user_class_return_icon;
	/**
	 * Preferences file "id", holding the comma-separated id cache under "str_id".
	 */
	SharedPreferences sp;
	private static Gson gson = new Gson();
	List<User> l;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_class);
		sp = getSharedPreferences("id", MODE_PRIVATE);
		lv = (ListView) findViewById(R.id.user_class_listview);
		user_class_return_icon = findViewById(R.id.user_class_return_icon);
		
		user_class_return_icon.setOnClickListener(this);
		
		// The cache is shared with UserClass, so after a fetch there this activity reads only the
		// database. Cached ids with no matching rows leave the list empty without a fetch.
		String strs_id=sp.getString("str_id", "");
		if("".equals(strs_id)){
			getUserClassList();
		}else{
			// Example: "5,9" splits to {"5","9"}, the values of the IN condition below.
			String[] ss=strs_id.split(",");
			try {
				// List items open the member's profile.
				l = MoodleApplication.db.findAll(Selector.from(User.class).where("user_id","in", ss));
				if(l!=null&&l.size()>=1){
					UserClassAdapter adapter = new UserClassAdapter(UserInformation.this, l);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(adapter);
					adapter.notifyDataSetChanged();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}		
	}
	

	private void getUserClassList() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		// Role "3" sends moodleUserId, any other role sends userId.
		params.addBodyParameter("userids[0]", "3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId);
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getCORE_COHORT_GET_COHORT_MEMBERS());
		params.addBodyParameter("wstoken",  MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true"); 
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				allclassResult);
	}

	/**
	 * Handles the reply to getUserClassList; ed saves the id cache once all cohorts are processed.
	 */
	RequestCallBack<String> allclassResult = new RequestCallBack<String>() {
		private SharedPreferences.Editor ed;

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// Logs the whole reply body under tag "i" before any check, error replies included.
			Log.i("i", responseInfo.result);
			// 错误对象（如令牌过期）或空内容：不列出，也不记下，下次打开再取
			if (!responseInfo.result.trim().startsWith("[")) return;
			AllNumbers[] allnumbers = gson.fromJson(responseInfo.result,AllNumbers[].class);
			// Collects each member id plus a comma across all cohorts, in reply order.
			StringBuffer str=new StringBuffer();
			for (AllNumbers cohort : allnumbers) {
				for (MerNumber mem : cohort.getList()) {
					try {
						// An existing row is left unchanged, so stored users keep their old names
						// and image URLs.
						List<AllNumbers> list = MoodleApplication.db.findAll(Selector.from(User.class).where("user_id","=", mem.getId()));
						// Appended whether or not the row exists; an id in two cohorts is appended
						// twice, but the IN query still matches each row once.
						str.append(mem.getId()).append(",");
						if (list!=null&&list.size()>=1) {
							
						} else {
							User user=new User();
							user.userId=mem.getId();
							user.username=mem.getName();
							user.fullname=mem.getName();
							user.imageUrl=mem.getProfileimageurl();
							user.smallImageUrl=mem.getProfileimageurlsmall();
							user.lastaccess=mem.getLastaccess();
							MoodleApplication.db.save(user);							
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				// This runs once per cohort and shows the members listed so far.
				try {
					// split drops trailing empty strings, so "5,9," becomes {"5","9"}; members
					// whose save failed have no row and are not shown.
					List<User> user_list=MoodleApplication.db.findAll(Selector.from(User.class).where("user_id","in", str.toString().split(",")));
					UserClassAdapter adapter = new UserClassAdapter(UserInformation.this, user_list);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(adapter);
					adapter.notifyDataSetChanged();
				} catch (DbException e) {
					e.printStackTrace();
				}
				
			}
			// Trims the trailing comma: "5,9," becomes "5,9". With no members "" is stored, so the
			// next opening fetches again.
			if(str.length()>=2){
				str=str.delete(str.length()-1,str.length());
			}
			ed=sp.edit();
			ed.putString("str_id", str.toString());
			ed.commit();
		}

		// On failure nothing is shown or stored, so the next opening retries.
		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};
		@Override
	public void onClick(View v) {
		// Only the return icon uses this listener; it closes the activity.
		switch (v.getId()) {
		case R.id.user_class_return_icon:
			finish();
			break;
		default:
			break;
		}
	}

}
