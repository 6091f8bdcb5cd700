/*
 * Plays a recorded file of packets, each with a 32-byte header, on a View. Video payloads go to
 * the native H264Decoder, and audio payloads go through an ADPCM decoder to an AudioTrack. init
 * must run before play: it opens the file, starts an 8 kHz mono 16-bit track and builds the
 * decoder thread, which play starts. That thread writes each decoded picture into viewBytes and
 * calls postInvalidate, and onDraw copies those bytes into an RGB_565 bitmap drawn through the
 * current matrix.
 */
package com.solmera.liveCamera.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.solmera.liveCamera.activity.ViewRecordActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * H264 视频流播放类
 */
public class H264Player extends View {

	private Decoder decoder = null;
	private Thread mThread = null;
	private InputStream in = null;
	/**
	 * One 352x288 RGB_565 picture at 2 bytes per pixel is 202,752 bytes; viewBuffer wraps this
	 * same array for onDraw.
	 */
	private byte[] viewBytes = new byte[352 * 288 * 2];
	ByteBuffer viewBuffer = ByteBuffer.wrap(viewBytes);
	private Bitmap videoBit = Bitmap.createBitmap(352, 288, Bitmap.Config.RGB_565);
	private Matrix mMatrix = null;
	private Handler mHandler = null;
	private AudioTrack mAudio = null;

	public H264Player(Context context) {
		super(context);
	}

	public H264Player(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public H264Player(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMatrix(Matrix mMatrix) {
		this.mMatrix = mMatrix;
	}

	/**
	 * Returns false only when the file does not exist; a true result means play may be called.
	 */
	public boolean init(File file, Matrix mMatrix, Handler mHandler) {
		if (!file.exists()) {
			return false;
		}
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
		}
		int bufsize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize, AudioTrack.MODE_STREAM);
		mAudio.play();
		decoder = new Decoder();
		mThread = new Thread(decoder);
		this.mMatrix = mMatrix;
		this.mHandler = mHandler;
		return true;
	}

	public void play() {
		mThread.start();
	}

	public void suspend() {
		decoder.suspend();
	}

	public void resume() {
		decoder.resume();
	}

