package com.solmera.liveCamera.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class FSExplorerActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	private static FSExplorerActivity browse(String current) {
		return Ui.open(FSExplorerActivity.class, new Intent(Ui.app(), FSExplorerActivity.class)
				.putExtra("current", current).putExtra("result", 100)).get();
	}

	@Test
	public void listsGoesIntoAndUpSelectsAndCancels() throws Exception {
		new File(Ui.sd(), "DCIM/Camera").mkdirs();
		new File(Ui.sd(), "Music").mkdirs();
		new File(Ui.sd(), ".thumbs").mkdirs();
		new File(Ui.sd(), "notes.txt").createNewFile();
		String root = Ui.sd().getPath() + "/";
		FSExplorerActivity browser = browse(root);
		ListView folders = (ListView) browser.findViewById(R.id.folderList);
		assertEquals(new HashSet<String>(asList("DCIM", "Music")), new HashSet<String>(Ui.rows(folders, R.id.folderName)));
		Ui.clickRow(folders, Ui.rows(folders, R.id.folderName).indexOf("DCIM"));
		assertEquals("Current folder:" + root + "DCIM/", Ui.text(browser, R.id.current));
		assertEquals(asList("Camera"), Ui.rows(folders, R.id.folderName));
		Ui.click(browser, R.id.returnUpText);
		assertEquals("Current folder:" + root, Ui.text(browser, R.id.current));
		Ui.clickRow(folders, Ui.rows(folders, R.id.folderName).indexOf("Music"));
		Ui.click(browser, R.id.selectCurrentText);
		assertTrue(browser.isFinishing());
		assertEquals(100, shadowOf(browser).getResultCode());
		assertEquals(root + "Music/", shadowOf(browser).getResultIntent().getStringExtra("currentDir"));

		FSExplorerActivity cancelled = browse(root);
		Ui.click(cancelled, R.id.cancelText);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertNull(shadowOf(cancelled).getResultIntent());
	}

	@Test
	public void upStopsAtTheCardRoot() {
		FSExplorerActivity browser = Ui.start(FSExplorerActivity.class);
		Ui.click(browser, R.id.returnUpText);
		assertEquals("Selected:", Ui.toast());
		assertEquals("Current folder:/sdcard/", Ui.text(browser, R.id.current));
	}

	@Test
	public void upFromAFolderOutsideTheCardStopsAtTheTop() {
		FSExplorerActivity browser = browse(Ui.sd().getPath() + "/");
		for (int i = 0; i < 30 && Ui.toast() == null; i++) {
			Ui.click(browser, R.id.returnUpText);
		}
		assertEquals("Selected:", Ui.toast());
	}
}
