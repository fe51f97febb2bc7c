/*
 * Resets an account password after phone verification. The user enters a phone number and requests
 * a code; the POST reply is parsed into mCode, which keeps the code value in the activity. The
 * check button compares the typed code with that stored value and sets flag on a match. Only once
 * flag is set does the confirm button send the phone, new password and code to the password
 * endpoint, and a status of "1" closes the screen. Text watchers enable or disable the buttons as
 * the fields change.
 */
package cn.com.galvovex.moodle;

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
import cn.com.galvovex.moodle.beans.SetPassword;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.HttpHelper;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class AlterPassworkActivity extends FragmentActivity implements View.OnClickListener{
	private ImageView back;
	private TextView getcode;
	private TextView sure;	
	private EditText phones;
	private TextView setcode;
	private EditText code;
	private EditText password;
	private HttpUtils http;
	private ImageView image;
	private Gson gson = new Gson();
	/**
	 * Holds the phone number captured when a code is requested; getInfo reuses it, so the reset
	 * goes to that number even if the field has been edited since.
	 */
	private String s;
	/**
	 * Holds the parsed reply of the last code request; it stays null until the first reply
	 * arrives, and the check button treats null as no code requested yet.
	 */
	private Code mCode;
	/**
	 * Becomes true once the typed code matches mCode's code; nothing in this class sets it back to
	 * false.
	 */
	private boolean flag = false;
	/**
	 * Holds the new password, which is read only after confirm passes the flag check.
	 */
	private String sp;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_passwork);
		http = HttpHelper.getInstence(getApplicationContext());
		initView();
		setAllListener();
	}
	
	
	public void initView(){
		back = (ImageView) findViewById(R.id.alter_back);
		getcode = (TextView) findViewById(R.id.getpassword);
		sure = (TextView) findViewById(R.id.tel_code_sure);
		setcode = (TextView) findViewById(R.id.setcode);
		phones = (EditText) findViewById(R.id.tel_nums);
		password = (EditText) findViewById(R.id.newpasswords);
		code = (EditText) findViewById(R.id.code);
		
		// Each of the three watchers sets sure's enabled state from its own field alone, so the
		// field that changed last decides it; for example, typing a phone number enables sure even
		// while the password is still empty.
		phones.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(phones.getText().toString())){
                    getcode.setEnabled(true);
                    getcode.setTextColor(getResources().getColor(R.color.top_blues));
                    sure.setEnabled(true);
                }else {
                    getcode.setEnabled(false);
                    getcode.setTextColor(getResources().getColor(R.color.graygray));
                    sure.setEnabled(false);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
		code.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(code.getText().toString())){
                    setcode.setEnabled(true);
                    sure.setEnabled(true);
                    setcode.setTextColor(getResources().getColor(R.color.top_blues));
                }else {
                    setcode.setEnabled(false);
                    sure.setEnabled(false);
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
		password.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!TextUtils.isEmpty(password.getText().toString())){
                    sure.setEnabled(true);
                }else {
                    sure.setEnabled(false);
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
	public void setAllListener(){
		back.setOnClickListener(this);
		getcode.setOnClickListener(this);
		setcode.setOnClickListener(this);
		sure.setOnClickListener(this);
	}
	
	
	public void getInfo(){
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();	
		params.addBodyParameter("phone", s);
		params.addBodyParameter("password", sp);
		// The code is read from the field when the request is sent, not the value that was checked
		// earlier.
		params.addBodyParameter("code", code.getText().toString());
		http.send(HttpRequest.HttpMethod.POST, Constant.PASSWORD_URL, params,passwordresult );
	}
	
	RequestCallBack<String> passwordresult=new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
      
        	Log.d("ppp", responseInfo.result);
        	String json = responseInfo.result;
        	SetPassword mpassword=gson.fromJson(json, SetPassword.class);
        	if(mpassword!=null){
        		// A status of "1" closes the activity and any other status keeps it open; the
        		// server message is shown in both cases.
        		if("1".equals(mpassword.getStatus())){
        			finish();
        		}
    			Toast.makeText(AlterPassworkActivity.this, mpassword.getMsg(), Toast.LENGTH_SHORT).show(); 
    		}
        }
        @Override
        public void onFailure(HttpException error, String msg) {
        }
    };
  //获取验证码
    public void getCodeInfo(){
		HttpUtils http=new HttpUtils();
		RequestParams params=new RequestParams();	
		// Only the phone number is sent; the reply carries either a code or an error message.
		params.addBodyParameter("phone", s);
		http.send(HttpRequest.HttpMethod.POST, Constant.CODE, params,codeResult );
	}
    RequestCallBack<String> codeResult=new RequestCallBack<String>() {
        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
      
        	Log.d("code", "code response received");
        	// Makes the get-code button clickable again after onClick disabled it before sending,
        	// so another code can be requested.
        	getcode.setClickable(true);
        	String json = responseInfo.result;
        	mCode=gson.fromJson(json, Code.class);
        	// A reply without a code is treated as an error and its message is shown; otherwise
        	// mCode keeps the code for the check button.
        	if(mCode.getCode() == null){
    			Toast.makeText(AlterPassworkActivity.this, mCode.getMessage(), Toast.LENGTH_SHORT).show(); 
    		}else{
				Toast.makeText(AlterPassworkActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
    		}
        }
        @Override
        public void onFailure(HttpException error, String msg) {     	
        	// Also makes the button clickable again after a failed request, so the user can retry.
        	getcode.setClickable(true);
        }
    };
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alter_back:
			finish();
			break;
	
		case R.id.getpassword:
			s = phones.getText().toString();
			 if(TextUtils.isEmpty(s)){
					Toast.makeText(AlterPassworkActivity.this, "请填写手机号", Toast.LENGTH_SHORT).show();
				}else {
					
					// Accepts 11 digits that start with 1 followed by 3, 5 or 8: "13800000000"
					// passes, while "12800000000" and the 10-digit "1380000000" fail.
					if(s.matches("[1][358]\\d{9}")){
						// Blocks repeat taps until the success or failure handler of codeResult
						// makes the button clickable again.
						getcode.setClickable(false);
						getCodeInfo();
					}else{
						Toast.makeText(AlterPassworkActivity.this, "手机号格式错误", Toast.LENGTH_SHORT).show();
					}
				}			
			break;
		case R.id.setcode:
			String stringcode;
			stringcode = code.getText().toString();
			// Requires a reply that actually carried a code; otherwise the user is told to request
			// one first.
			if(mCode!=null&&mCode.getCode()!=null){
				if(TextUtils.isEmpty(stringcode)){
					Toast.makeText(AlterPassworkActivity.this, "请填写验证码", Toast.LENGTH_SHORT).show();
				}else{
					// This is an exact string comparison, so a typed code with leading or trailing
					// spaces will not match.
					if(stringcode.equals(mCode.getCode())){
						flag = true;
						Toast.makeText(AlterPassworkActivity.this, "验证成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(AlterPassworkActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					}
				}
			
			}else{
				Toast.makeText(AlterPassworkActivity.this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			}
			break;
		
		case R.id.tel_code_sure:
			if(flag){
				sp = password.getText().toString();
				if(TextUtils.isEmpty(sp)){
					Toast.makeText(AlterPassworkActivity.this, "请输入新密码", Toast.LENGTH_SHORT).show();
				}else{
					// Passwords shorter than 6 characters are rejected before sending: "abc12" (5
					// characters) is refused, while "abc123" is sent.
					if(sp.length()<6){
						Toast.makeText(AlterPassworkActivity.this, "密码过短,重新输入", Toast.LENGTH_SHORT).show();
					}else{
						getInfo();
					}
				}
				
			}else{
				Toast.makeText(AlterPassworkActivity.this, "请先提交正确验证码", Toast.LENGTH_SHORT).show();
			}
			
			break;
		default:
			break;
		}
		
	}

}
