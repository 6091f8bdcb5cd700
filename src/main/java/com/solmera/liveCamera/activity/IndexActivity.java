/*
 * Shows the home screen: a list of stored cameras read from DeviceDb, a row of menu labels whose
 * text comes from Lang for the language held in Setting, and two dialogs, one for "about" and one
 * for DDNS settings. onCreate builds Setting and Lang before loadLang fills the labels, and starts
 * LogService with the current device list only on a fresh launch when the "accept_alarm" setting
 * is on. onStart rebuilds the list each time the screen becomes visible, and tapping a row opens
 * DeviceActivity with that row's id. The back key needs two presses within five seconds to stop
 * LogService and end the process, and mHandler re-arms the first press after that window.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.service.LogService;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @Filename IndexActivity.java
 * @Description 程序引导主界面Activity类
 */
public class IndexActivity extends Activity {

	/** ######### 常量定义 ######### */

	private static final int DIALOG_ABOUT = 1; // 关于
	/**
	 * DIALOG_ABOUT and DIALOG_DDNS are the ids passed to showDialog and matched in onCreateDialog;
	 * MSG_EXIT also has the value 1, but it is a Handler message code, so it cannot clash with the
	 * dialog ids.
	 */
	private static final int DIALOG_DDNS = 2; // DDNS设置
	private static final int MSG_EXIT = 1; // 基本Handler

	/** ######### 控件定义 ######### */

