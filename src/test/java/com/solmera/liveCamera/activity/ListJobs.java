/*
 * Shared tests for the picture and recording list screens. Each subclass supplies the screen
 * class, the home and camera menu ids that open it, the list view id, and a way to create one
 * stored row with its file. The first test reaches the screen from the home menu and checks the
 * default order and the thumbnail size. It then sorts by time, selects everything and deletes it,
 * checking that the files, their thumbnails and the stored rows are gone. The second test reaches
 * the screen through one camera's page and copies that camera's only row into a folder picked in
 * the browser.
 */
package com.solmera.liveCamera.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;

/** The jobs the pictures and the recordings lists share; each subclass names its screen and its rows. */
public abstract class ListJobs {

	/**
	 * The activity under test, opened both from the home screen and from a camera's page.
	 */
	abstract Class<? extends Activity> screen();

	abstract int homeMenu();

	abstract int cameraMenu();

	abstract int list();

	/** A row and its files, made the way MonitorActivity makes them. */
	abstract File make(long device, String name, long time) throws IOException;

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void allAreSortedSelectedAndDeletedWithTheirFiles() throws Exception {
		long alpha = Ui.device("Alpha", "192.168.1.30");
		long beta = Ui.device("Beta", "192.168.1.31");
		// Beta's row is made first and with the earliest time, so the default order shows the two
		// Alpha rows first, while the time sort moves Beta to the top.
		File[] files = { make(beta, "Beta", Ui.T0), make(alpha, "Alpha", Ui.T0 + 60000), make(alpha, "Alpha", Ui.T0 + 120000) };
		IndexActivity home = Ui.start(IndexActivity.class);
		Ui.click(home, homeMenu());
		Activity screen = Ui.follow(home, screen()).get();
		ListView rows = (ListView) screen.findViewById(list());
		assertEquals(asList("Alpha", "Alpha", "Beta"), Ui.rows(rows, R.id.title));
		ImageView thumb = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.img);
		// The first row's list thumbnail is expected to be 50 pixels wide, not full size.
		assertEquals(50, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		Ui.click(screen, R.id.menuSort);
		Ui.dialog().findViewById(R.id.sortByTime).performClick();
		Ui.ok();
		assertEquals("Sorted", Ui.toast());
		assertEquals(asList("Beta", "Alpha", "Alpha"), Ui.rows(rows, R.id.title));

		Ui.allBox(screen).performClick();
		Ui.click(screen, R.id.menuDelete);
		Ui.ok();
		assertEquals("3 deleted", Ui.toast());
		assertEquals(0, rows.getCount());
		for (File file : files) {
			assertFalse(file.exists());
			// Checks the app-storage file named after the row's file with .h264 replaced by .jpeg;
			// a name without .h264 is checked unchanged.
			assertFalse(Ui.app().getFileStreamPath(file.getName().replace(".h264", ".jpeg")).exists());
		}
		// A newly started screen being empty shows the deletion reached storage, not only the
		// adapter.
		assertEquals(0, ((ListView) Ui.start(screen()).findViewById(list())).getCount());
	}

	@Test
	public void oneCamerasRowsAreCopiedToAChosenFolder() throws Exception {
		long alpha = Ui.device("Alpha", "192.168.1.30");
		long beta = Ui.device("Beta", "192.168.1.31");
		File mine = make(alpha, "Alpha", Ui.T0);
		make(beta, "Beta", Ui.T0 + 60000);
		// Created first so the folder browser has a Backup entry to choose.
		new File(Ui.sd(), "Backup").mkdirs();
		IndexActivity home = Ui.start(IndexActivity.class);
		Ui.clickRow((ListView) home.findViewById(R.id.deviceList), 0);
		DeviceActivity camera = Ui.follow(home, DeviceActivity.class).get();
		Ui.click(camera, cameraMenu());
		Activity screen = Ui.follow(camera, screen()).get();
		// Opened from one camera, the screen is titled with that camera and lists only its rows.
		assertEquals("Alpha", Ui.text(screen, R.id.title));
		ListView rows = (ListView) screen.findViewById(list());
		assertEquals(asList("Alpha"), Ui.rows(rows, R.id.title));

		rows.getAdapter().getView(0, null, rows).findViewById(R.id.isChecked).performClick();
		Ui.click(screen, R.id.menuCopy);
		Ui.dialog().findViewById(R.id.copyTo).performClick();
		String folder = Ui.choose(screen, "Backup");
		assertEquals(folder, ((android.widget.TextView) Ui.dialog().findViewById(R.id.copyTo)).getText().toString());
		Ui.ok();
		assertEquals("1 copied", Ui.toast());
		File copy = new File(folder, mine.getName());
		assertTrue(copy.exists());
		assertEquals(mine.length(), copy.length());
		// Only the selected row was copied, so the folder holds exactly one entry.
		assertEquals(1, new File(folder).list().length);
	}
}
