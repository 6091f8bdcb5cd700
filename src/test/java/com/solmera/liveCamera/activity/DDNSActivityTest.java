package com.solmera.liveCamera.activity;

import static com.solmera.liveCamera.Fixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.liveCamera.Fixtures;
import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.stub.DdnsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DDNSActivityTest {

	private DdnsStub ddns;
	@Before
	public void setUp() throws Exception {
		Host.setUp();
		ddns = new DdnsStub(0, "dd", "pw");
		ddns.setCamera("cam-1", "Gate", "192.0.2.7", 8081);
		ddns.setCamera("cam-2", "Yard", "192.0.2.8", 9000);
		ddns.start();
	}

	@After
	public void tearDown() {
		Fixtures.closeAll();
		ddns.stop();
	}

	@Test
	public void lookupListsCamerasAndAddsTheTappedOneWithItsDeviceid() {
		IndexActivity index = open(IndexActivity.class, null);
		index.findViewById(R.id.menuDDNS).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.port)).setText(String.valueOf(ddns.getPort()));
		((EditText) dialog.findViewById(R.id.userName)).setText("dd");
		((EditText) dialog.findViewById(R.id.password)).setText("pw");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		Intent lookup = shadowOf(index).getNextStartedActivity();
		assertEquals(DDNSActivity.class.getName(), lookup.getComponent().getClassName());
		DDNSActivity list = open(DDNSActivity.class, lookup);
		ListView view = (ListView) list.findViewById(R.id.deviceList);
		assertTrue(Host.waitFor(5000, () -> view.getAdapter() != null));
		shadowOf(view).populateItems();
		assertEquals(2, view.getChildCount());
		assertEquals("Yard", ((TextView) view.getChildAt(1).findViewById(R.id.name)).getText().toString());
		assertEquals("192.0.2.8:9000", ((TextView) view.getChildAt(1).findViewById(R.id.url)).getText().toString());

		shadowOf(view).performItemClick(1);
		Intent add = shadowOf(list).getNextStartedActivity();
		DeviceInfoActivity info = open(DeviceInfoActivity.class, add);
		assertEquals("Yard", ((EditText) info.findViewById(R.id.deviceName)).getText().toString());
		assertEquals("192.0.2.8", ((EditText) info.findViewById(R.id.deviceIp)).getText().toString());
		assertEquals("9000", ((EditText) info.findViewById(R.id.devicePort)).getText().toString());
		info.findViewById(R.id.menuConfirm).performClick();

		DeviceDb db = new DeviceDb(RuntimeEnvironment.getApplication());
		List<Device> saved = db.selectAll();
		db.close();
		assertEquals(1, saved.size());
		assertEquals("cam-2", saved.get(0).getDeviceid());
		assertEquals(9000, saved.get(0).getPort());
	}

	@Test
	public void theListScreenShowsBeforeASlowServerAnswers() throws Exception {
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			new Setting(RuntimeEnvironment.getApplication()).putInt("ddns_port", silent.getLocalPort()).commit();
			DDNSActivity list = open(DDNSActivity.class, new Intent());
			assertNull(((ListView) list.findViewById(R.id.deviceList)).getAdapter());
		}
	}
}
