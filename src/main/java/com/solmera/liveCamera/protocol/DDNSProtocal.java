/*
 * Asks a DDNS server over UDP for device records. It sends one datagram holding a text request
 * with a form-style body, waits up to five seconds for one reply datagram, and turns each reply
 * line containing "deviceid" into a map of its &-separated key=value pairs. Non-200 replies,
 * timeouts, and lookup or socket errors return null. A 200 reply with no usable device lines gives
 * an empty list.
 */
package com.solmera.liveCamera.protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>功能:设备扫描协议</p>
 */
public class DDNSProtocal {

	public static List<Map<String, String>> getDDNSDeviceList(
			final String ip, final int port,
			final String user, final String pwd, final String IMEI, String deviceId) {
		
		List<Map<String, String>> list = null;
		Map<String, String> map = null;
		
		// The values are inserted as given, without URL encoding.
		String body = String.format("user=%s&password=%s&clientid=%s&deviceid=%s",
				user, pwd, IMEI, deviceId);
		
		// Lengths count bytes, which differ from characters outside ASCII.
		String data = String.format("GET /deviceinfo DDNS/1.0\r\n"
				+ "Seq: 5\r\n"
				+ "Content-length: %d\r\n"
				+ "Encryption:No\r\n"
				+ "Nonce: 1223333445566\r\n"
				+ "\r\n"
				+ "%s", body.getBytes().length, body);
		
		DatagramSocket ds = null;
		try {
			ds = new DatagramSocket();
			// If no reply arrives within 5000 ms, receive throws SocketTimeoutException, an
			// IOException, and the handler below returns null.
			ds.setSoTimeout(5*1000);
			DatagramPacket sDp = new DatagramPacket(data.getBytes(),
					data.getBytes().length, InetAddress.getByName(ip), port);
			ds.send(sDp);
			
			// A reply datagram longer than 2048 bytes is cut to the buffer size, and the rest is
			// discarded.
			byte[] b1 = new byte[2048];
			DatagramPacket rDp = new DatagramPacket(b1, b1.length);
			ds.receive(rDp);
			// The finally block closes the socket again, and closing an already closed
			// DatagramSocket has no effect.
			ds.close();
			
			String receivedStr = new String(rDp.getData(), 0, rDp.getLength());
			if (!receivedStr.contains("200 OK")) {
				return null;
			}
			list = new ArrayList<Map<String, String>>();
			String[] ss = receivedStr.split("\r\n");
			for (String s : ss) {
				// This is a substring test, so any line containing the text counts, whatever its
				// position.
				if (s.contains("deviceid")) {
					String[] keyValues = s.split("&");
					map = new HashMap<String, String>();
					// a line with a malformed pair is skipped entirely
					boolean complete = true;
					for (String keyValue : keyValues) {
						String[] key_value = keyValue.split("=");
						if (key_value.length != 2) {
							complete = false;
							break;
						}
						map.put(key_value[0], key_value[1]);
					}
					if (complete) {
						list.add(map);
					}
				}
			}
		} catch (UnknownHostException e) {
			return null;
		} catch (SocketException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			// Closed also when no reply comes in time.
			if (ds != null) {
				ds.close();
			}
		}
		return list;
	}
}
