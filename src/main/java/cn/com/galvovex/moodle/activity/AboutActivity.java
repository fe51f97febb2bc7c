/*
 * About screen that shows the app name string followed by the installed version name, with a back
 * control that finishes the activity.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;

/**
 * 关于我们：应用名称、版本号和简介
 */
public class AboutActivity extends Activity implements View.OnClickListener {

	private TextView versionName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		versionName = (TextView) findViewById(R.id.versionName);
		// If the package lookup fails, the stack trace is printed and the label keeps the text
		// from the layout.
		try {
			versionName.setText(getResources().getString(R.string.names) + " " + getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.about_return).setOnClickListener(this);
	}

	/**
	 * 获取版本号
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		// Reads this app's own PackageInfo; flags 0 requests no extra sections, since only
		// versionName is needed.
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_return:
			finish();
			break;
		default:
			break;
		}
	}
}
