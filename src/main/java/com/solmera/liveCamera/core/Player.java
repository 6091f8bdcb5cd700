/*
 * Shows a live camera stream on a View and plays its sound, with threads that pass data through
 * shared ByteBuffers. init must run before play. It builds the buffers and four workers: Receiver
 * fills buffer, DataHandler takes buffer and is given videoBuffer and audioBuffer, Video decodes
 * H.264 from videoBuffer and Audio decodes 164-byte ADPCM frames from audioBuffer. Each buffer is
 * guarded by its own monitor, with wait and notifyAll between the threads that fill and empty it.
 * A Mic thread encodes microphone sound into headed packets on a given stream.
 */
package com.solmera.liveCamera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.solmera.liveCamera.entity.Device;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * 视频播放，接收，音频播放，Mic录音类
 */
public class Player extends View {

	public static final int STATE_NORMAL = 1;
	public static final int STATE_FULL_SCREEN = 2;

	private Receiver receiver = null;
	private DataHandler dataHandler = null;
	private Video video = null;
	private Audio audio = null;
	private Mic mic = null;

	private Thread receiverThread = null;
	private Thread handlerThread = null;
	private Thread videoThread = null;
	private Thread audioThread = null;
	private Thread micThread = null;

	private int state = STATE_NORMAL;

	private Matrix mMatrix = null;

	private ByteBuffer buffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer audioBuffer = null;

	private byte[] viewBytes = null;
	ByteBuffer viewBuffer = null;
	private Bitmap videoBit = null;

	public Player(Context context) {
		super(context);
	}

