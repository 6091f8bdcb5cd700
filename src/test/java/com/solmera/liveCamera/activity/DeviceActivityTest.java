package com.solmera.liveCamera.activity;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void cameraFromHomeListIsShownEditedAndDeleted() {
		long id = Ui.device("Porch", "192.168.1.30");
		DeviceDb db = new DeviceDb(Ui.app());
		Device saved = db.selectById(id);
		saved.setUserName("admin");
		saved.setPassword("secret");
		db.update(id, saved);
		ActivityController<IndexActivity> home = Ui.open(IndexActivity.class);
		ListView cameras = (ListView) home.get().findViewById(R.id.deviceList);
		Ui.clickRow(cameras, 0);
		ActivityController<DeviceActivity> camera = Ui.follow(home.get(), DeviceActivity.class);
		assertEquals("Porch", Ui.text(camera.get(), R.id.title1));
		assertEquals("192.168.1.30", Ui.text(camera.get(), R.id.title2));

		Ui.click(camera.get(), R.id.edit);
		DeviceInfoActivity edit = Ui.follow(camera.get(), DeviceInfoActivity.class).get();
		assertEquals("Porch", Ui.text(edit, R.id.deviceName));
		Ui.type(edit, R.id.deviceIp, "192.168.1.40");
		Ui.click(edit, R.id.menuConfirm);
		assertTrue(edit.isFinishing());
		Ui.back(camera);
		assertEquals("Porch", Ui.text(camera.get(), R.id.title1));
		assertEquals("192.168.1.40", Ui.text(camera.get(), R.id.title2));
		// the edit keeps the saved user name and password
		saved = db.selectById(id);
		assertEquals(asList("admin", "secret"), asList(saved.getUserName(), saved.getPassword()));
		db.close();

		Ui.click(camera.get(), R.id.delete);
		Ui.ok();
		assertEquals("Camera deleted", Ui.toast());
		assertTrue(camera.get().isFinishing());
		Ui.back(home);
		assertEquals(emptyList(), Ui.rows(cameras, R.id.name));
	}
}
