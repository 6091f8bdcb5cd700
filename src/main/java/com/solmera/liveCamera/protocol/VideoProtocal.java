package com.solmera.liveCamera.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Opens a raw stream on a kept-open socket, answering a 401 nonce challenge the same way
 * SettingProtocal does.
 */
public class VideoProtocal {
	
	private Socket socket = null;
	private String userName = null;
	private String password = null;

	public VideoProtocal() {

	}

	public VideoProtocal(Socket socket, String userName, String password) {
		this.socket = socket;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Requests /raw/av0_<connectMode> and returns the socket's input stream once the reply
	 * contains "200 OK", else null, including on IOException and a hang-up before the reply.
	 * Bytes that came in the same 2048-byte read as the reply are already consumed.
	 */
	public InputStream getVideoStream(int connectMode) {

		InputStream in = null;
		byte b[] = new byte[2048];
		OutputStream out = null;
		PrintWriter p = null;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			p = new PrintWriter(out, true);
			in = socket.getInputStream();
			p.write("GET /raw/av0_" + connectMode + "?permition=xxxxxx HTTP/1.1\r\n"
					+ "Connection: Remain\r\n\r\n");
			p.flush();
			int bytes = in.read(b);
			if (bytes == -1) {
				// The peer hung up before replying.
				throw new EOFException();
			}
			String str = new String(b, 0, bytes);
			if (str.contains("401 Unauthorized")) {

				// Without both Nonce tags, substring throws an unchecked exception that is not
				// caught here.
				int startindex = str.indexOf("<Nonce>");
				int endindex = str.indexOf("</Nonce>");

				startindex += "<Nonce>".length();
				String nonce = str.substring(startindex, endindex);
				StringBuffer temp = new StringBuffer(nonce);
				temp.append(":").append(userName).append(":").append(password);
				String permition = HMACSHA1.computePermition(temp.toString());
				p.write("GET /raw/av0_" + connectMode + "?permition="
						+ permition + " HTTP/1.1\r\n" + "Connection: Remain\r\n\r\n");
				p.flush();
				bytes = in.read(b);
				if (bytes == -1) {
					throw new EOFException();
				}
				str = new String(b, 0, bytes);
			}
			if (!str.contains("200 OK"))
				in = null;
		} catch (IOException e) {
			in = null;
		}
		return in;
	}

}
