/*
 * Drives the live monitor screen against a local CameraStub under Robolectric. The tests cover the
 * drawn picture, pause and resume, snapshots, recording, sound and mic, the stream settings
 * dialog, camera moves and reconnection. Each test saves a camera with Fixtures and opens
 * MonitorActivity with the intent DeviceActivity starts, keeping the controller so tearDown can
 * close a screen the test left open. Picture checks draw the Player into a bitmap and sum its
 * colour channels, treating a sum above 100 as a live image. Work on stream threads is awaited in
 * real time with Host.waitFor, while timed main-thread work runs by advancing the paused main
 * looper.
 */
package com.solmera.liveCamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.solmera.liveCamera.Fixtures;
import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.HostAudioTrack;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.core.Player;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.db.PictureDb;
import com.solmera.liveCamera.db.RecordDb;
import com.solmera.liveCamera.entity.DeviceSetting;
import com.solmera.liveCamera.entity.Picture;
import com.solmera.liveCamera.entity.Record;
import com.solmera.liveCamera.protocol.SettingProtocal;
import com.solmera.liveCamera.stub.CameraStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {

	/**
	 * Serves the camera on a local port; some tests stop or restart it to cut the stream, and
	 * tearDown always stops it.
	 */
	private CameraStub camera;
	/**
	 * Set by open; several tests destroy the screen themselves, so tearDown checks isDestroyed
	 * before closing it.
	 */
	private ActivityController<MonitorActivity> monitor;

	@Before
	public void setUp() throws Exception {
		Host.setUp();
		camera = Fixtures.camera();
	}

	@After
	public void tearDown() {
		if (monitor != null && !monitor.get().isDestroyed()) {
			monitor.pause().stop().destroy();
		}
		camera.stop();
	}

	/** Saves a camera and opens its monitor screen through DeviceActivity. */
	private MonitorActivity open(String password) {
		// The password passed to open is saved with the camera, so "wrong" leads to the connect
		// error the second test expects.
		long id = Fixtures.saveCamera("Door", camera.getPort(), password, null).getId();
		DeviceActivity deviceActivity = Robolectric.buildActivity(DeviceActivity.class,
				new Intent().putExtra("id", id)).setup().get();
		deviceActivity.findViewById(R.id.monitor).performClick();
		// Replays the intent DeviceActivity would start, so MonitorActivity gets exactly the
		// extras its real caller sets.
		Intent intent = shadowOf(deviceActivity).getNextStartedActivity();
		monitor = Robolectric.buildActivity(MonitorActivity.class, intent).setup();
		return monitor.get();
	}

	private static Bitmap picture(Player player) {
		// Draws the player's current frame into an off-screen bitmap of the view's size; a zero
		// width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
		player.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour in the middle of the player's picture. */
	private static int centre(Player player) {
		return picture(player).getPixel(player.getWidth() / 2, player.getHeight() / 2);
	}

	@Test
	public void liveViewDrawsTheCamerasPicture() {
		MonitorActivity activity = open("secret");
		Player player = (Player) activity.findViewById(R.id.player);
		// Passes once the centre pixel's channels sum above 100, whereas black sums to 0; each of
		// the three centre calls draws a fresh frame.
		assertTrue(Host.waitFor(8000, () -> Color.red(centre(player)) + Color.green(centre(player)) + Color.blue(centre(player)) > 100));
	}

	/** Sum of red, green and blue over a few spots: 0 for a black picture. */
	private static int light(Player player) {
		Bitmap bitmap = picture(player);
		int sum = 0;
		// Samples seven points along the middle row at width·x/8; for a width of 800 that is x =
		// 100, 200, up to 700.
		for (int x = 1; x < 8; x++) {
			int pixel = bitmap.getPixel(player.getWidth() * x / 8, player.getHeight() / 2);
			sum += Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
		}
		return sum;
	}

	private static void advance(long millis) {
		// Moves Robolectric's paused main-looper clock forward and runs every task falling due in
		// that span, so delayed handlers fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void click(MonitorActivity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs what the click posted to the main thread, such as toasts, before the test reads
		// them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wrongPasswordShowsTheConnectErrorWhoseButtonClosesTheScreen() {
		MonitorActivity activity = open("wrong");
		// Lets the failed login's result reach the main thread so the error dialog exists.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect error", shadowOf(dialog).getTitle().toString());
		advance(7000);	// past the time the bars hide after
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's button finishes the screen rather than only closing the dialog.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsThePictureAndStartBringsItBack() {
		MonitorActivity activity = open("secret");
		Player player = (Player) activity.findViewById(R.id.player);
		assertTrue(Host.waitFor(8000, () -> light(player) > 100));
		click(activity, R.id.menuMonitor);
		assertEquals("Paused", ShadowToast.getTextOfLatestToast());
		// While paused, the monitor button's label reads Start.
		assertEquals("Start", ((android.widget.TextView) activity.findViewById(R.id.menuMonitorText)).getText().toString());
		click(activity, R.id.menuMonitor);
		assertEquals("Started", ShadowToast.getTextOfLatestToast());
		// play() starts on a new, black picture that the stream fills again.
		assertTrue(Host.waitFor(8000, () -> light(player) > 100));
		// away from the screen and back: the picture moves again
		monitor.pause().stop().restart().start().resume();
		// sameAs compares pixels, so the wait ends only when a later frame differs from the one
		// taken right after the screen came back.
		Bitmap before = picture(player);
		assertTrue(Host.waitFor(8000, () -> !picture(player).sameAs(before)));
		// paused, then the screen closes
		click(activity, R.id.menuMonitor);
		// Destroyed while paused; tearDown then sees isDestroyed and leaves the screen alone.
		monitor.pause().stop().destroy();
	}

	@Test
	public void snapshotIsSavedListedAndViewed() throws Exception {
		// A snapshot needs a drawn picture, hence the wait for light above 100 first.
		MonitorActivity activity = open("secret");
		Player player = (Player) activity.findViewById(R.id.player);
		assertTrue(Host.waitFor(8000, () -> light(player) > 100));
		click(activity, R.id.menuSnap);
		assertEquals("Picture saved", ShadowToast.getTextOfLatestToast());
		PictureDb db = new PictureDb(activity);
		List<Picture> pictures = db.selectAll(null);
		db.close();
		assertEquals(1, pictures.size());
		Picture picture = pictures.get(0);
		String root = new Setting(activity).getString("picture_root");
		// The expected path joins the picture_root string directly to the device id, then adds the
		// time with .jpeg as the file name.
		assertEquals(new File(root + pictures.get(0).getDeviceId(), picture.getTime() + ".jpeg").getAbsolutePath(), picture.getFile());
		Bitmap saved = BitmapFactory.decodeFile(picture.getFile());
		// The saved image is 352 pixels wide, full size, unlike the 50-pixel list thumbnail.
		assertEquals(352, saved.getWidth());
		// The thumbnail name is relative to the app's files directory.
		assertTrue(new File(activity.getFilesDir(), picture.getThumbnail()).length() > 0);

		PictureActivity list = Robolectric.buildActivity(PictureActivity.class).setup().get();
		android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.pictureList);
		assertEquals(1, rows.getAdapter().getCount());
		// Clicking row 0 starts the viewer; its intent is replayed into a new ViewPictureActivity,
		// which must show the same 352-wide image.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ViewPictureActivity viewer = Robolectric.buildActivity(ViewPictureActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		android.widget.ImageView image = (android.widget.ImageView) viewer.findViewById(R.id.img);
		assertEquals(352, ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void recordWritesTheFramedStreamWithThumbnailAndRow() throws Exception {
		MonitorActivity activity = open("secret");
		Player player = (Player) activity.findViewById(R.id.player);
		assertTrue(Host.waitFor(8000, () -> light(player) > 100));
		click(activity, R.id.menuRecord);
		assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
		// The condition never holds, so this lets about 1.5 s of real time pass while stream data
		// is written.
		Host.waitFor(1500, () -> false);
		click(activity, R.id.menuRecord);
		assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
		RecordDb db = new RecordDb(activity);
		List<Record> records = db.selectAll(null);
		db.close();
		assertEquals(1, records.size());
		Record record = records.get(0);
		String root = new Setting(activity).getString("record_root");
		assertEquals(new File(root + record.getDeviceId(), record.getTime() + ".h264").getAbsolutePath(), record.getFile());
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(record.getFile())) {
			// Reads the first four bytes of the recording file.
			assertEquals(4, in.read(head));
		}
		// ByteBuffer reads big-endian, so the file must start with exactly these four bytes in
		// this order.
		assertEquals(0xAA55A55A, java.nio.ByteBuffer.wrap(head).getInt());
		// Over 2048 bytes means stream data, not just the leading bytes, was written.
		assertTrue(new File(record.getFile()).length() > 2048);
		assertTrue(new File(activity.getFilesDir(), record.getThumbnail()).length() > 0);
		// a recording still running when the screen closes is saved too
		click(activity, R.id.menuRecord);
		Host.waitFor(1500, () -> false);
		// Destroying the screen while recording must still save the file and its row.
		monitor.pause().stop().destroy();
		List<Record> both = Fixtures.records();
		assertEquals(2, both.size());
		// Index 1 is checked as the recording that was cut short by destroy.
		assertTrue(new File(both.get(1).getFile()).length() > 2048);
	}

	@Test
	public void soundPlaysTheCamerasAudioAndMicTalksToItButNotBothAtOnce() {
		MonitorActivity activity = open("secret");
		// One second of real time for the connection before sound is switched on.
		Host.waitFor(1000, () -> false);
		// Baseline of HostAudioTrack.samplesWritten, so the wait counts only samples written after
		// sound is turned on; more than 320 must arrive.
		long before = HostAudioTrack.samplesWritten.get();
		click(activity, R.id.menuSound);
		assertTrue(Host.waitFor(5000, () -> HostAudioTrack.samplesWritten.get() > before + 320));
		click(activity, R.id.menuMic);
		// Sound and mic exclude each other: with sound on, the mic button only shows this toast.
		assertEquals("Turn the sound off first", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.menuSound);
		click(activity, R.id.menuMic);
		// The stub must report more than three talk frames, showing the mic stream reached it.
		assertTrue(Host.waitFor(5000, () -> camera.getTalkFrames() > 3));
		click(activity, R.id.menuSound);
		assertEquals("Turn the mic off first", ShadowToast.getTextOfLatestToast());
		// pause and start stop the mic with the player; off and on again talks on a new connection
		click(activity, R.id.menuMonitor);
		click(activity, R.id.menuMonitor);
		click(activity, R.id.menuMic);
		click(activity, R.id.menuMic);
		// Baseline so the next wait needs three talk frames beyond those already counted on the
		// earlier connection.
		int talked = camera.getTalkFrames();
		assertTrue(Host.waitFor(5000, () -> camera.getTalkFrames() > talked + 3));
		// paused and started with the mic on, then the screen closes
		click(activity, R.id.menuMonitor);
		click(activity, R.id.menuMonitor);
		monitor.pause().stop().destroy();
	}

	@Test
	public void settingsDialogShowsAndSendsTheStreamSettingsAndRestarts() throws Exception {
		MonitorActivity activity = open("secret");
		// The dialog reads its values from the camera, so the spinners fill asynchronously, hence
		// the wait below.
		click(activity, R.id.menuSetting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner resolution = (Spinner) dialog.findViewById(R.id.resolution);
		Spinner frameRate = (Spinner) dialog.findViewById(R.id.frameRate);
		// Main stream: the camera's 0_0 values.
		assertTrue(Host.waitFor(3000, () -> "720P".equals(resolution.getSelectedItem())));
		assertEquals("25", frameRate.getSelectedItem());
		// Selects the entry labelled "15" by scanning the items; if none matched, the selection
		// would stay at 25 and the frame-rate check would fail.
		for (int i = 0; i < frameRate.getCount(); i++) {
			if ("15".equals(frameRate.getItemAtPosition(i))) {
				frameRate.setSelection(i);
			}
		}
		((Spinner) dialog.findViewById(R.id.rotationMode)).setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
		// Reads setting 0 back from the camera over a new socket to prove the dialog sent the new
		// frame rate.
		DeviceSetting sent = new SettingProtocal(new Socket("127.0.0.1", camera.getPort()), "admin", "secret").getSetting(0);
		assertEquals(15, sent.getFrameRate());
		DeviceDb db = new DeviceDb(activity);
		// Rotation mode is checked in the app's own device table, not on the camera.
		assertEquals(1, db.selectAll().get(0).getRotationMode());
		db.close();

		click(activity, R.id.menuSetting);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.restartText).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping restart opens a dialog titled Restart.
		assertEquals("Restart", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Player player = (Player) activity.findViewById(R.id.player);
		// Real time lets the restart reach the camera; the 10 s of looper time after it runs
		// whatever reconnect the screen scheduled, and then the picture must return.
		Host.waitFor(3000, () -> false);
		advance(10000);
		assertTrue(Host.waitFor(8000, () -> light(player) > 100));
	}

	@Test
	public void flingAndDpadMoveTheCamera() {
		MonitorActivity activity = open("secret");
		Player player = (Player) activity.findViewById(R.id.player);
		flingDown(player);
		// A downward fling with rotation mode 0 sends vmove0=-32.
		assertTrue(Host.waitFor(2000, () -> camera.getTilt() == -32));
		// onKeyDown is called directly; DPAD_LEFT is expected to set the stub's pan to 16.
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(Host.waitFor(2000, () -> camera.getPan() == 16));
		// the camera gone: moves, the settings and the mic do nothing, and the screen stays
		camera.stop();
		flingDown(player);
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		click(activity, R.id.menuSetting);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(activity, R.id.menuMic);
		click(activity, R.id.menuMic);
		// With the camera stopped, pressing OK in the settings dialog must not report success.
		assertFalse(ShadowToast.showedToast("Setting saved"));
		assertFalse(activity.isFinishing());
	}

	private static void flingDown(Player player) {
		// A 100-pixel downward drag over 20 ms at a fixed x (y = 100, 150, 200), which the player
		// is expected to treat as a fling.
		long t = SystemClock.uptimeMillis();
		player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
		player.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	@Test
	public void stalledStreamReconnects() throws Exception {
		MonitorActivity activity = open("secret");
		Player player = (Player) activity.findViewById(R.id.player);
		assertTrue(Host.waitFor(8000, () -> light(player) > 100));
		camera.stall(true);
		Host.waitFor(1000, () -> false);	// the receiver now waits on its read, its reconnect message pending
		// Running 4.5 s of main-looper time fires that message, which shows the Reconnecting
		// toast.
		advance(4500);
		assertEquals("Reconnecting", ShadowToast.getTextOfLatestToast());
		camera.stall(false);
		assertTrue(Host.waitFor(8000, () -> light(player) > 100));
		// the camera closes the stream and is back at once: after the wait the player connects again
		ShadowToast.reset();
		camera.stop();
		camera.start();
		Host.waitFor(1000, () -> false);
		advance(4500);
		assertEquals("Reconnecting", ShadowToast.getTextOfLatestToast());
		Bitmap before = picture(player);
		// A frame different from the one taken just after reconnecting proves the picture moves
		// again.
		assertTrue(Host.waitFor(8000, () -> !picture(player).sameAs(before)));
	}
}
