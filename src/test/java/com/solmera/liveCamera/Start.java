package com.solmera.liveCamera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the host would: the launcher's activity from the manifest, on a phone set up
 * by Host. Writes a PNG of the screen (target/start.png) and prints the texts on it. Not a test:
 * run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.setUp();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Host.runStartedServices();
		Host.waitFor(500, () -> false);
		File png = new File("target/start.png");
		Host.screenshot(activity, png);
		List<String> texts = new ArrayList<String>();
		Host.texts(activity.getWindow().getDecorView(), texts);
		System.out.println("Screen " + activity.getClass().getSimpleName() + ", written to " + png.getAbsolutePath());
		for (String text : texts) {
			System.out.println("  " + text);
		}
	}
}
