package com.solmera.liveCamera.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.entity.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	private static void fill(Activity screen, String name, String ip, String port) {
		Ui.type(screen, R.id.deviceName, name);
		Ui.type(screen, R.id.deviceIp, ip);
		Ui.type(screen, R.id.devicePort, port);
	}

	private static List<Device> saved() {
		DeviceDb db = new DeviceDb(Ui.app());
		try {
			return db.selectAll();
		} finally {
			db.close();
		}
	}

	@Test
	public void addedCameraIsSavedAndListed() {
		ActivityController<IndexActivity> home = Ui.open(IndexActivity.class);
		Ui.click(home.get(), R.id.menuAdd);
		DeviceInfoActivity add = Ui.follow(home.get(), DeviceInfoActivity.class).get();
		fill(add, "Porch", "192.168.1.30", "8080");
		Ui.click(add, R.id.menuConfirm);
		assertTrue(add.isFinishing());
		Ui.back(home);
		assertEquals(asList("Porch"), Ui.rows((ListView) home.get().findViewById(R.id.deviceList), R.id.name));
		Device device = saved().get(0);
		assertEquals(asList("192.168.1.30", 8080, 0), asList(device.getIp(), device.getPort(), device.getConnectMode()));
	}

	@Test
	public void refusesEmptyNameDuplicateNameEmptyIpAndEmptyPort() {
		Ui.device("Porch", "192.168.1.30");
		String[][] cases = { { "", "192.168.1.31", "80", "Please enter a name" },
				{ "Porch", "192.168.1.31", "80", "This name already exists" },
				{ "Yard", "", "80", "Please enter the IP" }, { "Yard", "192.168.1.31", "", "Please enter the port" } };
		for (String[] c : cases) {
			DeviceInfoActivity add = Ui.start(DeviceInfoActivity.class);
			fill(add, c[0], c[1], c[2]);
			Ui.click(add, R.id.menuConfirm);
			assertEquals(c[3], Ui.toast());
			assertFalse(add.isFinishing());
		}
		assertEquals(1, saved().size());
	}

	@Test
	public void connectHandsMonitorTheSavedCameraOnce() {
		DeviceInfoActivity add = Ui.start(DeviceInfoActivity.class);
		fill(add, "Porch", "192.168.1.30", "80");
		Ui.click(add, R.id.menuConnect);
		assertEquals("Please enter the user name", Ui.toast());
		assertNull(shadowOf(add).getNextStartedActivity());
		Ui.type(add, R.id.userName, "admin");
		Ui.type(add, R.id.password, "secret");
		Ui.click(add, R.id.menuConnect);
		Device device = (Device) Ui.started(add, MonitorActivity.class).getSerializableExtra("device");
		List<Device> saved = saved();
		assertEquals(1, saved.size());
		assertEquals(saved.get(0).getId(), device.getId());
		assertEquals(asList("Porch", "admin", "secret"), asList(device.getName(), device.getUserName(), device.getPassword()));
		// Back from the monitor screen, Confirm saves the same camera again, not a second one.
		Ui.click(add, R.id.menuConfirm);
		assertEquals(1, saved().size());
	}
}