	/**
	 * After the flag is set and the pause is over, closing the stream makes the decoder thread's
	 * next read throw IOException, which ends its loop.
	 */
	public void stop() {
		decoder.stop();
		mAudio.stop();
		mAudio.release();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		try {
			in.close();
		} catch (IOException e2) {
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// copyPixelsFromBuffer moves the buffer's position past the pixels, so every draw starts
		// again at its beginning.
		viewBuffer.rewind();
		videoBit.copyPixelsFromBuffer(viewBuffer);
		canvas.drawBitmap(videoBit, mMatrix, null);
	}

	class Decoder implements Runnable {
		/**
		 * Holds the last four bytes copied by mergeBuffer and equals 1 only after 00 00 00 01, an
		 * H.264 start code; starting at 0x0F0F0F0F keeps three leading bytes 00 00 01 from
		 * matching.
		 */
		private int mTrans = 0x0F0F0F0F;
		private boolean stoped = false;
		private boolean suspended = false;

		public Decoder() {
			stoped = false;
		}

		public void stop() {
			stoped = true;
		}

		public void suspend() {
			suspended = true;
		}

		public void resume() {
			suspended = false;
		}

		/**
		 * Each pass reads one packet: a 32-byte header, then dataSize payload bytes in chunks of
		 * up to 2048. Types 0x80 and 0x81 carry H.264 bytes that are rebuilt into NAL units, type
		 * 0xAA carries an ADPCM frame, and other types are read and dropped.
		 */
		@Override
		public void run() {
			boolean bFirst = true;
			int bytesRead = 0;
			boolean bFindPPS = true;
			int nalBufUsed = 0;
			int sockBufUsed = 0;
			int nalLen;
			byte[] nalBuf = new byte[20480 * 2];
			byte[] sockBuf = new byte[2048];

			H264Decoder.initDecoder();

			byte[] pkgHead = new byte[32];
			byte tmp;
			int headFlag = 0;
			int dataSize;
			int dataReaded;
			byte pkgType;
			int outlen;
			short[] outbuf = new short[640];

			int frameSize = 164;

			while (!Thread.currentThread().isInterrupted() && !stoped) {
				if (suspended) {
					continue;
				}
				dataSize = 0;
				bytesRead = 0;
				try {
					while (bytesRead < 32) {
						if (bytesRead != -1) {
							bytesRead += in.read(pkgHead, 0, 32 - bytesRead);
						} else {
							mHandler.sendEmptyMessage(ViewRecordActivity.MSG_END_OF_FILE);
							try {
								in.close();
							} catch (IOException e) {
							}
							break;
						}
					}
					// On a bad marker, scan byte by byte until the four marker bytes appear in a
					// row, then read the other 28 header bytes. The end of the file on the way is
					// reported as at a header.
					if (pkgHead[0] != (byte) 0xAA || pkgHead[1] != 0x55 || pkgHead[2] != (byte) 0xA5 || pkgHead[3] != 0x5A) {
						while (headFlag != 4) {
							int c = in.read();
							if (c == -1) {
								// The end of the file: the next read throws and ends the thread.
								mHandler.sendEmptyMessage(ViewRecordActivity.MSG_END_OF_FILE);
								in.close();
							}
							tmp = (byte) c;
							switch (tmp) {
								case (byte) 0xAA:
									headFlag = 1;
									break;
								case 0x55:
									if (headFlag == 1) {
										headFlag = 2;
									} else {
										headFlag = 0;
									}
									break;
								case (byte) 0xA5:
									if (headFlag == 2) {
										headFlag = 3;
									} else {
										headFlag = 0;
									}
									break;
								case 0x5A:
									if (headFlag == 3) {
										headFlag = 4;
									} else {
										headFlag = 0;
									}
									break;
								default:
									headFlag = 0;
									break;
							}
						}
						headFlag = 0;
						pkgHead[0] = (byte) 0xAA;
						pkgHead[1] = 0x55;
						pkgHead[2] = (byte) 0xA5;
						pkgHead[3] = 0x5A;
						bytesRead = 0;
						while (bytesRead < 28) {
							int n = in.read(pkgHead, 4, 28 - bytesRead);
							if (n == -1) {
								mHandler.sendEmptyMessage(ViewRecordActivity.MSG_END_OF_FILE);
								in.close();
							}
							bytesRead += n;
						}
					}

					// Bytes 8 to 11 hold the payload size, little-endian; adding 256 turns a
					// negative signed byte into its unsigned value. Example: A4 00 00 00 gives 0,
					// 0, 0, then -92 + 256 = 164.
					for (int i = 11; i >= 8; i--) {
						dataSize <<= 8;
						dataSize += pkgHead[i];
						if (pkgHead[i] < 0) {
							dataSize += 256;
						}
					}
					dataReaded = 0;
					pkgType = pkgHead[20];
					/* 包数据读完则继续下一个包，只有流结束时才关闭输入流 */
					readData: {
						while (dataReaded < dataSize) {
							if (dataSize - dataReaded < 2048) {
								bytesRead = in.read(sockBuf, 0, dataSize - dataReaded);
							} else {
								bytesRead = in.read(sockBuf, 0, 2048);
							}
							dataReaded += bytesRead;
							if (bytesRead == -1) {
								mHandler.sendEmptyMessage(ViewRecordActivity.MSG_END_OF_FILE);
								break readData;
							}

							switch (pkgType) {
								case (byte) 0x80:
								case (byte) 0x81:
									sockBufUsed = 0;
									while (bytesRead - sockBufUsed > 0) {
										// The counts advance by the bytes mergeBuffer took, so
										// this loop walks the chunk one NAL unit at a time.
										nalLen = mergeBuffer(nalBuf, nalBufUsed, sockBuf, sockBufUsed, bytesRead - sockBufUsed);
										nalBufUsed += nalLen;
										sockBufUsed += nalLen;
										// Runs once per start code: resetting mTrans stops the
										// same code from matching twice, then the unit before it
										// is handled and nalBuf restarts with just the prefix.
										while (mTrans == 1) {
											mTrans = 0xFFFFFFFF;
											if (bFirst == true) {
												// the first start flag
												bFirst = false;
											} else {
												// fill frame buffer
												if (bFindPPS == true) { // send pps and sps
													// Units are dropped until one of type 7, a sequence
													// parameter set, arrives.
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
												// The length leaves out the trailing four bytes,
												// which are the next unit's start code; a positive
												// result means viewBytes holds a new picture.
												if (H264Decoder.decoderNal(nalBuf, nalBufUsed - 4, viewBytes) > 0) {
													H264Player.this.postInvalidate();
												}
											}
											nalBuf[0] = 0x00;
											nalBuf[1] = 0x00;
											nalBuf[2] = 0x00;
											nalBuf[3] = 0x01;
											nalBufUsed = 4;
										}
										// A unit that fills all 40,960 bytes with no start code is
										// dropped.
										if (nalBufUsed >= nalBuf.length) {
											nalBuf[0] = 0x00;
											nalBuf[1] = 0x00;
											nalBuf[2] = 0x00;
											nalBuf[3] = 0x01;
											nalBufUsed = 4;
										}
									}
									break;
								case (byte) 0xAA:
									// Decodes a fixed 164-byte frame from the start of sockBuf,
									// which fits a packet whose size field is 164.
									outlen = AdpcmCodec.decode(sockBuf, outbuf, frameSize);
									mAudio.write(outbuf, 0, outlen);
									mAudio.flush();
									break;
								default:
									break;
							}
						}
						continue;
					}

				} catch (IOException e1) {
					break;
				}
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			H264Decoder.uninitDecoder();
		}

		/**
		 * Copies bytes into nalBuf while shifting each into mTrans, and returns the count taken.
		 * It stops just after a byte that completes 00 00 00 01, at the end of the input, or when
		 * nalBuf is full. Example: 65 88 00 00 00 01 41 returns 6, leaving 41 for the next call.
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
}
