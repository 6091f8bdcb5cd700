package com.solmera.liveCamera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Run in Robolectric's sandbox, as the app's classes are: the native library loads into one
// class loader only.
@RunWith(RobolectricTestRunner.class)
public class AdpcmCodecTest {

	@Test
	public void toneSurvivesEncodeDecodeAndFramesJoin() {
		int frameSamples = 320;
		int frameCount = 5;
		short[] tone = new short[frameSamples * frameCount];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}

		IMAHandle handle = new IMAHandle();
		short[] in = new short[frameSamples];
		byte[] frame = new byte[164];
		short[] out = new short[640];
		short[] decoded = new short[tone.length];
		for (int f = 0; f < frameCount; f++) {
			System.arraycopy(tone, f * frameSamples, in, 0, frameSamples);
			assertEquals(164, AdpcmCodec.encode(handle, in, frame, frameSamples * 2));
			assertEquals(frameSamples, AdpcmCodec.decode(frame, out, 164));
			System.arraycopy(out, 0, decoded, f * frameSamples, frameSamples);
		}

		// after the first few samples, where the step size is still growing
		int maxError = 0;
		for (int i = 40; i < tone.length; i++) {
			maxError = Math.max(maxError, Math.abs(decoded[i] - tone[i]));
		}
		assertTrue("max error " + maxError, maxError < 800);

		// frame 2 starts where frame 1 ended: the state went through IMAHandle and the header
		int last = decoded[frameSamples - 1];
		int first = decoded[frameSamples];
		assertTrue("input " + tone[frameSamples] + ", decoded " + first,
				Math.abs(first - tone[frameSamples]) < 800);
		assertTrue("jump " + last + " -> " + first,
				Math.abs(first - last) < Math.abs(tone[frameSamples] - tone[frameSamples - 1]) + 800);
	}
}
