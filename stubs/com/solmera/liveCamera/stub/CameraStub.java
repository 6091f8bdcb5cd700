package com.solmera.liveCamera.stub;

import com.solmera.liveCamera.core.AdpcmCodec;
import com.solmera.liveCamera.core.IMAHandle;
import com.solmera.liveCamera.protocol.HMACSHA1;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stand-in for a network camera, for tests and tries; no real device. One TCP server on
 * 127.0.0.1, a thread per connection, requests kept coming on one connection. Each request with a
 * wrong permition gets a 401 carrying a fresh nonce, and must come again with
 * HMACSHA1.computePermition("nonce:user:password"). It then serves the stream settings
 * (video.asp, saveenv), pan/tilt and reset (control), the streams /raw/av0_N (the clip's NAL units
 * as packets 0x80, or 0x81 for non-IDR slices, and an ADPCM tone as 0xAA), alarms (0xF1, each in
 * two segments) and talk.
 * A packet is a 32-byte header (AA 55 A5 5A, payload length little-endian in bytes 8 to 11, type
 * in byte 20) and its payload.
 */
public class CameraStub {

	/** Offered for every stream, as the app's resolution array has them. */
	private static final String[] SIZES = { "QVGA", "CIF", "VGA", "D1", "720P" };
	private static final long RESTART_MS = 2000;
	private static Boolean codecLoaded;

	private final String user;
	private final String password;
	private final int streams;
	private final List<byte[]> nals = new ArrayList<byte[]>();
	/** What video.asp shows: vsize0_N, vfps0_N, vbitrate0_N, autoadaptive0_N and aencenable0_0. */
	private final Map<String, String> env = new ConcurrentHashMap<String, String>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	/** Open /raw/av0_N and /raw/alarm connections and their alarm packets to send. */
	private final Map<OutputStream, BlockingQueue<byte[]>> outs = new ConcurrentHashMap<OutputStream, BlockingQueue<byte[]>>();
	private final AtomicInteger talkFrames = new AtomicInteger();
	private final SecureRandom random = new SecureRandom();
	private volatile int port;
	private volatile int pan, tilt;
	private volatile boolean stalled, stopped;
	private volatile ServerSocket server;
	private volatile Thread acceptor;
	private int alarms;

	/** clip: H.264 Annex B with 00 00 00 01 start codes; streams: 2 (0_0, 0_1) or 3 (and 0_2). */
	public CameraStub(int port, String user, String password, byte[] clip, int streams) {
		this.port = port;
		this.user = user;
		this.password = password;
		this.streams = streams;
		// each NAL unit keeps its own start code
		int start = -1;
		for (int i = 0; i <= clip.length; i++) {
			if (i == clip.length || i + 3 < clip.length && clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1) {
				if (start >= 0 && i - start > 4) {
					nals.add(Arrays.copyOfRange(clip, start, i));
				}
				start = i;
			}
		}
		if (nals.isEmpty()) {
			throw new IllegalArgumentException("no NAL unit after a 00 00 00 01 start code in the clip");
		}
		String[][] defaults = { { "720P", "25", "1024" }, { "CIF", "10", "256" }, { "QVGA", "5", "128" } };
		for (int i = 0; i < streams; i++) {
			env.put("vsize0_" + i, defaults[i][0]);
			env.put("vfps0_" + i, defaults[i][1]);
			env.put("vbitrate0_" + i, defaults[i][2]);
			env.put("autoadaptive0_" + i, "checked");
		}
		env.put("aencenable0_0", "checked");
	}

	public void start() throws IOException {
		stopped = false;
		open();
		log("listening on 127.0.0.1:" + port + ", user " + user + ", " + nals.size() + " NAL units in the clip");
	}

	public void stop() {
		stopped = true;
		close();
		log("stopped");
	}

	public int getPort() {
		return port;
	}

	public int getPan() {
		return pan;
	}

	public int getTilt() {
		return tilt;
	}

	/** Audio frames that came over /raw/talk, on all connections. */
	public int getTalkFrames() {
		return talkFrames.get();
	}

	/** While on, nothing more is sent on any stream nor answered, as when the camera loses its network. */
	public void stall(boolean on) {
		stalled = on;
		log(on ? "stalled: nothing sent or answered" : "resumed");
	}

