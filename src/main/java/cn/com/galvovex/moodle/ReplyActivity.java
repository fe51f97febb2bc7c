/*
 * Shows a forum post's subject and message passed in the launching intent and lets the user reply
 * to it. When both the subject and message fields are filled, the reply is posted to the server
 * with the discussion and parent ids from the intent. A response whose result is "true" closes the
 * screen with result code 15867.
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

public class ReplyActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Launching intent; supplies the post being answered and is handed back as result data.
	 */
	private Intent intent;
	private Gson gson = new Gson();
	private TextView reply;
	private EditText sub;
	private EditText msg;
	private RelativeLayout image;
	/**
	 * tsub and tmsg show the original post, while sub and msg hold the reply being typed.
	 */
	private TextView tsub;
	private TextView tmsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);
		initView();
		setAllListener();
	}

	public void initView() {
		intent = getIntent();
		sub = (EditText) findViewById(R.id.reply_subject);
		msg = (EditText) findViewById(R.id.reply_message);
		reply = (TextView) findViewById(R.id.reply_replymessage);
		image = (RelativeLayout) findViewById(R.id.reply_back);
		tsub = (TextView) findViewById(R.id.reply_sub);
		tmsg = (TextView) findViewById(R.id.reply_msg);
		tsub.setText(intent.getStringExtra("subject"));
		tmsg.setText(intent.getStringExtra("message"));

	}

	public void setAllListener() {
		reply.setOnClickListener(this);
		image.setOnClickListener(this);
	}

	public void getReplyInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("subject", sub.getText().toString());
		params.addBodyParameter("message", msg.getText().toString());
		// discussion and parent default to 0 when absent from the intent.
		params.addBodyParameter("discussion",
				String.valueOf(intent.getIntExtra("discussion", 0)));
		params.addBodyParameter("parent",
				String.valueOf(intent.getIntExtra("parent", 0)));
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOD_FORUM_ADD_FORUM_DISCUSSION_POSTS());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				replymessageResult);
	}

	RequestCallBack<String> replymessageResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("mmm", responseInfo.result);
			ReplySuccess replySuccess = gson.fromJson(responseInfo.result,
					ReplySuccess.class);
			// Only a parsed result equal to "true" closes the screen; any other response leaves it
			// open with the typed reply intact.
			if (replySuccess != null
					&& "true".equals(replySuccess.getResult())) {
				Toast.makeText(ReplyActivity.this, "消息回复成功", Toast.LENGTH_LONG)
						.show();
				// Returns the launching intent with result code 15867 to the caller.
				setResult(15867, intent);
				finish();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reply_replymessage :
				String subject = sub.getText().toString();
				String mess = msg.getText().toString();
				// Both the subject and the message must be non-empty; otherwise no request is sent
				// and a prompt is shown.
				if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(mess)) {
					getReplyInfo();
				} else {
					Toast.makeText(ReplyActivity.this, "填写消息", Toast.LENGTH_LONG)
							.show();
				}
				break;
			case R.id.reply_back :
				finish();
				break;
		}
	}
}
