/*
 * Runs DataHandler on its own thread over hand-built camera packets and checks how it passes video
 * on and reports other packets. The test thread takes the video consumer's part, draining
 * videoBuffer under its monitor as Player.Video does, while a Handler subclass records what
 * DataHandler sends. A second test checks that interrupting a handler that waits for data ends its
 * thread.
 */
package com.solmera.liveCamera.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DataHandlerTest {

	/**
	 * Only length bytes 8 and 9 are set, so a payload must stay under 65536 bytes; 12000 is
	 * 0x2EE0, written as E0 2E.
	 */
	private static byte[] packet(int type, byte[] payload) {
		ByteBuffer packet = ByteBuffer.allocate(32 + payload.length);
		packet.put(new byte[] { (byte) 0xAA, 0x55, (byte) 0xA5, 0x5A });
		packet.put(8, (byte) payload.length).put(9, (byte) (payload.length >> 8)).put(20, (byte) type);
		packet.position(32);
		return packet.put(payload).array();
	}

	/** Starts the handler's thread and returns it once it waits, on a buffer or for room. */
	private static Thread waiting(DataHandler dataHandler) throws InterruptedException {
		// Polls the thread state every 10 ms for up to 10 s, and returns the thread even if it
		// never reached WAITING, leaving that to the later asserts.
		Thread thread = new Thread(dataHandler);
		thread.setDaemon(true);
		thread.start();
		long deadline = System.currentTimeMillis() + 10000;
		while (thread.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		return thread;
	}

	@Test
	public void lastPieceOfAVideoPacketThatOverflowsIsPutBeforeTheNextPacket() throws Exception {
		// 12000 bytes: five 2048-byte pieces fill the player's 10240-byte videoBuffer, the last
		// 1760 overflow it.
		byte[] video = new byte[12000];
		for (int i = 0; i < video.length; i++) {
			video[i] = (byte) (i * 7 + i / 256);
		}
		ByteBuffer buffer = ByteBuffer.allocate(16384);
		// The video packet is followed by a 0xF1 packet whose payload is four zero bytes and then
		// MDAL.
		buffer.put(packet(0x80, video)).put(packet(0xF1, "\0\0\0\0MDAL".getBytes("US-ASCII")));
		ByteBuffer videoBuffer = ByteBuffer.wrap(new byte[10240]);
		final List<String> messages = new CopyOnWriteArrayList<String>();
		final AtomicInteger count = new AtomicInteger();
		// Every send and post goes through sendMessageAtTime, so this override counts each message
		// without queueing it and records only the first.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				if (count.incrementAndGet() == 1) {
					messages.add(msg.what + " " + msg.getData().getString("type"));
				}
				return true;
			}
		};
		DataHandler dataHandler = new DataHandler(buffer, videoBuffer, ByteBuffer.wrap(new byte[1024]), handler);
		// The deadline is set before waiting(), so the startup and the drain share one 10 s limit.
		long deadline = System.currentTimeMillis() + 10000;
		waiting(dataHandler);

		// drained as Player.Video does, once the handler waits on the full videoBuffer
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] sockBuf = new byte[2048];
		while (out.size() < video.length && System.currentTimeMillis() < deadline) {
			// Flips to read, takes a 2048-byte piece, or on underflow whatever remains, compacts
			// back to write mode, and calls notifyAll to wake a handler that waits for room.
			synchronized (videoBuffer) {
				videoBuffer.flip();
				try {
					videoBuffer.get(sockBuf);
					out.write(sockBuf, 0, 2048);
				} catch (BufferUnderflowException e) {
					int bytesRead = videoBuffer.remaining();
					videoBuffer.get(sockBuf, 0, bytesRead);
					out.write(sockBuf, 0, bytesRead);
				}
				videoBuffer.compact();
				videoBuffer.notifyAll();
			}
			Thread.sleep(10);
		}
		// Gives the handler time to reach the 0xF1 packet after the last video piece before stop.
		Thread.sleep(200);
		dataHandler.stop();

		// The video arrives whole and in order, and the only message is what 4 with type MDAL, so
		// no message was sent for the video packet.
		assertArrayEquals(video, out.toByteArray());
		assertEquals(1, count.get());
		assertEquals("4 MDAL", messages.get(0));
	}

	@Test
	public void anInterruptEndsAHandlerThatWaitsForData() throws Exception {
		// Empty buffers leave the handler waiting for data; the interrupt must end run() within 2
		// s.
		Thread thread = waiting(new DataHandler(ByteBuffer.allocate(10240), ByteBuffer.allocate(10240), ByteBuffer.allocate(1024),
				new Handler(Looper.getMainLooper())));
		thread.interrupt();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
