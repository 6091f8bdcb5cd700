/*
 * Holds one device's video, audio and connection settings as a serializable bean: each field has a
 * plain getter and setter, and no setter checks or converts its value. Until set, the two
 * resolution strings are null, the numbers are zero and the flags are false.
 */
package com.solmera.liveCamera.entity;

import java.io.Serializable;

/**
 * <p>功能:代表设备参数</p>
 */
public class DeviceSetting implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = -2437152292511464444L;
	private int connectMode; //连接方式
	private int rotationMode; //旋转方式
	private String resolution = null; //视频分辨率
	/**
	 * A second resolution string, kept apart from resolution; its setter's parameter is named
	 * resolution but writes only this field.
	 */
	private String resolutionForMobile = null;
	private int frameRate; //帧率
	private int maxBitRate; //最大码率
	private boolean audioEnable; //是否开启语音
	/**
	 * Stored separately from connectMode and never copied from it; it is reached through
	 * getReallyConnectMode/setReallyConnectMode, names without the leading i.
	 */
	private int iReallyConnectMode;
	private boolean autoNetwork; //是否自适应网络

	public int getConnectMode() {
		return connectMode;
	}

	public void setConnectMode(int connectMode) {
		this.connectMode = connectMode;
	}
	
	public int getReallyConnectMode() {
		return this.iReallyConnectMode;
	}

	public void setReallyConnectMode(int reallyConnectMode) {
		this.iReallyConnectMode = reallyConnectMode;
	}

	public int getRotationMode() {
		return rotationMode;
	}

	public void setRotationMode(int rotationMode) {
		this.rotationMode = rotationMode;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public String getResolutionForMobile() {
		return resolutionForMobile;
	}
	
	public void setResolutionForMobile(String resolution) {
		this.resolutionForMobile = resolution;
	}
	
	public int getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public int getMaxBitRate() {
		return maxBitRate;
	}

	public void setMaxBitRate(int maxBitRate) {
		this.maxBitRate = maxBitRate;
	}

	public boolean isAudioEnable() {
		return audioEnable;
	}

	public void setAudioEnable(boolean audioEnable) {
		this.audioEnable = audioEnable;
	}

	public boolean isAutoNetwork() {
		return autoNetwork;
	}

	public void setAutoNetwork(boolean autoNetwork) {
		this.autoNetwork = autoNetwork;
	}
}
