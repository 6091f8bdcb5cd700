/*
 * Runs on its own thread and splits a framed byte stream in a shared ByteBuffer into packets. Each
 * packet has a 32-byte header beginning AA 55 A5 5A, and the loop re-synchronises on that pattern
 * when a header does not match. Payloads move in chunks of at most 2048 bytes into the video or
 * audio buffer according to the type byte, and alarm packets become a handler message. The three
 * buffers double as monitors: the loop waits on buffer when it holds too few bytes, and waits on a
 * full target buffer, until another thread calls notifyAll. While recording, headers and chunks
 * are also written unchanged to outBuffer.
 */
package com.solmera.liveCamera.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solmera.liveCamera.activity.MonitorActivity;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DataHandler implements Runnable
{
	/**
	 * Kept in write mode between accesses: each read does flip, get, compact, so other threads can
	 * keep putting data.
	 */
	private ByteBuffer buffer = null;		//数据缓冲区

	private ByteBuffer videoBuffer = null;	//视频缓冲区

	private ByteBuffer audioBuffer = null;	//音频缓冲区

	private Handler mHandler = null;		//消息处理器

	private boolean stoped = false;			//停止标志

	/**
	 * True while a chunk may be going to outBuffer; stopRecord polls it.
	 */
	private volatile boolean recordFlag;

	private volatile boolean isRecord = false;

	private BufferedOutputStream outBuffer = null;

	/**
	 * Reset per packet so the header is written only once, even for a multi-chunk payload.
	 */
	private boolean isHeadWrite;

	public DataHandler()
	{
	}

	public DataHandler(ByteBuffer buffer, ByteBuffer videoBuffer, ByteBuffer audioBuffer, Handler mHandler)
	{
		this.buffer = buffer;
		this.videoBuffer = videoBuffer;
		this.audioBuffer = audioBuffer;
		this.mHandler = mHandler;
	}

	public void stop()
	{
		stoped = true;
	}

	/**
	 * outBuffer is set before the volatile isRecord is written, so the reading thread sees the new
	 * stream once it sees isRecord true.
	 */
	public void startRecord(BufferedOutputStream outBuffer)
	{
		this.outBuffer = outBuffer;

		isRecord = true;
	}

	/**
	 * Polls every 100 ms until the current write ends; an interrupt is ignored and polling goes
	 * on. After return the caller can close the stream.
	 */
	public void stopRecord()
	{
		isRecord = false;

		while(recordFlag)	//等待当前写入完成
		{
			try
			{
				Thread.sleep(100);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	@Override
	public void run()
	{
		// Caps each transfer at 2048 bytes, the same size as the video wake-up limit below.
		byte[] chunk = new byte[2048];	//设置缓冲大小为2KB

		byte[] pkgHead = new byte[32];

		// Carries over between packets, so a chunk that failed to fit is retried before the next
		// header is read.
		boolean canWrite = true;

		boolean readDone;

		int readedBytes;

		int needReadBytes;

		int dataLength;

		byte pkgType = 0;

		byte chunkHead = 0;

		// Number of sync bytes matched so far, from 0 to 4.
		int headFlag = 0;

		// stoped is checked only between packets, not during the blocking waits. An interrupt
		// ends the thread, waiting or not.
		while(!Thread.currentThread().isInterrupted() && !stoped)
		{
			needReadBytes = 0;
			readDone = false;

			while(!readDone)
			{
				synchronized(buffer)
				{
					// A bulk get that underflows moves no bytes, so compact restores write mode
					// with nothing lost; notifyAll then wakes the producer before this thread
					// waits.
					buffer.flip();

					try
					{
						buffer.get(pkgHead, 0, 32);
						buffer.compact();
						readDone = true;
					}
					catch(BufferUnderflowException e)
					{
						buffer.compact();
						buffer.notifyAll();

						try
						{
							buffer.wait();
						}
						catch (InterruptedException e1)
						{
							return;
						}
					}
				}
			}

			if(pkgHead[0] != (byte)0xAA ||
					pkgHead[1] != (byte)0x55 ||
					pkgHead[2] != (byte)0xA5 ||
					pkgHead[3] != (byte)0x5A)	//包头不匹配
			{
				while(headFlag != 4)
				{
					readDone = false;

					while(!readDone)
					{
						synchronized(buffer)
						{
							buffer.flip();

							try
							{
								chunkHead = buffer.get();
								buffer.compact();
								readDone = true;
							}
							catch(BufferUnderflowException e)
							{
								buffer.compact();
								buffer.notifyAll();

								try
								{
									buffer.wait();
								}
								catch (InterruptedException e1)
								{
									return;
								}
							}
						}
					}

					// Example stream AA 55 00 AA 55 A5 5A: the state goes 1, 2, 0, 1, 2, 3, 4 and
					// the scan ends. Any AA restarts at 1, so AA AA 55 still matches.
					switch(chunkHead)
					{
						case (byte)0xAA:
							headFlag = 1;
							break;
						case (byte)0x55:
							if(headFlag == 1)
							{
								headFlag = 2;
							}
							else
							{
								headFlag = 0;
							}
							break;
						case (byte)0xA5:
							if(headFlag == 2)
							{
								headFlag = 3;
							}
							else
							{
								headFlag = 0;
							}
							break;
						case (byte)0x5A:
							if(headFlag == 3)
							{
								headFlag = 4;
							}
							else
							{
								headFlag = 0;
							}
							break;
						default:
							headFlag = 0;
							break;
					}
				}

				// The sync bytes are already used up, so they are restored here and only the other
				// 28 header bytes are read.
				headFlag = 0;
				pkgHead[0] = (byte)0xAA;
				pkgHead[1] = (byte)0x55;
				pkgHead[2] = (byte)0xA5;
				pkgHead[3] = (byte)0x5A;

				needReadBytes = 0;
				readDone = false;

				while(!readDone)
				{
					synchronized(buffer)
					{
						buffer.flip();

						try
						{
							buffer.get(pkgHead, 4, 28);
							buffer.compact();
							readDone = true;
						}
						catch(BufferUnderflowException e)
						{
							buffer.compact();
							buffer.notifyAll();

							try
							{
								buffer.wait();
							}
							catch (InterruptedException e1)
							{
								return;
							}
						}
					}
				}
			}

			dataLength = 0;	//数据长度置0

			// Header bytes 8 to 11 are a little-endian length, byte 11 shifted highest. Negative
			// signed bytes get 256 added; header bytes 00 08 00 00 give 2048.
			for(int i = 11; i >= 8; i--)
			{
				dataLength = (dataLength << 8);
				dataLength += pkgHead[i];

				if(pkgHead[i] < 0)
				{
					dataLength += 256;
				}
			}

			readedBytes = 0;

			// Byte 20 of the header selects video, audio, alarm or a logged MPEG4 frame.
			pkgType = pkgHead[20];

			isHeadWrite = false;

			// A zero length skips the body, so such a packet sends nothing on, alarm packets
			// included.
			while(readedBytes < dataLength || !canWrite)
			{
				// After an overflow, canWrite is false, so the same chunk is put again without
				// reading or recording it a second time, the packet's last chunk too.
				if(canWrite)	//上次Buffer写入成功
				{
					// The last partial chunk reads exactly the remainder; for a 5000-byte payload
					// the reads are 2048, 2048, then 904.
					if((dataLength - readedBytes) < 2048)
					{
						readDone = false;

						while(!readDone)
						{
							synchronized(buffer)	//读取数据
							{
								buffer.flip();

								try
								{
									buffer.get(chunk, 0, dataLength - readedBytes);
									buffer.compact();
									readDone = true;
									needReadBytes = dataLength - readedBytes;
								}
								catch(BufferUnderflowException e)
								{
									buffer.compact();
									buffer.notifyAll();

									try
									{
										buffer.wait();
									}
									catch (InterruptedException e1)
									{
										return;
									}
								}
							}
						}
					}
					else
					{
						readDone = false;

						while(!readDone)
						{
							synchronized(buffer)	//读取数据
							{
								buffer.flip();

								try
								{
									buffer.get(chunk, 0, 2048);
									buffer.compact();
									readDone = true;
									needReadBytes = 2048;
								}
								catch(BufferUnderflowException e)
								{
									buffer.compact();
									buffer.notifyAll();

									try
									{
										buffer.wait();
									}
									catch (InterruptedException e1)
									{
										return;
									}
								}
							}
						}
					}

					readedBytes += needReadBytes;

					// recordFlag marks a possible write for stopRecord, set before isRecord is
					// read. The header is written once per packet, before its first chunk.
					recordFlag = true;

					if(isRecord)
					{
						try
						{
							if(!isHeadWrite)
							{
								isHeadWrite = true;
								outBuffer.write(pkgHead, 0, 32);
							}

							outBuffer.write(chunk, 0, needReadBytes);
						}
						catch (IOException e)
						{
							// A failed write ends the recording.
							isRecord = false;
						}
					}

					recordFlag = false;
				}

				switch (pkgType)
				{
					case (byte) 0x80:
					case (byte) 0x81:
						synchronized (videoBuffer)
						{
							try
							{
								videoBuffer.put(chunk, 0, needReadBytes);
								canWrite = true;

								// Video readers are woken only once at least 2048 bytes are
								// buffered; audio readers are woken after every put.
								if(videoBuffer.position() >= 2048)
								{
									videoBuffer.notifyAll();
								}
							}
							catch (BufferOverflowException e)
							{
								canWrite = false;

								try
								{
									Log.i("MyInfo", "h:wait " + videoBuffer.position());
									// Waits for a reader to free space; canWrite false makes the
									// loop put the same chunk again.
									videoBuffer.wait();
								}
								catch (InterruptedException e1)
								{
									return;
								}
							}
						}

						break;
					case (byte) 0xAA:
						synchronized (audioBuffer)
						{
							try
							{
								audioBuffer.put(chunk, 0, needReadBytes);
								canWrite = true;
								audioBuffer.notifyAll();
							}
							catch (BufferOverflowException e)
							{
								canWrite = false;

								try
								{
									audioBuffer.wait();
								}
								catch (InterruptedException e1)
								{
									return;
								}
							}
						}

						break;
					case (byte)0xF1:
						// Payload bytes 4 to 7 become the type string, sent as MSG_ALARM under
						// "type". Other unlisted types are dropped.
						String type = new String(chunk, 4, 4);

						Bundle mBundle = new Bundle();
						mBundle.putString("type", type);
						Message msg = mHandler.obtainMessage();
						msg.what = MonitorActivity.MSG_ALARM;	//文件类型消息
						msg.setData(mBundle);
						mHandler.sendMessage(msg);
						break;
					// MPEG4 frame types are only logged; their payload is dropped.
					case (byte)0x00:
						Log.i("stream", "MPEG4 I帧");
						break;
					case (byte)0x40:
						Log.i("stream", "MPEG4 P帧");
						break;
				}
			}
		}
	}
}
