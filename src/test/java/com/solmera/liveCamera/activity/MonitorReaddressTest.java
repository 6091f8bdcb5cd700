/*
 * Tests how the monitor screen handles a saved camera whose port no longer answers but which has
 * the deviceid cam-9. A local DdnsStub serves the address lookup. setUp points the app's ddns
 * settings at the stub and saves the camera on a port with nothing listening. One test gives the
 * stub a new address and expects the screen to connect, draw and store the new port; the other
 * gives it none and expects the error dialog.
 */
package com.solmera.liveCamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solmera.liveCamera.Fixtures;
import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.core.Player;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.stub.CameraStub;
import com.solmera.liveCamera.stub.DdnsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** A camera with a deviceid that is no longer where it was saved. */
@RunWith(RobolectricTestRunner.class)
public class MonitorReaddressTest {

	private CameraStub camera;
	private DdnsStub ddns;
	private ActivityController<MonitorActivity> monitor;
	private Device device;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		camera = Fixtures.camera();
		// Given the same user name and password that the settings below store for the app.
		ddns = new DdnsStub(0, "dd", "pw");
		ddns.start();
		new Setting(RuntimeEnvironment.getApplication()).putInt("ddns_port", ddns.getPort()).putString("ddns_userName", "dd")
				.putString("ddns_password", "pw").commit();
		int gone;
		// Binding to port 0 takes a free port, and closing the socket right away leaves nothing
		// listening there, so connecting to the saved address fails.
		try (ServerSocket s = new ServerSocket(0)) {
			gone = s.getLocalPort();
		}
		device = Fixtures.saveCamera("Door", gone, "secret", "cam-9");
	}

	@After
	public void tearDown() {
		if (monitor != null) {
			monitor.pause().stop().destroy();
		}
		ddns.stop();
		camera.stop();
	}

	@Test
	public void asksTheDdnsServerForTheNewAddressStoresItAndConnects() {
		// Registers the camera's actual local port under cam-9 for the lookup to return.
		ddns.setCamera("cam-9", "Door", "127.0.0.1", camera.getPort());
		monitor = Robolectric.buildActivity(MonitorActivity.class, new Intent().putExtra("device", device)).setup();
		Player player = (Player) monitor.get().findViewById(R.id.player);
		assertTrue(Host.waitFor(10000, () -> Fixtures.drawn(player)));
		DeviceDb db = new DeviceDb(RuntimeEnvironment.getApplication());
		// The port found through the lookup was written back to the device row.
		assertEquals(camera.getPort(), db.selectById(device.getId()).getPort());
		db.close();
	}

	@Test
	public void withNoNewAddressShowsTheNetworkError() {
		monitor = Robolectric.buildActivity(MonitorActivity.class, new Intent().putExtra("device", device)).setup();
		// Waits for any dialog to appear, then checks the latest alert's message.
		assertTrue(Host.waitFor(10000, () -> ShadowDialog.getLatestDialog() != null));
		assertEquals("Cannot reach the camera", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
