/*
 * Opens the device's alarm stream on a connected socket. It sends a GET for the raw alarm path,
 * answers a 401 challenge by signing "nonce:user:password" and resending, and hands back the
 * socket's input stream so the caller can read what follows. Only the three-argument constructor
 * sets the socket that getLog dereferences.
 */
package com.solmera.liveCamera.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * <p>功能:与设备日志招待抓去协议</p>
 */
public class LogProtocal {
	
	private Socket socket = null;
	private String userName = null;
	private String password = null;
	
	public LogProtocal () {
		
	}
	
	public LogProtocal (Socket socket, String userName, String password){
			
		this.socket = socket;
		this.userName = userName;
		this.password = password;
	}
	
	/**
	 * 获取日志输入流接口
	 */
	public InputStream getLog () {
		
		InputStream in = null;
		// Everything one read takes in, headers and any data after them, is consumed here, and the
		// caller continues from the next byte.
		byte[] b = new byte[2048];
		PrintWriter pw = null;
		
		try {
			in = socket.getInputStream();
			pw = new PrintWriter(socket.getOutputStream(), true);
		} catch (IOException e1) {
			// If getInputStream succeeded but getOutputStream threw, the non-null input stream is
			// returned. If getInputStream failed, null is returned.
			return in;
		}
		
		try {
			in = socket.getInputStream();
			pw.write("GET /raw/alarm?permition=xxxxxx \r\n"
					+ "Connection: Remain\r\n\r\n");
			pw.flush();
			
			int bytes = in.read(b);
			if (bytes == -1) {
				// The device hung up before replying.
				throw new EOFException();
			}
			String str = new String(b, 0, bytes);
			if (str.contains("401 Unauthorized")) {
				int start = str.indexOf("<Nonce>");
				int end = str.indexOf("</Nonce>");
				// The 7 skips the "<Nonce>" tag, and the nonce runs up to "</Nonce>".
				start += 7;
				String s = str.substring(start, end);
				StringBuffer sb = new StringBuffer(s);
				sb.append(":").append(userName).append(":")
						.append(password);
				String permition = HMACSHA1.computePermition(sb
						.toString());
				pw.write("GET /raw/alarm?permition=" + permition
						+ " \r\nConnection: Remain\r\n\r\n");
				pw.flush();
				bytes = in.read(b);
				if (bytes == -1) {
					throw new EOFException();
				}
				str = new String(b, 0, bytes);
			}
			
			// Only a 500 reply yields null. A 200 reply, any other reply, and an IOException all
			// return the input stream.
			if (str.contains("200 OK")) {
				return in;
			} else if (str.contains("500 Internal Server Error")) {
				return null;
			} else {
				return in;
			}
		} catch (IOException e) {
			return in;
		}
	}
}
