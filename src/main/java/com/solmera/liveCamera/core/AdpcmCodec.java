/*
 * Declares native ADPCM encode and decode, from the H264Android library loaded at class
 * initialisation.
 */
package com.solmera.liveCamera.core;

public class AdpcmCodec
{
	static
	{
		System.loadLibrary("H264Android");
	}

	public static native int encode(IMAHandle mIMAHandle, short[] srcBuf, byte[] toBuf, int size);

	public static native int decode(byte[] srcBuf, short[] toBuf, int size);
}
