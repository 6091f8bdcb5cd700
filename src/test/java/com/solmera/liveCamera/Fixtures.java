package com.solmera.liveCamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.db.LogDb;
import com.solmera.liveCamera.db.RecordDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.entity.Log;
import com.solmera.liveCamera.entity.Record;
import com.solmera.liveCamera.stub.CameraStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** What the tests on the stand-in camera set up alike: the camera, saved cameras, screens, rows. */
public class Fixtures {

	/** Screens opened by open(), newest first; closeAll() destroys them. */
	public static final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/** A started stand-in camera with user admin, password secret, sending the test clip. */
	public static CameraStub camera() throws IOException {
		CameraStub camera = new CameraStub(0, "admin", "secret", Files.readAllBytes(Paths.get("src/test/resources/clip.h264")), 2);
		camera.start();
		return camera;
	}

	/**
	 * A device on this machine that reads a connection's request, answers reply, sends then a
	 * moment later and hangs up. Close it to stop it.
	 */
	public static ServerSocket hangUp(String reply, byte[] then) throws IOException {
		ServerSocket device = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		thread(() -> {
			try {
				while (true) {
					Socket s = device.accept();
					thread(() -> {
						try (Socket c = s) {
							c.getInputStream().read(new byte[2048]);
							c.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
							Thread.sleep(200);
							c.getOutputStream().write(then);
							c.shutdownOutput();
							// open until the client hangs up too, so that nothing it sent resets the end
							c.setSoTimeout(5000);
							while (c.getInputStream().read(new byte[2048]) >= 0) {
							}
						} catch (IOException | InterruptedException e) {
						}
					});
				}
			} catch (IOException e) {
				// closed
			}
		});
		return device;
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Saves a camera on this machine with the stand-in's user name and password. */
	public static Device saveCamera(String name, int port, String password, String deviceid) {
		Device device = new Device();
		device.setName(name);
		device.setIp("127.0.0.1");
		device.setPort(port);
		device.setUserName("admin");
		device.setPassword(password);
		device.setDeviceid(deviceid);
		DeviceDb db = new DeviceDb(RuntimeEnvironment.getApplication());
		device.setId(db.insert(device));
		db.close();
		return device;
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(0, controller);
		return controller.get();
	}

	public static void closeAll() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		opened.clear();
	}

	public static List<Log> logs() {
		LogDb db = new LogDb(RuntimeEnvironment.getApplication());
		try {
			return db.selectAll("_id");
		} finally {
			db.close();
		}
	}

	public static List<Record> records() {
		RecordDb db = new RecordDb(RuntimeEnvironment.getApplication());
		try {
			return db.selectAll("record_time");
		} finally {
			db.close();
		}
	}

	/** Whether the middle of the view's picture is drawn, not black. */
	public static boolean drawn(View player) {
		Bitmap picture = Bitmap.createBitmap(player.getWidth(), player.getHeight(), Bitmap.Config.ARGB_8888);
		player.draw(new Canvas(picture));
		return picture.getPixel(player.getWidth() / 2, player.getHeight() / 2) != Color.BLACK;
	}
}
