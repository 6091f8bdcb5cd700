/*
 * Declares native H.264 decoder setup, teardown and NAL decoding, from the H264Android library
 * loaded at class initialisation.
 */
package com.solmera.liveCamera.core;

public class H264Decoder
{
	static
	{
		System.loadLibrary("H264Android");
	}

	public static native int initDecoder();

	public static native int uninitDecoder();

	public static native int decoderNal(byte[] in, int insize, byte[] out);
}
