package com.solmera.liveCamera.entity;

import java.io.Serializable;

/**
 * <p>功能:代表摄像头设备</p>
 */
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String name;
	private String ip;
	private int port;
	private int connectMode;
	private int rotationMode;
	private String userName;
	private String password;
	private String deviceid;
	private int reallyConnectMode;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getConnectMode() {
		return connectMode;
	}

	public void setConnectMode(int connectMode) {
		this.connectMode = connectMode;
	}

	public int getRotationMode() {
		return rotationMode;
	}

	public void setRotationMode(int rotationMode) {
		this.rotationMode = rotationMode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public int getReallyConnectMode() {
		return reallyConnectMode;
	}

	public void setReallyConnectMode(int reallyConnectMode) {
		this.reallyConnectMode = reallyConnectMode;
	}
}
