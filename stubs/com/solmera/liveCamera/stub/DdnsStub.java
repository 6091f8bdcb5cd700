package com.solmera.liveCamera.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A stand-in for a DDNS server, for tests and tries; no real service. Answers DDNSProtocal's
 * "GET /deviceinfo DDNS/1.0" datagrams on 127.0.0.1. For the right user and password, deviceid
 * "batchN" gets page N of the cameras it knows (PAGE a page) and a camera's own deviceid gets that
 * camera, each as "deviceid=..&devicename=..&internetip=..&tcp_port=8080;" (the app drops the last
 * character of tcp_port). A page past the last, an unknown deviceid or a wrong password gets a
 * reply without "200 OK".
 */
public class DdnsStub {

	private static final int PAGE = 10;

	private final String user;
	private final String password;
	/** deviceid, name, address, port */
	private final List<String[]> cameras = new CopyOnWriteArrayList<String[]>();
	private final DatagramSocket socket;

	public DdnsStub(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Adds a camera, or moves the one with this deviceid. */
	public void setCamera(String deviceid, String name, String address, int port) {
		for (String[] c : cameras) {
			if (c[0].equals(deviceid)) {
				cameras.remove(c);
			}
		}
		cameras.add(new String[] { deviceid, name, address, String.valueOf(port) });
		log("camera " + deviceid + " \"" + name + "\" at " + address + ":" + port);
	}

	public void start() {
		Thread t = new Thread(() -> {
			byte[] b = new byte[2048];
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					socket.receive(p);
					byte[] reply = answer(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop
			}
		});
		t.setDaemon(true);
		t.start();
		log("listening on 127.0.0.1:" + getPort() + ", user " + user + ", " + cameras.size() + " camera(s)");
	}

	public void stop() {
		socket.close();
	}

	private String answer(String request) {
		String seq = "0";
		Map<String, String> q = new HashMap<String, String>();
		String[] parts = request.split("\r\n\r\n", 2);
		for (String line : parts[0].split("\r\n")) {
			if (line.startsWith("Seq:")) {
				seq = line.substring(4).trim();
			}
		}
		for (String pair : (parts.length > 1 ? parts[1] : "").split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String id = String.valueOf(q.get("deviceid"));
		List<String[]> found = new ArrayList<String[]>();
		String status = "200 OK";
		if (!parts[0].startsWith("GET /deviceinfo ")) {
			status = "400 Bad Request";
		} else if (!user.equals(q.get("user")) || !password.equals(q.get("password"))) {
			status = "401 Unauthorized";
		} else if (id.matches("batch[1-9][0-9]{0,5}")) {
			int from = (Integer.parseInt(id.substring(5)) - 1) * PAGE;
			if (from > 0 && from >= cameras.size()) {
				status = "404 Not Found";
			}
			for (int i = from; i < Math.min(from + PAGE, cameras.size()); i++) {
				found.add(cameras.get(i));
			}
		} else {
			for (String[] c : cameras) {
				if (c[0].equals(id)) {
					found.add(c);
				}
			}
			if (found.isEmpty()) {
				status = "404 Not Found";
			}
		}
		StringBuilder body = new StringBuilder();
		for (String[] c : found) {
			body.append(String.format("deviceid=%s&devicename=%s&internetip=%s&tcp_port=%s;\r\n", (Object[]) c));
		}
		log(q.get("user") + " (client " + q.get("clientid") + ") asks for " + id + ": " + status + ", " + found.size() + " camera(s)");
		return "DDNS/1.0 " + status + "\r\nSeq: " + seq + "\r\nContent-length: " + body.toString().getBytes(StandardCharsets.UTF_8).length
				+ "\r\n\r\n" + body;
	}

	private void log(String s) {
		System.out.println("ddns " + getPort() + ": " + s);
	}

	public static void main(String[] args) throws Exception {
		int port = 0;
		String user = "admin", password = "";
		List<String[]> cameras = new ArrayList<String[]>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--user": user = args[i + 1]; break;
			case "--password": password = args[i + 1]; break;
			case "--camera": cameras.add(args[i + 1].split(",")); break;
			default: port = -1;
			}
		}
		for (String[] c : cameras) {
			if (c.length != 4 || !c[3].matches("[0-9]+")) {
				port = -1;
			}
		}
		if (port < 0 || args.length % 2 != 0) {
			System.err.println("usage: DdnsStub --port P --user U --password W [--camera deviceid,name,address,port]...");
			System.exit(2);
		}
		DdnsStub ddns = new DdnsStub(port, user, password);
		for (String[] c : cameras) {
			ddns.setCamera(c[0], c[1], c[2], Integer.parseInt(c[3]));
		}
		ddns.start();
		Thread.sleep(Long.MAX_VALUE);	// until killed
	}
}
