/*
 * Helpers that drive Robolectric activities the way a user would, and that seed the databases and
 * storage the way the app does. Screens are built through open, which runs the full setup
 * lifecycle; started reads the intent an activity launched and asserts its class, and follow
 * builds the next screen from that intent. Each click, row click and dialog press idles the main
 * looper afterwards, so work posted by the click runs before the test checks results. The device,
 * picture and record helpers insert rows through the app's Db classes and write matching files
 * under the roots kept in Setting, with thumbnails named <ms>.jpeg in the app's private files.
 */
package com.solmera.liveCamera.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.db.PictureDb;
import com.solmera.liveCamera.db.RecordDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.entity.Picture;
import com.solmera.liveCamera.entity.Record;
import com.solmera.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** What the tests do as a user would, and rows and files made as the app makes them. */
final class Ui {
	/**
	 * Base time in milliseconds for seeded pictures and recordings; tests add offsets such as
	 * 60000 to get distinct times one minute apart.
	 */
	static final long T0 = 1300000000000L;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static File sd() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible, so the controller
	 * holds a shown activity that is ready for clicks.
	 */
	static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Builds the explicit intent that an in-app launch would use, with no extras.
	 */
	static <T extends Activity> ActivityController<T> open(Class<T> type) {
		return open(type, new Intent(app(), type));
	}

	static <T extends Activity> T start(Class<T> type) {
		return open(type).get();
	}

	/** The activity that from started last, checked to be of the type, and built from its intent. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		return open(type, started(from, type));
	}

	static Intent started(Activity from, Class<?> type) {
		// getNextStartedActivity takes the intent off the shadow's queue, so a later call sees the
		// launch after this one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Back to a screen that another one covered. */
	static void back(ActivityController<?> screen) {
		// Replays the lifecycle a covered activity goes through when the screen above it closes,
		// so its onRestart and onResume run as they would on a real return.
		screen.pause().stop().restart().start().resume();
	}

	static void click(Activity activity, int id) {
		// The following idle() runs what the click posted to the main looper, such as toasts and
		// dialogs, before the caller asserts.
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Sets the text directly, with no focus or key events, and posts nothing, so no idle follows.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs the tasks on the paused main looper that are due now; delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		// Only the latest toast is returned, so a check must follow the action that showed the
		// toast.
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		// Acts on the latest AlertDialog, so the click before this must have shown the dialog.
		dialog().getButton(button).performClick();
		idle();
	}