	public Player(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Player(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/*刷新View显示*/
		// copyPixelsFromBuffer moves the buffer's position past the pixels, so every draw starts
		// again at its beginning.
		viewBuffer.rewind();
		videoBit.copyPixelsFromBuffer(viewBuffer);
		canvas.drawBitmap(videoBit, mMatrix, null);
	}

	/**
	 * 设置Bitmap的变换Matrix
	 * @param mMatrix
	 */
	public void setMatrix(Matrix mMatrix) {
		this.mMatrix = mMatrix;
	}

	/**
	 * 获取状态
	 * @return
	 */
	public int getState() {
		return state;
	}

	/**
	 * 设置状态
	 * @param state
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 初始化播放器
	 * @param mDevice
	 * @param mHandler
	 * @param mMatrix
	 */
	public void init(Device mDevice, Handler mHandler, Matrix mMatrix) {

		this.mMatrix = mMatrix;

		// Receiver adds up to 2048 bytes per read to buffer, Video takes 2048 at a time from
		// videoBuffer, and Audio takes 164 at a time from audioBuffer.
		buffer = ByteBuffer.wrap(new byte[10240]);
		videoBuffer = ByteBuffer.wrap(new byte[10240]);
		audioBuffer = ByteBuffer.wrap(new byte[1024]);

		viewBytes = new byte[352 * 288 * 2];
		viewBuffer = ByteBuffer.wrap(viewBytes);
		videoBit = Bitmap.createBitmap(352, 288, Bitmap.Config.RGB_565);

		receiver = new Receiver(mDevice, buffer, mHandler);
		dataHandler = new DataHandler(buffer, videoBuffer, audioBuffer, mHandler);
		video = new Video(this);
		audio = new Audio();

		receiverThread = new Thread(receiver);
		handlerThread = new Thread(dataHandler);
		videoThread = new Thread(video);
		audioThread = new Thread(audio);

		videoThread.setPriority(Thread.MAX_PRIORITY);
		handlerThread.setPriority(Thread.MIN_PRIORITY + 2);
		receiverThread.setPriority(Thread.MIN_PRIORITY + 3);
	}

	/**
	 * A Thread can be started only once, so running the same Receiver again needs a new Thread
	 * object.
	 */
	public void startReceiver() {
		receiverThread = new Thread(receiver);
		receiverThread.setPriority(Thread.MIN_PRIORITY + 3);
		receiverThread.start();
	}

	/**
	 * Valid once after init; starting these threads a second time throws
	 * IllegalThreadStateException.
	 */
	public void play() {
		receiverThread.start();
		handlerThread.start();
		videoThread.start();
		audioThread.start();
	}

	public void suspend() {
		video.suspend();
	}

	public void resume() {
		video.resume();
	}

	public void suspendAudio() {
		audio.suspend();
	}

	public void resumeAudio() {
		audio.resume();
	}

	public void stop() {
		video.stop();
		audio.stop();
		dataHandler.stop();
		receiver.stop();
		if (mic != null && !mic.isStop) {
			mic.stop();
		}
	}

	/**
	 * 截取当前画面
	 * @return
	 */
	public Bitmap snap() {
		// The snapshot is a mutable copy, so later frames drawn into videoBit leave it unchanged.
		return videoBit.copy(videoBit.getConfig(), true);
	}

	public void startRecord(BufferedOutputStream outBuffer) {
		dataHandler.startRecord(outBuffer);
	}

	public void stopRecord() {
		dataHandler.stopRecord();
	}

	public void startMic(OutputStream tempStream) {
		// A new Mic takes tempStream on the first call and after stopMic or stop. Other calls
		// resume the existing Mic.
		if (micThread == null || mic.isStop) {
			mic = new Mic(tempStream);
			micThread = new Thread(mic);
			micThread.start();
		} else {
			mic.resume();
		}
	}

	public void suspendMic() {
		mic.suspend();
	}

	public void stopMic() {
		mic.stop();
	}

	/**
	 * H264视频帧解码
	 */
	class Video implements Runnable {
		private View view = null;
		private boolean suspended = false;
		private boolean stoped = false;
		private int mTrans = 0x0F0F0F0F;
		/**
		 * Valid bytes in sockBuf for this pass: 2048 for a full take, else whatever remained,
		 * possibly 0.
		 */
		private volatile int bytesRead = 0;

		public Video(View view) {
			this.view = view;
			suspended = false;
			stoped = false;
		}

		public void setView(View view) {
			this.view = view;
		}

		public void suspend() {
			suspended = true;
		}

		public void resume() {
			suspended = false;
		}

		public void stop() {
			stoped = true;
		}

		@Override
		public void run() {
			boolean bFirst = true;
			int nalLen;
			boolean bFindPPS = true;
			int nalBufUsed = 0;
			int sockBufUsed = 0;
			byte[] nalBuf = new byte[20480 * 2];
			byte[] sockBuf = new byte[2048];

			int refNalCount = 0;
			int nalCount = 0;

			/* 初始化H264视频解码器 */
			H264Decoder.initDecoder();

			while (!Thread.currentThread().isInterrupted() && !stoped) {
				// flip turns videoBuffer to reading and compact turns it back to writing, keeping
				// unread bytes at the front.
				synchronized (videoBuffer) {
					videoBuffer.flip();
					try {
						// When fewer than 2048 bytes remain, this get throws
						// BufferUnderflowException without moving the position. The handler then
						// takes what is left and waits for a notify on videoBuffer.
						videoBuffer.get(sockBuf);
						bytesRead = 2048;
						videoBuffer.compact();
						videoBuffer.notifyAll();
					} catch (BufferUnderflowException e) {
						bytesRead = videoBuffer.limit() - videoBuffer.position();
						videoBuffer.get(sockBuf, 0, bytesRead);
						videoBuffer.compact();
						try {
							Log.i("MyInfo", "p:wait " + videoBuffer.position());
							videoBuffer.wait();
						} catch (InterruptedException e1) {
						}
					}
				}

				// Checked after draining, so videoBuffer keeps being emptied while suspended and
				// those bytes are dropped.
				if (suspended) {
					continue;
				}

				sockBufUsed = 0;
				while (bytesRead - sockBufUsed > 0) {
					nalLen = mergeBuffer(nalBuf, nalBufUsed, sockBuf, sockBufUsed, bytesRead - sockBufUsed);
					nalBufUsed += nalLen;
					sockBufUsed += nalLen;
					// Runs once per start code: the unit in nalBuf, minus the next start code at
					// its end, may be decoded, then nalBuf restarts with 00 00 00 01.
					while (mTrans == 1) {
						mTrans = 0xFFFFFFFF;
						if (bFirst == true) {
							// the first start flag
							bFirst = false;
						} else {
							// fill frame buffer
							if (bFindPPS == true) { // send pps and sps
								if ((nalBuf[4] & 0x1F) != 7) {
									nalBuf[0] = 0x00;
									nalBuf[1] = 0x00;
									nalBuf[2] = 0x00;
									nalBuf[3] = 0x01;
									nalBufUsed = 4;
									break;
								} else {
									bFindPPS = false;
								}
							}
							
							++nalCount;
							// Only units with nal_ref_idc, bits 5 and 6 of the header byte, at 2
							// or 3 are decoded. Example: header 0x41 gives 2 and is decoded, while
							// 0x21 gives 1 and 0x01 gives 0, so both are skipped.
							if (((nalBuf[4] >> 5) & 0x03) > 1) {
								++refNalCount;
								if (H264Decoder.decoderNal(nalBuf, nalBufUsed - 4, viewBytes) > 0) {
									view.postInvalidate();
								}
							}


						}
						nalBuf[0] = 0x00;
						nalBuf[1] = 0x00;
						nalBuf[2] = 0x00;
						nalBuf[3] = 0x01;
						nalBufUsed = 4;
					}
					if (nalBufUsed >= nalBuf.length) {
						nalBuf[0] = 0x00;
						nalBuf[1] = 0x00;
						nalBuf[2] = 0x00;
						nalBuf[3] = 0x01;
						nalBufUsed = 4;
					}
				}
			}
			/* 关闭H264视频解码器 */
			H264Decoder.uninitDecoder();
		}

		/**
		 * Returns how many bytes it copied into nalBuf, stopping right after mTrans completes 00
		 * 00 00 01, at the end of the input, or when nalBuf is full.
		 */
		private int mergeBuffer(byte[] nalBuf, int nalBufUsed, byte[] sockBuf, int sockBufUsed, int sockRemain) {
			int i = 0;
			byte temp;
			for (; i < sockRemain && i + nalBufUsed < nalBuf.length; i++) {
				temp = sockBuf[i + sockBufUsed];
				nalBuf[i + nalBufUsed] = temp;
				mTrans <<= 8;
				mTrans |= temp;
				if (mTrans == 1) { // finish
					i++;
					break;
				}
			}

			return i;
		}

	}

	/**
	 * 音频流数据解码
	 */
	class Audio implements Runnable {
		private AudioTrack mAudioTrack = null;
		private boolean stoped = false;
		/**
		 * Starts suspended, so frames are taken and thrown away until resumeAudio.
		 */
		private boolean suspended = true;

		public Audio() {
			int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2, AudioTrack.MODE_STREAM);
			stoped = false;
			suspended = true;
			mAudioTrack.play();
		}

		public void stop() {
			stoped = true;
			mAudioTrack.stop();
			mAudioTrack.release();
		}

		public void suspend() {
			suspended = true;
		}

		public void resume() {
			suspended = false;
		}

		/**
		 * A frame that is only partly in audioBuffer makes get throw BufferUnderflowException
		 * without consuming it. It stays there for the next pass, after a wait for a notify.
		 */
		@Override
		public void run() {
			int frameSize = 164;
			int outlen;
			byte[] inbuf = new byte[frameSize];
			short[] outbuf = new short[640];

			while (!Thread.currentThread().isInterrupted() && !stoped) {
				synchronized (audioBuffer) {
					audioBuffer.flip();
					try {
						audioBuffer.get(inbuf);
						audioBuffer.compact();
						audioBuffer.notifyAll();

						// Frames are still drained while suspended, so they are dropped rather
						// than queued; continue leaves the synchronized block.
						if (suspended) {
							continue;
						}
						outlen = AdpcmCodec.decode(inbuf, outbuf, frameSize);
						mAudioTrack.write(outbuf, 0, outlen);
						mAudioTrack.flush();

					} catch (BufferUnderflowException e) {
						audioBuffer.compact();
						try {
							audioBuffer.wait();
						} catch (InterruptedException e1) {
						}
					}
				}

			}

		}
	}

