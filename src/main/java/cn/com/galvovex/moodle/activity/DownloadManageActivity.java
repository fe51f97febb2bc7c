/*
 * Lets the user choose whether downloads go under the first or the second external storage path.
 * The choice is saved as a "moodle_teacher" directory path, both in the "moodle" preferences and
 * in MoodleApplication.rootDIR. When a second path exists, the two images mark the current
 * location by comparing the saved path with the first path's directory. Tapping either image
 * switches to that location, saves it and creates the directory. With no second path, rootDIR is
 * set under the first path, nothing is saved and the chooser is hidden.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.utils.SdcardUtils;

import java.io.File;

public class DownloadManageActivity extends Activity {
	private RelativeLayout downloadmanage_return;
	private ImageView phone_img;
	private ImageView sd_img;
	private LinearLayout ll;
	private View line;
	private SharedPreferences sp;
	private String str;
	/**
	 * Preferences file "moodle"; the key "moodle_teacher" holds the full chosen directory path.
	 */
	private SharedPreferences mySharedPreferences;
	private String defaultSdPath;
	private String secondSdPath;
	private SharedPreferences.Editor edit;
	private SharedPreferences.Editor ed;
	/**
	 * Each image's click handler sets this flag at its start, then flips it before returning.
	 */
	boolean phoneTurn = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.downloadmanage);

		phone_img = (ImageView) findViewById(R.id.phone_img);
		sd_img = (ImageView) findViewById(R.id.sd_img);
		ll = (LinearLayout) findViewById(R.id.all);
		line = findViewById(R.id.line);
		downloadmanage_return = (RelativeLayout) findViewById(R.id.downloadmanage_return);
		downloadmanage_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mySharedPreferences = getSharedPreferences("moodle", Activity.MODE_PRIVATE);
		defaultSdPath = SdcardUtils.getFirstExterPath();
		// An empty string from getSecondExterPath is treated as "only one storage location".
		secondSdPath = SdcardUtils.getSecondExterPath();
		Toast.makeText(this, str + ":str", Toast.LENGTH_SHORT).show();
		edit = mySharedPreferences.edit();
		if (!"".equals(secondSdPath)) {
			str = mySharedPreferences.getString("moodle_teacher", "");
			// If the first path is P, a saved value of P/moodle_teacher highlights the phone
			// image. Any other saved value, including the "" default, highlights the SD image.
			if (str.equals(defaultSdPath + File.separator + "moodle_teacher")) {
				phone_img.setImageResource(R.drawable.down_true);
				sd_img.setImageResource(R.drawable.download_false);
			} else {
				phone_img.setImageResource(R.drawable.download_false);
				sd_img.setImageResource(R.drawable.down_true);
			}
			phone_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// True selects the first path, false the second: the phone image selects the phone.
					phoneTurn = true;
					if (phoneTurn) {
						phone_img.setImageResource(R.drawable.down_true);
						sd_img.setImageResource(R.drawable.download_false);
						// The global root and the saved preference are updated together; commit
						// writes the preference synchronously before the toast shows.
						MoodleApplication.rootDIR = defaultSdPath + File.separator + "moodle_teacher";
						edit.putString("moodle_teacher", MoodleApplication.rootDIR);
						edit.commit();
						// 下次启动只沿用存在的目录
						new File(MoodleApplication.rootDIR).mkdirs();
						Toast.makeText(DownloadManageActivity.this, MoodleApplication.rootDIR + "nei", Toast.LENGTH_SHORT)
								.show();
						phoneTurn = false;
					} else {
						phone_img.setImageResource(R.drawable.download_false);
						sd_img.setImageResource(R.drawable.down_true);
						MoodleApplication.rootDIR = secondSdPath + File.separator + "moodle_teacher";
						edit.putString("moodle_teacher", MoodleApplication.rootDIR);
						edit.commit();
						Toast.makeText(DownloadManageActivity.this, MoodleApplication.rootDIR + "wai", Toast.LENGTH_SHORT)
								.show();
						phoneTurn = true;
					}

				}

			});
			sd_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					phoneTurn = false;
					if (!phoneTurn) {
						phone_img.setImageResource(R.drawable.download_false);
						sd_img.setImageResource(R.drawable.down_true);
						// The SD image always selects the second path, mirroring how the phone
						// image selects the first.
						MoodleApplication.rootDIR = secondSdPath + File.separator + "moodle_teacher";
						edit.putString("moodle_teacher", MoodleApplication.rootDIR);
						edit.commit();
						// Creates the chosen directory along with any missing parent directories.
						new File(MoodleApplication.rootDIR).mkdirs();
						Toast.makeText(DownloadManageActivity.this, MoodleApplication.rootDIR + "wai2", Toast.LENGTH_SHORT)
								.show();
						phoneTurn = true;
					} else {
						phone_img.setImageResource(R.drawable.down_true);
						sd_img.setImageResource(R.drawable.download_false);
						MoodleApplication.rootDIR = defaultSdPath + File.separator + "moodle_teacher";
						edit.putString("moodle_teacher", MoodleApplication.rootDIR);
						edit.commit();
						Toast.makeText(DownloadManageActivity.this, MoodleApplication.rootDIR + "nei2", Toast.LENGTH_SHORT)
								.show();
						phoneTurn = false;
					}
				}
			});
		} else {
			// 只有一个存储位置时隐藏选择区域
			MoodleApplication.rootDIR = defaultSdPath + File.separator + "moodle_teacher";
			// INVISIBLE hides the chooser and its divider but keeps their layout space.
			ll.setVisibility(View.INVISIBLE);
			line.setVisibility(View.INVISIBLE);
		}
	}
}