	static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** The text each row of the list shows in the view textId, as its adapter draws it. */
	static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no convertView, so the text comes from the adapter's
			// getView and not from what is on screen.
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		}
		return texts;
	}

	static void clickRow(ListView list, int position) {
		// Passes a freshly built row view and uses position as the id too, so an item-click
		// listener that reads the id gets the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/**
	 * Picks sd/folder in the folder browser that caller started for a result, and hands the result
	 * back. The browser starts at "/sdcard/", which is not where the card is on this host.
	 */
	static String choose(Activity caller, String folder) {
		// The caller must have launched the browser with startActivityForResult; that launch
		// intent is reused so the browser gets the same extras, and current overrides its start
		// folder.
		Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(FSExplorerActivity.class.getName(), pick.getComponent().getClassName());
		// current points the browser at the host's card root, with the trailing slash its own
		// start path has.
		FSExplorerActivity browser = open(FSExplorerActivity.class,
				new Intent(pick).putExtra("current", sd().getPath() + "/")).get();
		ListView folders = (ListView) browser.findViewById(R.id.folderList);
		// The folder must appear in the list for indexOf to give a real row.
		clickRow(folders, rows(folders, R.id.folderName).indexOf(folder));
		click(browser, R.id.selectCurrentText);
		// Delivers the browser's result code and intent to the caller's onActivityResult, as the
		// framework would once the browser finishes.
		shadowOf(caller).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		idle();
		// The path comes back with a trailing slash, in the same form as the current extra.
		return sd().getPath() + "/" + folder + "/";
	}

	/** The list screens' "All" box, which has no id: the check box outside the list. */
	static CheckBox allBox(ViewGroup group) {
		// Depth-first search in child order, where the first CheckBox found wins; ListViews are
		// skipped so that boxes inside rows are never returned, and null means there is no box
		// outside a list.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof CheckBox) {
				return (CheckBox) child;
			}
			if (child instanceof ViewGroup && !(child instanceof ListView)) {
				CheckBox box = allBox((ViewGroup) child);
				if (box != null) {
					return box;
				}
			}
		}
		return null;
	}

	static CheckBox allBox(Activity activity) {
		// The decor view covers the whole window, so boxes in any part of the layout are searched.
		return allBox((ViewGroup) activity.getWindow().getDecorView());
	}

	static void lang(String lang) {
		new Setting(app()).putString("lang", lang).commit();
	}

	/**
	 * The port is always 80, and the returned row id is what the picture and record helpers take
	 * as device; the db closes even if insert throws.
	 */
	static long device(String name, String ip) {
		Device device = new Device();
		device.setName(name);
		device.setIp(ip);
		device.setPort(80);
		DeviceDb db = new DeviceDb(app());
		try {
			return db.insert(device);
		} finally {
			db.close();
		}
	}

	/** A snapshot as MonitorActivity saves one: root + device id + "/<ms>.jpeg", and a 50x50 thumbnail "<ms>.jpeg". */
	static File picture(long device, String name, long time) throws IOException {
		// The directory is picture_root with the device id appended and no separator added, so the
		// root must end in one; with root "/x/" and device 3 the file is /x/3/<ms>.jpeg.
		File file = frame(new Setting(app()).getString("picture_root") + device, time);
		Picture picture = new Picture();
		picture.setDeviceId(device);
		picture.setDeviceName(name);
		picture.setFile(file.getAbsolutePath());
		picture.setThumbnail(time + ".jpeg");
		picture.setTime(time);
		// Size is formatted from the written JPEG's real length with the pattern 0.0.
		picture.setSize(Util.formatSize(file.length(), "0.0"));
		PictureDb db = new PictureDb(app());
		db.insert(picture);
		db.close();
		return file;
	}

	/** A recording as MonitorActivity saves one: root + device id + "/<ms>.h264", and a thumbnail "<ms>.jpeg". */
	static File record(long device, String name, long time) throws IOException {
		File dir = new File(new Setting(app()).getString("record_root") + device);
		dir.mkdirs();
		// The file gets a short fixed byte sequence, enough for it to exist and to have a nonzero
		// length for formatSize.
		File file = new File(dir, time + ".h264");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e });
		}
		// Thumbnails are named by time alone, so a picture and a recording with the same time
		// share one thumbnail file.
		thumbnail(time);
		Record record = new Record();
		record.setDeviceId(device);
		record.setDeviceName(name);
		record.setFile(file.getAbsolutePath());
		record.setThumbnail(time + ".jpeg");
		record.setTime(time);
		record.setSize(Util.formatSize(file.length(), "0.0"));
		RecordDb db = new RecordDb(app());
		db.insert(record);
		db.close();
		return file;
	}

	private static File frame(String dir, long time) throws IOException {
		new File(dir).mkdirs();
		File file = new File(dir, time + ".jpeg");
		Bitmap bitmap = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
		// Red comes from the time in whole seconds mod 256: T0 is 1300000000 s, which gives 0, and
		// T0 + 60000 gives 60, so frames a minute apart differ in colour; 352 is the width the
		// viewer test checks.
		bitmap.eraseColor(Color.rgb((int) (time / 1000 % 256), 90, 160));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		thumbnail(time);
		return file;
	}

	private static void thumbnail(long time) throws IOException {
		Bitmap thumb = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		// A blank 50x50 bitmap at quality 30; MODE_PRIVATE replaces any earlier file of that name.
		try (FileOutputStream out = app().openFileOutput(time + ".jpeg", Context.MODE_PRIVATE)) {
			thumb.compress(Bitmap.CompressFormat.JPEG, 30, out);
		}
	}

	private Ui() {
	}
}
