package cn.com.galvovex.moodle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * The README's start: the back-end stand-in on this machine, then the app from its launcher intent in
 * Robolectric, its host, until the screen settles. Prints that screen's texts, saves target/start.png.
 * On the login screen it then taps the arrow and prints and saves (start-sites.png) the site list.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = start(SplashActivity.class, launcher);
		settle(3000);
		for (Activity a; (a = next()) != null; settle(3000)) {
			shown = a;
		}
		System.out.println("== " + shown.getClass().getSimpleName() + " ==");
		System.out.print(texts(shown));
		File png = new File(System.getProperty("screenshot", "target/start.png"));
		screenshot(shown, png);
		System.out.println("screenshot: " + png.getAbsolutePath());
		if (shown instanceof LoginActivity) {
			// 点学校旁的箭头：弹出的学校列表
			shown.findViewById(R.id.pull_down).performClick();
			settle(500);
			View sites = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
			System.out.println("== " + shown.getClass().getSimpleName() + ", arrow tapped ==");
			System.out.print(texts(sites));
			File sitesPng = new File(png.getAbsoluteFile().getParentFile(), "start-sites.png");
			screenshot(sites, sitesPng);
			System.out.println("screenshot: " + sitesPng.getAbsolutePath());
		}
	}

	static void screenshot(Activity activity, File png) throws Exception {
		screenshot(activity.getWindow().getDecorView(), png);
	}

	static void screenshot(View root, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
