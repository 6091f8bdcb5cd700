/*
 * Shows and edits the app's settings: storage folders for pictures and recordings, the interface
 * language, auto rotation, auto hiding of the bar, and alarm handling with an alarm recording
 * time. Each change is stored through Setting and committed right away. Clicks go through
 * changeSettings, the recording time through a text watcher, and folders through onActivityResult
 * when FSExplorerActivity returns. Labels come from a Lang loaded with the stored language, and
 * loadLang runs again after a new language is picked in the dialog. While that dialog exists, the
 * activity binds to LogService so a language change can also reach the service through reloadLang.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.service.ILogService;
import com.solmera.liveCamera.service.LogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 软件设置Activity
 */
public class SettingActivity extends Activity {

	/**
	 * Dialog: 选择语言Dialog
	 */
	private static final int DIALOG_LANG = 1;

	/**
	 * FSExplorerActivity返回到当前Activity的标记: 选择拍照存储路径
	 */
	private static final int RESULT_FOR_PICTURE_ROOT = 100;

	/**
	 * FSExplorerActivity返回到当前Activity的标记: 选择录像存储路径
	 */
	private static final int RESULT_FOR_RECORD_ROOT = 101;

	/**
	 * Setting类
	 */
	private Setting mSetting = null;

	/**
	 * Lang类
	 */
	private Lang mLang = null;

	/**
	 * 标题显示文本域.
	 */
	private TextView titleView = null;

	/**
	 * 照片存储路径显示文本域.
	 */
	private EditText pictureRootView = null;

	/**
	 * 录像存储路径显示文本域.
	 */
	private EditText recordRootView = null;

	/**
	 * 当前语言显示文本域.
	 */
	private TextView langView = null;

	/**
	 * 自动横竖屏切换设定域.
	 */
	private CheckBox isAutoRotationView = null;

	/**
	 * 开机自动隐藏Bar设定域.
	 */
	private CheckBox isAutoHideBarView = null;

	/**
	 * 是否接受警告信息.
	 */
	private CheckBox isAcceptAlarmView = null;

	/**
	 * 是否警告时录像.
	 */
	private CheckBox isAlarmRecordView = null;

	/**
	 * 警告时录像时间.
	 */
	private EditText recordTimeView = null;

	/**
	 * 返回菜单项.
	 */
	private TextView menuReturnView = null;

	/**
	 * 存储设定项.
	 */
	private TextView storeSettingTextView = null;

	/**
	 * 照片存储路径显示文本域.
	 */
	private TextView pictureRootTextView = null;

	/**
	 * 录像存储路径显示文本域.
	 */
	private TextView recordRootTextView = null;

	/**
	 * 软件配置设定项.
	 */
	private TextView configSettingTextView = null;

	/**
	 * 语言设定项.
	 */
	private TextView langTextView = null;

	/**
	 * 自动横竖屏切换设定域.
	 */
	private TextView isAutoRotationTextView = null;

	/**
	 * 开机自动隐藏Bar设定域.
	 */
	private TextView isAutoHideBarTextView = null;

	/**
	 * 是否接受警告信息.
	 */
	private TextView isAcceptAlarmTextView = null;

	/**
	 * 是否警告时录像.
	 */
	private TextView isAlarmRecordTextView = null;

	/**
	 * 警告时录像时间.
	 */
	private TextView recordTimeTextView = null;

	/**
	 * ServiceConnection.
	 */
	private ServiceConnection mServiceConnection = null;

	/**
	 * LogService接口.
	 */
	private ILogService logService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		// Setting and Lang must exist before loadLang runs: it reads the stored language from
		// Setting and loads it into Lang.
		mSetting = new Setting(this);
		mLang = new Lang(this);

