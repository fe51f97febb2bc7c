/*
 * Sets up state for the whole process at start-up and keeps it in public static fields: session
 * values from the autologin preferences, server URLs, storage folders, the xUtils database handle,
 * a download manager and the image loader. In onCreate, initConifig opens both preference files
 * before initURL reads them, then settles the root, record and file folders. After that the
 * database tables are created, the crash handler is installed and the image loader is configured.
 */
package cn.com.galvovex.moodle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.com.galvovex.moodle.download.DownloadManager;
import cn.com.galvovex.moodle.download.DownloadService;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.SdcardUtils;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MoodleApplication extends Application {
	public static DownloadManager downloadManager;
	/**
	 * Shared database handle opened in initData, with a table for each class in Constant.dbClass.
	 */
	public static DbUtils db;
	public static String userName;
	/**
	 * Read from the autologin preferences at start-up, so it is an empty string, not null, when
	 * nothing was saved.
	 */
	public static String userId;
	public static String moodleUserId;
	public static String token;
	public static String ROLE = "1";
	public static String TOROLE = "主持教师";
	public static String toName;
	public static String trueName;
	// 判断sd卡是否可用
	public static boolean hasSD = false;
	public static String rootDIR = "";

	public static String recordDIR = "";

	public static String fileDIR = "";

	public static String RECORD = "record";

	public static String FILE = "file";
	public static boolean flag = true;

	public static int verion = 1;// 研发版本号

	public SharedPreferences mySharedPreferences;// 连接库
	public SharedPreferences myShare;// 自动登录

	@Override
	public void onCreate() {
		super.onCreate();

		initConifig();
		initData();
		CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        initImageLoader(getApplicationContext());
	}
	
	private void initURL(){
		// Missing preferences fall back to empty strings, URL version 2 and Moodle id 0, and are
		// passed on to WsfunctionUrlHelper, Constant.resetUrl and HtmlActivity.changeServer.
		String username = myShare.getString("userName", "");
		String password = myShare.getString("password", "");
		userId = myShare.getString("userId", "");
		Integer urlVersion = myShare.getInt("urlversion", 2);
		String moodleurl = mySharedPreferences.getString("moodleurl", "");
		WsfunctionUrlHelper.eidtVersion(urlVersion);
		Log.i("aaa", "application reset");
		Constant.resetUrl(moodleurl, String.valueOf(myShare.getInt("moodleid", 0)));
		HtmlActivity.changeServer(username, password);
	}

	/**
	 * 初始化配置
	 */
	private void initConifig() {
		mySharedPreferences = getSharedPreferences("moodle", Context.MODE_PRIVATE);
		myShare = getSharedPreferences("autologin",
				Context.MODE_PRIVATE);
		initURL();
		String tRootdir = mySharedPreferences.getString("moodle_teacher", "");

		// A saved root folder is reused only while it still exists; otherwise a new one is chosen
		// and saved.
		if ("".equals(tRootdir)) {
			initDir();
		} else {
			rootDIR = tRootdir;
			File file = new File(rootDIR);
			if (!file.exists()) {
				initDir();
			}
		}

		// Both subfolders sit under the root, so root /x/moodle_teacher gives
		// /x/moodle_teacher/record, and they are created when missing.
		recordDIR = rootDIR + File.separator + RECORD;
		File file = new File(recordDIR);
		if (!file.exists()) {
			file.mkdirs();
		}

		fileDIR = rootDIR + File.separator + FILE;
		File file1 = new File(fileDIR);
		if (!file1.exists()) {
			file1.mkdirs();
		}
	}

	private void initDir() {

		String defaultSdPath = SdcardUtils.getFirstExterPath();
		String secondSdPath = SdcardUtils.getSecondExterPath();

		// The switch always enters case 1 and, with no break, falls through to case 2. The second
		// external storage is tried first, then the first, and each success is saved and returns.
		switch (1) {
		case 1:
			if (!"".equals(secondSdPath)) {
				rootDIR = secondSdPath + File.separator + "moodle_teacher";
				if (isCreated(rootDIR)) {
					SharedPreferences.Editor e = mySharedPreferences.edit();
					e.putString("moodle_teacher", rootDIR);
					e.commit();
					return;
				}
			}
		case 2:
			if (!"".equals(defaultSdPath)) {
				rootDIR = defaultSdPath + File.separator + "moodle_teacher";
				if (isCreated(rootDIR)) {
					SharedPreferences.Editor e = mySharedPreferences.edit();
					e.putString("moodle_teacher", rootDIR);
					e.commit();
					return;
				}
			}
		}

		// When neither external path exists or can be created, the app's internal files folder is
		// used and saved.
		rootDIR = getFilesDir().getAbsolutePath() + File.separator
				+ "moodle_teacher";

		isCreated(rootDIR);
		SharedPreferences.Editor e = mySharedPreferences.edit();
		e.putString("moodle_teacher", rootDIR);
		e.commit();
	}

	private boolean isCreated(String rD) {
		boolean iscreated = false;
		File file = new File(rD);
		// An existing path counts as created; otherwise the result of mkdirs decides.
		if (file.exists()) {
			return true;
		} else {
			iscreated = file.mkdirs();
		}
		return iscreated;
	}

	private void initData() {
		db = DbUtils.create(this, "moodle.db");
		createTable();
		db.configAllowTransaction(true);
		db.configDebug(true);
		downloadManager = DownloadService.getDownloadManager(getApplicationContext());
	}

	/**
	 * Drops and recreates every entity table, wiping stored rows, then clears the id preferences
	 * file.
	 */
	public void clean() {
		dropTable();
		createTable();
		getSharedPreferences("id", Context.MODE_PRIVATE).edit().clear().commit();
	}

	private void createTable() {
		for (Class<?> clazz : Constant.dbClass) {
			try {
				db.createTableIfNotExist(clazz);
			} catch (DbException e) {
				// A failing class is only logged, so the loop still creates the remaining tables.
				e.printStackTrace();
			}
		}
	}

	private void dropTable() {
		for (Class<?> clazz : Constant.dbClass) {
			try {
				db.dropTable(clazz);
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Image tasks run at thread priority 3 (normal 5 minus 2) in LIFO order, so the most recently
	 * requested image loads first, and disk cache files are named by the MD5 of their URL.
	 */
	private void initImageLoader(Context context) {
	        // This configuration tuning is custom. You can tune every option, you may tune some of them,
	        // or you can create default configuration by
	        //  ImageLoaderConfiguration.createDefault(this);
	        // method.
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	                .threadPriority(Thread.NORM_PRIORITY - 2)
	                .denyCacheImageMultipleSizesInMemory()
	                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
	                .diskCacheSize(50 * 1024 * 1024) // 50 Mb
	                .memoryCache(new LruMemoryCache(5 * 1024 * 1024))
	        		.memoryCacheSize(10 * 1024 * 1024)
	                .tasksProcessingOrder(QueueProcessingType.LIFO)
	                .build();
	        // Initialize ImageLoader with configuration.
	        ImageLoader.getInstance().init(config);
	}

}
