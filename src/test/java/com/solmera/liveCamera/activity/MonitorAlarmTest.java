/*
 * Checks alarm handling on the monitor screen with accept_alarm and alarm_record on and
 * record_time set to 1. Each alarm from the stub camera is logged, and a second alarm during a
 * recording pushes back that recording's end. Both log rows then point at the same single
 * recording file, whose first byte is checked. Recording runs in real time while its stop is
 * scheduled on the main looper, so the test alternates Host.sleep with idleFor to move both clocks
 * forward together.
 */
package com.solmera.liveCamera.activity;

import static com.solmera.liveCamera.Fixtures.logs;
import static com.solmera.liveCamera.Fixtures.records;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solmera.liveCamera.Fixtures;
import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.entity.Log;
import com.solmera.liveCamera.entity.Record;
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
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorAlarmTest {

	private CameraStub camera;
	private ActivityController<MonitorActivity> monitor;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		camera = Fixtures.camera();
	}

	@After
	public void tearDown() {
		// No isDestroyed check here, because this test never destroys the screen itself.
		if (monitor != null) {
			monitor.pause().stop().destroy();
		}
		camera.stop();
	}

	@Test
	public void alarmIsLoggedAndRecordedForRecordTimeExtendedByAFurtherAlarm() throws Exception {
		new Setting(RuntimeEnvironment.getApplication()).putBoolean("accept_alarm", true).putBoolean("alarm_record", true)
				.putInt("record_time", 1).commit();
		Device device = Fixtures.saveCamera("Door", camera.getPort(), "secret", "");
		monitor = Robolectric.buildActivity(MonitorActivity.class, new Intent().putExtra("device", device)).setup();
		// Retries until camera.alarm reports above 0, then waits for the first log row.
		assertTrue(Host.waitFor(8000, () -> camera.alarm("MDAL") > 0));
		assertTrue(Host.waitFor(5000, () -> logs().size() == 1));
		Host.sleep(500);	// real time recording
		// Both clocks now stand about 0.6 s after the first alarm, inside its one-second record
		// time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(camera.alarm("IOAL") > 0);
		assertTrue(Host.waitFor(5000, () -> logs().size() == 2));
		Host.sleep(500);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(0, records().size());	// 1.2 s after the first alarm, but 0.6 s after the second
		// Another 0.5 s puts the looper clock 1.1 s after the second alarm, past the extended end,
		// so the recording is saved now.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		List<Record> records = records();
		assertEquals(1, records.size());
		List<Log> logs = logs();
		assertEquals("MDAL", logs.get(0).getType());
		assertEquals("IOAL", logs.get(1).getType());
		// Both logs reference the one recording, showing the second alarm extended it instead of
		// starting another.
		assertEquals(records.get(0).getFile(), logs.get(0).getFile());
		assertEquals(records.get(0).getFile(), logs.get(1).getFile());
		byte[] file = Files.readAllBytes(Paths.get(records.get(0).getFile()));
		assertTrue(file.length > 1000);
		assertEquals((byte) 0xAA, file[0]);	// packets as DataHandler writes them
	}
}