		// Every label view is looked up here because loadLang sets its text right below; a field
		// still holding null at that point would fail there.
		titleView = (TextView) findViewById(R.id.title);
		pictureRootView = (EditText) findViewById(R.id.pictureRoot);
		recordRootView = (EditText) findViewById(R.id.recordRoot);
		langView = (TextView) findViewById(R.id.lang);
		isAutoRotationView = (CheckBox) findViewById(R.id.isAutoRotation);
		isAutoHideBarView = (CheckBox) findViewById(R.id.isAutoHideBar);
		isAcceptAlarmView = (CheckBox) findViewById(R.id.isAcceptAlarm);
		isAlarmRecordView = (CheckBox) findViewById(R.id.isAlarmRecord);
		recordTimeView = (EditText) findViewById(R.id.recordTime);
		menuReturnView = (TextView) findViewById(R.id.menuReturnText);
		storeSettingTextView = (TextView) findViewById(R.id.storeSettingText);
		pictureRootTextView = (TextView) findViewById(R.id.pictureRootText);
		recordRootTextView = (TextView) findViewById(R.id.recordRootText);
		configSettingTextView = (TextView) findViewById(R.id.configSettingText);
		langTextView = (TextView) findViewById(R.id.langText);
		isAutoRotationTextView = (TextView) findViewById(R.id.isAutoRotationText);
		isAutoHideBarTextView = (TextView) findViewById(R.id.isAutoHideBarText);
		isAcceptAlarmTextView = (TextView) findViewById(R.id.isAcceptAlarmText);
		isAlarmRecordTextView = (TextView) findViewById(R.id.isAlarmRecordText);
		recordTimeTextView = (TextView) findViewById(R.id.recordTimeText);
		
