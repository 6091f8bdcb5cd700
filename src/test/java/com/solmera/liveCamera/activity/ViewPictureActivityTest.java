package com.solmera.liveCamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.util.Util;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewPictureActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	private static String time(long time) {
		return Util.formatTime(time, "yyyy-MM-dd HH:mm:ss");
	}

	@Test
	public void showsStopsAtBothEndsAndDeletesUntilItCloses() throws Exception {
		long porch = Ui.device("Porch", "192.168.1.30");
		File first = Ui.picture(porch, "Porch", Ui.T0);
		File second = Ui.picture(porch, "Porch", Ui.T0 + 60000);
		PictureActivity pictures = Ui.start(PictureActivity.class);
		Ui.clickRow((ListView) pictures.findViewById(R.id.pictureList), 0);
		ViewPictureActivity viewer = Ui.follow(pictures, ViewPictureActivity.class).get();
		assertEquals("Porch", Ui.text(viewer, R.id.device));
		assertEquals(time(Ui.T0), Ui.text(viewer, R.id.time));
		assertEquals(352, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());

		Ui.click(viewer, R.id.menuPrevious);
		assertEquals("This is the first picture", Ui.toast());
		assertEquals(time(Ui.T0), Ui.text(viewer, R.id.time));
		Ui.click(viewer, R.id.menuNext);
		assertEquals(time(Ui.T0 + 60000), Ui.text(viewer, R.id.time));
		Ui.click(viewer, R.id.menuNext);
		assertEquals("This is the last picture", Ui.toast());

		Ui.click(viewer, R.id.menuDelete);
		Ui.ok();
		assertEquals("Picture deleted", Ui.toast());
		assertFalse(second.exists());
		assertEquals(time(Ui.T0), Ui.text(viewer, R.id.time));
		assertFalse(viewer.isFinishing());
		Ui.click(viewer, R.id.menuDelete);
		Ui.ok();
		assertFalse(first.exists());
		assertTrue(viewer.isFinishing());
	}

	@Ignore("Fault in PictureActivity: cancelling the copy dialog after choosing a folder leaves isNeedResume false, so the list keeps a picture deleted in the viewer and opening it crashes")
	@Test
	public void listDropsAPictureDeletedInTheViewerAfterACancelledCopy() throws Exception {
		long porch = Ui.device("Porch", "192.168.1.30");
		Ui.picture(porch, "Porch", Ui.T0);
		Ui.picture(porch, "Porch", Ui.T0 + 60000);
		new File(Ui.sd(), "Backup").mkdirs();
		ActivityController<PictureActivity> pictures = Ui.open(PictureActivity.class);
		Ui.click(pictures.get(), R.id.menuCopy);
		Ui.dialog().findViewById(R.id.copyTo).performClick();
		pictures.pause().stop();
		Ui.choose(pictures.get(), "Backup");
		pictures.restart().start().resume();
		Ui.press(DialogInterface.BUTTON_NEGATIVE);
		ListView rows = (ListView) pictures.get().findViewById(R.id.pictureList);
		Ui.clickRow(rows, 0);
		ViewPictureActivity viewer = Ui.follow(pictures.get(), ViewPictureActivity.class).get();
		Ui.click(viewer, R.id.menuDelete);
		Ui.ok();
		Ui.back(pictures);
		assertEquals(1, rows.getCount());
	}
}
