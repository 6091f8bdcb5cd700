/*
 * Holds the ADPCM state, last sample and step index, that Mic passes to every AdpcmCodec.encode
 * call of one recording.
 */
package com.solmera.liveCamera.core;

/**
 * 音频处理类
 */
public class IMAHandle {
	public int prev_sample = 0; /* 当前值，上一样本值 */
	public short step_index = 0; /* 步长大小数列索引值 */

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(prev_sample)
				.append(",").append(step_index);
		return stringBuilder.toString();
	}
}