	private Setting mSetting = null; // 程序配置类
	private Lang mLang = null; // 多语言类
	/**
	 * Opened lazily by getDeviceList or startService, whichever runs first, and closed in
	 * onDestroy.
	 */
	private DeviceDb deviceDb = null; // 摄像头数据库
	private TextView titleView = null; // 标题控件
	private TextView menuAddView = null; // 菜单-添加
	private TextView menuVideoView = null; // 菜单-视频
	private TextView menuPicView = null; // 菜单-图片
	private TextView menuDDNSView = null; // 菜单-DDNS
	private TextView menuSetView = null; // 菜单-设置
	private TextView menuLogView = null; // 菜单-日志
	private TextView menuAboutView = null; // 菜单-关于
	private Handler mHandler = null; // 基本Handler
	/**
	 * True means the next back press only shows the exit hint; false means a hint was shown less
	 * than five seconds ago and the next press exits.
	 */
	private boolean exitFlag = true; // 退出程序标志
	/**
	 * This view and the four fields below are assigned only when the DDNS dialog is built, so they
	 * stay null until DIALOG_DDNS is first shown.
	 */
	private View ddnsView = null; // 自定义DDNS设置对话框
	private EditText ddnsUrlView = null; // 输入IP
	private EditText ddnsPortView = null; // 输入端口
	private EditText ddnsUserNameView = null; // 输入用户名
	private EditText ddnsPasswordView = null; // 输入密码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		mSetting = new Setting(this);
		mLang = new Lang(this);
		// savedInstanceState is null only on a fresh launch, so recreating the activity, for
		// example after rotation, does not start the service a second time.
		if (savedInstanceState == null) {
			if (mSetting.getBoolean("accept_alarm")) {
				startService();
			}
		}
		titleView = (TextView) findViewById(R.id.title);
		menuAddView = (TextView) findViewById(R.id.menuAddText);
		menuVideoView = (TextView) findViewById(R.id.menuVideoText);
		menuPicView = (TextView) findViewById(R.id.menuPicText);
		menuDDNSView = (TextView) findViewById(R.id.menuDDNSText);
		menuSetView = (TextView) findViewById(R.id.menuSetText);
		menuLogView = (TextView) findViewById(R.id.menuLogText);
		menuAboutView = (TextView) findViewById(R.id.menuAboutText);
		// Must run after the findViewById calls above, because loadLang writes into those views.
		loadLang();
		// Only MSG_EXIT is acted on; it arrives five seconds after the first back press and sets
		// exitFlag back to true.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_EXIT:
					exitFlag = true;
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onStart() {
		// A new adapter is built from a fresh query on every onStart, so cameras added or removed
		// in other screens show up on return.
		ListView mDeviceList = (ListView) findViewById(R.id.deviceList);
		// Only "device_name" is shown, in R.id.name of the row layout; "id" stays in each map for
		// the click handler.
		String[] mFrom = { "device_name" };
		int[] mTo = { R.id.name };
		SimpleAdapter mAdapter = new SimpleAdapter(this, getDeviceList(),
				R.layout.devicelist, mFrom, mTo);
		mDeviceList.setAdapter(mAdapter);
		mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is the map built by getDeviceList, so "id" holds the device id stored
				// there as a Long.
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				Intent mIntent = new Intent(parent.getContext(),
						DeviceActivity.class);
				mIntent.putExtra("id", (Long) map.get("id"));
				startActivity(mIntent);
			}
		});
		super.onStart();
	}

	@Override
	protected void onResume() {
		// Reloading on every resume applies a language changed in SettingActivity when the user
		// comes back.
		loadLang();
		super.onResume();
	}

	/****
	 * 构建对话窗口
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// onCreateDialog runs once per id until removeDialog is called for it, so the cancel
		// buttons force the next showDialog to rebuild the dialog and re-read the language and
		// saved settings.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ABOUT:
			// 关于
			builder.setTitle(mLang.get("index.dialog.about.title"));
			builder.setIcon(R.drawable.dialogico);
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialogabout, null);
			((TextView) view.findViewById(R.id.about)).setText(mLang
					.get("app.about"));
			builder.setView(view);
			builder.setPositiveButton(
					mLang.get("index.dialog.about.positive"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_ABOUT);
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_DDNS:
			// 自定义DDNS设置对话框
			builder.setTitle(mLang.get("index.dialog.ddns.title"));
			builder.setIcon(R.drawable.dialogico);
			ddnsView = LayoutInflater.from(this).inflate(R.layout.dialogddns,
					null);
			((TextView) ddnsView.findViewById(R.id.urlText)).setText(mLang
					.get("index.dialog.ddns.url"));
			((TextView) ddnsView.findViewById(R.id.portText)).setText(mLang
					.get("index.dialog.ddns.port"));
			((TextView) ddnsView.findViewById(R.id.userNameText))
					.setText(mLang.get("index.dialog.ddns.userName"));
			((TextView) ddnsView.findViewById(R.id.passwordText))
					.setText(mLang.get("index.dialog.ddns.password"));
			ddnsUrlView = (EditText) ddnsView.findViewById(R.id.url);
			ddnsPortView = (EditText) ddnsView.findViewById(R.id.port);
			ddnsUserNameView = (EditText) ddnsView.findViewById(R.id.userName);
			ddnsPasswordView = (EditText) ddnsView.findViewById(R.id.password);
			// 取得并显示配置
			ddnsUrlView.setText(mSetting.getString("ddns_url"));
			// The saved port is an int setting and is shown as text.
			ddnsPortView.setText(String.valueOf(mSetting.getInt("ddns_port")));
			ddnsUserNameView.setText(mSetting.getString("ddns_userName"));
			ddnsPasswordView.setText(mSetting.getString("ddns_password"));
			builder.setView(ddnsView);
			// The positive button never calls removeDialog, so after it is pressed the built
			// dialog is kept, and showing it again reuses the same view with whatever was last
			// typed.
			builder.setPositiveButton(mLang.get("index.dialog.ddns.positive"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							String url = ddnsUrlView.getText().toString();
							String port = ddnsPortView.getText().toString();
							String userName = ddnsUserNameView.getText()
									.toString();
							String password = ddnsPasswordView.getText()
									.toString();
							// Fields are checked in the order URL, port, user name, password. Only
							// the first empty one, or a port that is not a number, gets a toast
							// and focus, and nothing is saved.
							if (url == null || url.equals("")) {
								Toast.makeText(getApplicationContext(),
										"请输入IP", Toast.LENGTH_SHORT).show();
								ddnsUrlView.requestFocus();
							} else if (port == null || !port.matches("[0-9]{1,9}")) {
								Toast.makeText(getApplicationContext(),
										"请输入端口号", Toast.LENGTH_SHORT).show();
								ddnsPortView.requestFocus();
							} else if (userName == null || userName.equals("")) {
								Toast.makeText(getApplicationContext(),
										"请输入用户名", Toast.LENGTH_SHORT).show();
								ddnsUserNameView.requestFocus();
							} else if (password == null || password.equals("")) {
								Toast.makeText(getApplicationContext(),
										"请输入密码", Toast.LENGTH_SHORT).show();
								ddnsPasswordView.requestFocus();
							} else {
								mSetting.putString("ddns_url", url);
								// The port check above lets only up to nine digits through, so
								// parseInt cannot fail on "80a" or "99999999999".
								mSetting.putInt("ddns_port",
										Integer.parseInt(port));
								mSetting.putString("ddns_userName", userName);
								mSetting.putString("ddns_password", password);
								mSetting.commit();
								// DDNSActivity is started only after the four settings have been
								// committed.
								startActivity(new Intent(
										getApplicationContext(),
										DDNSActivity.class));
							}
						}
					});
			builder.setNegativeButton(
					mLang.get("index.dialog.ddns.negative"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(DIALOG_DDNS);
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Releases the database handle opened lazily by getDeviceList or startService.
		if (deviceDb != null) {
			deviceDb.close();
			deviceDb = null;
		}
		if (mLang != null) {
			mLang.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Example: a press at 0 s shows the hint and schedules MSG_EXIT for 5 s; a second
			// press at 3 s finds exitFlag false and exits; a press at 6 s finds it reset to true
			// and only shows the hint again.
			if (exitFlag == true) {
				exitFlag = false;
				Toast.makeText(this, mLang.get("index.msg.exit"),
						Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(MSG_EXIT, 5000);
				result = false;
			} else {
				// The service is stopped first because killProcess ends this process, and nothing
				// after it can be relied on to run.
				stopService();
				android.os.Process.killProcess(android.os.Process.myPid());
				finish();
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/****
	 * 加载语言到控件
	 */
	private void loadLang() {
		// If loading fails, a toast is shown and the labels are still set from whatever mLang
		// already holds.
		String lang = mSetting.getString("lang");
		try {
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败",
					Toast.LENGTH_SHORT).show();
		}
		titleView.setText(mLang.get("app.title"));
		menuAddView.setText(mLang.get("menu.add"));
		menuVideoView.setText(mLang.get("menu.video"));
		menuPicView.setText(mLang.get("menu.picture"));
		menuDDNSView.setText(mLang.get("menu.DDNS"));
		menuSetView.setText(mLang.get("menu.setting"));
		// The size 13 is set only when the language is "en"; other languages get the layout's 14
		// back.
		if (lang.equals("en")) {
			menuSetView.setTextSize(13);
		} else {
			menuSetView.setTextSize(14);
		}
		menuLogView.setText(mLang.get("menu.log"));
		menuAboutView.setText(mLang.get("menu.about"));
	}

	/****
	 * 菜单点击事件处理函数
	 * 
	 * @param target
	 *            事件目标控件
	 */
	public void menuClickHandler(View target) {
		// The public method with a single View argument fits an android:onClick attribute in the
		// layout; the ids matched here are the menu items, not their text views.
		switch (target.getId()) {
		case R.id.menuAdd:
			startActivity(new Intent(this, DeviceInfoActivity.class));
			break;
		case R.id.menuVideo:
			startActivity(new Intent(this, RecordActivity.class));
			break;
		case R.id.menuPic:
			startActivity(new Intent(this, PictureActivity.class));
			break;
		case R.id.menuDDNS:
			showDialog(DIALOG_DDNS);
			break;
		case R.id.menuSet:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.menuLog:
			startActivity(new Intent(this, LogActivity.class));
			break;
		case R.id.menuAbout:
			showDialog(DIALOG_ABOUT);
			break;
		}
	}

	/****
	 * 获取设备列表
	 * 
	 * @return 设备列表
	 */
	private List<Map<String, Object>> getDeviceList() {
		// One map per device, holding "id" and "device_name"; an empty table gives an empty list
		// and no rows.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (deviceDb == null) {
			deviceDb = new DeviceDb(this);
		}
		List<Device> deviceList = deviceDb.selectAll();
		for (int i = 0; i < deviceList.size(); i++) {
			Device mDevice = deviceList.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", mDevice.getId());
			map.put("device_name", mDevice.getName());
			list.add(map);
		}
		return list;
	}

	/****
	 * 开启信息服务
	 */
	private void startService() {
		Intent mIntent = new Intent(this, LogService.class);
		if (deviceDb == null) {
			deviceDb = new DeviceDb(this);
		}
		// The cast succeeds only if the list object returned by selectAll implements Serializable;
		// the service gets a copy taken at this moment, so cameras added later are not in it.
		mIntent.putExtra("deviceList",
				(Serializable) deviceDb.selectAll());
		startService(mIntent);
	}

	/****
	 * 终止信息服务
	 */
	private void stopService() {
		// Stops LogService by its class, whether it was started here or not.
		Intent mIntent = new Intent(this, LogService.class);
		stopService(mIntent);
	}
}
