/*
 * Runs the live view of one camera. It binds the log service, reads the device's stream settings
 * over a socket, and starts the Player view with a Matrix sized to the visible area. After that it
 * reacts to touches, keys, menu clicks and messages posted to mHandler. The Handler is the hub:
 * the Player receives it in init, and delayed messages drive bar hiding, timed alarm-recording
 * stops and the restart wait. Menu recording and alarm recording share recordTime, recordFile and
 * the two output streams. An alarm first closes a running menu recording, and the menu refuses to
 * start one during an alarm recording, so the shared fields are never used by both at once.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.core.Player;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.db.LogDb;
import com.solmera.liveCamera.db.PictureDb;
import com.solmera.liveCamera.db.RecordDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.entity.DeviceSetting;
import com.solmera.liveCamera.entity.Log;
import com.solmera.liveCamera.entity.Picture;
import com.solmera.liveCamera.entity.Record;
import com.solmera.liveCamera.protocol.AudioProtocal;
import com.solmera.liveCamera.protocol.ControlProtocal;
import com.solmera.liveCamera.protocol.DDNSProtocal;
import com.solmera.liveCamera.protocol.SettingProtocal;
import com.solmera.liveCamera.service.ILogService;
import com.solmera.liveCamera.service.LogService;
import com.solmera.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Full-screen monitor for one Device passed in the "device" extra. It plays the live stream,
 * offers pause, record, snapshot, mic, sound and device settings from the menu bar, sends pan
 * commands on flings and d-pad keys, and turns alarm messages from the player into log entries and
 * timed alarm recordings. Player.STATE_FULL_SCREEN is handled here as full screen and
 * Player.STATE_NORMAL as windowed with the status bar shown.
 */
public class MonitorActivity extends Activity {

	/**
	 * Read by key throughout: accept_alarm, alarm_record, record_time, record_root, picture_root,
	 * the ddns_ entries, auto_hideBar, auto_rotation and lang.
	 */
	private Setting mSetting = null;

	/**
	 * Localized strings, filled by loadLang from the "lang" setting and read by key for every
	 * label, toast and dialog text.
	 */
	private Lang mLang = null;

	// global
	public static final int MSG_HIDE_BAR = 0x01;

	public static final int MSG_CONNECT_ERROR = 0x02;

	public static final int MSG_NET_ERROR = 0x03;

	public static final int MSG_ALARM = 0x04;

	/**
	 * Posted with a delay of record_time seconds when an alarm recording starts; each further
	 * alarm cancels it and posts it again.
	 */
	public static final int MSG_STOP_ALARM_RECORD = 0x05;

	/**
	 * Shows the restart dialog and posts MSG_RESTART_END 10000 ms later, when the player is set up
	 * and played again.
	 */
	public static final int MSG_RESTART_BEGIN = 0x06;

	public static final int MSG_RESTART_END = 0x07;

	public static final int MSG_NO_RIGHT_TO_WRITE = 0x08;

	/**
	 * Handled by stopping, re-initializing and playing the player with the current device and
	 * matrix.
	 */
	public static final int MSG_RECONNECT = 0x09;

	/**
	 * Handled by one DDNS lookup per activity (see updatedDevice); a second failure, or a device
	 * without a device id, ends in the network error dialog.
	 */
	public static final int MSG_CANNOT_CONNECT = 0x0A;

	/**
	 * True from the start of an alarm recording until MSG_STOP_ALARM_RECORD saves it. While set,
	 * the record menu refuses to start a recording, and new alarms only extend the stop time.
	 */
	private boolean isAlarmRecord = false;

	/**
	 * Taken from the intent extra. The DDNS update and the settings dialog change its fields in
	 * place and write it back through deviceDb.
	 */
	private Device mDevice = null;

	private Player player = null;

	/**
	 * The four databases are opened lazily at first use and closed and nulled in onDestroy.
	 */
	private DeviceDb deviceDb = null;

	private PictureDb picDb = null;

	private RecordDb recordDb = null;

	private LogDb logDb = null;

	/**
	 * Delay in milliseconds before MSG_HIDE_BAR hides the bars, so 6 seconds after the last tap or
	 * layout change.
	 */
	private int hideTime = 6000;

	/**
	 * Rebuilt every time the area left for video changes (bars shown or hidden, full screen
	 * toggled, rotation) and then handed to the player.
	 */
	private Matrix mMatrix = null;

	private Handler mHandler = null;

	// title bar
	private TextView titleView = null;

	// menu bar
	private ImageView menuMonitorImg = null;

	private TextView menuMonitorText = null;

	/**
	 * True while the stream plays. It is set false by the pause menu, and onStop and onRestart
	 * check it so that a paused stream stays paused.
	 */
	private boolean isMonitor;

	private ImageView menuRecordImg = null;

	private TextView menuRecordText = null;

	/**
	 * True while a recording started from the record menu is open.
	 */
	private boolean isRecord;

	private TextView menuSnapText = null;

	private ImageView menuMicImg = null;

	private TextView menuMicText = null;

	/**
	 * isMic and isSound are kept mutually exclusive by the menu handler: each refuses to turn on
	 * while the other is on.
	 */
	private boolean isMic;

	private ImageView menuSoundImg = null;

	private TextView menuSoundText = null;

	private boolean isSound;

	private TextView menuSettingText = null;

	private TextView menuReturnText = null;

	/**
	 * Millisecond timestamp of the current recording start. It names both the video file
	 * (<time>.h264) and its thumbnail (<time>.jpeg), and becomes the Record's time.
	 */
	private long recordTime = 0;

	private File recordDir = null;

	private File recordFile = null;

	/**
	 * output is the file stream and outBuffer wraps it. The player writes into outBuffer, and
	 * every stop path closes outBuffer before output so buffered bytes are flushed.
	 */
	private FileOutputStream output = null;

	private BufferedOutputStream outBuffer = null;

	// Service
	private ServiceConnection mServiceConnection = null;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected.
	 */
	private ILogService logService = null;

	// toolbar height
	private int toolBarHeight = 0;

	/**
	 * Cleared while the stream is paused from the menu, so flings then send no pan commands.
	 */
	private boolean acceptFling = true;

