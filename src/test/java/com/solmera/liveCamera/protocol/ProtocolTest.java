/*
 * Drives each protocol class over local sockets. The first test points all of them at a server
 * that hangs up without replying and expects null, false or a plain return instead of an
 * exception; the second reads a device setting from the camera stub.
 */
package com.solmera.liveCamera.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.solmera.liveCamera.Fixtures;
import com.solmera.liveCamera.entity.DeviceSetting;
import com.solmera.liveCamera.stub.CameraStub;

import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;

public class ProtocolTest {

	private static Socket connect(int port) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		// A 3 s read timeout stops a test from blocking forever on a silent server.
		socket.setSoTimeout(3000);
		return socket;
	}

	@Test
	public void aDeviceThatHangsUpBeforeReplyingIsAFailureNotACrash() throws Exception {
		// Each protocol opens its own connection to the same port.
		try (ServerSocket device = Fixtures.hangUp("", new byte[0])) {
			int port = device.getLocalPort();
			assertNull(new VideoProtocal(connect(port), "admin", "secret").getVideoStream(0));
			assertFalse(new ControlProtocal(connect(port), "admin", "secret").pushControl("vmove0=16"));
			assertNull(new SettingProtocal(connect(port), "admin", "secret").getSubSetting(0));
			// These results are not checked: the test passes as long as no exception escapes.
			new SettingProtocal(connect(port), "admin", "secret").setSetting(new DeviceSetting());
			new AudioProtocal(connect(port), "admin", "secret").getAudioStream();
			new LogProtocal(connect(port), "admin", "secret").getLog();
		}
	}

	@Test
	public void settingsThatComeInOneSegmentAreReadWhole() throws Exception {
		CameraStub camera = Fixtures.camera();
		try (Socket socket = connect(camera.getPort())) {
			// The stub's reply for getSetting(1) must parse to CIF at 10 frames per second.
			DeviceSetting setting = new SettingProtocal(socket, "admin", "secret").getSetting(1);
			assertEquals("CIF", setting.getResolution());
			assertEquals(10, setting.getFrameRate());
		} finally {
			camera.stop();
		}
	}
}
