/*
 * Runs phone-number login to a Moodle site as a chain of asynchronous POST requests. The user
 * requests a code for a number that passes a pattern check, then submits it; the code in the reply
 * is compared on the device, and a match sets a flag. Only while that flag is set does the login
 * button send phone and code to get a token. A token triggers a site-info request that fills the
 * application's static user id and name. The user record is then read from the local database, or
 * fetched and stored, before preferences are written and the home screen opens.
 */
package cn.com.galvovex.moodle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.beans.Code;
import cn.com.galvovex.moodle.beans.SiteInfoResult;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.UserResult;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.GsonUtils;
import cn.com.galvovex.moodle.utils.HttpHelper;
import cn.com.galvovex.moodle.utils.HttpMamager;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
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

/**
 * Registers itself as the click listener for all four clickable views, so every tap reaches
 * onClick and is routed by view id.
 */
public class TelLoginActivity extends FragmentActivity implements View.OnClickListener {
    private TextView getcode, setcode, login;
    private EditText tel, code;
    private ImageView backs;
    private HttpUtils http;
    private Gson gson = new Gson();
    /**
     * Last parsed reply from the code request; null until a reply arrives, and its getCode() is
     * null when the server answered with a message instead of a code.
     */
    private Code mCode;
    /**
     * Copied from the number field only when the get-code button is tapped, so later edits to the
     * field change neither the login request nor what commit stores.
     */
    private String phoneNum;
    private SharedPreferences mySharedPreferences;
    private SharedPreferences.Editor edit;
    //验证码验证正确则为true，否则为false
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel_login);
        // This shared instance is used only for the token request; the code and site-info requests
        // each build a new HttpUtils.
        http = HttpHelper.getInstence(getApplicationContext());
        initView();
        setAllListener();
    }

    public void initView()
    {
        // Private preferences file holding the last site URL, role, phone number and user name,
        // which the token callback compares against and commit overwrites.
        mySharedPreferences = this.getSharedPreferences("moodle", MODE_PRIVATE);
        edit = mySharedPreferences.edit();
        getcode = (TextView) findViewById(R.id.getcode);
        setcode = (TextView) findViewById(R.id.setcode);
        login = (TextView) findViewById(R.id.tel_code_login);
        tel = (EditText) findViewById(R.id.tel_num);
        code = (EditText) findViewById(R.id.code);
        backs = (ImageView) findViewById(R.id.backs);
        // 输入电话号码后才能点击获取验证码按钮
        tel.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both watchers toggle the login button, so the field edited last decides its
                // state: filling the code and then clearing the number disables login even though
                // a code is present.
                if (!TextUtils.isEmpty(tel.getText().toString())) {
                    getcode.setEnabled(true);
                    getcode.setTextColor(getResources().getColor(R.color.top_blues));
                    login.setEnabled(true);
                } else {
                    getcode.setEnabled(false);
                    getcode.setTextColor(getResources().getColor(R.color.graygray));
                    login.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 输入验证码后才能点击确定按钮并且登录按钮才可点击,否则均不可点
        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Login is disabled here whenever the code field is emptied, even if the number is
                // filled.
                if (!TextUtils.isEmpty(code.getText().toString())) {
                    setcode.setEnabled(true);
                    login.setEnabled(true);
                    setcode.setTextColor(getResources().getColor(R.color.top_blues));
                } else {
                    setcode.setEnabled(false);
                    login.setEnabled(false);
                    setcode.setTextColor(getResources().getColor(R.color.divider_gray));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    public void setAllListener()
    {
        login.setOnClickListener(this);
        getcode.setOnClickListener(this);
        setcode.setOnClickListener(this);
        backs.setOnClickListener(this);
    }

    /**
     * 用手机号请求登录TOKEN
     */
    public void getInfo()
    {
        // Sends the number captured at get-code time together with the field's current text, which
        // may differ from the code that was verified.
        RequestParams params = new RequestParams();
        params.addBodyParameter("phone", phoneNum);
        params.addBodyParameter("code", code.getText().toString());
        params.addBodyParameter("service", WsfunctionUrlHelper.getSERVICE());
        http.send(HttpRequest.HttpMethod.POST, Constant.LOGIN_URL, params, telresult);

    }

    /**
     * 登录成功并获取TOKEN成功时 进行的回调处理
     */

    RequestCallBack<String> telresult = new RequestCallBack<String>() {

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo)
        {
            Log.d("phoneLogin", responseInfo.result);
            LoginResult mLoginResult = gson.fromJson(responseInfo.result, LoginResult.class);
            MoodleApplication.token = mLoginResult.getToken();
            // A null token means refusal; the server's error text is shown and the chain stops
            // here.
            if (MoodleApplication.token == null)
            {
                Toast.makeText(TelLoginActivity.this, mLoginResult.getError(), Toast.LENGTH_SHORT).show();
            } else
            {
                // Each lookup defaults to the current value, so on a first login every comparison
                // matches and nothing is cleared. If, for example, the stored moodleurl differs
                // from DEFAULT_URL, the else-if chain calls clean once and skips the other checks.
                String moodleurl = mySharedPreferences.getString("moodleurl", Constant.DEFAULT_URL);
                String role = mySharedPreferences.getString("teacher", MoodleApplication.ROLE);
                String tel_num = mySharedPreferences.getString("tel_number", phoneNum);
                if (!moodleurl.equals(Constant.DEFAULT_URL))
                {
                    clean();
                } else if (!role.equals(MoodleApplication.ROLE))
                {
                    clean();
                } else if (!phoneNum.equals(tel_num))
                {
                    clean();
                }
                // Site info is requested whether or not clean ran.
                getSiteInfo();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg)
        {
            Toast.makeText(TelLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
        }
    };

    private void clean()
    {
        // Any exception from clearing is caught and printed, so the login chain still goes on to
        // getSiteInfo.
        try
        {
            ((MoodleApplication) getApplication()).clean();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getSiteInfo()
    {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        // The token from the login reply authorises this call; it is read from the static field
        // set in telresult.
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOODLE_WEBSERVICE_GET_SITEINFO());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, siteInfoResult);
    }

    RequestCallBack<String> siteInfoResult = new RequestCallBack<String>() {
        @Override
        public void onStart()
        {
            super.onStart();
            // The progress dialog opened here is dismissed on failure, on a cached user, or later
            // by processData after the user fetch.
            MyAlertMessage.showProgressBar("正在获取网站信息...", TelLoginActivity.this);
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo)
        {
            Log.d("aaa", responseInfo.result);
            SiteInfoResult data = gson.fromJson(responseInfo.result, SiteInfoResult.class);
            // These statics are set before the lookup because getUserInfo reads userId for its
            // request.
            MoodleApplication.userId = data.getUserid();
            MoodleApplication.trueName = data.getFullname();
            try
            {
                // A user row already stored under this id skips the network fetch and goes
                // straight to result.
                UserResult urt = MoodleApplication.db.findFirst(Selector.from(UserResult.class).where("id", "=", MoodleApplication.userId));
                if (urt == null)
                {
                    getUserInfo();
                } else
                {
                    MyAlertMessage.dismissProgress();
                    result(urt.fullname, urt.username);
                }
            } catch (DbException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg)
        {
            MyAlertMessage.dismissProgress();

        }
    };

    private void getUserInfo()
    {
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
        params.addBodyParameter("wstoken", MoodleApplication.token);
        // The array-style parameter name sends a single id as element zero of a user id list.
        params.addBodyParameter("userids[0]", MoodleApplication.userId);
        HttpMamager httpMamager = HttpMamager.getInstance();
        httpMamager.doPost(Constant.SITE_INFO_URL, params);
        httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
            @Override
            public void onSuccess(String response)
            {
                Log.d("res", response);
                processData(response);
            }
        });
    }

    private void processData(String result)
    {
        // A reply counts as an error if it is empty or contains the text errorcode; then only the
        // dialog is closed and the user stays on this screen.
        if (!TextUtils.isEmpty(result) && !result.contains("errorcode"))
        {
            UserResult[] userResultList = GsonUtils.jsonTobean(result, UserResult[].class);
            try
            {
                for (UserResult uResult : userResultList)
                {
                    // Upsert by server id: an existing row's local _id is copied onto the new
                    // object so saveOrUpdate replaces that row instead of inserting a duplicate.
                    UserResult ut = MoodleApplication.db.findFirst(Selector.from(UserResult.class).where("id", "=", uResult.id));
                    if (ut == null)
                    {
                        MoodleApplication.db.save(uResult);
                    } else
                    {
                        uResult._id = ut._id;
                        MoodleApplication.db.saveOrUpdate(uResult);
                    }
                }
            } catch (DbException e)
            {
                e.printStackTrace();
            }
            MyAlertMessage.dismissProgress();
            // Only the first user in the reply is passed on, matching the single id that was
            // requested.
            result(userResultList[0].fullname, userResultList[0].username);
            return;
        }
        // 出错的回复：关掉进度框
        MyAlertMessage.dismissProgress();
    }

    /**
     * Stores the names in static fields, saves preferences, opens HomeActivity and finishes this
     * activity so Back does not return to login.
     */
    public void result(String name, String user)
    {
        MoodleApplication.userName = user;
        MoodleApplication.toName = name;
        commit();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Writes the values that telresult compares on the next login, so a later login with another
     * number or site triggers clean.
     */
    public void commit()
    {
        edit.putString("moodleurl", Constant.DEFAULT_URL);
        edit.putString("teacher", MoodleApplication.ROLE);
        edit.putString("tel_number", phoneNum);
        edit.putString("userName", MoodleApplication.userName);
        edit.commit();
    }

    /**
     * 获取验证码
     */

    public void getCodeInfo()
    {
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("phone", phoneNum);

        http.send(HttpRequest.HttpMethod.POST, Constant.CODE, params, codeResult);

    }

    /**
     *接收验证码结果
     */
    RequestCallBack<String> codeResult = new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo)
        {
            Log.d("code", responseInfo.result);
            // Re-enabled in both callbacks, since the click handler disables it to block repeat
            // requests while one is in flight.
            getcode.setClickable(true);
            mCode = gson.fromJson(responseInfo.result, Code.class);
            // A null code means the server refused to send one; its message is shown instead of
            // the confirmation.
            if (mCode.getCode() == null)
            {
                Toast.makeText(TelLoginActivity.this, mCode.getMessage(), Toast.LENGTH_SHORT).show();
            } else
            {
                Toast.makeText(TelLoginActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(HttpException error, String msg)
        {
            getcode.setClickable(true);
        }
    };

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.setcode:
                String stringcode = code.getText().toString();
                // No reply yet and a reply without a code both give the same prompt to request a
                // code first.
                if (mCode != null)
                {
                    if (mCode.getCode() != null)
                    {
                        if (!TextUtils.isEmpty(stringcode))
                        {
                            // For example, a reply code of 1234 and typed text 1234 set the flag;
                            // typed text 1243 only shows the error toast.
                            if (stringcode.equals(mCode.getCode()))
                            {
                                flag = true;
                                Toast.makeText(this, "验证成功", Toast.LENGTH_SHORT).show();
                            } else
                            {
                                Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
                            }
                        } else
                        {
                            Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
                        }
                    } else
                    {
                        Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                    }
                } else
                {
                    Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.getcode:
                // This is the only place phoneNum is assigned; every later request and commit use
                // this snapshot.
                phoneNum = tel.getText().toString();
                if (!TextUtils.isEmpty(phoneNum))
                {
                    // 正则表达式手机号码 1开头,第二位必须是 3，5，8
                    if (phoneNum.matches("[1][358]\\d{9}"))
                    {
                        // Stays unclickable until codeResult gets a success or failure.
                        getcode.setClickable(false);
                        getCodeInfo();
                    } else
                    {
                        Toast.makeText(this, "手机号格式错误", Toast.LENGTH_SHORT).show();
                    }
                } else
                {
                    Toast.makeText(this, "请填写手机号码", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tel_code_login:
                // Login is gated by the flag, not by the field contents, so a verified code allows
                // login even after the code field is edited.
                if (flag)
                {
                    getInfo();
                } else
                {
                    Toast.makeText(this, "请先提交正确验证码", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.backs:
                TelLoginActivity.this.finish();
                break;
        }
    }

}