		loadLang();
	}

	/**
	 * 载入语言资源文件
	 */
	private void loadLang() {
		// The stored "lang" value names the language pack to load. If loading fails, a fixed
		// message is shown, but the labels are still set from mLang.
		String lang = mSetting.getString("lang");
		try {
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}

		titleView.setText(mLang.get("setting.title"));
		menuReturnView.setText(mLang.get("menu.return"));
		storeSettingTextView.setText(mLang.get("setting.storeSetting"));
		pictureRootTextView.setText(mLang.get("setting.pictureRoot"));
		recordRootTextView.setText(mLang.get("setting.recordRoot"));
		configSettingTextView.setText(mLang.get("setting.configSetting"));
		langTextView.setText(mLang.get("setting.lang"));
		isAutoRotationTextView.setText(mLang.get("setting.isAutoRotation"));
		isAutoHideBarTextView.setText(mLang.get("setting.isAutoHideBar"));
		isAcceptAlarmTextView.setText(mLang.get("setting.isAcceptAlarm"));
		isAlarmRecordTextView.setText(mLang.get("setting.isAlarmRecord"));
		recordTimeTextView.setText(mLang.get("setting.recordTime"));
		// The current-language line joins the "setting.currentLang" label with the loaded pack's
		// own "lang" entry, the same key getLangList shows for each pack.
		langView.setText(mLang.get("setting.currentLang") + mLang.get("lang"));
	}

	@Override
	protected void onResume() {
		// Values are read again on each resume, so the screen matches what is stored even after
		// another screen has changed it.
		String pictureRoot = mSetting.getString("picture_root");
		String recordRoot = mSetting.getString("record_root");
		boolean isAutoRotation = mSetting.getBoolean("auto_rotation");
		boolean isAutoHideBar = mSetting.getBoolean("auto_hideBar");
		boolean isAcceptAlarm = mSetting.getBoolean("accept_alarm");
		boolean isAlarmRecord = mSetting.getBoolean("alarm_record");
		int recordTime = mSetting.getInt("record_time");

		pictureRootView.setText(pictureRoot);
		recordRootView.setText(recordRoot);
		isAutoRotationView.setChecked(isAutoRotation);
		isAutoHideBarView.setChecked(isAutoHideBar);
		// The controls follow the alarm switches. The alarm-record box is usable only when alarms
		// are accepted, and the time field only when both boxes are checked. The time text is
		// filled in every branch.
		if (isAcceptAlarm) {
			isAcceptAlarmView.setChecked(true);
			isAlarmRecordView.setEnabled(true);
			if (isAlarmRecord) {
				isAlarmRecordView.setChecked(true);
				recordTimeView.setEnabled(true);
				recordTimeView.setText("" + recordTime);
			} else {
				isAlarmRecordView.setChecked(false);
				recordTimeView.setEnabled(false);
				recordTimeView.setText("" + recordTime);
			}
		} else {
			isAcceptAlarmView.setChecked(false);
			isAlarmRecordView.setEnabled(false);
			// With alarms off, the record box still shows its stored state while disabled, so
			// enabling alarms again in changeSettings brings back the earlier record choice.
			isAlarmRecordView.setChecked(isAlarmRecord);
			recordTimeView.setEnabled(false);
			recordTimeView.setText("" + recordTime);
		}

		TextWatcher mWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only plain digit strings of up to nine digits are saved. "30" stores 30, while
				// empty text, "-5", "3.5" or "99999999999" leave the stored time as it was.
				if (s.toString().matches("[0-9]{1,9}")) {
					mSetting.putInt("record_time", Integer.parseInt(s.toString()));
					mSetting.commit();
				}
			}
		};
		recordTimeView.addTextChangedListener(mWatcher);

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A language dialog closed without a choice leaves its binding open.
		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog is built only for DIALOG_LANG; any other id returns null.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_LANG:
			builder.setTitle(mLang.get("setting.dialog.lang.title"));
			builder.setIcon(R.drawable.dialogico);

			ListView langList = new ListView(this);
			String[] mFrom = { "text", "isChecked" };
			// Each row map from getLangList is bound by key: "text" goes to the row's text view
			// and the Boolean "isChecked" to its check view. SimpleAdapter ticks or clears that
			// view when it is Checkable.
			SimpleAdapter mAdapter = new SimpleAdapter(this, getLangList(), R.layout.langlist, mFrom, new int[] { R.id.text, R.id.isChecked });
			langList.setAdapter(mAdapter);

			langList.setPadding(10, 0, 10, 0);
			// A transparent hint, so the list draws without a solid cache color behind it.
			langList.setCacheColorHint(Color.TRANSPARENT);
			langList.setDivider(new ColorDrawable(Color.parseColor("#8db8d1")));
			langList.setDividerHeight(1);

			// The binding opens each time the dialog is built. removeDialog below discards the
			// dialog, so the next showDialog builds it again and binds again.
			bindService();

			langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The clicked row is one of the maps built by getLangList, whose "lang" entry
					// holds the pack's asset name.
					Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);

					// The choice is stored and committed before loadLang, because loadLang reads
					// the language back from Setting.
					mSetting.putString("lang", (String) map.get("lang"));
					mSetting.commit();
					loadLang();
					// logService comes from the binding started in bindService when this dialog
					// was built, and that binding ends right after the reload. It is null while
					// the binding has not connected yet.
					if (logService != null) {
						logService.reloadLang();
					}
					// The connection field is cleared after unbinding so onDestroy does not unbind
					// it a second time.
					unbindService(mServiceConnection);
					mServiceConnection = null;

					// removeDialog is used rather than dismiss, so the next opening rebuilds the
					// list and its check marks from the new setting.
					removeDialog(DIALOG_LANG);
				}
			});

			builder.setView(langList);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String root = null;
		// The picker's result code, not the request code, picks the branch. changeSettings sends
		// the same constants to FSExplorerActivity in the "result" extra, so the two must stay
		// equal. RESULT_NO_SDCARD shows the no-SD-card message and stores nothing.
		switch (resultCode) {
		case FSExplorerActivity.RESULT_NO_SDCARD:
			Toast.makeText(getApplicationContext(), mLang.get("global.msgNoSDCard"), Toast.LENGTH_SHORT).show();
			break;
		case RESULT_FOR_PICTURE_ROOT:
			if (data != null) {
				// A missing "currentDir" extra leaves both the stored folder and the field
				// unchanged.
				if ((root = data.getStringExtra("currentDir")) != null) {
					mSetting.putString("picture_root", root);
					mSetting.commit();
					pictureRootView.setText(root);
				}
			}
			break;
		case RESULT_FOR_RECORD_ROOT:
			if (data != null) {
				if ((root = data.getStringExtra("currentDir")) != null) {
					mSetting.putString("record_root", root);
					mSetting.commit();
					recordRootView.setText(root);
				}
			}
			break;
		// Any other result code, such as one from a cancelled picker, changes nothing.
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取assets/langs目录下的语言包列表
	 * 
	 * @return 语言列表
	 */
	private List<Map<String, Object>> getLangList() {
		// Builds one row map per entry of the assets "langs" folder. Each map holds "lang" (the
		// asset name), "text" (the pack's own name) and "isChecked" (whether it is the stored
		// language).
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		AssetManager mAssets = getAssets();

		String[] langs = null;
		try {
			langs = mAssets.list("langs");
		} catch (IOException e) {
		}

		// One Lang is reused for every pack: each pass loads a pack, reads its name and closes it
		// before the next. A pack that fails to load still gets a row.
		Lang lang = new Lang(this);
		for (int i = 0; i < langs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				lang.load(langs[i]);
			} catch (IOException e) {
			}
			map.put("lang", langs[i]);
			map.put("text", lang.get("lang"));
			// For example, with packs "a" and "b" in the folder and "b" stored, only b's row is
			// marked true.
			if (mSetting.getString("lang").equals(langs[i])) {
				map.put("isChecked", true);
			} else {
				map.put("isChecked", false);
			}
			lang.close();
			list.add(map);
		}

		return list;
	}

	/**
	 * 弹出窗口改变语言
	 * 
	 * @param view
	 *            被单击的对象
	 */
	public void changeLang(View view) {
		// onCreateDialog builds this dialog the first time it is shown, and again after each
		// removeDialog.
		showDialog(DIALOG_LANG);
	}

	/**
	 * 设置项单击事件
	 * 
	 * @param view
	 *            被单击的对象
	 */
	public void changeSettings(View view) {
		Intent mIntent = null;
		switch (view.getId()) {
		case R.id.pictureRoot:
			// Folder picks are not stored here; the chosen folder arrives later in
			// onActivityResult.
			mIntent = new Intent(this, FSExplorerActivity.class);
			mIntent.putExtra("result", RESULT_FOR_PICTURE_ROOT);
			startActivityForResult(mIntent, RESULT_FOR_PICTURE_ROOT);
			break;
		case R.id.recordRoot:
			mIntent = new Intent(this, FSExplorerActivity.class);
			mIntent.putExtra("result", RESULT_FOR_RECORD_ROOT);
			startActivityForResult(mIntent, RESULT_FOR_RECORD_ROOT);
			break;
		case R.id.isAutoRotation:
			mSetting.putBoolean("auto_rotation", ((CheckBox) view).isChecked());
			break;
		case R.id.isAutoHideBar:
			mSetting.putBoolean("auto_hideBar", ((CheckBox) view).isChecked());
			break;
		// Accepting alarms gates the record box, and the time field is enabled only when the
		// record box is also checked. For example, with the record box checked, unticking this box
		// disables both; ticking it again enables both.
		case R.id.isAcceptAlarm:
			boolean flag = ((CheckBox) view).isChecked();
			mSetting.putBoolean("accept_alarm", flag);
			isAlarmRecordView.setEnabled(flag);
			if (isAlarmRecordView.isChecked()) {
				recordTimeView.setEnabled(flag);
			} else {
				recordTimeView.setEnabled(false);
			}
			break;
		case R.id.isAlarmRecord:
			// The record box can only be clicked while alarms are accepted, so enabling the time
			// field from this box alone keeps the same rule as onResume.
			flag = ((CheckBox) view).isChecked();
			mSetting.putBoolean("alarm_record", flag);
			recordTimeView.setEnabled(flag);
			break;
		}
		// Commit runs for every id, including the picker cases that put nothing.
		mSetting.commit();
	}

	/**
	 * 菜单项单击事件
	 */
	public void menuClickHandler(View target) {
		// Only the return item is handled; it closes this screen.
		switch (target.getId()) {
		case R.id.menuReturn:
			this.finish();
			break;
		}
	}

	/**
	 * 绑定LogService
	 */
	private void bindService() {
		// The connection is kept in a field so the language dialog and onDestroy can unbind it.
		// logService is set only once the binding connects, which happens after this call returns,
		// and it is cleared if the service goes away.
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// This cast needs the binder returned by LogService to implement ILogService.
				logService = (ILogService) service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logService = null;
			}
		};
		this.bindService(new Intent(SettingActivity.this, LogService.class), mServiceConnection, BIND_AUTO_CREATE);
	}
}
