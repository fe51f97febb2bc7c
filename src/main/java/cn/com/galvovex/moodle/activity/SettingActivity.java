/*
 * Settings screen that shows the installed version, opens the about and download-location screens,
 * logs out or clears app data, and checks for and installs updates. An update check sends a GET
 * request. Its callback parses the reply, compares versions with isNew and posts message 1 to the
 * handler, which then shows a confirm dialog. Confirming downloads the package on a worker thread
 * into the app's external files directory and then installs it, which clears app data and kills
 * the process; any download failure posts message 0 instead. The activity registers itself with
 * ScreenManager on create and removes itself on destroy.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.LoginActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.Version;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.GsonUtils;
import cn.com.galvovex.moodle.utils.ScreenManager;
import cn.com.galvovex.moodle.view.AlertDialog;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SettingActivity extends Activity implements OnClickListener {

	private LinearLayout ll_clear;

	private String name;

	private Version ver;

	private String versionName;
	/**
	 * Download address of the update package, set from the server reply and read by downLoadApk;
	 * it is static, so it outlives this activity instance.
	 */
	public static String fileName;

	private String nowVersion;

	ProgressDialog pd;

	/**
	 * Downloaded package; once set, confirming the update dialog again installs this file instead
	 * of downloading it again.
	 */
	private File files;

	/**
	 * Static and reassigned in every onCreate, so posted messages reach the handler of the latest
	 * instance. Message 0 reports a failed download and message 1 a newer version.
	 */
	private static Handler handler;

	private TextView setting_logo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenManager.getScreenManager().pushActivity(this);
		setContentView(R.layout.activity_setting);
		init();
		setListener();
		pd = new ProgressDialog(this);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					pd.dismiss();
					Toast.makeText(SettingActivity.this, "下载新版本失败", Toast.LENGTH_LONG).show();
					break;
				case 1:
					showUpdataDialog();
					break;
				}
			}

		};
	}

	private void init() {
		setting_logo = (TextView) findViewById(R.id.setting_logo);
		try {
			// If the package lookup fails, the title keeps its layout text and nowVersion stays
			// null.
			nowVersion = getVersionName();
			setting_logo.setText(getResources().getString(R.string.names) + " " + nowVersion);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 设置按钮监听
	 */
	private void setListener() {
		findViewById(R.id.exit).setOnClickListener(this);
		findViewById(R.id.about_us).setOnClickListener(this);
		findViewById(R.id.setting_return).setOnClickListener(this);
		findViewById(R.id.checkUpdate).setOnClickListener(this);
		findViewById(R.id.ll_clear).setOnClickListener(this);
		findViewById(R.id.download_manage).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.setting_return:
			finish();
			break;
		case R.id.about_us:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.download_manage:// 下载位置
			startActivity(new Intent(this, DownloadManageActivity.class));
			break;
		case R.id.checkUpdate:
			try {
				// Reread before each check so the comparison in the callback uses the installed
				// version.
				nowVersion = getVersionName();
				getVersionNameList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.ll_clear:// 清除应用缓存
			new AlertDialog(this).builder().setMsg("确定清除应用缓存吗？").setCancelable(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clearing app data also leads back to login: every other screen is
							// closed and the login screen is opened in place of this one.
							MoodleApplication ma = (MoodleApplication) getApplication();
							ma.clean();
							ScreenManager.getScreenManager().clearOtherActivitys(SettingActivity.this);
							Intent loginIntent = new Intent(SettingActivity.this, LoginActivity.class);
							startActivity(loginIntent);
							finish();
						}
					}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
			break;
		case R.id.exit:// 退出当前登录账号
			new AlertDialog(this).builder().setMsg("确定退出当前账号吗？").setCancelable(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenManager.getScreenManager().clearOtherActivitys(SettingActivity.this);
							// Every entry in the autologin preferences is removed before returning
							// to the login screen.
							SharedPreferences share = getSharedPreferences("autologin", Context.MODE_PRIVATE);
							Editor edit = share.edit();
							edit.clear();
							edit.commit();
							Intent loginIntent = new Intent(SettingActivity.this, LoginActivity.class);
							startActivity(loginIntent);
							finish();
						}
					}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 * @throws Exception
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}

	private void getVersionNameList() {
		HttpUtils http = new HttpUtils();
		// The reply is handled by versionResult below.
		http.send(HttpMethod.GET, Constant.BASEURL + "/course/napp/" + "teacher/phone", versionResult);
	}

	RequestCallBack<String> versionResult = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			super.onStart();
		}

		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("i", responseInfo.result);
			try {
				// A parse failure or a missing field is only printed, so neither the dialog nor a
				// toast follows.
				ver = GsonUtils.jsonTobean(responseInfo.result, Version.class);
				fileName = ver.getFile();
				versionName = ver.getVersion();
				// The update dialog is posted through the handler as message 1 rather than shown
				// here.
				if (isNew(nowVersion, versionName)) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					Toast.makeText(SettingActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onFailure(HttpException error, String msg) {
			Log.i("i", "error");
		}
	};

	/**
	 * 版本比较：按点分段逐段比数字，如 1.10 比 1.9 新，1.0.1 比 1.0 新
	 */
	public static boolean isNew(String nowVersion, String versionName) {
		boolean result = false;
		try {
			// Only as many segments as the server version has are compared, and a missing local
			// segment counts as 0. For 1.2 against 1.2.1, the third step compares 0 with 1 and
			// returns true. For 1.2.1 against 1.2, the loop ends after two equal steps and returns
			// false. A non-numeric segment or a null string lands in the catch, so the result is
			// false.
			String[] now = nowVersion.split("\\."), version = versionName.split("\\.");
			for (int i = 0; i < version.length; i++) {
				int n = i < now.length ? Integer.parseInt(now[i]) : 0, v = Integer.parseInt(version[i]);
				if (n != v) {
					result = n < v;
					break;
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	protected void showUpdataDialog() {
		new AlertDialog(this).builder().setMsg("版本升级提示").setMsg("确定升级?").setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// files is non-null only after a download in this activity instance has
					// finished.
					if (files != null) {
						Toast.makeText(SettingActivity.this, "已下载在" + String.valueOf(files), Toast.LENGTH_LONG).show();
						installApk(files);
					} else {
						downLoadApk();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		}).show();
	}

	private void downLoadApk() {
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		pd.setCancelable(false);
		// The download runs off the main thread, and progress is pushed to the dialog from this
		// thread.
		new Thread() {
			@Override
			public void run() {
				try {
					files = getFileFromServer(fileName, pd);
					sleep(3000);
					installApk(files);
					pd.dismiss();

				} catch (Exception e) {
					// Any exception, including unavailable storage, becomes message 0, which
					// closes the progress dialog and shows a failure toast on the handler's
					// thread.
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void installApk(File file) {
		MoodleApplication ma = (MoodleApplication) getApplication();
		// App data is cleared before the installer opens, and the process is then killed, ending
		// this app once the installer intent has been sent.
		ma.clean();
		Intent intent = getApkFileIntent(file);
		startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static Intent getApkFileIntent(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		Uri uri = Uri.fromFile(file);
		// The file URI is typed as an Android package archive so that a package installer can open
		// it.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * 从服务器下载文件
	 * 
	 * @param path服务器上文件的路径
	 * @param pd用於显示下载进度
	 * @return 返回下载下来的文件
	 * @throws Exception
	 *             想上級抛出异常
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			// The progress maximum is the reported content length in bytes, and each read adds its
			// byte count. For example, a 2,048,000-byte package reaches the maximum after 2000
			// full 1024-byte reads.
			pd.setMax(conn.getContentLength());

			InputStream inputStream = conn.getInputStream();
			// 安装包放在应用自己的目录里，不放共享存储的根目录
			File file = new File(pd.getContext().getExternalFilesDir(null), "updata.apk");
			FileOutputStream fos = new FileOutputStream(file);
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
			fos.close();
			bis.close();
			inputStream.close();
			return file;
		} else {
			// 存储不可用时按下载失败处理，不去安装（安装前会清空本地数据）
			throw new Exception("存储不可用");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}
}
