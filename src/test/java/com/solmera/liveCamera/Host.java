package com.solmera.liveCamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.service.LogService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The host's part, as a phone gives it: an SD card, Wi-Fi, the real LogService handed to whoever
 * binds or starts it, a microphone giving 8 kHz samples in real time. Used by Start and the tests.
 */
public class Host {

	public static ServiceController<LogService> logService;

	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		logService = Robolectric.buildService(LogService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LogService.class),
				logService.get().onBind(null));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sent = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, sent++) {
					data[offset + i] = (short) (6000 * Math.sin(2 * Math.PI * 300 * sent / 8000.0));
				}
				sleep(size / 8);
				return size;
			}
		});
		// The folders under the SD card, and the DDNS server on this machine.
		File sd = Environment.getExternalStorageDirectory();
		new Setting(app).putString("picture_root", new File(sd, "liveCamera/pictures").getPath() + "/")
				.putString("record_root", new File(sd, "liveCamera/records").getPath() + "/")
				.putString("ddns_url", "127.0.0.1").commit();
	}

	/** Hands the intents the app sent to startService to the real LogService. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			logService.get().onStartCommand(intent, 0, 1);
		}
	}

	/** Runs the main looper's messages until the condition holds or the time is out. */
	public static boolean waitFor(long millis, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Writes a PNG of the activity's screen. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The texts of the visible text views under view, in layout order. */
	public static void texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