	/** Queues a 0xF1 packet on each open stream, payload: alarm number (LE), 4-letter type. Returns how many. */
	public synchronized int alarm(String type) {
		byte[] payload = new byte[8];
		int no = ++alarms;
		for (int i = 0; i < 4; i++) {
			payload[i] = (byte) (no >> (8 * i));
		}
		System.arraycopy((type + "    ").getBytes(StandardCharsets.US_ASCII), 0, payload, 4, 4);
		int sent = 0;
		for (BlockingQueue<byte[]> q : outs.values()) {
			if (!stalled) {
				q.add(packet(0xF1, payload, 8));
				sent++;
			}
		}
		log("alarm " + new String(payload, 4, 4, StandardCharsets.US_ASCII) + " #" + no + " sent on " + sent + " stream(s)" + (stalled ? ", stalled" : ""));
		return sent;
	}

	private void open() throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		port = ss.getLocalPort();
		server = ss;
		acceptor = thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					sockets.add(s);
					thread(() -> serve(s));
				}
			} catch (IOException e) {
				// closed by stop or reset
			}
		});
	}

	private void close() {
		try {
			server.close();
			// the listening socket is freed only once the accepting thread has left accept()
			acceptor.join(2000);
		} catch (IOException | InterruptedException e) {
		}
		for (Socket s : sockets) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
		sockets.clear();
		outs.clear();
	}

	/** Reads requests off one connection until it ends or turns into a stream. */
	private void serve(Socket s) {
		String nonce = null;
		try {
			s.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			for (String line; (line = readLine(in)) != null; ) {
				if (line.isEmpty()) {
					continue;	// ControlProtocal puts \r\n after its body
				}
				while (stalled) {
					sleep(20);	// no network: no answer either
				}
				int length = 0;
				for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
					if (h.regionMatches(true, 0, "Content-length:", 0, 15)) {
						length = Integer.parseInt(h.substring(15).trim());
					}
				}
				byte[] body = new byte[length];
				new DataInputStream(in).readFully(body);
				// "GET /raw/av0_1?permition=... HTTP/1.1", the version sometimes left out
				String[] words = line.trim().split(" ");
				String[] target = (words.length > 1 ? words[1] : "").split("\\?permition=", 2);
				String request = words[0] + " " + target[0];
				if (nonce == null || target.length < 2 || !target[1].equals(HMACSHA1.computePermition(nonce + ":" + user + ":" + password))) {
					byte[] b = new byte[8];
					random.nextBytes(b);
					nonce = HMACSHA1.byte2HexStr(b);
					String tag = "<Nonce>" + nonce + "</Nonce>";
					write(out, head("401 Unauthorized", tag.length()) + tag);
					log(request + ": 401, nonce " + nonce);
					continue;
				}
				nonce = null;	// a nonce answers one request
				log(request);
				if (!handle(request, new String(body, StandardCharsets.ISO_8859_1), s, in, out)) {
					break;
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
			sockets.remove(s);
		}
	}

	/** Answers one authorized request; false when the connection is done with. */
	private boolean handle(String request, String body, Socket s, InputStream in, OutputStream out) throws IOException {
		BlockingQueue<byte[]> alarms = new LinkedBlockingQueue<byte[]>();
		switch (request) {
		case "GET /rom/private/video.asp":
			// header and page in one segment
			String page = page();
			write(out, head("200 OK", page.length()) + page);
			return true;
		case "POST /config/saveenv":
			save(body);
			write(out, head("200 OK", 0));
			return true;
		case "POST /rom/private/control":
			write(out, head("200 OK", 0));
			return control(body);
		case "GET /raw/alarm":
			outs.put(out, alarms);
			try {
				write(out, head("200 OK", 0));
				s.setSoTimeout(100);
				// alarm packets only, until the client hangs up or reset clears outs
				while (outs.containsKey(out)) {
					for (byte[] p; (p = alarms.poll()) != null; ) {
						split(out, p);
					}
					try {
						if (in.read() < 0) {
							break;
						}
					} catch (SocketTimeoutException e) {
					}
				}
			} finally {
				outs.remove(out);
			}
			return false;
		case "POST /raw/talk":
			write(out, head("200 OK", 0));
			talk(in);
			return false;
		}
		int n = request.matches("GET /raw/av0_[0-9]") ? request.charAt(13) - '0' : -1;
		if (n < 0 || n >= streams) {
			write(out, head("404 Not Found", 0));
			return true;
		}
		outs.put(out, alarms);
		try {
			write(out, head("200 OK", 0));
			stream(out, n, alarms);
		} finally {
			outs.remove(out);
			log("av0_" + n + " closed");
		}
		return false;
	}

	private static String head(String status, int length) {
		return "HTTP/1.1 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + length + "\r\nConnection: Remain\r\n\r\n";
	}

	private String page() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < streams; i++) {
			String s = "0_" + i;
			b.append("vsize").append(s).append('=');
			for (String size : SIZES) {
				b.append("<option ").append(size.equals(env.get("vsize" + s)) ? "selected " : "").append("value=").append(size).append('>').append(size);
			}
			b.append("\r\nvfps").append(s).append('=').append(env.get("vfps" + s));
			b.append("\r\nvbitrate").append(s).append('=').append(env.get("vbitrate" + s));
			b.append("\r\nautoadaptive").append(s).append('=').append(env.get("autoadaptive" + s)).append("\r\n");
		}
		return b.append("aencenable0_0=").append(env.get("aencenable0_0")).append("\r\n").toString();
	}

	/** Applies a saveenv form: checkbox_flag=X with no X=on turns box X off. */
	private void save(String body) {
		List<String> pairs = Arrays.asList(body.split("&"));
		StringBuilder done = new StringBuilder("saveenv:");
		for (String pair : pairs) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) {
				continue;
			}
			String key = kv[0], value = kv[1];
			if (key.equals("checkbox_flag")) {
				key = value;
				value = pairs.contains(key + "=on") ? "checked" : "";
			} else if (value.equals("on")) {
				if (pairs.contains("checkbox_flag=" + key)) {
					continue;	// done with its flag
				}
				value = "checked";
			}
			boolean ok = env.containsKey(key) && (key.startsWith("vsize") ? Arrays.asList(SIZES).contains(value)
					: key.startsWith("vfps") || key.startsWith("vbitrate") ? value.matches("[1-9][0-9]{0,3}")
							&& (key.startsWith("vbitrate") || Integer.parseInt(value) <= 30)
					: value.equals("checked") || value.isEmpty());
			if (ok) {
				env.put(key, value);
			}
			done.append(' ').append(key).append('=').append(value).append(ok ? "" : " (ignored)");
		}
		log(done.toString());
	}

	/** vmove0=N tilts, hmove0=N pans, reset restarts; false after a reset. */
	private boolean control(String body) {
		for (String pair : body.trim().split("&")) {
			String[] kv = pair.split("=", 2);
			try {
				if (kv[0].equals("vmove0")) {
					tilt += Integer.parseInt(kv[1]);
				} else if (kv[0].equals("hmove0")) {
					pan += Integer.parseInt(kv[1]);
				} else if (kv[0].equals("reset")) {
					log("reset: restarting, back in " + RESTART_MS + " ms");
					close();
					sleep(RESTART_MS);
					if (!stopped) {
						try {
							open();
							log("back after reset");
						} catch (IOException e) {
							log("cannot listen again: " + e);
						}
					}
					return false;
				} else {
					log("unknown control " + pair);
					continue;
				}
				log("position pan " + pan + ", tilt " + tilt);
			} catch (RuntimeException e) {
				log("bad control " + pair);
			}
		}
		return true;
	}

	/** The clip's NAL units, a picture a frame at the stream's rate, a 1 kHz tone every 40 ms, and alarms. */
	private void stream(OutputStream out, int n, BlockingQueue<byte[]> alarms) throws IOException {
		IMAHandle handle = new IMAHandle();
		short[] pcm = new short[320];
		byte[] adpcm = new byte[164];
		long sample = 0;
		int next = 0;
		// a moment first, so the first packets do not come in VideoProtocal's read of the reply
		long video = System.currentTimeMillis() + 100, audio = video;
		while (!stopped && outs.containsKey(out)) {	// reset clears outs
			long now = System.currentTimeMillis();
			byte[] alarm = null;
			try {
				alarm = alarms.poll(Math.max(Math.min(video, audio) - now, 0), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (alarm != null) {
				split(out, alarm);
			} else if (Math.min(video, audio) > System.currentTimeMillis()) {
				continue;
			} else if (stalled) {
				video = audio = System.currentTimeMillis() + 40;
			} else if (audio <= video) {
				audio += 40;
				if ("checked".equals(env.get("aencenable0_0")) && codec()) {
					for (int i = 0; i < 320; i++, sample++) {
						pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * sample / 8000.0));
					}
					out.write(packet(0xAA, adpcm, AdpcmCodec.encode(handle, pcm, adpcm, 640)));
				}
			} else {
				// NAL units up to and including the next slice
				for (int k = 0; k < nals.size(); k++) {
					byte[] nal = nals.get(next);
					next = (next + 1) % nals.size();
					int type = nal[4] & 0x1F;
					out.write(packet(type == 1 ? 0x81 : 0x80, nal, nal.length));
					if (type >= 1 && type <= 5) {
						break;
					}
				}
				video += 1000 / Integer.parseInt(env.get("vfps0_" + n));
			}
		}
	}

	/** Reads the client's audio packets until it hangs up, printing the count and level each second. */
	private void talk(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] head = new byte[32];
		short[] pcm = new short[640];
		int frames = 0, samples = 0;
		double sum = 0;
		try {
			while (true) {
				din.readFully(head);
				int length = (head[8] & 0xFF) | (head[9] & 0xFF) << 8 | (head[10] & 0xFF) << 16 | (head[11] & 0xFF) << 24;
				if (head[0] != (byte) 0xAA || head[1] != 0x55 || head[2] != (byte) 0xA5 || head[3] != 0x5A || length < 0 || length > 65536) {
					log("talk: bad packet header");
					return;
				}
				byte[] data = new byte[length];
				din.readFully(data);
				if (head[20] != (byte) 0xAA) {
					continue;
				}
				frames++;
				talkFrames.incrementAndGet();
				int k = codec() ? AdpcmCodec.decode(data, pcm, length) : 0;
				for (int i = 0; i < k; i++) {
					sum += pcm[i] * pcm[i];
				}
				samples += Math.max(k, 0);
				if (frames % 25 == 0) {
					log("talk: " + frames + " frames, level " + (samples > 0 ? String.format("%.1f dBFS", 10 * Math.log10(sum / samples / (32768.0 * 32768))) : "unknown"));
					sum = samples = 0;
				}
			}
		} catch (EOFException e) {
			log("talk ended after " + frames + " frames");
		}
	}

	private static byte[] packet(int type, byte[] data, int length) {
		byte[] p = new byte[32 + length];
		p[0] = (byte) 0xAA;
		p[1] = 0x55;
		p[2] = (byte) 0xA5;
		p[3] = 0x5A;
		for (int i = 0; i < 4; i++) {
			p[8 + i] = (byte) (length >> (8 * i));
		}
		p[20] = (byte) type;
		System.arraycopy(data, 0, p, 32, length);
		return p;
	}

	/** A packet in two segments, the second after a moment, its payload cut after 2 bytes. */
	private static void split(OutputStream out, byte[] p) throws IOException {
		out.write(p, 0, 34);
		out.flush();
		sleep(50);
		out.write(p, 34, p.length - 34);
	}

	private static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A line without its \r\n, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				return b.length() > 0 ? b.toString() : null;
			}
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}

	/** Whether the native AdpcmCodec loads; without it the streams carry no audio. */
	private static synchronized boolean codec() {
		if (codecLoaded == null) {
			try {
				AdpcmCodec.decode(new byte[4], new short[0], 4);
				codecLoaded = true;
			} catch (LinkageError e) {
				System.out.println("camera: no native AdpcmCodec (" + e.getMessage() + "), no audio");
				codecLoaded = false;
			}
		}
		return codecLoaded;
	}

	private static Thread thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void log(String s) {
		System.out.println("camera " + port + ": " + s);
	}

	public static void main(String[] args) throws Exception {
		int port = 0, every = 0, streams = 2;
		String user = "admin", password = "", clip = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[i + 1]); break;
			case "--user": user = args[i + 1]; break;
			case "--password": password = args[i + 1]; break;
			case "--clip": clip = args[i + 1]; break;
			case "--alarm-every": every = Integer.parseInt(args[i + 1]); break;
			case "--streams": streams = Integer.parseInt(args[i + 1]); break;
			default: clip = null; i = args.length;
			}
		}
		if (clip == null || args.length % 2 != 0 || streams < 2 || streams > 3) {
			System.err.println("usage: CameraStub --port P --user U --password W --clip clip.h264 [--alarm-every N] [--streams 2|3]");
			System.exit(2);
		}
		final CameraStub camera = new CameraStub(port, user, password, Files.readAllBytes(Paths.get(clip)), streams);
		camera.start();
		if (every > 0) {
			final long millis = every * 1000L;
			thread(() -> {
				while (true) {
					sleep(millis);
					camera.alarm("MDAL");
				}
			});
		}
		System.out.println("commands: alarm [TYPE], stall, resume, quit");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null; ) {
			String[] w = line.trim().split("\\s+");
			switch (w[0]) {
			case "alarm": camera.alarm(w.length > 1 ? w[1] : "MDAL"); break;
			case "stall": camera.stall(true); break;
			case "resume": camera.stall(false); break;
			case "quit": camera.stop(); return;
			case "": break;
			default: System.out.println("commands: alarm [TYPE], stall, resume, quit");
			}
		}
		Thread.sleep(Long.MAX_VALUE);	// no console: run until killed
	}
}
