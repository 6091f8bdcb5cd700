/*
 * Reads and writes a camera's per-stream video settings over an already-open socket, using
 * plain-text HTTP-style requests. Each request is first sent with a placeholder permission. When
 * the first reply contains "401 Unauthorized", the text between the <Nonce> tags is joined with
 * the user name and password, passed to HMACSHA1.computePermition, and the request is sent again
 * with that result. The get methods turn the settings page into a key/value map and fill a
 * DeviceSetting; the set methods turn one into a form body of key=value& pairs and POST it to
 * /config/saveenv. All methods share one socket and its streams and none closes it, so calls made
 * from two threads at once would mix their replies.
 */
package com.solmera.liveCamera.protocol;

import com.solmera.liveCamera.entity.DeviceSetting;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingProtocal {

	/**
	 * Every request and reply goes through this socket. The no-argument constructor leaves it
	 * null, so any call then throws NullPointerException, which no method catches.
	 */
	private Socket socket = null;
	/**
	 * The user name and password appear only in the string hashed for the permission, never in a
	 * request itself.
	 */
	private String userName = null;
	private String password = null;

	public SettingProtocal() {

	}

	public SettingProtocal(Socket socket, String userName, String password) {
		this.socket = socket;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Fetches settings for stream 0_<mode>, mode 0 to 2. Returns null unless the first reply is a
	 * 401 challenge, and on IOException or a hang-up. A key missing from the reply makes parseInt
	 * throw NumberFormatException or equals throw NullPointerException, and neither is caught.
	 */
	public DeviceSetting getSetting(int mode) {

		DeviceSetting mDeviceSetting = null;
		// The first read uses this 2048-byte buffer, and readReply reuses it as its chunk buffer.
		byte b[] = new byte[2048];
		InputStream in = null;
		OutputStream out = null;
		PrintWriter p = null;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			p = new PrintWriter(out, true);
			in = socket.getInputStream();
			p.write("GET /rom/private/video.asp?permition=xxxxxx \r\n"
					+ "Connection: Remain\r\n\r\n");
			// A PrintWriter flushes by itself only on println, printf or format, not on write, so
			// without this flush the request could stay buffered and the read below would block.
			p.flush();
			// Only this one read is checked for the 401 status, so the status line must arrive
			// within its first 2048 bytes.
			int bytes = in.read(b);
			if (bytes == -1) {
				// The device hung up before replying.
				throw new EOFException();
			}
			String str = new String(b, 0, bytes);
			if (str.contains("401 Unauthorized")) {

				int startindex = str.indexOf("<Nonce>");
				// If "</Nonce>" is absent, endindex is -1 and substring throws
				// StringIndexOutOfBoundsException, which the IOException handler does not catch.
				int endindex = str.indexOf("</Nonce>");

				startindex += "<Nonce>".length();
				String nonce = str.substring(startindex, endindex);
				StringBuffer temp = new StringBuffer(nonce);
				// With nonce N, user U and password P, the hashed input is "N:U:P".
				temp.append(":").append(userName).append(":").append(password);
				String permition = HMACSHA1.computePermition(temp.toString());
				p.write("GET /rom/private/video.asp?permition=" + permition
						+ " \r\n" + "Connection: Remain\r\n\r\n");
				p.flush();
				// The reply is read to the end of its body, however the device splits it.
				String strResponse = readReply(in, b);

				mDeviceSetting = new DeviceSetting();
				mDeviceSetting.setConnectMode(mode);

				// Header lines are split out too, but a line with no '=' is dropped by the length
				// check below.
				String strs[] = strResponse.split("\r\n");

				Map<String, String> maps = new HashMap<String, String>();

				String REGEX = "<option (selected )?value=\\w*>\\w*";
				Pattern p0 = Pattern.compile(REGEX);

				for (String value : strs) {
					// The limit of 2 splits only at the first '=', so '=' signs inside option tags
					// stay in the value.
					String temp1[] = value.split("=", 2);
					if (temp1.length == 2) {
						Matcher m = p0.matcher(temp1[1]);
						if (m.find()) {
							// The find() in the if above has already consumed the first option, so
							// without reset the loop would start at the second one and could miss
							// a selected first option.
							m.reset();
							while (m.find()) {
								String temp2 = m.group();
								if (temp2.contains("selected")) {
									// Example: "<option selected value=QVGA>QVGA" splits after
									// "value=" into "QVGA>QVGA", and the part before '>' gives
									// "QVGA". A list with no selected option puts no entry, so a
									// later lookup of that key returns null.
									maps.put(temp1[0],
											temp2.split("value=")[1]
													.split(">")[0]);
									break;
								}
							}

						} else {
							// A value with no option tag, such as "15" or "checked", is stored as
							// it is.
							maps.put(temp1[0], temp1[1]);
						}
					}
				}

				// For a mode outside 0 to 2, the result carries only the connect mode.
				switch (mode) {
				case 0:
					mDeviceSetting.setResolution(maps.get("vsize0_0"));
					mDeviceSetting.setFrameRate(Integer.parseInt(maps
							.get("vfps0_0")));
					mDeviceSetting.setMaxBitRate(Integer.parseInt(maps
							.get("vbitrate0_0")));
					// Every mode reads audio from the aencenable0_0 key; only the other keys
					// follow the stream number.
					mDeviceSetting.setAudioEnable(maps.get("aencenable0_0")
							.equals("checked"));
					mDeviceSetting.setAutoNetwork(maps.get("autoadaptive0_0")
							.equals("checked"));

					break;

				case 1:
					mDeviceSetting.setResolution(maps.get("vsize0_1"));
					mDeviceSetting.setFrameRate(Integer.parseInt(maps
							.get("vfps0_1")));
					mDeviceSetting.setMaxBitRate(Integer.parseInt(maps
							.get("vbitrate0_1")));
					mDeviceSetting.setAudioEnable(maps.get("aencenable0_0")
							.equals("checked"));
					mDeviceSetting.setAutoNetwork(maps.get("autoadaptive0_1")
							.equals("checked"));

					break;
				case 2:
					mDeviceSetting.setResolution(maps.get("vsize0_2"));
					mDeviceSetting.setFrameRate(Integer.parseInt(maps
							.get("vfps0_2")));
					mDeviceSetting.setMaxBitRate(Integer.parseInt(maps
							.get("vbitrate0_2")));
					mDeviceSetting.setAudioEnable(maps.get("aencenable0_0")
							.equals("checked"));
					mDeviceSetting.setAutoNetwork(maps.get("autoadaptive0_2")
							.equals("checked"));
					break;
				default:
					break;

				}
			}

		} catch (IOException e) {

		}
		return mDeviceSetting;
	}

	public DeviceSetting getSubSetting(int mode) {

		DeviceSetting mDeviceSetting = null;
		byte b[] = new byte[2048];
		InputStream in = null;
		OutputStream out = null;
		PrintWriter p = null;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			p = new PrintWriter(out, true);
			in = socket.getInputStream();
			p.write("GET /rom/private/video.asp?permition=xxxxxx \r\n"
					+ "Connection: Remain\r\n\r\n");
			p.flush();
			int bytes = in.read(b);
			if (bytes == -1) {
				throw new EOFException();
			}
			String str = new String(b, 0, bytes);
			if (str.contains("401 Unauthorized")) {

				int startindex = str.indexOf("<Nonce>");
				int endindex = str.indexOf("</Nonce>");

				startindex += "<Nonce>".length();
				String nonce = str.substring(startindex, endindex);
				StringBuffer temp = new StringBuffer(nonce);
				temp.append(":").append(userName).append(":").append(password);
				String permition = HMACSHA1.computePermition(temp.toString());
				p.write("GET /rom/private/video.asp?permition=" + permition
						+ " \r\n" + "Connection: Remain\r\n\r\n");
				p.flush();
				String strResponse = readReply(in, b);
				// Unlike getSetting, a second 401 reply makes this method return null.
				if (strResponse.contains("401 Unauthorized")) {
					mDeviceSetting = null;
					return mDeviceSetting;
				}

				mDeviceSetting = new DeviceSetting();
				mDeviceSetting.setConnectMode(mode);

				// Any "value=CIF" option, selected or not, also contains "=CIF" and sets CIF here.
				if (strResponse.contains("=CIF"))
					mDeviceSetting.setResolutionForMobile("CIF");
				else
					mDeviceSetting.setResolutionForMobile("QVGA");

				int realMode = 1;

				// realMode becomes 2 only when stream 0_2 is shown as an option list; otherwise it
				// is 1.
				if (strResponse.contains("vsize0_2=<option")) {
					mDeviceSetting.setReallyConnectMode(2);
					realMode = 2;
				} else
					mDeviceSetting.setReallyConnectMode(1);

				String strs[] = strResponse.split("\r\n");

				Map<String, String> maps = new HashMap<String, String>();

				String REGEX = "<option (selected )?value=\\w*>\\w*";
				Pattern p0 = Pattern.compile(REGEX);

				for (String value : strs) {
					String temp1[] = value.split("=", 2);
					if (temp1.length == 2) {
						Matcher m = p0.matcher(temp1[1]);
						if (m.find()) {
							m.reset();
							while (m.find()) {
								String temp2 = m.group();
								if (temp2.contains("selected")) {
									maps.put(temp1[0],
											temp2.split("value=")[1]
													.split(">")[0]);
									break;
								}
							}

						} else {
							maps.put(temp1[0], temp1[1]);
						}
					}
				}

				mDeviceSetting.setConnectMode(mode);

				// Values come from the stream picked by realMode, not from mode; mode is only
				// recorded as the connect mode.
				switch (realMode) {
				case 0:
					mDeviceSetting.setResolution(maps.get("vsize0_0"));
					mDeviceSetting.setFrameRate(Integer.parseInt(maps
							.get("vfps0_0")));
					mDeviceSetting.setMaxBitRate(Integer.parseInt(maps
							.get("vbitrate0_0")));
					mDeviceSetting.setAudioEnable(maps.get("aencenable0_0")
							.equals("checked"));
					mDeviceSetting.setAutoNetwork(maps.get("autoadaptive0_0")
							.equals("checked"));

					break;

				case 1:
					mDeviceSetting.setResolution(maps.get("vsize0_1"));
					mDeviceSetting.setFrameRate(Integer.parseInt(maps
							.get("vfps0_1")));
					mDeviceSetting.setMaxBitRate(Integer.parseInt(maps
							.get("vbitrate0_1")));
					mDeviceSetting.setAudioEnable(maps.get("aencenable0_0")
							.equals("checked"));
					mDeviceSetting.setAutoNetwork(maps.get("autoadaptive0_1")
							.equals("checked"));

					break;
				case 2:
					mDeviceSetting.setResolution(maps.get("vsize0_2"));
					mDeviceSetting.setFrameRate(Integer.parseInt(maps
							.get("vfps0_2")));
					mDeviceSetting.setMaxBitRate(Integer.parseInt(maps
							.get("vbitrate0_2")));
					mDeviceSetting.setAudioEnable(maps.get("aencenable0_0")
							.equals("checked"));
					mDeviceSetting.setAutoNetwork(maps.get("autoadaptive0_2")
							.equals("checked"));
					break;
				default:
					break;

				}
			}

		} catch (IOException e) {

		}
		return mDeviceSetting;
	}

	public void setSetting(DeviceSetting mDeviceSetting) {

		StringBuffer strConfig = new StringBuffer();

		// The connect mode picks the key suffix 0_0, 0_1 or 0_2; for any other value the body
		// stays empty.
		switch (mDeviceSetting.getConnectMode()) {
		case 0:
			strConfig.append("vsize0_0=");
			strConfig.append(mDeviceSetting.getResolution());
			strConfig.append("&");
			strConfig.append("vfps0_0=");
			strConfig.append(mDeviceSetting.getFrameRate());
			strConfig.append("&");
			strConfig.append("vbitrate0_0=");
			strConfig.append(mDeviceSetting.getMaxBitRate());
			strConfig.append("&");
			// Each checkbox_flag names a box, and its "=on" pair follows only when the setting is
			// true, so a cleared box is sent as its flag alone.
			strConfig.append("checkbox_flag=aencenable0_0&");
			if (mDeviceSetting.isAudioEnable())
				strConfig.append("aencenable0_0=on&");
			strConfig.append("checkbox_flag=autoadaptive0_0&");
			if (mDeviceSetting.isAutoNetwork())
				strConfig.append("autoadaptive0_0=on&");

			break;

		case 1:
			strConfig.append("vsize0_1=");
			strConfig.append(mDeviceSetting.getResolution());
			strConfig.append("&");
			strConfig.append("vfps0_1=");
			strConfig.append(mDeviceSetting.getFrameRate());
			strConfig.append("&");
			strConfig.append("vbitrate0_1=");
			strConfig.append(mDeviceSetting.getMaxBitRate());
			strConfig.append("&");
			strConfig.append("checkbox_flag=aencenable0_0&");
			if (mDeviceSetting.isAudioEnable())
				strConfig.append("aencenable0_0=on&");
			strConfig.append("checkbox_flag=autoadaptive0_1&");
			if (mDeviceSetting.isAutoNetwork())
				strConfig.append("autoadaptive0_1=on&");
			break;
		case 2:
			strConfig.append("vsize0_2=");
			strConfig.append(mDeviceSetting.getResolution());
			strConfig.append("&");
			strConfig.append("vfps0_2=");
			strConfig.append(mDeviceSetting.getFrameRate());
			strConfig.append("&");
			strConfig.append("vbitrate0_2=");
			strConfig.append(mDeviceSetting.getMaxBitRate());
			strConfig.append("&");
			strConfig.append("checkbox_flag=aencenable0_0&");
			if (mDeviceSetting.isAudioEnable())
				strConfig.append("aencenable0_0=on&");
			strConfig.append("checkbox_flag=autoadaptive0_2&");
			if (mDeviceSetting.isAutoNetwork())
				strConfig.append("autoadaptive0_2=on&");

		// Case 2 runs into default, which only breaks, so it ends the same way as the other cases.
		default:
			break;

		}

		// Example for mode 0 with QVGA, 15 fps, 512, audio on and auto off:
		// "vsize0_0=QVGA&vfps0_0=15&vbitrate0_0=512&checkbox_flag=aencenable0_0&aencenable0_0=on&checkbox_flag=autoadaptive0_0&".
		String config = strConfig.toString();

		byte b[] = new byte[2048];
		InputStream in = null;
		OutputStream out = null;
		PrintWriter p = null;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			p = new PrintWriter(out, true);
			in = socket.getInputStream();
			// Content-length counts characters, which equals the byte count only when every
			// character is written as one byte by the writer's charset. For an unknown connect
			// mode, the POST is still sent with length 0.
			p.write("POST /config/saveenv?permition=xxxxxx \r\n"
					+ "Content-length: " + config.length()
					+ "\r\nConnection: Remain\r\n\r\n" + config);
			p.flush();
			int bytes = in.read(b);
			if (bytes == -1) {
				throw new EOFException();
			}
			String str = new String(b, 0, bytes);
			if (str.contains("401 Unauthorized")) {

				int startindex = str.indexOf("<Nonce>");
				int endindex = str.indexOf("</Nonce>");

				startindex += "<Nonce>".length();
				String nonce = str.substring(startindex, endindex);
				StringBuffer temp = new StringBuffer(nonce);
				temp.append(":").append(userName).append(":").append(password);
				String permition = HMACSHA1.computePermition(temp.toString());
				p.write("POST /config/saveenv?permition=" + permition + " \r\n"
						+ "Content-length: " + config.length()
						+ "\r\nConnection: Remain\r\n\r\n" + config);
				p.flush();
				// The reply is read once, and nothing is taken from it.
				bytes = in.read(b);
				if (bytes == -1) {
					throw new EOFException();
				}
			}

		} catch (IOException e) {

		}
	}

	public void setSubSetting(DeviceSetting mDeviceSetting) {
		StringBuffer strConfig = new StringBuffer();

		// Connect mode 0 raises the stream to at least 8 fps and bitrate 128, and connect mode 1
		// lowers it to at most 4 fps and 64. A really-connect mode of 1 targets stream 0_1, and
		// any other value targets 0_2.
		switch (mDeviceSetting.getConnectMode()) {
		case 0:
			if (mDeviceSetting.getReallyConnectMode() == 1) {
				// getResolution must not be null, or equalsIgnoreCase throws NullPointerException.
				// A resolution matching the mobile one in any letter case sends no vsize entry.
				if (!mDeviceSetting.getResolution().equalsIgnoreCase(
						mDeviceSetting.getResolutionForMobile())) {
					strConfig.append("vsize0_1=");
					strConfig.append(mDeviceSetting.getResolutionForMobile());
					strConfig.append("&");
				}

				// Example: 5 fps and bitrate 96 with matching resolutions give
				// "vfps0_1=8&vbitrate0_1=128&", and then the two checkbox flags are added.
				if (mDeviceSetting.getFrameRate() < 8) {
					strConfig.append("vfps0_1=");
					strConfig.append(8);
					strConfig.append("&");
				}
				if (mDeviceSetting.getMaxBitRate() < 128) {
					strConfig.append("vbitrate0_1=");
					strConfig.append(128);
					strConfig.append("&");
				}
				// The checkbox flags are added only when some value changed, and they carry no
				// "=on" pair.
				if (strConfig.length() > 0) {

					strConfig.append("checkbox_flag=aencenable0_0&");
					strConfig.append("checkbox_flag=autoadaptive0_1&");
				}
			} else {
				if (!mDeviceSetting.getResolution().equalsIgnoreCase(
						mDeviceSetting.getResolutionForMobile())) {
					strConfig.append("vsize0_2=");
					strConfig.append(mDeviceSetting.getResolutionForMobile());
					strConfig.append("&");
				}

				if (mDeviceSetting.getFrameRate() < 8) {
					strConfig.append("vfps0_2=");
					strConfig.append(8);
					strConfig.append("&");
				}
				if (mDeviceSetting.getMaxBitRate() < 128) {
					strConfig.append("vbitrate0_2=");
					strConfig.append(128);
					strConfig.append("&");
				}
				if (strConfig.length() > 0) {

					strConfig.append("checkbox_flag=aencenable0_0&");
					strConfig.append("checkbox_flag=autoadaptive0_2&");
				}
			}
			break;

		case 1:
			if (mDeviceSetting.getReallyConnectMode() == 1) {
				if (!mDeviceSetting.getResolution().equalsIgnoreCase(
						mDeviceSetting.getResolutionForMobile())) {
					strConfig.append("vsize0_1=");
					strConfig.append(mDeviceSetting.getResolutionForMobile());
					strConfig.append("&");
				}

				// Here the thresholds are caps: for example, 15 fps becomes "vfps0_1=4&", while 3
				// fps sends nothing for frame rate.
				if (mDeviceSetting.getFrameRate() > 4) {
					strConfig.append("vfps0_1=");
					strConfig.append(4);
					strConfig.append("&");
				}
				if (mDeviceSetting.getMaxBitRate() > 64) {
					strConfig.append("vbitrate0_1=");
					strConfig.append(64);
					strConfig.append("&");
				}
				if (strConfig.length() > 0) {

					strConfig.append("checkbox_flag=aencenable0_0&");
					strConfig.append("checkbox_flag=autoadaptive0_1&");
				}
			} else {
				if (!mDeviceSetting.getResolution().equalsIgnoreCase(
						mDeviceSetting.getResolutionForMobile())) {
					strConfig.append("vsize0_2=");
					strConfig.append(mDeviceSetting.getResolutionForMobile());
					strConfig.append("&");
				}

				if (mDeviceSetting.getFrameRate() > 4) {
					strConfig.append("vfps0_2=");
					strConfig.append(4);
					strConfig.append("&");
				}
				if (mDeviceSetting.getMaxBitRate() > 64) {
					strConfig.append("vbitrate0_2=");
					strConfig.append(64);
					strConfig.append("&");
				}
				if (strConfig.length() > 0) {

					strConfig.append("checkbox_flag=aencenable0_0&");
					strConfig.append("checkbox_flag=autoadaptive0_2&");
				}
			}
			break;

		// Other connect modes leave the body empty, so the length check below sends no request at
		// all.
		default:
			break;

		}
		// When nothing needs changing, no request is sent and the socket is not touched.
		if (strConfig.length() > 0) {
			String config = strConfig.toString();

			byte b[] = new byte[2048];
			InputStream in = null;
			OutputStream out = null;
			PrintWriter p = null;
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				p = new PrintWriter(out, true);
				in = socket.getInputStream();
				p.write("POST /config/saveenv?permition=xxxxxx \r\n"
						+ "Content-length: " + config.length()
						+ "\r\nConnection: Remain\r\n\r\n" + config);
				p.flush();
				int bytes = in.read(b);
				if (bytes == -1) {
					throw new EOFException();
				}
				String str = new String(b, 0, bytes);
				if (str.contains("401 Unauthorized")) {

					int startindex = str.indexOf("<Nonce>");
					int endindex = str.indexOf("</Nonce>");

					startindex += "<Nonce>".length();
					String nonce = str.substring(startindex, endindex);
					StringBuffer temp = new StringBuffer(nonce);
					temp.append(":").append(userName).append(":")
							.append(password);
					String permition = HMACSHA1.computePermition(temp
							.toString());
					p.write("POST /config/saveenv?permition=" + permition
							+ " \r\n" + "Content-length: " + config.length()
							+ "\r\nConnection: Remain\r\n\r\n" + config);
					p.flush();
					// As in setSetting, the reply is read once and not inspected.
					bytes = in.read(b);
					if (bytes == -1) {
						throw new EOFException();
					}
				}

			} catch (IOException e) {

			}
		}
	}

	/**
	 * Reads a reply to its end: the head up to the blank line, then as many body bytes as its
	 * Content-Length gives, whether the device sends it in one segment or in several.
	 */
	private static String readReply(InputStream in, byte[] b) throws IOException {
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		// At most nine digits keeps parseInt within int range, since 999,999,999 is below
		// 2,147,483,647.
		Pattern length = Pattern.compile("Content-Length: *([0-9]{1,9})", Pattern.CASE_INSENSITIVE);
		while (true) {
			int bytes = in.read(b);
			if (bytes == -1) {
				throw new EOFException();
			}
			reply.write(b, 0, bytes);
			// ISO-8859-1 maps each byte to exactly one character, so the string indices below
			// equal byte offsets in the buffer.
			String str = reply.toString("ISO-8859-1");
			int end = str.indexOf("\r\n\r\n");
			if (end >= 0) {
				Matcher m = length.matcher(str.substring(0, end));
				// Example: head ending at index 100 with Content-Length 500 needs 100 + 4 + 500 =
				// 604 bytes. Without a Content-Length header, the reply returns as soon as the
				// blank line arrives. Each pass decodes the whole reply again, and a hang-up first
				// throws EOFException.
				if (reply.size() >= end + 4 + (m.find() ? Integer.parseInt(m.group(1)) : 0)) {
					// The final string is decoded with the platform default charset, the same way
					// the methods decode their first reads.
					return new String(reply.toByteArray());
				}
			}
		}
	}
}
