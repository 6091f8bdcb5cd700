/*
 * Plays a recording built from the test clip through ViewRecordActivity and judges playback by
 * counting the samples the host audio track writes. recording() repacks the clip into
 * 32-byte-header packets with an ADPCM frame after each picture, so one full pass gives exactly
 * TOTAL samples. Other tests open the viewer from a log row whose file is missing and from files
 * cut inside a packet, and check that it finishes or comes to rest instead of hanging.
 */
package com.solmera.liveCamera.activity;

import static com.solmera.liveCamera.Fixtures.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmera.liveCamera.Fixtures;
import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.HostAudioTrack;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.core.AdpcmCodec;
import com.solmera.liveCamera.core.H264Player;
import com.solmera.liveCamera.core.IMAHandle;
import com.solmera.liveCamera.db.LogDb;
import com.solmera.liveCamera.db.RecordDb;
import com.solmera.liveCamera.entity.Log;
import com.solmera.liveCamera.entity.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ViewRecordActivityTest {

	/** Samples in the recording: the clip twice, 30 pictures each with a 320-sample audio frame. */
	private static final int TOTAL = 2 * 30 * 320;

	@Before
	public void setUp() {
		Host.setUp();
		// The counter is shared and static, so it is reset to count each test from zero.
		HostAudioTrack.samplesWritten.set(0);
	}

	@After
	public void tearDown() {
		Fixtures.closeAll();
	}

	/**
	 * Header layout: marker in bytes 0 to 3, payload length little-endian in bytes 8 to 11, type
	 * in byte 20, all other bytes zero. A length of 164 is written as A4 00 00 00.
	 */
	private static void packet(ByteArrayOutputStream out, int type, byte[] payload, int from, int length) {
		byte[] head = new byte[32];
		head[0] = (byte) 0xAA; head[1] = 0x55; head[2] = (byte) 0xA5; head[3] = 0x5A;
		for (int i = 0; i < 4; i++) {
			head[8 + i] = (byte) (length >> (8 * i));
		}
		head[20] = (byte) type;
		out.write(head, 0, 32);
		out.write(payload, from, length);
	}

	/** Packets as MonitorActivity records them: the clip's NAL units (0x80, 0x81), each picture followed by an ADPCM frame (0xAA). */
	private static File recording() throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get("src/test/resources/clip.h264"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] adpcm = new byte[164];
		// Encodes 320 silent samples (640 bytes) into the 164-byte buffer; length is the count
		// that encode returns, reused for every audio packet.
		int length = AdpcmCodec.encode(new IMAHandle(), new short[320], adpcm, 640);
		for (int t = 0; t < 2; t++) {
			// Starts at 4 so the clip's leading start code is not taken as a split; each NAL keeps
			// its own 4-byte start code, and the last one ends at clip.length.
			for (int start = 0, i = 4; i <= clip.length; i++) {
				if (i == clip.length || clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1) {
					// The NAL type is the low 5 bits of the byte after the start code; type 1 goes
					// out as 0x81, and every other type, 5 included, as 0x80.
					int type = clip[start + 4] & 0x1F;
					packet(out, type == 1 ? 0x81 : 0x80, clip, start, i - start);
					// Each slice, type 1 or 5, is one picture, so 30 pictures per pass give 30
					// audio frames of 320 samples.
					if (type == 1 || type == 5) {
						packet(out, 0xAA, adpcm, 0, length);
					}
					start = i;
				}
			}
		}
		// Written to the app's external files dir, and the path is stored in the Record row.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1.h264");
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	private static int samples() {
		return (int) HostAudioTrack.samplesWritten.get();
	}

	/** Whether no sample is written in the next 300 ms. */
	private static boolean held() {
		int before = samples();
		// The condition is never true, so waitFor runs out its full 300 ms.
		Host.waitFor(300, () -> false);
		return samples() == before;
	}

	@Test
	public void playsPausesStopsAndRewindsARecordingFromTheList() throws Exception {
		Record record = new Record();
		record.setDeviceName("Door");
		record.setFile(recording().getPath());
		RecordDb db = new RecordDb(RuntimeEnvironment.getApplication());
		db.insert(record);
		db.close();
		RecordActivity list = open(RecordActivity.class, null);
		shadowOf((ListView) list.findViewById(R.id.recordList)).performItemClick(0);
		ViewRecordActivity activity = open(ViewRecordActivity.class, shadowOf(list).getNextStartedActivity());
		H264Player player = (H264Player) activity.findViewById(R.id.h264Player);
		// Waits for a first drawn frame, then for exactly TOTAL samples: a single pass through the
		// file, ending held at the start.
		assertTrue(Host.waitFor(8000, () -> Fixtures.drawn(player)));
		// the end of the file: held at the start
		assertTrue(Host.waitFor(8000, () -> samples() == TOTAL));
		assertTrue(held());
		// play, then pause
		activity.findViewById(R.id.play).performClick();
		// More than ten audio frames past TOTAL shows that playback resumed after the click.
		assertTrue(Host.waitFor(3000, () -> samples() > TOTAL + 10 * 320));
		activity.findViewById(R.id.play).performClick();
		// Gives the pause time to take effect before held() starts its count.
		Host.waitFor(100, () -> false);
		assertTrue(held());
		// stop: back to the start, held; play gives the whole file again
		activity.findViewById(R.id.stop).performClick();
		// After stop, playing again must give exactly one more pass of TOTAL samples from this
		// count.
		int stopped = samples();
		assertTrue(held());
		activity.findViewById(R.id.play).performClick();
		assertTrue(Host.waitFor(8000, () -> samples() == stopped + TOTAL));
		assertTrue(held());
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void alarmLogRowWithAMissingFileSaysSo() {
		// The log row points to a path that does not exist; opening it from the list must toast
		// and finish the viewer during setup.
		Log log = new Log();
		log.setDeviceName("Door");
		log.setType("MDAL");
		log.setFile("/nowhere/1.h264");
		LogDb db = new LogDb(RuntimeEnvironment.getApplication());
		db.insert(log);
		db.close();
		LogActivity list = open(LogActivity.class, null);
		shadowOf((ListView) list.findViewById(R.id.logList)).performItemClick(0);
		ViewRecordActivity activity = open(ViewRecordActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("The file does not exist", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRecordingCutInsideAPacketHeaderStillEnds() throws Exception {
		// One valid audio frame comes before each cut tail, so playback has something to play
		// before it reaches the bad end.
		byte[] adpcm = new byte[164];
		int length = AdpcmCodec.encode(new IMAHandle(), new short[320], adpcm, 640);
		// what a cut file can end in: bytes that are no header, or a header's marker and a few bytes
		byte[][] ends = { new byte[40], { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				(byte) 0xAA, 0x55, (byte) 0xA5, 0x5A, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 } };
		// The tails are 40 zero bytes, with no marker at all, or 32 zeros and then the marker with
		// ten bytes, which is 14 bytes and too short for a 32-byte header.
		for (byte[] end : ends) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			packet(out, 0xAA, adpcm, 0, length);
			out.write(end, 0, end.length);
			// The same file name is reused on each pass, so the second file replaces the first.
			File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cut.h264");
			Files.write(file.toPath(), out.toByteArray());
			ViewRecordActivity activity = open(ViewRecordActivity.class, new Intent().putExtra("file", file.getPath()));
			// Reaching the end is seen as the play drawable coming back within 5 s.
			ImageView play = (ImageView) activity.findViewById(R.id.play);
			// the end of the file: held at the start, the play button shown
			assertTrue(Host.waitFor(5000, () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.play));
		}
	}
}
