/*
 * Shows the current user's grade overview from the AllGrade table and asks the web service only
 * when no row for that user is stored. getAllgradeList posts the request and allgradeResult
 * handles the reply: it saves each course not yet stored for the user, tagged with the user id,
 * then reloads the user's rows into a MyGradeAdapter. Once any row exists for the user, later
 * openings show the stored grades without contacting the server.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.MyGradeAdapter;
import cn.com.galvovex.moodle.entities.AllGrade;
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

public class UserGrade extends Activity implements View.OnClickListener {
	private ListView lv;
	private static Gson gson = new Gson();
	private List<AllGrade> allgrade_list;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_grade);
		findViewById(R.id.user_grade_return).setOnClickListener(this);
		lv = (ListView) findViewById(R.id.grade_listview);
		try {
			// Rows are filtered by user_Id with the same role-based id the request uses, so each
			// user on the device sees only their own grades.
			List<AllGrade> finallist = MoodleApplication.db.findAll(Selector.from(AllGrade.class)
					.where("user_Id", "=", "3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId));
			if(finallist!=null&&finallist.size()>=1){
				MyGradeAdapter adapter = new MyGradeAdapter(
						UserGrade.this, finallist);
				lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}else{
				getAllgradeList();
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		
	}

	/**
	 * Requests the grade overview report for the user's Moodle id. The reply is handled by
	 * allgradeResult.
	 */
	private void getAllgradeList() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getGRADEREPORT_OVERVIEW_VIEW_GRADE_REPORT());
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("userid", "3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId);
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
					allgradeResult);
	}
	RequestCallBack<String> allgradeResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
		}
		private AllGrade[] datas;

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				// A reply that is not a JSON array, such as an error object, makes Gson throw; the
				// catch below logs it and leaves the list unchanged.
				datas = gson.fromJson(responseInfo.result,AllGrade[].class);
				String uid = "3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId;
				// A course id already present in the table for this user is not saved again. New rows
				// are tagged with the current user id, which must parse as an integer.
				for (AllGrade a : datas) {
					List<AllGrade> allgrade_list = MoodleApplication.db.findAll(Selector.from(AllGrade.class).where(
							"courseid", "=", a.getCourseId()).and("user_Id", "=", uid));
					// Example: if courses 4 and 7 arrive and 4 is already stored for uid, only 7
					// is saved.
					if(allgrade_list==null||allgrade_list.size()<1){
						// A non-numeric uid throws here, which ends the loop, keeps rows already
						// saved and skips the list refresh.
						a.setUserId(Integer.valueOf(uid));
						MoodleApplication.db.save(a);
					}
				}
				// Loads this user's stored AllGrade rows for the list.
				List<AllGrade> list = MoodleApplication.db.findAll(Selector.from(AllGrade.class).where("user_Id", "=", uid));
				// The adapter is built from the table, so rows stored by earlier fetches appear
				// along with the new ones.
				MyGradeAdapter adapter = new MyGradeAdapter(
						UserGrade.this, list);
				lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		// A failed request leaves the list empty, and since nothing was stored the next opening
		// requests again.
		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	@Override
	public void onClick(View v) {
		// Only the return view is given this listener; it closes the activity.
		switch (v.getId()) {
		case R.id.user_grade_return:
			finish();
			break;
		default:
			break;
		}
	}
}
