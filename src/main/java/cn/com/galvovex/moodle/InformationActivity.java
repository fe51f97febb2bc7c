/*
 * Shows the signed-in user's profile from the local database and lets the user edit the email
 * before moving on to TelCheckActivity. process reads the stored UserResult for
 * MoodleApplication.userId and fills the labels. The continue control sends an email update to the
 * web service only when the entered address is non-empty and differs from the stored one. A
 * successful update reply writes the new address into the stored user row. getInformation fetches
 * the user record, stores it as an Information row and refreshes the labels.
 */
package cn.com.galvovex.moodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.beans.ReplySuccess;
import cn.com.galvovex.moodle.entities.Information;
import cn.com.galvovex.moodle.entities.UserResult;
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

public class InformationActivity extends FragmentActivity implements
        View.OnClickListener {

    private TextView last;
    private EditText email;
    private TextView name;
    private TextView studystate;
    private TextView status;
    private TextView major;
    private TextView sex;
    private TextView nation;
    private TextView address;
    private TextView education;
    private TextView studyName;
    private TextView minuteName;
    /**
     * Last user record received by informationResult. It carries the matching stored row's _id so
     * that saving updates that row.
     */
    private Information mInformation;
    /**
     * Email text read in onClick. alterEmail sends it, and emailResult stores it on success.
     */
    private String mail;
    /**
     * Email stored when the screen loaded. onClick compares the edited text with it so an
     * unchanged address is not sent.
     */
    private String yxEmail;
    private UserResult userResult;
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        initView();
        process();
        setAllListener();
    }

    /**
     * @fuction:初始化页面控件
     */
    public void initView() {
        last = (TextView) findViewById(R.id.last);
        email = (EditText) findViewById(R.id.email);
        name = (TextView) findViewById(R.id.name);
        studystate = (TextView) findViewById(R.id.study_state);
        status = (TextView) findViewById(R.id.status);
        major = (TextView) findViewById(R.id.major_name);
        sex = (TextView) findViewById(R.id.sex);
        nation = (TextView) findViewById(R.id.nation);
        address = (TextView) findViewById(R.id.address);
        education = (TextView) findViewById(R.id.education);
        studyName = (TextView) findViewById(R.id.study_name);
        minuteName = (TextView) findViewById(R.id.minute_name);
    }

    /**
     * @fuction:点击事件
     */
    public void setAllListener() {
        last.setOnClickListener(this);
    }

    /**
     * @fuction:获取页面应该展示的数据
     */
    public void process() {
        try {
            userResult = MoodleApplication.db.findFirst(Selector.from(
                    UserResult.class).where("id", "=", MoodleApplication.userId));
            if (userResult != null) {
                yxEmail = userResult.email;
                name.setText(userResult.fullname);
                email.setText(yxEmail);
                status.setText(userResult.department);
                major.setText(userResult.institution);
                sex.setText(userResult.icq);
                nation.setText(userResult.skype);
                address.setText(userResult.address);
                education.setText(userResult.yahoo);
                studystate.setText(userResult.idnumber);
                minuteName.setText(userResult.interests);
                // This label shows a fixed constant rather than a value from the user row.
                studyName.setText(Constant.MOODLENAME);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * @fuction:点击保存邮箱
     */
    public void alterEmail() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        // Updates only the email of the user with userId; the token authenticates the call.
        params.addBodyParameter("users[0][email]", mail);
        params.addBodyParameter("users[0][id]", MoodleApplication.userId);
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction",
                WsfunctionUrlHelper.getCORE_USER_UPDATE_USERS());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
                emailResult);
    }

    RequestCallBack<String> emailResult = new RequestCallBack<String>() {

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.d("email", responseInfo.result);
            ReplySuccess suc = gson.fromJson(responseInfo.result,
                    ReplySuccess.class);
            // The reply's result is compared as text, so any value other than "true" counts as
            // failure and the reply's message is shown.
            if ("true".equals(suc.getResult())) {
                try {
                    if (userResult != null) {
                        // The local row is changed only after the server accepts the change, so
                        // the stored email follows the server.
                        userResult.email = mail;
                        MoodleApplication.db.saveOrUpdate(userResult);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
                Toast.makeText(InformationActivity.this, "修改成功", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(InformationActivity.this, suc.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {

        }
    };

    RequestCallBack<String> informationResult = new RequestCallBack<String>() {

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            Log.d("infor", responseInfo.result);
            Information[] information = gson.fromJson(responseInfo.result,
                    Information[].class);
            // Only the first user in the reply is used. It is matched to a stored row by id and
            // saved with that row's _id, so the row is updated rather than duplicated.
            mInformation = information[0];
            try {
                Information im = MoodleApplication.db.findFirst(Selector.from(
                        Information.class).where("id", "=",
                        mInformation.getId()));
                if (im == null) {
                    MoodleApplication.db.save(mInformation);
                } else {
                    mInformation.set_id(im.get_id());
                    MoodleApplication.db.saveOrUpdate(mInformation);
                }
            } catch (DbException e1) {
                e1.printStackTrace();
            }
            // The labels are refilled from the stored UserResult, not from the Information just
            // saved.
            process();
        }

        @Override
        public void onFailure(HttpException error, String msg) {

        }
    };

    @Override
    public void onClick(View v) {

        // The email request is asynchronous, so the next screen opens without waiting for its
        // reply.
        mail = email.getText().toString();
        if (!TextUtils.isEmpty(mail)) {
            if (!mail.equals(yxEmail)) {
                alterEmail();
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, TelCheckActivity.class);
        // Extras received by this screen are passed on unchanged to TelCheckActivity.
        intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        finish();

    }

    /**
     * Requests the current user's record by id. informationResult stores the answer and redraws
     * the labels.
     */
    public void getInformation() {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction",
                WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("userids[0]", MoodleApplication.userId);
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
                informationResult);
    }

}
