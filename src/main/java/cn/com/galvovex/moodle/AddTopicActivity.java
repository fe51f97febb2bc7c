/*
 * Lets the user post a new discussion to a forum chosen by the caller. onCreate reads the forum id
 * and name from the launching intent's extras, inflates the layout, shows the forum name, then
 * wires the back and commit clicks. Commit checks both text fields and sends a Moodle web-service
 * POST. The callback parses the JSON reply and, on success, hands a result code back to the caller
 * and closes.
 */
package cn.com.galvovex.moodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.beans.ReplySuccess;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class AddTopicActivity extends FragmentActivity implements View.OnClickListener{

	private RelativeLayout back;
	private TextView commit;
	private TextView forum;
	private EditText title;
	private EditText subject;
	private String name;
	private String sub;
	private String msg;
	private int id;
	private Gson gson = new Gson();
	private Intent intent;	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras with "forumid" and "forumname"; the id is later
		// sent as the forum parameter.
		id = bundle.getInt("forumid");
		name = bundle.getString("forumname");
		setContentView(R.layout.activity_add_topic);
		// initView must run before process and setAllListener, because both use the views it looks
		// up.
		initView();
		process();
		setAllListener();
	}
	
	
	public void initView(){
		back = (RelativeLayout) findViewById(R.id.add_back);
		commit = (TextView) findViewById(R.id.add_commit);		
		forum = (TextView) findViewById(R.id.add_forum);
		title = (EditText) findViewById(R.id.add_title);
		subject = (EditText) findViewById(R.id.add_subject);
		
	}
	public void process(){
		forum.setText(name);
	}
	public void setAllListener(){
		back.setOnClickListener(this);
		commit.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_back:
			finish();
			break;
			
		case R.id.add_commit:
			// The subject field feeds sub and the title field feeds msg, which are sent as the
			// subject and message parameters.
			sub = subject.getText().toString();
			msg = title.getText().toString();
			// If either field is empty, no request is sent and the user is asked to fill in the
			// title or body.
			if(TextUtils.isEmpty(sub)||TextUtils.isEmpty(msg)){
				Toast.makeText(AddTopicActivity.this, "请填写标题或正文", Toast.LENGTH_SHORT).show();
			}else{
				getAddforum();
			}
			break;

		default:
			break;
		}
		
	}
	
	
	public void getAddforum(){
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();	
		params.addBodyParameter("subject", sub);
		params.addBodyParameter("message", msg);
		// The forum id is sent as a decimal string, so id 7 becomes "7".
		params.addBodyParameter("forum",String.valueOf(id));
		params.addBodyParameter("moodlewsrestformat", "json");	
		// The token is read from the application-wide MoodleApplication field, so posting relies
		// on it having been set earlier.
		params.addBodyParameter("wstoken", MoodleApplication.token);	
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOD_FORUM_ADD_FORUM_DISCUSSION());
		// The request is sent asynchronously, and its reply arrives in addforumResult.
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, addforumResult);
	}
	
	RequestCallBack<String> addforumResult=new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
        	Log.d("addforum", responseInfo.result);
    		String json = responseInfo.result;  
    		ReplySuccess rep = gson.fromJson(json, ReplySuccess.class);
    		
    		// Only a result field equal to the string "true" counts as success; if parsing yields
    		// null, nothing visible happens.
    		if(rep != null && "true".equals(rep.getResult())){
    			
    			// Returns the original launching intent with result code 24586, so the calling
    			// screen can tell that a post succeeded.
    			setResult(24586, intent);
    			finish();
    		}else if(rep != null){
    			Toast.makeText(AddTopicActivity.this, rep.getMessage(), Toast.LENGTH_SHORT).show();
    		}
        }
        @Override
        public void onFailure(HttpException error, String msg) {
        	// On a network or HTTP failure, the library's message is shown and the form stays open
        	// so the user can retry.
        	Toast.makeText(AddTopicActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    };
}
