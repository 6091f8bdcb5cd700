package com.solmera.liveCamera.core;

import android.os.Handler;
import android.util.Log;

import com.solmera.liveCamera.activity.MonitorActivity;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.protocol.VideoProtocal;
import com.solmera.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * 数据接收类
 */
public class Receiver implements Runnable {

	private Device mDevice = null;
	private Socket mSocket = null;
	private ByteBuffer buffer = null;
	private Handler mHandler = null;
	private volatile boolean stoped = false;// 停止的标识
	/**
	 * Seconds without data before MSG_RECONNECT: 7 for a LAN address, else 4. A stream that the
	 * camera closes, or that fails, ends the thread and leaves MSG_RECONNECT to come.
	 */
	private int time = 4;// 连接时间
	
	/**
	 * 初始化数据
	 * @param mDevice 设备数据
	 * @param buffer 缓存
	 * @param handler 消息处理
	 */
	public Receiver(Device mDevice, ByteBuffer buffer, Handler handler) {
		super();
		this.mDevice = mDevice;
		this.buffer = buffer;
		this.mHandler = handler;
		if (Util.isLanip(mDevice.getIp())) {
			time = 7;
		}
	}
	
	/**
	 * 停止接收, 关闭连接
	 */
	public void stop() {
		stoped = true;
		// A stopped receiver asks for no reconnect: drop the one its last read left waiting.
		mHandler.removeMessages(MonitorActivity.MSG_RECONNECT);
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void run() {
		try {
			SocketAddress socketAddress = new InetSocketAddress(mDevice.getIp(), mDevice.getPort());
			mSocket = new Socket();
			mSocket.connect(socketAddress, 10000);
			mSocket.setReceiveBufferSize(65536);
		} catch (IOException e1) {
			// MSG_CANNOT_CONNECT reports a failed connect within 10 s. MSG_CONNECT_ERROR below
			// reports that no video stream was returned.
			mHandler.sendEmptyMessage(MonitorActivity.MSG_CANNOT_CONNECT);
			return;
		}
		
		byte[] b = new byte[2048];
		int bytes = 0;
		boolean flag = true;
		
		/*发送视频请求*/
		VideoProtocal vProtocal = new VideoProtocal(mSocket, mDevice.getUserName(), 
				mDevice.getPassword());
		InputStream in = vProtocal.getVideoStream(mDevice.getReallyConnectMode());
		if (in == null) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mHandler.sendEmptyMessage(MonitorActivity.MSG_CONNECT_ERROR);
			return;
		}
		
		while (!Thread.currentThread().isInterrupted() && !stoped) {
			try {
				/* 延时发送try again */
				mHandler.sendEmptyMessageDelayed(MonitorActivity.MSG_RECONNECT, time * 1000);

				/* 读取流数据 */
				if (flag) {
					bytes = in.read(b);
					if (bytes == -1) {
						break;
					}
					mHandler.removeMessages(MonitorActivity.MSG_RECONNECT);
				}

				/* 写入缓存 */
				synchronized (buffer) {
					try {
						/* 写入流长度*/
						buffer.put(b, 0, bytes);

						// Wakes the consumer once at least 2048 bytes are buffered.
						if (buffer.position() >= 2048) {
							buffer.notifyAll();
						}

						flag = true;

					} catch (BufferOverflowException e) {// 添加到缓存失败,重新尝试
						flag = false;
						try {
							buffer.wait();
						} catch (InterruptedException e1) {
						}
					}
				}
			} catch (IOException e) {
				Log.i("MyInfo", "IOException");
				break;
			}
		}
	}

}