	/**
	 * Mic录音类
	 */
	class Mic implements Runnable {
		private AudioRecord mAudioRecord = null;
		private OutputStream out = null;
		/**
		 * Player reads isStop to decide whether startMic needs a new Mic.
		 */
		private boolean isSuspend = false;
		private boolean isStop = false;

		public Mic(OutputStream out) {
			this.out = out;

			int bufSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
			mAudioRecord.startRecording();
		}

		public void suspend() {
			isSuspend = true;
		}

		public void resume() {
			isSuspend = false;
		}

		public void stop() {
			isStop = true;
			mAudioRecord.stop();
			mAudioRecord.release();

			try {
				out.close();
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			// 320 samples at 8 kHz are 40 ms, or 640 bytes (srclen), encoded into the 164-byte
			// outbuf.
			int length = 320;
			int frameSize = 164;
			short[] inbuf = new short[length];
			byte[] outbuf = new byte[frameSize];
			int outlen = 0;
			int srclen = length * 2;
			byte[] pkgHead = new byte[32];
			// Laid out as H264Player parses it: marker AA 55 A5 5A, size 164 little-endian in
			// bytes 8 to 11 with only byte 8 set, and type 0xAA in byte 20, which it plays as
			// audio.
			pkgHead[0] = (byte) 0xAA;
			pkgHead[1] = 0x55;
			pkgHead[2] = (byte) 0xA5;
			pkgHead[3] = 0x5A;
			pkgHead[8] = (byte) 0xA4; // 数据长度
			pkgHead[20] = (byte) 0xAA; // 语音通道
			pkgHead[21] = (byte) 0x90;

			IMAHandle handle = new IMAHandle();
			while (!Thread.currentThread().isInterrupted() && !isStop) {
				if (!isSuspend) {
					mAudioRecord.read(inbuf, 0, length);
					outlen = AdpcmCodec.encode(handle, inbuf, outbuf, srclen);

					pkgHead[0] = (byte) 0xAA;
					pkgHead[1] = 0x55;
					pkgHead[2] = (byte) 0xA5;
					pkgHead[3] = 0x5A;
					pkgHead[8] = (byte) 0xA4; // 数据长度
					pkgHead[20] = (byte) 0xAA; // 语音通道
					pkgHead[21] = (byte) 0x90;

					try {
						// Each packet is the 32-byte header followed by outlen encoded bytes; a
						// write failure ends the thread.
						out.write(pkgHead);
						out.write(outbuf, 0, outlen);
						out.flush();
					} catch (IOException e) {
						break;
					}
				}
			}
		}
	}
}
