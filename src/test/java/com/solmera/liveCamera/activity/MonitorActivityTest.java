package com.solmera.liveCamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.core.Player;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.stub.CameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {

	private CameraStub camera;
	private ActivityController<MonitorActivity> monitor;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		camera = new CameraStub(0, "admin", "secret", Files.readAllBytes(Paths.get("src/test/resources/clip.h264")), 2);
		camera.start();
	}

	@After
	public void tearDown() {
		if (monitor != null) {
			monitor.pause().stop().destroy();
		}
		camera.stop();
	}

	/** Saves a camera and opens its monitor screen through DeviceActivity. */
	private MonitorActivity open(String password) {
		Device device = new Device();
		device.setName("Door");
		device.setIp("127.0.0.1");
		device.setPort(camera.getPort());
		device.setUserName("admin");
		device.setPassword(password);
		DeviceDb db = new DeviceDb(RuntimeEnvironment.getApplication());
		long id = db.insert(device);
		db.close();
		DeviceActivity deviceActivity = Robolectric.buildActivity(DeviceActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		deviceActivity.findViewById(R.id.monitor).performClick();
		Intent intent = shadowOf(deviceActivity).getNextStartedActivity();
		monitor = Robolectric.buildActivity(MonitorActivity.class, intent).setup();
		return monitor.get();
	}

	/** The colour in the middle of the player's picture. */
	private static int centre(Player player) {
		Bitmap bitmap = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
		player.draw(new Canvas(bitmap));
		return bitmap.getPixel(player.getWidth() / 2, player.getHeight() / 2);
	}

	@Test
	public void liveViewDrawsTheCamerasPicture() {
		MonitorActivity activity = open("secret");
		Player player = (Player) activity.findViewById(R.id.player);
		assertTrue(Host.waitFor(8000, () -> Color.red(centre(player)) + Color.green(centre(player)) + Color.blue(centre(player)) > 100));
		try { Host.screenshot(activity, new java.io.File("target/monitor.png")); } catch (Exception e) { throw new RuntimeException(e); }
	}
}
