/*
 * Seeds two pictures of one camera a minute apart and opens the first from the picture list. It
 * then checks the viewer's stops at both ends and its delete behaviour until the viewer finishes.
 */
package com.solmera.liveCamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewPictureActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	/**
	 * Formats with the pattern the viewer's time text is expected to show, so expected and shown
	 * text compare exactly.
	 */
	private static String time(long time) {
		return Util.formatTime(time, "yyyy-MM-dd HH:mm:ss");
	}

	@Test
	public void showsStopsAtBothEndsAndDeletesUntilItCloses() throws Exception {
		long porch = Ui.device("Porch", "192.168.1.30");
		File first = Ui.picture(porch, "Porch", Ui.T0);
		File second = Ui.picture(porch, "Porch", Ui.T0 + 60000);
		PictureActivity pictures = Ui.start(PictureActivity.class);
		// Row 0 is the T0 picture, as the first time assert on the viewer confirms.
		Ui.clickRow((ListView) pictures.findViewById(R.id.pictureList), 0);
		ViewPictureActivity viewer = Ui.follow(pictures, ViewPictureActivity.class).get();
		assertEquals("Porch", Ui.text(viewer, R.id.device));
		assertEquals(time(Ui.T0), Ui.text(viewer, R.id.time));
		// 352 is the width frame() draws, so the full-size file is shown and not the 50x50
		// thumbnail.
		assertEquals(352, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());

		Ui.click(viewer, R.id.menuPrevious);
		assertEquals("This is the first picture", Ui.toast());
		assertEquals(time(Ui.T0), Ui.text(viewer, R.id.time));
		Ui.click(viewer, R.id.menuNext);
		assertEquals(time(Ui.T0 + 60000), Ui.text(viewer, R.id.time));
		Ui.click(viewer, R.id.menuNext);
		assertEquals("This is the last picture", Ui.toast());

		// Deleting the last picture moves the viewer back to the first and keeps it open; deleting
		// the only one left then finishes it.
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
}
