/*
 * Checks LogService, which the home screen starts with the saved cameras, against a camera stub
 * that sends alarms. Each test begins with alarms accepted and a record_time of 1. An alarm must
 * give a toast and one log row per packet, and with alarm_record set, a recording whose file the
 * log rows point to. Other tests cover a camera that hangs up inside a header, silence while the
 * camera's monitor screen is open, and the language chosen in settings reaching the service's
 * toast.
 */
package com.solmera.liveCamera.service;

import static com.solmera.liveCamera.Fixtures.logs;
import static com.solmera.liveCamera.Fixtures.open;
import static com.solmera.liveCamera.Fixtures.records;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.solmera.liveCamera.Fixtures;
import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.activity.IndexActivity;
import com.solmera.liveCamera.activity.MonitorActivity;
import com.solmera.liveCamera.activity.SettingActivity;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.core.Player;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.stub.CameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogServiceTest {

	private CameraStub camera;
	private Device device;
	@Before
	public void setUp() throws Exception {
		Host.setUp();
		camera = Fixtures.camera();
		// Tests that record set alarm_record, and some also change record_time, before sending
		// their first alarm.
		new Setting(RuntimeEnvironment.getApplication()).putBoolean("accept_alarm", true).putInt("record_time", 1).commit();
		device = Fixtures.saveCamera("Door", camera.getPort(), "secret", null);
		// the home screen starts the service with the saved cameras
		open(IndexActivity.class, null);
		// Runs the service that the home screen started, so its alarm connections can open before
		// a test sends an alarm.
		Host.runStartedServices();
	}

	@After
	public void tearDown() {
		Fixtures.closeAll();
		Host.logService.destroy();
		camera.stop();
	}

	/** Sends an alarm once the service's alarm connection is open. */
	private void alarm(String type) {
		// camera.alarm returns how many connections got the alarm, so waiting for more than zero
		// also waits for the service to connect.
		assertTrue(Host.waitFor(5000, () -> camera.alarm(type) > 0));
	}

	@Test
	public void alarmGivesToastLogRowAndLinkedRecording() throws Exception {
		// a restart by the system hands no intent: the running threads go on
		Host.logService.get().onStartCommand(null, 0, 2);
		new Setting(RuntimeEnvironment.getApplication()).putBoolean("alarm_record", true).commit();
		alarm("MDAL");
		assertTrue(Host.waitFor(5000, () -> ShadowToast.showedToast("Alarm from Door") && logs().size() == 1));
		assertEquals("MDAL", logs().get(0).getType());
		// The recording row comes later than the log row, and the log count staying at 1 means the
		// alarm was logged once.
		assertTrue(Host.waitFor(6000, () -> records().size() == 1));
		assertEquals(1, logs().size());	// one row for the packet, however it came
		assertEquals(records().get(0).getFile(), logs().get(0).getFile());
		assertTrue(Files.size(Paths.get(records().get(0).getFile())) > 1000);
		// the recording's connection is closed: the next alarm reaches the alarm connection alone
		new Setting(RuntimeEnvironment.getApplication()).putBoolean("alarm_record", false).commit();
		// A count of 1 means only the alarm connection got it, so the recording's connection was
		// closed.
		assertTrue(Host.waitFor(3000, () -> camera.alarm("MDAL") == 1));
	}

	@Test
	public void twoAlarmsAtOnceShareOneRecordingKeptWhenTheStreamEnds() throws Exception {
		// record_time 60 keeps the recording open, so the end of the stream and not the timer ends
		// it.
		new Setting(RuntimeEnvironment.getApplication()).putBoolean("alarm_record", true).putInt("record_time", 60).commit();
		alarm("MDAL");
		camera.alarm("IOAL");
		camera.stall(true);	// the recording waits for its stream while both alarms come in
		assertTrue(Host.waitFor(5000, () -> logs().size() == 2));
		camera.stall(false);
		// After the stall ends, the stream runs for 1.5 s before the camera stops; the recording
		// must still be saved as one row.
		Host.waitFor(1500, () -> false);
		camera.stop();
		assertTrue(Host.waitFor(5000, () -> records().size() == 1));
		// Both log rows link to the same recording file.
		assertEquals(records().get(0).getFile(), logs().get(0).getFile());
		assertEquals(records().get(0).getFile(), logs().get(1).getFile());
		assertTrue(Files.size(Paths.get(records().get(0).getFile())) > 1000);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aCameraThatHangsUpInsideAHeaderLeavesNoThread() throws Exception {
		// The server answers 200 and then 40 bytes, which is shorter than a full packet header,
		// before it hangs up.
		try (ServerSocket gone = Fixtures.hangUp("HTTP/1.1 200 OK\r\n\r\n", new byte[40])) {
			Device gate = Fixtures.saveCamera("Gate", gone.getLocalPort(), "secret", null);
			Host.logService.get().onStartCommand(new Intent().putExtra("deviceList", new ArrayList<Device>(Arrays.asList(gate))), 0, 2);
			// Reads the private thread map by reflection to get Gate's thread, which must end
			// within 3 s of the hang-up.
			Field threads = LogService.class.getDeclaredField("mThreadMap");
			threads.setAccessible(true);
			Thread thread = ((Map<Long, Thread>) threads.get(Host.logService.get())).get(gate.getId());
			thread.join(3000);
			assertFalse(thread.isAlive());
		}
	}

	@Test
	public void noAlarmWhileTheCamerasMonitorScreenIsOpen() {
		Player player = (Player) open(MonitorActivity.class, new Intent().putExtra("device", device)).findViewById(R.id.player);
		assertTrue(Host.waitFor(8000, () -> Fixtures.drawn(player)));	// the monitor's stream is open
		// Two connections get the alarm: the service's and the monitor's.
		assertEquals(2, camera.alarm("MDAL"));
		// The single row is the monitor's own; the service adds none and shows no toast.
		assertTrue(Host.waitFor(5000, () -> logs().size() == 1));	// the monitor's own row
		Host.waitFor(1000, () -> false);
		assertEquals(1, logs().size());
		assertFalse(ShadowToast.showedToast("Alarm from Door"));
		Fixtures.opened.remove(0).pause().stop().destroy();	// the monitor
		// With the monitor destroyed, the service handles alarms again and shows its toast.
		alarm("MDAL");
		assertTrue(Host.waitFor(5000, () -> ShadowToast.showedToast("Alarm from Door")));
	}

	@Test
	public void languageChosenInSettingsReachesTheService() {
		SettingActivity settings = open(SettingActivity.class, null);
		((View) settings.findViewById(R.id.lang).getParent()).performClick();
		// Runs the click that opens the language list dialog, so the latest dialog is that list.
		shadowOf(getMainLooper()).idle();
		ListView langs = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// After this choice the service's alarm toast uses the new language's text.
		shadowOf(langs).performItemClick(0);	// chs
		alarm("MDAL");
		assertTrue(Host.waitFor(5000, () -> ShadowToast.showedToast("Door 报警")));
	}
}
