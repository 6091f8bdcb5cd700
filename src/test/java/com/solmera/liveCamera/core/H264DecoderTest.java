package com.solmera.liveCamera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
 * src/test/resources/clip.h264 (3 s of ffmpeg's testsrc, 352x288, 10 fps, baseline, a key frame
 * every 10) was made once with Debian's ffmpeg 5.1; perl gives every NAL a 4-byte start code
 * (x264 writes 3-byte ones inside a picture), as the camera sends them:
 *
 * ffmpeg -f lavfi -i testsrc=size=352x288:rate=10 -t 3 -c:v libx264 -profile:v baseline -g 10 \
 *   -pix_fmt yuv420p -f h264 - | perl -0777 -pe 's/(?<!\x00)\x00\x00\x01/\x00\x00\x00\x01/g' > clip.h264
 */
// Run in Robolectric's sandbox, as the app's classes are: the native library loads into one
// class loader only.
@RunWith(RobolectricTestRunner.class)
public class H264DecoderTest {

	/* testsrc's bars, sampled at y = 80: x and RGB */
	private static final int[][] BARS = {
		{ 66, 0x00FFFF }, { 110, 0xFF00FF }, { 154, 0x0000FF },
		{ 198, 0xFFFF00 }, { 242, 0x00FF00 }, { 286, 0xFF0000 },
	};

	@Test
	public void clipDecodesToTestPatternFrames() throws IOException {
		byte[] clip = readClip();
		byte[] out = new byte[352 * 288 * 2];
		int slices = 0;
		int frames = 0;
		boolean sawSps = false;

		assertEquals(0, H264Decoder.initDecoder());
		try {
			int start = nextStartCode(clip, 0);
			while (start >= 0) {
				int next = nextStartCode(clip, start + 4);
				int end = next < 0 ? clip.length : next;
				int header = clip[start + 4];
				// as Player.Video: nothing before the first SPS, and only nal_ref_idc above 1
				sawSps |= (header & 0x1F) == 7;
				if (sawSps && ((header >> 5) & 0x03) > 1) {
					byte[] nal = new byte[end - start];
					System.arraycopy(clip, start, nal, 0, nal.length);
					boolean slice = (header & 0x1F) == 1 || (header & 0x1F) == 5;
					int ret = H264Decoder.decoderNal(nal, nal.length, out);
					// a picture comes out with its own (only) slice, nothing with SPS or PPS
					assertEquals("NAL at " + start, slice, ret > 0);
					if (ret > 0) {
						frames++;
						assertBars(out, frames);
					}
					slices += slice ? 1 : 0;
				}
				start = next;
			}
		} finally {
			H264Decoder.uninitDecoder();
		}
		assertEquals(30, slices);
		assertEquals(slices, frames);
	}

	private static void assertBars(byte[] rgb565, int frame) {
		for (int[] bar : BARS) {
			int i = (80 * 352 + bar[0]) * 2;
			int v = (rgb565[i] & 0xFF) | (rgb565[i + 1] & 0xFF) << 8; // little-endian
			int[] got = { (v >> 11) << 3, ((v >> 5) & 0x3F) << 2, (v & 0x1F) << 3 };
			int[] want = { bar[1] >> 16, (bar[1] >> 8) & 0xFF, bar[1] & 0xFF };
			for (int c = 0; c < 3; c++) {
				assertTrue("frame " + frame + " x " + bar[0] + " channel " + c + ": " + got[c],
						Math.abs(got[c] - want[c]) < 48);
			}
		}
	}

	private static int nextStartCode(byte[] b, int from) {
		for (int i = from; i + 4 < b.length; i++) {
			if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 0 && b[i + 3] == 1) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] readClip() throws IOException {
		try (InputStream in = H264DecoderTest.class.getResourceAsStream("/clip.h264")) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				bytes.write(buf, 0, n);
			}
			return bytes.toByteArray();
		}
	}
}
