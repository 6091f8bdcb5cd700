/*
 * Runs a background service that keeps one socket per monitored device open for an alarm stream
 * and, on each alarm packet, shows a toast, stores a log row and, if enabled, records video.
 * onStart receives the device list and starts one LogThread per device, keyed by device id in
 * mThreadMap, which the binder uses to suspend or resume a device. Each LogThread owns a
 * RecordThread that opens a second connection for the video stream and writes it to a file until a
 * stop time that each new alarm moves later. Toasts are posted to mHandler so they show on the
 * thread that created the service, and the databases are opened lazily and closed in onDestroy.
 */
package com.solmera.liveCamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.LogDb;
import com.solmera.liveCamera.db.RecordDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.entity.Log;
import com.solmera.liveCamera.entity.Record;
import com.solmera.liveCamera.protocol.LogProtocal;
import com.solmera.liveCamera.protocol.VideoProtocal;
import com.solmera.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogService extends Service{ 
	
	/**
	 * 监控设备列表
	 */
	private List<Device> mDeviceList = null;
	/**
	 * 命令协议对象
	 */
	private LogProtocal lProtocal = null;
	/**
	 * Built in onCreate on the service's main thread; log threads post MSG_LOG to it because a
	 * toast must be shown from a looper thread.
	 */
	private Handler mHandler = null;
	
	/**
	 * Keyed by device id, filled in onStart and read by stop() and the binder methods.
	 */
	private Map<Long,LogThread> mThreadMap = null;
	
	/**
	 * 消息类型
	 */
	private static final int MSG_LOG = 1;
	
	/**
	 * 日志数据库对象
	 */
	private LogDb logDb = null;
	/**
	 * Opened lazily by the first finished recording and closed in onDestroy.
	 */
	private RecordDb recordDb = null;
	private Setting mSetting = null;
	private Lang mLang = null;
	
	/**
	 * Returned from every onBind, so all bound clients share this one binder.
	 */
	private ServiceBinder mServiceBinder = new ServiceBinder();
	
	/**
	 * 创建服务
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mSetting = new Setting(this);
		mLang = new Lang(this);
		// The saved language is loaded before the handler exists, since alarm toasts format the
		// log.alarm text with the device name.
		String lang = mSetting.getString("lang");
		try {
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				switch(msg.what){
					case MSG_LOG:{
						String deviceName = msg.getData().getString("deviceName");
						Toast mToast = Toast.makeText(getApplicationContext(), String.format(mLang.get("log.alarm"),deviceName), Toast.LENGTH_SHORT);
						mToast.setGravity(Gravity.BOTTOM, 0, 25);
						mToast.show();					
						break;	
					}
				}
			}
		}; 
		
		// Created here, so stop() in onDestroy finds an empty map rather than null when no onStart
		// arrived.
		mThreadMap = new HashMap<Long, LogService.LogThread>();
	}
	
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	// A sticky restart by the system hands no intent, and so no devices.
    	if(intent == null){
    		return;
    	}
		// The starting intent carries the devices as a serializable list under deviceList; each
		// device gets its own LogThread, started at once.
		mDeviceList = (List<Device>) intent.getSerializableExtra("deviceList");
		for(int i=0;i<mDeviceList.size();i++){
			Device mDevice = mDeviceList.get(i);
			LogThread mThread = new LogThread(mDevice);
			mThreadMap.put(mDevice.getId(), mThread);
			mThread.start();
		}
    }
    
    public IBinder onBind(Intent arg0) {
        return mServiceBinder;
    }
	
    /**
     * 销毁服务
     */
    public void onDestroy() {
    	// stop() blocks until each log thread reports it has ended, and only then are the
    	// databases closed.
    	stop();	
    	if(logDb != null){
    		logDb.close();
    		logDb = null;
    	}
    	if(recordDb != null){
    		recordDb.close();
    		recordDb = null;
    	}
    	super.onDestroy();
    }   
    
    /**
     * 停止服务
     */
    public void stop(){
    	// Threads are stopped one after another, and each stopIt blocks, so the total wait is the
    	// sum of each thread's time to notice its flag.
    	Set<Long> keySet = mThreadMap.keySet();
    	Iterator<Long> iterator = keySet.iterator();
    	Long deviceId = null;
    	LogThread mThread = null;
    	while(iterator.hasNext()){
    		deviceId = iterator.next();
    		mThread = mThreadMap.get(deviceId);
    		mThread.stopIt();
    	}  
    }
    
    /**
     * 记录仪日志获取线程
     */
    class LogThread extends Thread{
    	
    	/**
    	 * 定义监控设备对象
    	 */
    	private Device mDevice = null;
    	/**
    	 * 线程是否挂起
    	 */
    	private volatile boolean suspended = false;
    	/**
    	 * 是否停止线程
    	 */
    	private volatile boolean stoped = false;
    	/**
    	 * A fresh Message is obtained for every alarm, since a sent Message belongs to the
    	 * handler's queue.
    	 */
    	private Message msg = null;
    	private Bundle mBundle = null;  
    	/**
    	 * Started only by the first alarm with alarm_record on, and replaced by a new one after it
    	 * has terminated, since a Thread cannot be started twice.
    	 */
    	private RecordThread recordThread = null;
    	/**
    	 * Set by run() as its last step or on a failed connect; stopIt polls it to learn the
    	 * thread has ended, while stoped is only the request.
    	 */
    	private volatile boolean isStoped = false;
    	
    	
    	public LogThread(Device mDevice){
    		super();
    		this.mDevice = mDevice;
    		recordThread = new RecordThread(mDevice);
    	}
    	
    	/**
    	 * 线程挂起
    	 */
        public void suspendIt(){
        	// Only skips alarm handling; packets are still read and discarded, so the stream stays
        	// in step.
        	suspended = true;
        }
        
        /**
         * 线程唤醒
         */
        public void resumeIt(){
        	suspended = false;
        }
        
        /**
         * 线程停止
         */
        public void stopIt(){
        	// 录像线程从未启动时不会结束，不等待它
        	if(recordThread.getState() != Thread.State.NEW){
        		recordThread.stopIt();
        	}
        	stoped = true;
        	// Polls every 10 ms; an interrupt only restarts the sleep, so this returns only once
        	// run() sets isStoped.
        	while(isStoped != true){
        		try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					continue;
				}
        	}
        }
        
        /**
         * 线程运行
         */
        public void run(){
        	Socket mSocket = null;
        	try {
				// Connecting inside run() means an unreachable device ends only this thread, with
				// isStoped set so stopIt still returns.
				mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
			} catch (IOException e) {
				isStoped = true;
				return;
			}	
			lProtocal = new LogProtocal(mSocket, mDevice.getUserName(), mDevice.getPassword());
			// null when the device refuses the alarm stream: nothing is read then.
			InputStream in = lProtocal.getLog();
			// b holds one payload chunk of at most 2048 bytes; pkgHead holds the 32-byte packet
			// header, which begins with the marker aa 55 a5 5a.
			byte[] b = new byte[2048];
			byte[] pkgHead = new byte[32];
			int bytes = 0;
			int dataSize = 0;
			int dataReaded = 0;
			boolean flag = true;
			// Counts how many marker bytes in a row have matched while resynchronising, from 0 to
			// 4.
			int headFlag = 0;
			while(in != null && stoped != true){
				try {
					bytes = 0;
					dataSize = 0;
					dataReaded = 0;
					int i = 0;
					while(stoped != true){
						// Waits without sleeping until a whole header is buffered, checking stoped
						// on each pass so stopIt can end the thread between packets.
						if(in.available() < 32){
							continue;
						} else {
							while(bytes < 32){
								// A read may return fewer bytes than asked, so the header is
								// filled over as many reads as needed.
								bytes += in.read(pkgHead,0,32-bytes);
							}
							break;
						}
					}
					if(stoped != true){
						bytes = 0;
						// A header not starting with the marker means the stream is out of step:
						// bytes are dropped one by one until the four marker bytes arrive in
						// order, then the other 28 header bytes are read.
						if(pkgHead[0] != (byte)0xaa || pkgHead[1] != (byte)0x55 || pkgHead[2] != (byte)0xa5 || pkgHead[3] != (byte)0x5a){
							while(headFlag != 4){
								int c = in.read();
								// The end of the stream leaves the loop as below.
								if(c == -1){
									throw new IOException();
								}
								byte tmp = (byte)c;
								switch(tmp){
									// A byte aa always restarts the match at 1, so aa aa 55 a5 5a
									// still ends at 4: 1, 1, 2, 3, 4.
									case (byte)0xaa:{
										headFlag = 1;
										break;
									}
									case (byte)0x55:{
										if(headFlag == 1){
											headFlag = 2;
										} else {
											headFlag = 0;
										}
										break;
									}
									case (byte)0xa5:{
										if(headFlag == 2){
											headFlag = 3;
										} else {
											headFlag = 0;
										}
										break;
									}
									case (byte)0x5a:{
										if(headFlag == 3){
											headFlag = 4;
										} else {
											headFlag = 0;
										}
										break;
									}
									default:{
										headFlag = 0;
										break;
									}
								}
							}
							// The marker was consumed from the stream, so it is written back into
							// the header before the remaining bytes are read after it.
							headFlag = 0;
							pkgHead[0] = (byte)0xaa;
							pkgHead[1] = (byte)0x55;
							pkgHead[2] = (byte)0xa5;
							pkgHead[3] = (byte)0x5a;
							bytes = 0;
							while(bytes < 28){
								int n = in.read(pkgHead,4+bytes,28-bytes);
								if(n == -1){
									throw new IOException();
								}
								bytes += n;
							}
						}
						
						// Bytes 8 to 11 hold the payload size little-endian: going from 11 down
						// shifts each lower byte in below the higher ones, and adding 256 undoes
						// Java's sign extension, so 80 00 00 00 gives 128, not -128.
						for(i=11;i>=8;i--){
							dataSize = dataSize << 8;
							dataSize += pkgHead[i];
							if(pkgHead[i] < 0)dataSize += 256;
						}		
						// The payload is read in chunks of at most 2048 bytes. Its first 8 bytes,
						// number and type, stay at the start of b, and later chunks are read over
						// the rest. The alarm handling below runs once, after the last chunk.
						while(dataReaded < dataSize){
							if(flag){
								// Example with dataSize 3000: the first read asks for 2048 bytes
								// at offset 0; after 2048 arrive, off is 8 and 952 more are asked
								// for at b[8], keeping the first 8 bytes.
								int off = dataReaded < 8 ? dataReaded : 8;
								if(dataSize-dataReaded < 2048-off){
									bytes = in.read(b,off,dataSize-dataReaded);
								} else {
									bytes = in.read(b,off,2048-off);
								}
								// A -1 is added here before the check below, which then takes the
								// IOException path.
								dataReaded += bytes;
							}
							if(bytes == -1){
								throw new IOException();
							} else {
								// A zero-size payload skips this loop, so it raises no alarm; a
								// suspended device's payload is read but not handled.
								if(suspended != true && dataReaded == dataSize){
									msg = mHandler.obtainMessage();
									msg.what = MSG_LOG;
									mBundle = new Bundle(); 
									mBundle.putString("deviceName", mDevice.getName());
									msg.setData(mBundle);
									mHandler.sendMessage(msg);
									Log mLog = new Log();
									mLog.setDeviceId(mDevice.getId());
									mLog.setDeviceName(mDevice.getName());
									mLog.setTime(new Date().getTime());
									// Payload bytes 4 to 7 are stored as the alarm type, decoded
									// with the platform's default charset.
									String type = new String(b,4,4);
									mLog.setType(type);
									if(logDb == null){
										logDb = new LogDb(getApplicationContext());
									}
									// The new row's id ties the recording made for this alarm to
									// the log entry.
									long id = logDb.insert(mLog);
									if(mSetting.getBoolean("alarm_record")){
										// A NEW thread is started with this log's id, a TERMINATED
										// one is replaced by a fresh thread, and a running one is
										// already recording, so this log just gets its file path
										// and the recording goes on.
										if(recordThread.getState().equals(Thread.State.NEW)){
											recordThread.setLogId(id);
											recordThread.start();
										} else if(recordThread.getState().equals(Thread.State.TERMINATED)){
											recordThread = new RecordThread(mDevice);
											recordThread.setLogId(id);
											recordThread.start();
										} else {
											recordThread.setLogId(id);
											recordThread.setLogFilePath();
										}
										// Every alarm resets the stop time to now plus record_time
										// seconds; with 10, that is now plus 10000 ms, so
										// recording ends record_time after the latest alarm.
										recordThread.setStopTime(new Date().getTime()+(mSetting.getInt("record_time")*1000));
									}
								}
							}
						}
					} else {
						break;
					}
				} catch (IOException e){
					// A read error or end of stream closes the connection and leaves the outer
					// loop; the second close after the loop has no effect on a closed socket.
					try {
						mSocket.close();
					} catch (IOException e1) {
						
					}
					break;
				}
			}
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			// Set last, after the socket is closed, so stopIt returns only once this connection is
			// gone.
			isStoped = true;
        }
    }
    
    /**
     * Records one device's video over its own connection into a folder named from record_root and
     * the device id, naming the file by its start time in ms plus .h264, and adds a Record row
     * when done.
     */
    class RecordThread extends Thread{
    	
    	private Device mDevice = null;
    	private byte[] b = new byte[512];
    	private int bytes = 0;
    	private volatile boolean stoped = false;
    	private volatile boolean isStoped = false;
    	/**
    	 * Written by the log thread while this thread runs, hence volatile; the loop in run()
    	 * reads it again on every pass.
    	 */
    	private volatile long stopTime;
    	private long recordTime;
    	/**
    	 * Null until run() names its file; setLogId and setLogFilePath read it from the log
    	 * thread.
    	 */
    	private volatile File recordFile = null;
    	private long logId = 0l;
    	
    	public RecordThread(Device mDevice){
    		super();
    		this.mDevice = mDevice;
    	}
    	
    	public void setStopTime(long stopTime){
    		this.stopTime = stopTime;
    	}
    	
    	/**
    	 * Waits while the started thread has not named its file yet, since run() still links the
    	 * id it was started with.
    	 */
    	public void setLogId(long id){
    		// Returns at once for a thread not yet started or already ended.
    		while(isAlive() && recordFile == null){
    			try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
    		}
    		this.logId = id;
    	}
    	
    	/**
    	 * Relies on recordFile, which run() sets; null when the thread ended before naming a file.
    	 */
    	public void setLogFilePath(){
    		if(recordFile != null){
    			// Gives the latest log the path of the file already being written, so several
    			// alarms can share one recording.
    			logDb.updateFilePath(logId, recordFile.getAbsolutePath());
    		}
    	}
    	
    	/**
    	 * Blocks like LogThread.stopIt, polling isStoped every 10 ms; run() sets it before each of
    	 * its returns.
    	 */
    	public void stopIt(){
    		stoped = true;
    		while(isStoped != true){
        		try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					continue;
				}
        	}
    	}
    	
    	public void run(){
    		Socket mSocket = null;
        	try {
				mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
			} catch (IOException e) {
				isStoped = true;
				return;
			}	
			VideoProtocal vProtocal = new VideoProtocal(mSocket,mDevice.getUserName(),mDevice.getPassword());
			InputStream in = vProtocal.getVideoStream(mDevice.getReallyConnectMode());
			// null when the device refuses the stream or hangs up.
			if(in == null){
				endIt(mSocket);
				return;
			}
			// The device id is appended to record_root with no separator added, so the root value
			// decides where the folder name begins.
			String recordDirStr = mSetting.getString("record_root")+mDevice.getId();
			File recordDir = new File(recordDirStr);
			if(!recordDir.exists()){
				recordDir.mkdirs();
			}
			recordTime  = new Date().getTime();
			File file = new File(recordDir,recordTime+".h264");
			// The log gets the path before the file is created, and recordFile is set only then.
			logDb.updateFilePath(logId, file.getAbsolutePath());
			recordFile = file;
			try {
				recordFile.createNewFile();
			} catch (IOException e) {
				endIt(mSocket);
				return;
			}
			FileOutputStream output = null;
			BufferedOutputStream outBuffer = null;
			// A stop request that arrived during connect skips writing and saves no Record row.
			if(!stoped){
				// If the new file is not writable no stream is opened, and the thread ends with no
				// Record row.
				if(recordFile.canWrite()){
					try {
						output = new FileOutputStream(recordFile);
						outBuffer = new BufferedOutputStream(output);
					} catch (FileNotFoundException e) {
						endIt(mSocket);
						return;
					}
				}
				// Runs until the stop time, which the log thread keeps moving forward, or a stop
				// request; each pass copies up to 512 bytes from the stream to the file.
				while((new Date().getTime() <= stopTime) && stoped != true){
					if(outBuffer == null){
						endIt(mSocket);
						return;
					} else {
						// The end of the stream, or a read or write error, ends the recording,
						// which is kept.
						try {
							bytes = in.read(b);
							if(bytes == -1){
								break;
							}
							outBuffer.write(b,0,bytes);
						} catch (IOException e) {
							break;
						}
					} 
				}
				if(outBuffer != null){
					try {
						// Closing the buffer flushes it, so the file length read below for the
						// Record size includes every byte written.
						outBuffer.close();
						output.close();
					} catch (IOException e) {
						
					}
					Record mVideo = new Record();
					mVideo.setDeviceId(mDevice.getId());
					mVideo.setDeviceName(mDevice.getName());
					mVideo.setFile(recordFile.getAbsolutePath());
					mVideo.setTime(recordTime);
					mVideo.setSize(Util.formatSize(recordFile.length(), "0.0"));
					if(recordDb == null){
						recordDb = new RecordDb(getApplicationContext());
					}
					recordDb.insert(mVideo);
				}
			}
			// Also reached when stoped was set before recording, so the socket is closed and
			// isStoped set on that path as well.
			endIt(mSocket);
    	}
    	
    	/**
    	 * Closes the video connection and marks the thread ended for stopIt.
    	 */
    	private void endIt(Socket mSocket){
    		try {
				mSocket.close();
			} catch (IOException e) {
			}
    		isStoped = true;
    	}
    	
    	
    }
    
    /**
     * 服务中介者
     */
    public class ServiceBinder extends Binder implements ILogService{
    	
    	public void suspendById(long id){
    		// An id with no thread started by onStart is ignored.
    		LogThread mThread = mThreadMap.get(id);
    		if(mThread != null){
    			mThread.suspendIt();
    		}
    	}
    	
    	public void resumeById(long id){
    		LogThread mThread = mThreadMap.get(id);
    		if(mThread != null){
    			mThread.resumeIt();
    		}
    	}
 
    	public void reloadLang(){
    		// Re-reads the lang setting, so a client calls this after changing it; later alarm
    		// toasts use the new text.
    		String lang = mSetting.getString("lang");
    		try {
				mLang.load(lang);
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
			}
    	}
    	
    }
}
