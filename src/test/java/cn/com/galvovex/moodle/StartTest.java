package cn.com.galvovex.moodle;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {

	@Test
	public void freshStartShowsLogin() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("cn.com.galvovex.moodle");
		Activity splash = start(SplashActivity.class, launcher);
		Activity login = waitNext();
		assertTrue(login instanceof LoginActivity);
		System.out.println(texts(login));
	}
}
