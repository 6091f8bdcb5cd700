/*
 * Sends a control command body on a connected socket as an HTTP/1.1 POST to the private control
 * path. A 401 reply gets the same nonce challenge as the other protocol classes: it signs
 * "nonce:user:password" and resends the whole request, body included.
 */
package com.solmera.liveCamera.protocol;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

public class ControlProtocal {

	private Socket socket = null;
	private String userName = null;
	private String password = null;
	
	public ControlProtocal () {
		
	}
	
	public ControlProtocal (Socket socket, String userName, String password){
			
		this.socket = socket;
		this.userName = userName;
		this.password = password;
	}
	
	/**
	 * Sends the control command; the device's answer is not evaluated, so the result is always false.
	 */
	public boolean pushControl (String param) {
		
		InputStream in = null;
		OutputStream out = null;
		byte[] b = new byte[2048];
		PrintWriter pw = null;
		
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			pw = new PrintWriter(out, true);
		} catch (IOException e1) {
			// Failing to get the streams gives the same false as a completed exchange.
			return false;
		}
		
		try {
			in = socket.getInputStream();
			// param must be non-null. Content-length is param.length(), a character count, which
			// equals the bytes PrintWriter writes in the platform default charset only when each
			// character encodes to one byte.
			pw.write("POST /rom/private/control?permition=xxxxxx HTTP/1.1\r\n"
					+ "Content-length: " + param.length() +"\r\n"
					+ "Connection: Remain\r\n\r\n"
					+ param + "\r\n");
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
				// Adding 7 skips the "<Nonce>" tag itself, so the substring is only the nonce text
				// between the tags.
				start += 7;
				String s = str.substring(start, end);
				StringBuffer sb = new StringBuffer(s);
				sb.append(":").append(userName).append(":")
						.append(password);
				String permition = HMACSHA1.computePermition(sb
						.toString());
				// The retry repeats the same headers and body, with the computed permission in
				// place of the placeholder.
				pw.write("POST /rom/private/control?permition=" + permition + " HTTP/1.1\r\n"
						+ "Content-length: " + param.length() +"\r\n"
						+ "Connection: Remain\r\n\r\n"
						+ param + "\r\n");
				pw.flush();
				bytes = in.read(b);
				if (bytes == -1) {
					throw new EOFException();
				}
				str = new String(b, 0, bytes);
			}
			
			return false;
		} catch (IOException e) {
			return false;
		}
	}
}