	/**
	 * Set once the DDNS lookup has run, so MSG_CANNOT_CONNECT triggers at most one lookup per
	 * activity.
	 */
	private boolean updatedDevice = false;

	// dialog
	private static final int DIALOG_SETTING = 1;

	private static final int DIALOG_CONNECT_ERROR = 2;

	private static final int DIALOG_NET_ERROR = 3;

	private static final int DIALOG_RESTART = 4;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		// Measured before setContentView: the display height minus the visible frame height. For
		// example, 800 px of display with a 775 px frame gives 25 px. Every later height
		// calculation subtracts this value in windowed mode.
		Rect rect = new Rect();
		this.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		toolBarHeight = this.getResources().getDisplayMetrics().heightPixels
				- rect.height();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.monitor);

		// get device
		Serializable s = getIntent().getSerializableExtra("device");
		// Without a device extra the activity is finished.
		if (s != null) {
			mDevice = (Device) s;
		} else {
			finish();
		}

		// log service
		bindService();
		// setting
		mSetting = new Setting(this);
		// lang
		mLang = new Lang(this);
		// title
		titleView = (TextView) this.findViewById(R.id.title);

		// menu bar
		// monitor
		menuMonitorImg = (ImageView) this.findViewById(R.id.menuMonitorImg);
		menuMonitorText = (TextView) this.findViewById(R.id.menuMonitorText);
		// record
		menuRecordImg = (ImageView) this.findViewById(R.id.menuRecordImg);
		menuRecordText = (TextView) this.findViewById(R.id.menuRecordText);
		// snap
		menuSnapText = (TextView) this.findViewById(R.id.menuSnapText);
		// mic
		menuMicImg = (ImageView) this.findViewById(R.id.menuMicImg);
		menuMicText = (TextView) this.findViewById(R.id.menuMicText);
		// sound
		menuSoundImg = (ImageView) this.findViewById(R.id.menuSoundImg);
		menuSoundText = (TextView) this.findViewById(R.id.menuSoundText);
		// setting
		menuSettingText = (TextView) this.findViewById(R.id.menuSettingText);
		// return
		menuReturnText = (TextView) this.findViewById(R.id.menuReturnText);

		// show title
		titleView.setText(mDevice.getName() + "(" + mDevice.getIp() + ")");
		// load lang
		loadLang();
		// Init all menu
		initMenu();

		// prepare matrix
		DisplayMetrics mMetrics = this.getResources().getDisplayMetrics();
		// Video height at start, with title and menu bars visible: the display height minus
		// toolBarHeight minus 93 dp converted to pixels. At 240 dpi, 240*93/160 = 139 px by
		// integer division. onDoubleTap and onConfigurationChanged use the same figure for
		// windowed mode.
		int height = mMetrics.heightPixels - toolBarHeight
				- (mMetrics.densityDpi * 93 / 160);
		int width = mMetrics.widthPixels;

		mMatrix = new Matrix();
		// compute matrix
		Util.computeMatrix(mMatrix, height, width);

		// Created on the main thread, so every message below, including those the player posts
		// with this handler, runs on the UI thread. That lets the cases touch views and fields
		// without locking.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Hides both bars and refits the video to the whole display, subtracting
				// toolBarHeight only in STATE_NORMAL, where the status bar is still shown.
				case MSG_HIDE_BAR:
					findViewById(R.id.menu).setVisibility(View.GONE);
					findViewById(R.id.title).setVisibility(View.GONE);
					DisplayMetrics mMetrics = MonitorActivity.this
							.getResources().getDisplayMetrics();
					int height = mMetrics.heightPixels;
					int width = mMetrics.widthPixels;
					if (player.getState() == Player.STATE_NORMAL) {
						height = height - toolBarHeight;
					}

					mMatrix = new Matrix();
					// compute matrix
					Util.computeMatrix(mMatrix, height, width);
					player.setMatrix(mMatrix);
					break;
				case MSG_CONNECT_ERROR:
					showDialog(DIALOG_CONNECT_ERROR);
					break;
				case MSG_NET_ERROR:
					showDialog(DIALOG_NET_ERROR);
					break;
				// Alarm flow: log the alarm, then, if alarm recording is enabled, stop and save
				// any menu recording. Next either extend the running alarm recording or start a
				// new one with a timed stop.
				case MSG_ALARM:
					// check set whether accept alarm
					if (!mSetting.getBoolean("accept_alarm")) {
						return;
					}

					Bundle mBundle = msg.getData();
					String type = mBundle.getString("type");

					// write log db
					Log mLog = new Log();
					mLog.setDeviceId(mDevice.getId());
					mLog.setDeviceName(mDevice.getName());
					mLog.setTime(new Date().getTime());
					mLog.setType(type);

					if (logDb == null) {
						logDb = new LogDb(getApplicationContext());
					}
					// The row id is kept so the recording file path can be attached to this log
					// entry below.
					long id = logDb.insert(mLog);
					Toast.makeText(getApplicationContext(),
							mLang.get("monitor.msgLogSaved"), Toast.LENGTH_SHORT)
							.show();

					// air defence judge whether record
					if (!mSetting.getBoolean("alarm_record")) {
						return;
					}
					// judge is recording?
					if (isRecord) {
						// stop normal record
						isRecord = false;
						menuRecordImg.setImageResource(R.drawable.menurecord);
						try {
							outBuffer.close();
							output.close();
						} catch (IOException e) {
						}

						Record mVideo = new Record();
						mVideo.setDeviceId(mDevice.getId());
						mVideo.setDeviceName(mDevice.getName());
						mVideo.setFile(recordFile.getAbsolutePath());
						mVideo.setThumbnail(recordTime + ".jpeg");
						mVideo.setTime(recordTime);
						mVideo.setSize(Util.formatSize(recordFile.length(),
								"0.0"));

						if (recordDb == null) {
							recordDb = new RecordDb(getApplicationContext());
						}
						recordDb.insert(mVideo);
						Toast.makeText(getApplicationContext(),
								mLang.get("monitor.msgRecordSaved"),
								Toast.LENGTH_SHORT).show();
					}

					// Seconds the alarm recording lasts after the latest alarm; for example, 30
					// becomes a 30000 ms delay.
					int lastTime = mSetting.getInt("record_time");
					// if it has began alarm record
					if (isAlarmRecord) {
						logDb.updateFilePath(id, recordFile.getAbsolutePath());
						mHandler.removeMessages(MSG_STOP_ALARM_RECORD);
						mHandler.sendEmptyMessageDelayed(
								MSG_STOP_ALARM_RECORD, lastTime * 1000);
						return;
					}
					// record
					isAlarmRecord = true;
					recordTime = new Date().getTime();

					// get directory
					String recordDirStr = mSetting
							.getString("record_root")
							+ mDevice.getId();
					recordDir = new File(recordDirStr);
					if (!recordDir.exists()) {
						recordDir.mkdirs();
					}
					recordFile = new File(recordDir, recordTime + ".h264");
					// The log entry gets the path before the file is created; if the file cannot
					// be written, the entry still names it.
					logDb.updateFilePath(id, recordFile.getAbsolutePath());
					try {
						// A failed create is ignored here; canWrite below decides whether
						// recording starts.
						recordFile.createNewFile();
					} catch (IOException e) {
					}

					if (recordFile.canWrite()) {
						try {
							output = new FileOutputStream(recordFile);
							outBuffer = new BufferedOutputStream(output);
							// The player writes the stream into outBuffer. A frame from
							// player.snap is then scaled to 50x50 and stored as a quality-30 JPEG
							// in the app's private files under the same timestamp.
							player.startRecord(outBuffer);

							// get preview bitmap
							Bitmap thumbnail = Bitmap.createScaledBitmap(player
									.snap(), 50, 50, false);
							FileOutputStream thumbFile = getApplication()
									.openFileOutput(recordTime + ".jpeg", MODE_PRIVATE);
							thumbnail.compress(Bitmap.CompressFormat.JPEG, 30,
									thumbFile);
							try {
								thumbFile.close();
							} catch (IOException e) {
							}
							mHandler.removeMessages(MSG_STOP_ALARM_RECORD);
							mHandler.sendEmptyMessageDelayed(
									MSG_STOP_ALARM_RECORD, lastTime * 1000);

							Toast
									.makeText(
											getApplicationContext(),
											mLang
													.get("monitor.msgStartAlarmRecord"),
											Toast.LENGTH_SHORT).show();
						} catch (FileNotFoundException e) {
						}
					} else {
						// Without write access the toast is queued and the alarm flag is cleared,
						// so the next alarm may try again.
						mHandler.sendEmptyMessage(MSG_NO_RIGHT_TO_WRITE);
						isAlarmRecord = false;
					}

					break;
				// Closes the streams and saves a Record for the alarm file with the same fields
				// the menu stop uses, then clears isAlarmRecord.
				case MSG_STOP_ALARM_RECORD:
					try {
						outBuffer.close();
						output.close();
					} catch (IOException e) {
					}

					Record mVideo = new Record();
					mVideo.setDeviceId(mDevice.getId());
					mVideo.setDeviceName(mDevice.getName());
					mVideo.setFile(recordFile.getAbsolutePath());
					mVideo.setThumbnail(recordTime + ".jpeg");
					mVideo.setTime(recordTime);
					mVideo.setSize(Util.formatSize(recordFile.length(), "0.0"));

					// In onDestroy this message runs after the databases were closed and nulled,
					// so a fresh RecordDb is opened here.
					if (recordDb == null) {
						recordDb = new RecordDb(getApplicationContext());
					}
					recordDb.insert(mVideo);
					isAlarmRecord = false;
					Toast.makeText(getApplicationContext(),
							mLang.get("monitor.msgAlarmRecordSaved"),
							Toast.LENGTH_SHORT).show();
					break;
				case MSG_RESTART_BEGIN:
					showDialog(DIALOG_RESTART);
					mHandler.sendEmptyMessageDelayed(MSG_RESTART_END, 10000);
					break;
				case MSG_RESTART_END:
					// Runs 10000 ms after MSG_RESTART_BEGIN, giving the camera time to restart
					// before the player reconnects.
					player.init(mDevice, mHandler, mMatrix);
					player.play();
					removeDialog(DIALOG_RESTART);
					break;
				case MSG_NO_RIGHT_TO_WRITE:
					Toast.makeText(getApplicationContext(),
							mLang.get("monitor.msgNoRightToWrite"),
							Toast.LENGTH_SHORT).show();
					break;
				case MSG_RECONNECT:
					android.util.Log.i("MyInfo", "reconnect");
					Toast.makeText(getApplicationContext(),
							mLang.get("monitor.msgReconnect"),
							Toast.LENGTH_SHORT).show();
					player.stop();
					player.init(mDevice, mHandler, mMatrix);
					player.play();
					break;
				case MSG_CANNOT_CONNECT:
					// When a lookup has already run, or the device has no device id to look up,
					// the network error dialog is shown; its button finishes the activity.
					if (updatedDevice
							|| mDevice.getDeviceid() == null
							|| mDevice.getDeviceid().equals("")) {
						mHandler.sendEmptyMessage(MSG_NET_ERROR);
					}
					// if cannot connect and not updated update device
					else {
						// Shows a fixed text before the lookup.
						Toast.makeText(getApplicationContext(), "未能连接到设备，正在更新设备信息...",
								Toast.LENGTH_SHORT).show();

						updatedDevice = true;
						String url = mSetting.getString("ddns_url");
						int port = mSetting.getInt("ddns_port");
						String userName = mSetting
								.getString("ddns_userName");
						String password = mSetting
								.getString("ddns_password");
						// The DDNS query sends the configured server, port and account, this
						// phone's telephony device id, and the camera's device id.
						String IMEI = ((TelephonyManager) MonitorActivity.this
								.getSystemService(Context.TELEPHONY_SERVICE))
								.getDeviceId();
						List<Map<String, String>> list = DDNSProtocal
								.getDDNSDeviceList(url, port, userName,
										password, IMEI, mDevice.getDeviceid());
						// if fail to update perform NET_ERROR
						if (list == null || list.isEmpty()) {
							mHandler.sendEmptyMessage(MSG_NET_ERROR);
						} else {
							// Only the first entry is used. Its name, internet address and TCP
							// port replace the device's values and are saved, then the player's
							// receiver is started again.
							Map<String, String> map = list.get(0);
							String deviceName = map.get("devicename");
							String deviceIp = map.get("internetip");
							String tempPort = map.get("tcp_port");
							// The last character of tcp_port is dropped before parsing: a value of
							// length n is parsed from its first n-1 characters. A value that is
							// not numeric after that throws NumberFormatException.
							int devicePort = Integer.parseInt(tempPort
									.substring(0, tempPort.length() - 1));
							mDevice.setName(deviceName);
							mDevice.setIp(deviceIp);
							mDevice.setPort(devicePort);

							if (deviceDb == null) {
								deviceDb = new DeviceDb(getApplicationContext());
							}
							deviceDb.update(mDevice.getId(), mDevice);

							player.startReceiver();
						}
					}
					break;
				}
			}

		};

		// auto hide bar
		if (mSetting.getBoolean("auto_hideBar")) {
			mHandler.removeMessages(MSG_HIDE_BAR);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, hideTime);
		}
		// if accept auto direction
		if (mSetting.getBoolean("auto_rotation")) {
			// change orientation to landscape
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// set setting
		Socket mSocket = null;
		// If the camera cannot be reached, mSocket stays null, the settings step is skipped and
		// the player is still started below.
		try {
			mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
		} catch (IOException e) {
		}
		if (mSocket != null) {
			SettingProtocal setting = new SettingProtocal(mSocket, mDevice
					.getUserName(), mDevice.getPassword());
			// Asks the camera for the sub-setting of the device's stored connect mode; null is
			// treated as a refused login.
			DeviceSetting mDeviceSetting = setting.getSubSetting(mDevice
					.getConnectMode());

			// Returns before the player is looked up or started, so the queued hide-bar message,
			// which needs the player, is dropped. The connect error dialog's only button finishes
			// the activity.
			if (mDeviceSetting == null) {
				mHandler.removeMessages(MSG_HIDE_BAR);
				try {
					mSocket.close();
				} catch (IOException e) {
				}
				mHandler.sendEmptyMessage(MSG_CONNECT_ERROR);
				return;
			}

			// set really connect mode
			mDevice.setReallyConnectMode(mDeviceSetting.getReallyConnectMode());
			// Sends the same setting straight back to the camera over the open socket.
			setting.setSubSetting(mDeviceSetting);
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}

		// prepare player
		player = (Player) findViewById(R.id.player);
		player.init(mDevice, mHandler, mMatrix);
		player.play();

		// create gesture for moving
		final GestureDetector mGestureDetector = new GestureDetector(
				new OnGestureListener() {

					public boolean onDown(MotionEvent arg0) {
						return false;
					}

					// Each axis is checked separately against a 50 px threshold between the down
					// and up points, so a diagonal fling can send both a vertical and a horizontal
					// command on one socket. A non-zero rotation mode flips every sign. For
					// example, a 80 px downward drag with 10 px sideways passes only the first
					// test and sends vmove0=-32 when rotation is 0.
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (acceptFling) {
							Socket mSocket = null;
							try {
								mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
							} catch (IOException e) {
								// The camera cannot be reached: nothing is sent.
								return true;
							}

							ControlProtocal control = new ControlProtocal(
									mSocket, mDevice.getUserName(), mDevice
											.getPassword());
							// top
							if (e2.getY() - e1.getY() > 50) {
								if (mDevice.getRotationMode() != 0) {
									control.pushControl("vmove0=32");
								} else {
									control.pushControl("vmove0=-32");
								}
							}
							// bottom
							if (e1.getY() - e2.getY() > 50) {
								if (mDevice.getRotationMode() != 0) {
									control.pushControl("vmove0=-32");
								} else {
									control.pushControl("vmove0=32");
								}
							}
							// left
							if (e1.getX() - e2.getX() > 50) {
								if (mDevice.getRotationMode() != 0) {
									control.pushControl("hmove0=-32");
								} else {
									control.pushControl("hmove0=32");
								}
							}
							// right
							if (e2.getX() - e1.getX() > 50) {
								if (mDevice.getRotationMode() != 0) {
									control.pushControl("hmove0=32");
								} else {
									control.pushControl("hmove0=-32");
								}
							}
							
							try {
								mSocket.close();
							} catch (IOException e) {
							}
						}

						return true;
					}

					public void onLongPress(MotionEvent e) {

					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {

						return false;
					}

					public void onShowPress(MotionEvent e) {

					}

					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}

				});

		// Every touch on the video goes to the gesture detector, which reports flings, single taps
		// and double taps.
		player.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}

		});
		// A long-clickable view consumes the down event itself, so the later move and up events
		// that onFling needs still arrive even when the detector returns false.
		player.setLongClickable(true);

		// set double tap
		mGestureDetector.setOnDoubleTapListener(new OnDoubleTapListener() {

			// Full screen uses the whole display. Windowed mode subtracts toolBarHeight and the 93
			// dp of both bars, as onCreate does.
			public boolean onDoubleTap(MotionEvent e) {
				DisplayMetrics mMetrics = MonitorActivity.this.getResources()
						.getDisplayMetrics();
				int height = mMetrics.heightPixels;
				int width = mMetrics.widthPixels;

				// Double tap toggles between full screen (bars hidden) and windowed (bars shown and
				// auto-hide restarted).
				if (player.getState() != Player.STATE_FULL_SCREEN) {
					player.setState(Player.STATE_FULL_SCREEN);
					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					findViewById(R.id.menu).setVisibility(View.GONE);
					findViewById(R.id.title).setVisibility(View.GONE);

					mMatrix = new Matrix();
					Util.computeMatrix(mMatrix, height, width);
					player.setMatrix(mMatrix);

				} else {
					player.setState(Player.STATE_NORMAL);
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					findViewById(R.id.menu).setVisibility(View.VISIBLE);
					findViewById(R.id.title).setVisibility(View.VISIBLE);

					height = height - toolBarHeight
							- (mMetrics.densityDpi * 93 / 160);
					mMatrix = new Matrix();
					// compute matrix
					Util.computeMatrix(mMatrix, height, width);
					player.setMatrix(mMatrix);
					// set hide task
					mHandler.removeMessages(MSG_HIDE_BAR);
					mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, hideTime);
				}
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent e) {

				return false;
			}

			// Only the menu bar is shown, so only 47 dp is subtracted. At 240 dpi, 240*47/160 = 70
			// px. The title stays as it was, and the hide timer restarts so the menu disappears
			// again.
			public boolean onSingleTapConfirmed(MotionEvent e) {
				findViewById(R.id.menu).setVisibility(View.VISIBLE);

				DisplayMetrics mMetrics = MonitorActivity.this.getResources()
						.getDisplayMetrics();
				int height = mMetrics.heightPixels;
				int width = mMetrics.widthPixels;
				if (player.getState() == Player.STATE_NORMAL) {
					height = height - toolBarHeight;
				}
				height = height - (mMetrics.densityDpi * 47 / 160);

				mMatrix = new Matrix();
				// compute matrix
				Util.computeMatrix(mMatrix, height, width);
				player.setMatrix(mMatrix);

				// set hide task
				mHandler.removeMessages(MSG_HIDE_BAR);
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, hideTime);
				return false;
			}

		});

	}

	/**
	 * Re-applies the layout for the player's current state using the new display metrics after a
	 * rotation. Windowed mode shows both bars and restarts the hide timer; full screen hides them.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		DisplayMetrics mMetrics = this.getResources().getDisplayMetrics();
		int height = mMetrics.heightPixels;
		int width = mMetrics.widthPixels;

		if (player.getState() == Player.STATE_NORMAL) {
			this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.menu).setVisibility(View.VISIBLE);
			findViewById(R.id.title).setVisibility(View.VISIBLE);
			// compute matrix
			height = height - toolBarHeight
					- (mMetrics.densityDpi * 93 / 160);
			mMatrix = new Matrix();
			// compute matrix
			Util.computeMatrix(mMatrix, height, width );
			player.setMatrix(mMatrix);
			// set hide task
			mHandler.removeMessages(MSG_HIDE_BAR);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, hideTime);

		} else if (player.getState() == Player.STATE_FULL_SCREEN) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			findViewById(R.id.menu).setVisibility(View.GONE);
			findViewById(R.id.title).setVisibility(View.GONE);

			mMatrix = new Matrix();
			// compute matrix
			Util.computeMatrix(mMatrix, height, width);
			player.setMatrix(mMatrix);
		}
	}

	/**
	 * If the language file fails to load, a fixed toast is shown and the labels are still set from
	 * whatever mLang returns.
	 */
	private void loadLang() {
		String lang = mSetting.getString("lang");

		try {
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT)
					.show();
		}

		menuMonitorText.setText(mLang.get("menu.pause"));
		menuRecordText.setText(mLang.get("menu.record"));
		menuSnapText.setText(mLang.get("menu.snap"));
		menuMicText.setText(mLang.get("menu.mic"));
		menuSoundText.setText(mLang.get("menu.sound"));
		menuSettingText.setText(mLang.get("menu.setting"));
		menuReturnText.setText(mLang.get("menu.return"));
	}

	/**
	 * Puts all four toggles and their icons into the starting state: playing, not recording, mic
	 * off and sound off.
	 */
	private void initMenu() {
		// Init all menu
		// monitor menu
		isMonitor = true;
		menuMonitorImg.setImageResource(R.drawable.menupause);
		// record menu
		isRecord = false;
		menuRecordImg.setImageResource(R.drawable.menurecord);
		// mic menu
		isMic = false;
		menuMicImg.setImageResource(R.drawable.menumicoff);
		// sound menu
		isSound = false;
		menuSoundImg.setImageResource(R.drawable.menusoundoff);
	}

	@Override
	protected void onStop() {
		// After a refused login onCreate returns before the player is looked up. A player paused
		// from the menu is stopped already.
		if (player != null && isMonitor) {
			player.stop();
		}

		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on the screen: the player that onStop stopped starts again, as the menu's start
		// does, unless it was paused from the menu.
		if (player != null && isMonitor) {
			player.init(mDevice, mHandler, mMatrix);
			player.play();
			if (isSound) {
				player.resumeAudio();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pending alarms are dropped. A running alarm recording gets an immediate stop so it is
		// still saved; that message runs after the databases are closed below, so its handler
		// opens a new RecordDb. A running menu recording is saved at once.
		mHandler.removeMessages(MSG_ALARM);
		mHandler.removeMessages(MSG_STOP_ALARM_RECORD);
		if (isAlarmRecord) {
			mHandler.sendEmptyMessage(MSG_STOP_ALARM_RECORD);
		}
		// A recording started from the menu is stopped and saved as the menu would.
		if (isRecord) {
			menuClickHandler(findViewById(R.id.menuRecord));
		}

		// Each database is closed and set to null, so any handler message that still runs opens a
		// new one instead of using a closed one.
		if (picDb != null) {
			picDb.close();
			picDb = null;
		}
		if (deviceDb != null) {
			deviceDb.close();
			deviceDb = null;
		}
		if (recordDb != null) {
			recordDb.close();
			recordDb = null;
		}
		if (logDb != null) {
			logDb.close();
			logDb = null;
		}

		// Reverses suspendById from onServiceConnected, if the binding has connected.
		if (logService != null) {
			logService.resumeById(mDevice.getId());
		}
		// The binding is released regardless of whether onServiceConnected ever ran.
		this.unbindService(mServiceConnection);
		super.onDestroy();
	}

	/**
	 * Dialogs created here are cached by id until removeDialog. The settings dialog is always
	 * removed when it closes, so it is rebuilt each time with the device's current values.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_SETTING:
			builder.setTitle(mLang.get("monitor.dialog.setting.title"));
			builder.setIcon(R.drawable.dialogico);
			View mView = LayoutInflater.from(this).inflate(
					R.layout.dialogsetting, null);
			builder.setView(mView);
			// setView
			TextView connectModeText = (TextView) mView
					.findViewById(R.id.connectModeText);
			connectModeText.setText(mLang
					.get("monitor.dialog.setting.connectMode"));
			TextView rotationModeText = (TextView) mView
					.findViewById(R.id.rotationModeText);
			rotationModeText.setText(mLang
					.get("monitor.dialog.setting.rotationMode"));
			TextView resolutionText = (TextView) mView
					.findViewById(R.id.resolutionText);
			resolutionText.setText(mLang
					.get("monitor.dialog.setting.resolution"));
			TextView frameRateText = (TextView) mView
					.findViewById(R.id.frameRateText);
			frameRateText
					.setText(mLang.get("monitor.dialog.setting.frameRate"));
			TextView maxBitRateText = (TextView) mView
					.findViewById(R.id.maxBitRateText);
			maxBitRateText.setText(mLang
					.get("monitor.dialog.setting.maxBitRate"));
			TextView audioEnableText = (TextView) mView
					.findViewById(R.id.audioEnableText);
			audioEnableText.setText(mLang
					.get("monitor.dialog.setting.audioEnable"));
			TextView autoNetworkText = (TextView) mView
					.findViewById(R.id.autoNetworkText);
			autoNetworkText.setText(mLang
					.get("monitor.dialog.setting.autoNetwork"));
			final TextView restartTextView = (TextView) mView
					.findViewById(R.id.restartText);
			restartTextView.setText(mLang.get("monitor.dialog.setting.restart"));

			final Spinner connectModeSpinner = (Spinner) mView
					.findViewById(R.id.connectMode);
			final Spinner rotationModeSpinner = (Spinner) mView
					.findViewById(R.id.rotationMode);
			final Spinner resolutionSpinner = (Spinner) mView
					.findViewById(R.id.resolution);
			final Spinner frameRateSpinner = (Spinner) mView
					.findViewById(R.id.frameRate);
			final Spinner maxBitRateSpinner = (Spinner) mView
					.findViewById(R.id.maxBitRate);
			final CheckBox audioEnableCheckBox = (CheckBox) mView
					.findViewById(R.id.audioEnable);
			final CheckBox autoNetworkCheckBox = (CheckBox) mView
					.findViewById(R.id.autoNetwork);

			// connect mode spinner
			ArrayAdapter<String> connectModeAdapter = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_spinner_item,
					new String[] { mLang.get("global.mainStream"),
							mLang.get("global.subStream") });
			connectModeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			connectModeSpinner.setAdapter(connectModeAdapter);

			// rotation mode
			ArrayAdapter<String> rotationModeAdapter = new ArrayAdapter<String>(
					this,
					android.R.layout.simple_spinner_item,
					new String[] { mLang.get("global.forward"),
							mLang.get("global.reverse") });
			// rotation mode
			rotationModeAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			rotationModeSpinner.setAdapter(rotationModeAdapter);

			// when the connect mode change
			int mode = mDevice.getConnectMode();
			// The spinner position doubles as the mode value: index 0 is the main stream and 1 the
			// sub stream, matching the adapter order. Rotation mode uses positions the same way.
			connectModeSpinner.setSelection(mode);
			rotationModeSpinner.setSelection(mDevice.getRotationMode());
			
			// The spinner reports its initial selection as well as later changes. Each report
			// fetches the camera's setting for that stream and copies it into the other widgets.
			connectModeSpinner
					.setOnItemSelectedListener(new OnItemSelectedListener() {

						public void onItemSelected(AdapterView<?> adapterView,
								View view, int position, long id) {

							Socket mSocket = null;
							try {
								mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
							} catch (IOException e) {
								// The camera cannot be reached: the dialog keeps its values.
								return;
							}
							SettingProtocal setting = new SettingProtocal(mSocket, mDevice
									.getUserName(), mDevice.getPassword());
							DeviceSetting mDeviceSetting = setting
									.getSetting(position);
							try {
								mSocket.close();
							} catch (IOException e) {
							}

							if (mDeviceSetting != null) {
								// Find correct resolution
								for (int i = 0; i < resolutionSpinner.getCount(); i++) {
									if (mDeviceSetting.getResolution().equals(
											resolutionSpinner
													.getItemAtPosition(i))) {
										resolutionSpinner.setSelection(i);
										break;
									}

								}
								// Find correct frame rate
								for (int i = 0; i < frameRateSpinner.getCount(); i++) {
									if (String.valueOf(mDeviceSetting
											.getFrameRate()).equals(
											frameRateSpinner
													.getItemAtPosition(i))) {
										frameRateSpinner.setSelection(i);
										break;
									}
								}
								// Find correct max bit rate
								for (int i = 0; i < maxBitRateSpinner.getCount(); i++) {
									if (String.valueOf(mDeviceSetting
											.getMaxBitRate()).equals(
											maxBitRateSpinner
													.getItemAtPosition(i))) {
										maxBitRateSpinner.setSelection(i);
										break;
									}
								}
								audioEnableCheckBox.setChecked(mDeviceSetting
										.isAudioEnable());
								autoNetworkCheckBox.setChecked(mDeviceSetting
										.isAutoNetwork());
							}
						}

						public void onNothingSelected(AdapterView<?> arg0) {

						}

					});

			// Stops the player, sends "reset" to the camera, closes the dialog and starts the
			// 10000 ms restart wait driven by MSG_RESTART_BEGIN.
			restartTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					// stop and real restart
					player.stop();
					Socket mSocket = null;
					try {
						mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
						ControlProtocal control = new ControlProtocal(mSocket,
								mDevice.getUserName(), mDevice.getPassword());
						control.pushControl("reset");
						mSocket.close();
					} catch (IOException e) {
						// An unreachable camera gets no reset; the player still starts again
						// after the wait.
					}

					removeDialog(DIALOG_SETTING);
					mHandler.sendEmptyMessage(MonitorActivity.MSG_RESTART_BEGIN);
				}
			});

			// Builds a DeviceSetting from the widgets. Frame rate and bit rate are parsed from the
			// selected item text, then the whole setting is sent to the camera.
			builder.setPositiveButton(mLang
					.get("monitor.dialog.setting.positive"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DeviceSetting mDeviceSetting = new DeviceSetting();
							mDeviceSetting
									.setConnectMode(connectModeSpinner
											.getSelectedItemPosition());
							mDeviceSetting
									.setRotationMode(rotationModeSpinner
											.getSelectedItemPosition());
							mDeviceSetting
									.setResolution((String) resolutionSpinner
											.getSelectedItem());
							mDeviceSetting.setFrameRate(Integer
									.parseInt((String) frameRateSpinner
											.getSelectedItem()));
							mDeviceSetting.setMaxBitRate(Integer
									.parseInt((String) maxBitRateSpinner
											.getSelectedItem()));
							mDeviceSetting.setAudioEnable(audioEnableCheckBox
									.isChecked());
							mDeviceSetting.setAutoNetwork(autoNetworkCheckBox
									.isChecked());

							Socket mSocket = null;
							try {
								mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
							} catch (IOException e) {
								// The camera cannot be reached: nothing is saved.
								removeDialog(DIALOG_SETTING);
								return;
							}
							SettingProtocal setting = new SettingProtocal(mSocket, mDevice
									.getUserName(), mDevice.getPassword());
							setting.setSetting(mDeviceSetting);
							try {
								mSocket.close();
							} catch (IOException e) {
							}

							if (deviceDb == null) {
								deviceDb = new DeviceDb(getApplicationContext());
							}
							// Only connect mode and rotation mode are stored on the local device
							// record; the stream values live on the camera.
							mDevice.setConnectMode(mDeviceSetting
									.getConnectMode());
							mDevice.setRotationMode(mDeviceSetting
									.getRotationMode());
							deviceDb.update(mDevice.getId(), mDevice);

							Toast.makeText(getApplicationContext(),
									mLang.get("monitor.dialog.setting.msg"),
									Toast.LENGTH_SHORT).show();
							removeDialog(DIALOG_SETTING);
						}
					});

			builder.setNegativeButton(mLang
					.get("monitor.dialog.setting.negative"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_SETTING);
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_CONNECT_ERROR:
			builder.setTitle(mLang.get("monitor.dialog.connectError.title"));
			builder.setIcon(R.drawable.dialogico);
			builder.setMessage(mLang.get("monitor.dialog.connectError.msg"));
			// The connect error and network error dialogs have a single button that finishes the
			// activity.
			builder.setPositiveButton(mLang
					.get("monitor.dialog.connectError.positive"),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							MonitorActivity.this.finish();
						}

					});
			dialog = builder.create();
			break;
		case DIALOG_NET_ERROR:
			builder.setTitle(mLang.get("monitor.dialog.netError.title"));
			builder.setIcon(R.drawable.dialogico);
			builder.setMessage(mLang.get("monitor.dialog.netError.msg"));
			builder.setPositiveButton(mLang
					.get("monitor.dialog.netError.positive"),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							MonitorActivity.this.finish();
						}

					});
			dialog = builder.create();
			break;
		// The restart dialog has no buttons; MSG_RESTART_END removes it once the player is started
		// again.
		case DIALOG_RESTART:
			builder.setTitle(mLang.get("monitor.dialog.restart.title"));
			builder.setIcon(R.drawable.dialogico);
			builder.setMessage(mLang.get("monitor.dialog.restart.msg"));
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/**
	 * Back finishes the activity. Every other key opens a socket and sends one pan step of 16 for
	 * the d-pad directions, half the fling step. Rotation mode is not consulted here. The key is
	 * always passed on to super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// call real close method
			finish();
		} else {
			Socket mSocket = null;
			try {
				mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
			} catch (IOException e) {
				// The camera cannot be reached: nothing is sent.
				return super.onKeyDown(keyCode, event);
			}
			ControlProtocal control = new ControlProtocal(mSocket, mDevice
					.getUserName(), mDevice.getPassword());
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				control.pushControl("vmove0=16");
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				control.pushControl("vmove0=-16");
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				control.pushControl("hmove0=16");
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				control.pushControl("hmove0=-16");
				break;
			}
			try {
				mSocket.close();
			} catch (IOException e) {
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * menu click handler
	 * 
	 * @param target
	 */
	public void menuClickHandler(View target) {
		// Dispatches on the clicked view's id. onDestroy also calls it with the record menu view
		// to stop and save a running recording.
		switch (target.getId()) {
		// return
		case R.id.menuReturn:
			this.finish();
			break;
		// monitor
		case R.id.menuMonitor:
			// Pausing stops the player and blocks flings. Resuming runs init and play again, as
			// onRestart does, and turns audio back on if sound was on.
			if (isMonitor) {
				// turn off
				isMonitor = false;
				menuMonitorImg.setImageResource(R.drawable.menustart);
				menuMonitorText.setText(mLang.get("menu.start"));
				// stop player
				player.stop();

				// no action authorized
				acceptFling = false;

				Toast.makeText(getApplicationContext(),
						mLang.get("monitor.msgPause"), Toast.LENGTH_SHORT)
						.show();
			} else {
				// turn on
				isMonitor = true;
				menuMonitorImg.setImageResource(R.drawable.menupause);
				menuMonitorText.setText(mLang.get("menu.pause"));

				player.init(mDevice, mHandler, mMatrix);
				player.play();

				// acceptFling action authorized
				acceptFling = true;

				// restore sound
				if (isSound) {
					player.resumeAudio();
				}
				Toast.makeText(getApplicationContext(),
						mLang.get("monitor.msgStart"), Toast.LENGTH_SHORT)
						.show();

			}
			break;
		// record
		case R.id.menuRecord:
			// Stopping closes the streams and saves a Record with the file size formatted to one
			// decimal place. Starting is refused during an alarm recording; otherwise it follows
			// the same file and thumbnail steps as an alarm recording, but without a timed stop.
			if (isRecord) {
				// stop record
				isRecord = false;
				menuRecordImg.setImageResource(R.drawable.menurecord);

				try {
					outBuffer.close();
					output.close();
				} catch (IOException e) {
				}

				Record mVideo = new Record();
				mVideo.setDeviceId(mDevice.getId());
				mVideo.setDeviceName(mDevice.getName());
				mVideo.setFile(recordFile.getAbsolutePath());
				mVideo.setThumbnail(recordTime + ".jpeg");
				mVideo.setTime(recordTime);
				mVideo.setSize(Util.formatSize(recordFile.length(), "0.0"));

				if (recordDb == null) {
					recordDb = new RecordDb(this);
				}
				recordDb.insert(mVideo);

				Toast.makeText(getApplicationContext(),
						mLang.get("monitor.msgRecordSaved"), Toast.LENGTH_SHORT)
						.show();
			} else {
				// not record but alarm record
				if (isAlarmRecord) {
					Toast.makeText(getApplicationContext(),
							mLang.get("monitor.msgAlarmRecroding"),
							Toast.LENGTH_SHORT).show();
					return;
				}

				isRecord = true;
				menuRecordImg.setImageResource(R.drawable.menurecording);

				recordTime = new Date().getTime();
				String recordDirStr = mSetting.getString("record_root")
						+ mDevice.getId();
				recordDir = new File(recordDirStr);
				if (!recordDir.exists()) {
					recordDir.mkdirs();
				}
				recordFile = new File(recordDir, recordTime + ".h264");

				try {
					recordFile.createNewFile();
				} catch (IOException e) {
				}

				if (recordFile.canWrite()) {
					try {
						output = new FileOutputStream(recordFile);
						outBuffer = new BufferedOutputStream(output);
						player.startRecord(outBuffer);

						// get preview bitmap
						Bitmap thumbnail = Bitmap.createScaledBitmap(player
								.snap(), 50, 50, false);
						FileOutputStream thumbFile = openFileOutput(recordTime
								+ ".jpeg", MODE_PRIVATE);
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 30,
								thumbFile);
						try {
							thumbFile.close();
						} catch (IOException e) {
						}

						Toast.makeText(getApplicationContext(),
								mLang.get("monitor.msgStartRecord"),
								Toast.LENGTH_SHORT).show();
					} catch (FileNotFoundException e) {
					}
				} else {
					// Without write access the toggle and icon go back to not recording.
					mHandler.sendEmptyMessage(MSG_NO_RIGHT_TO_WRITE);
					isRecord = false;
					menuRecordImg.setImageResource(R.drawable.menurecord);
				}
			}
			break;
		// snap
		case R.id.menuSnap:
			// The picture is saved at JPEG quality 100 under picture_root plus device id. A 50x50
			// thumbnail at quality 30 goes to private files, and a Picture row is inserted once
			// the thumbnail is written.
			final Bitmap bitmap = player.snap();

			// picRoot
			String picDirStr = mSetting.getString("picture_root")
					+ mDevice.getId();
			long picTime = new Date().getTime();
			File picDir = new File(picDirStr);
			if (!picDir.exists()) {
				picDir.mkdirs();
			}
			File picFile = new File(picDir, picTime + ".jpeg");
			try {
				picFile.createNewFile();
			} catch (IOException e) {
			}

			if (picFile.canWrite()) {
				try {
					FileOutputStream picOut = new FileOutputStream(picFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, picOut);
					picOut.close();
				} catch (IOException e) {
				}

				Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, 50, 50,
						false);
				try {
					FileOutputStream thumbFile = openFileOutput(picTime
							+ ".jpeg", MODE_PRIVATE);
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 30,
							thumbFile);
					try {
						thumbFile.close();
					} catch (IOException e) {
					}

					Picture mPicture = new Picture();
					mPicture.setDeviceId(mDevice.getId());
					mPicture.setDeviceName(mDevice.getName());
					mPicture.setFile(picFile.getAbsolutePath());
					mPicture.setThumbnail(picTime + ".jpeg");
					mPicture.setTime(picTime);
					mPicture.setSize(Util.formatSize(picFile.length(), "0.0"));

					if (picDb == null) {
						picDb = new PictureDb(this);
					}
					picDb.insert(mPicture);

					Toast.makeText(getApplicationContext(),
							mLang.get("monitor.msgPicSaved"), Toast.LENGTH_SHORT)
							.show();
				} catch (FileNotFoundException e) {
				}
			}

			break;
		// mic
		case R.id.menuMic:
			// Turning the mic off suspends it in the player. Turning it on is refused while sound
			// is on and is undone if the camera cannot be reached.
			if (isMic) {
				// stop mic
				isMic = false;
				menuMicImg.setImageResource(R.drawable.menumicoff);

				player.suspendMic();
			} else {
				// no mic while playing sound
				if (isSound) {
					Toast.makeText(this, mLang.get("monitor.msgCloseSound"),
							Toast.LENGTH_SHORT).show();
					return;
				}

				isMic = true;
				menuMicImg.setImageResource(R.drawable.menumicon);
				Socket mSocket = null;
				try {
					mSocket = new Socket(mDevice.getIp(), mDevice.getPort());
				} catch (IOException e) {
					// The camera cannot be reached: the mic stays off.
					isMic = false;
					menuMicImg.setImageResource(R.drawable.menumicoff);
					return;
				}
				AudioProtocal audioProtocal = new AudioProtocal(mSocket,
						mDevice.getUserName(), mDevice.getPassword());
				// The socket is not closed here: its audio stream is handed to the player for the
				// microphone.
				OutputStream out = audioProtocal.getAudioStream();

				player.startMic(out);
			}
			break;
		// sound
		case R.id.menuSound:
			// Turning sound on is refused while the mic is on. Otherwise the player's audio is
			// resumed or suspended.
			if (isSound) {
				// stop sound
				isSound = false;
				menuSoundImg.setImageResource(R.drawable.menusoundoff);

				player.suspendAudio();
			} else {
				// no sound while record mic
				if (isMic) {
					Toast.makeText(this, mLang.get("monitor.msgCloseMic"),
							Toast.LENGTH_SHORT).show();
					return;
				}

				isSound = true;
				menuSoundImg.setImageResource(R.drawable.menusoundon);

				player.resumeAudio();
			}
			break;
		// setting
		case R.id.menuSetting:
			showDialog(DIALOG_SETTING);
			break;
		}
	}

	/**
	 * Binding creates the log service if needed. Once connected, it suspends the service for this
	 * device until onDestroy calls resumeById.
	 */
	private void bindService() {
		mServiceConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName name, IBinder service) {
				logService = ((ILogService) service);
				logService.suspendById(mDevice.getId());
			}

			public void onServiceDisconnected(ComponentName name) {
				logService = null;
			}

		};

		Intent intent = new Intent(this, LogService.class);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

}
