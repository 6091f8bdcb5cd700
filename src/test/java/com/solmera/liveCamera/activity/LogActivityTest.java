/*
 * Tests the alarm log screen, filling the log table through LogDb the same way alarms are logged.
 * The first test opens the screen from the home menu, checks the default order and the time order,
 * then deletes every row and confirms that a newly started screen is empty. The second test checks
 * that tapping a row with no recording only shows a toast and starts nothing. Tapping a row with a
 * recording starts ViewRecordActivity with the recording's absolute path in the "file" extra.
 */
package com.solmera.liveCamera.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.db.LogDb;
import com.solmera.liveCamera.entity.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	/** An alarm as MonitorActivity logs it: the row first, then the recording's path if one was made. */
	private static void alarm(long device, String name, long time, File recording) {
		Log log = new Log();
		log.setDeviceId(device);
		log.setDeviceName(name);
		log.setTime(time);
		log.setType("0001");
		LogDb db = new LogDb(Ui.app());
		// insert returns the new row's id, which updateFilePath needs in order to attach the
		// recording afterwards.
		long id = db.insert(log);
		if (recording != null) {
			db.updateFilePath(id, recording.getAbsolutePath());
		}
		// Each call opens and closes its own LogDb, so no connection outlives a helper call.
		db.close();
	}

	@Test
	public void logsAreSortedSelectedAndDeleted() {
		long alpha = Ui.device("Alpha", "192.168.1.30");
		long beta = Ui.device("Beta", "192.168.1.31");
		// Beta has the earliest time, so sorting by time moves it ahead of the two Alpha rows that
		// the default order shows first.
		alarm(beta, "Beta", Ui.T0, null);
		alarm(alpha, "Alpha", Ui.T0 + 60000, null);
		alarm(alpha, "Alpha", Ui.T0 + 120000, null);
		IndexActivity home = Ui.start(IndexActivity.class);
		Ui.click(home, R.id.menuLog);
		LogActivity logs = Ui.follow(home, LogActivity.class).get();
		ListView rows = (ListView) logs.findViewById(R.id.logList);
		assertEquals(asList("Alpha", "Alpha", "Beta"), Ui.rows(rows, R.id.title));
		Ui.click(logs, R.id.menuSort);
		Ui.dialog().findViewById(R.id.sortByTime).performClick();
		Ui.ok();
		assertEquals("Sorted", Ui.toast());
		assertEquals(asList("Beta", "Alpha", "Alpha"), Ui.rows(rows, R.id.title));
		Ui.allBox(logs).performClick();
		Ui.click(logs, R.id.menuDelete);
		Ui.ok();
		assertEquals("3 deleted", Ui.toast());
		assertEquals(0, rows.getCount());
		// Restarting the screen proves the rows were removed from the table, not only from the
		// adapter.
		assertEquals(0, ((ListView) Ui.start(LogActivity.class).findViewById(R.id.logList)).getCount());
	}

	@Test
	public void rowWithoutRecordingSaysSoAndOneWithItOpensIt() throws Exception {
		long porch = Ui.device("Porch", "192.168.1.30");
		File recording = Ui.record(porch, "Porch", Ui.T0);
		alarm(porch, "Porch", Ui.T0, recording);
		alarm(porch, "Porch", Ui.T0 + 60000, null);
		LogActivity logs = Ui.start(LogActivity.class);
		ListView rows = (ListView) logs.findViewById(R.id.logList);
		// Row 1 is expected to be the later alarm, which has no recording; the assertions rely on
		// that row order.
		Ui.clickRow(rows, 1);
		assertEquals("No recording for this alarm", Ui.toast());
		// A null next-started activity means the tap without a recording opened no viewer.
		assertNull(org.robolectric.Shadows.shadowOf(logs).getNextStartedActivity());
		Ui.clickRow(rows, 0);
		assertEquals(recording.getAbsolutePath(), Ui.started(logs, ViewRecordActivity.class).getStringExtra("file"));
	}
}
