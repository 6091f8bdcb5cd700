/*
 * Edits one camera device record, either a new one or one passed in as the "device" extra, and
 * stores it through DeviceDb. onCreate binds the views and applies localized labels from Lang.
 * onStart fills the form from the intent, or picks a default stream from the network state.
 * menuClickHandler validates the form, inserts or updates the record, then either closes or opens
 * MonitorActivity with the device. The database handle is opened lazily on the first confirm or
 * connect tap and closed in onDestroy, while isAdd decides between insert and update.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.entity.Device;

import java.io.IOException;
import java.io.Serializable;

public class DeviceInfoActivity extends Activity {
	
	// 声明成员变量
	private Device mDevice = null;		// 待编辑设备
	/**
	 * Opened only on the first confirm or connect tap, so viewing the form alone never touches the
	 * database; onDestroy closes it.
	 */
	private DeviceDb deviceDb = null;	// 摄像机设备数据库
	private Setting mSetting = null;	// 配置工具
	private Lang mLang = null;			// 语言文件工具
	
	// 声明菜单及界面中的变量
	private TextView titleView = null;
	private EditText nameView = null;
	private EditText ipView = null;
	private EditText portView = null;
	private Spinner connectModeView = null;
	private EditText userNameView = null;
	private EditText passwordView = null;
	private CheckBox isSaveView = null;
	private TextView menuConnectView = null;
	private TextView menuConfirmView = null;
	private TextView menuReturnView = null;
	private TextView configurationTextView = null;
	private TextView nameTextView = null;
	private TextView ipTextView = null;
	private TextView portTextView = null;
	private TextView connectTextView = null;
	private TextView userNameTextView = null;
	private TextView passwordTextView = null;
	private TextView isSaveTextView = null;
	
	/**
	 * Becomes false when an existing device arrives in onStart or after the first insert, so later
	 * taps update the same row instead of inserting a copy.
	 */
	private boolean isAdd = true;		// 是否点击添加进入界面
	
	/**
	 * Filled only for a DDNS entry from the "deviceid" extra; otherwise it stays empty, and it is
	 * copied onto the device on every confirm or connect tap.
	 */
	private String deviceid="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deviceinfo);
		
		// Both helpers must exist before loadLang and onStart, which read the language setting and
		// the label strings through them.
		mSetting = new Setting(this);	// 配置工具初始化
		mLang = new Lang(this);			// 语言文件工具初始化
		
		// 下面几行初始化界面控件
		titleView = (TextView)this.findViewById(R.id.title);
		nameView = (EditText)this.findViewById(R.id.deviceName);
		ipView = (EditText)this.findViewById(R.id.deviceIp);
		portView = (EditText)this.findViewById(R.id.devicePort);
		connectModeView = (Spinner)this.findViewById(R.id.connectMode);
		userNameView = (EditText)this.findViewById(R.id.userName);
		passwordView = (EditText)this.findViewById(R.id.password);
		isSaveView = (CheckBox)this.findViewById(R.id.isSave);
		
		// 以下是用于加载语言文件的控件
		menuConnectView = (TextView)this.findViewById(R.id.menuConnectText);
		menuConfirmView = (TextView)this.findViewById(R.id.menuConfirmText);
		menuReturnView = (TextView)this.findViewById(R.id.menuReturnText);
		configurationTextView = (TextView)this.findViewById(R.id.configurationText);
		nameTextView = (TextView)this.findViewById(R.id.nameText);
		ipTextView = (TextView)this.findViewById(R.id.ipText);
		portTextView = (TextView)this.findViewById(R.id.portText);
		connectTextView = (TextView)this.findViewById(R.id.connectText);
		userNameTextView = (TextView)this.findViewById(R.id.userNameText);
		passwordTextView = (TextView)this.findViewById(R.id.passwordText);
		isSaveTextView = (TextView)this.findViewById(R.id.isSaveText);
		
		// The label views above must be bound before this call, since loadLang writes into them.
		loadLang();		// 加载语言文件
		
	}
	
	private void loadLang() {
		String lang = mSetting.getString("lang");	// 获取当前使用语种
		// A failed load only shows a toast; the labels below are still set from whatever mLang
		// then returns.
		try {
			// 尝试加载语言文件
			mLang.load(lang);
		} catch (IOException e) {
			// 提示语言加载失败
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}
		// 以下设置用于显示语言文件
		titleView.setText(mLang.get("deviceInfo.title"));
		menuConnectView.setText(mLang.get("menu.connect"));
		// setTextSize with a plain number uses scaled pixels, so for "en" the connect label
		// becomes 13sp.
		if (lang.equals("en"))	// 英文时缩小连接菜单的字号
			menuConnectView.setTextSize(13);
		menuConfirmView.setText(mLang.get("menu.ok"));
		menuReturnView.setText(mLang.get("menu.return"));
		configurationTextView.setText(mLang.get("deviceInfo.configuration"));
		nameTextView.setText(mLang.get("deviceInfo.name"));
		ipTextView.setText(mLang.get("deviceInfo.ip"));
		portTextView.setText(mLang.get("deviceInfo.port"));
		connectTextView.setText(mLang.get("deviceInfo.connect"));
		userNameTextView.setText(mLang.get("deviceInfo.userName"));
		passwordTextView.setText(mLang.get("deviceInfo.password"));
		isSaveTextView.setText(mLang.get("deviceInfo.isSave"));
	}
	
	/*
	 *  保存和还原当前状态，用于在其他activity中途返回时恢复状态
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each field is saved under its own key so onRestoreInstanceState can put it back; the
		// spinner is saved by position, 0 or 1.
		outState.putString("deviceName", nameView.getText().toString());
		outState.putString("deviceIp", ipView.getText().toString());
		outState.putString("devicePort", portView.getText().toString());
		outState.putInt("connectMode", connectModeView.getSelectedItemPosition());
		outState.putString("userName", userNameView.getText().toString());
		outState.putString("password", passwordView.getText().toString());
		outState.putBoolean("isSave", isSaveView.isChecked());
		
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The framework calls this after onStart, so these restored values replace what onStart
		// just loaded from the intent.
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState != null) {
			nameView.setText(savedInstanceState.getString("deviceName"));
			ipView.setText(savedInstanceState.getString("deviceIp"));
			portView.setText(savedInstanceState.getString("devicePort"));
			connectModeView.setSelection(savedInstanceState.getInt("connectMode"));
			userNameView.setText(savedInstanceState.getString("userName"));
			passwordView.setText(savedInstanceState.getString("password"));
			isSaveView.setChecked(savedInstanceState.getBoolean("isSave"));
		}
	}
	
	/*
	 *  在界面创建后设置默认值
	 */
	@Override
	protected void onStart() {
		// 连接模式下拉列表框：主码流、子码流
		Spinner mSpinner = (Spinner)this.findViewById(R.id.connectMode);	
		// The adapter is rebuilt on each start with the two localized labels; position 0 is the
		// main stream and 1 the sub stream, the same numbers stored as the device's connect mode.
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				new String[]{mLang.get("global.mainStream"), mLang.get("global.subStream")});
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(mAdapter);
		
		Intent mIntent = this.getIntent();
		
		Serializable serializable = mIntent.getSerializableExtra("device");
		if (serializable != null) {		// 非空，说明点击的是编辑按钮
			isAdd = false;
			this.mDevice = (Device)serializable;
			
			// 显示摄像机的名称、地址和端口
			nameView.setText(mDevice.getName());
			ipView.setText(mDevice.getIp());
			portView.setText(String.valueOf(mDevice.getPort()));
			
			connectModeView.setSelection(mDevice.getConnectMode());	// 显示连接模式
			userNameView.setText(mDevice.getUserName());	// 显示用户名
			passwordView.setText(mDevice.getPassword());	// 显示密码
			mSpinner.setSelection(mDevice.getConnectMode());	// 显示连接模式
			
		} else {						// 否则，说明点击的是添加按钮
			// 检测网络连接情况
			ConnectivityManager connec = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 判断Wifi状态是否已连接
			if (connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()
					.equals(NetworkInfo.State.CONNECTED)) {
				// 如果Wifi已连接，下拉选择框选择主码流
				mSpinner.setSelection(0);
				
			// 如果Wifi未连接，判断2G/3G状态是否已连接
			} else if (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState()
					.equals(NetworkInfo.State.CONNECTED)) {
				// 如果2G/3G已连接，下拉选择框选择子码流
				mSpinner.setSelection(1);
				
			} else {
				// 否则都未连接，一样下拉选择框选择子码流
				mSpinner.setSelection(1);
			}
		}
		// Checked after the branch above, so for a DDNS entry the name, address and port from the
		// extras replace any device values; the port arrives as a string extra and goes into the
		// field as text.
		boolean isDDNS = mIntent.getBooleanExtra("isDDNS", false);
		//是否是添加公网设备
		if(isDDNS){
			deviceid = mIntent.getStringExtra("deviceid");
			nameView.setText(mIntent.getStringExtra("name"));
			ipView.setText(mIntent.getStringExtra("ip"));
			portView.setText(mIntent.getStringExtra("port"));
			
		}
		super.onStart();
	}
	/*
	 *  Activity销毁时被调用
	 */
	protected void onDestroy() {
		// 关闭数据库连接
		if (deviceDb != null) {
			deviceDb.close();
			deviceDb = null;
		}
		super.onDestroy();
	}

	/*
	 *  负责菜单绑定事件
	 */
	public void menuClickHandler(View target) {
		// Connect and confirm share one path: validate, write to the database, then launch the
		// monitor or close. Each failed check shows a localized toast, focuses its field and
		// breaks out of the switch before any database write, though fields already set on mDevice
		// keep their new values.
		switch (target.getId()) {
			case R.id.menuReturn:
				// 关闭当前信息编辑界面
				this.finish();
				break;
			case R.id.menuConnect:	// 两处功能一样，所以共用代码
			case R.id.menuConfirm:
				// 新增设备时，在此创建一个设备
				if (mDevice == null) {
					mDevice = new Device();
				}
				mDevice.setDeviceid(deviceid);
				// 设置名称，并判断是否已经为空
				if (nameView.getText().toString().equals("")) {
					Toast.makeText(
							getApplicationContext(),
							mLang.get("deviceInfo.msgName"), Toast.LENGTH_SHORT)
							.show();
					nameView.requestFocus();
					break;
				}
				
				// 判断是否有重名的设备名称，重名就不能添加或修改
				if (deviceDb == null) deviceDb = new DeviceDb(this);
				// The code treats 0 from getIdByName as no device having this name. A new device
				// (id 0) is refused on any match; an edited one only when the match is another
				// row. Example: editing id 5, a name owned by 5 gives temp 5 and passes, a name
				// owned by 7 gives temp 7 and is refused.
				int temp = deviceDb.getIdByName(nameView.getText().toString());
				if ((mDevice.getId() == 0 && temp != 0) || (mDevice.getId() != 0 && temp != 0 && temp != mDevice.getId())) {
					Toast.makeText(
							getApplicationContext(),
							mLang.get("deviceInfo.msgNameExist"), Toast.LENGTH_SHORT)
							.show();
					nameView.requestFocus();
					break;
				}
				mDevice.setName(nameView.getText().toString());
				
				// 设置IP地址，同样判断是否已经为空
				if (ipView.getText().toString().equals("")) {
					Toast.makeText(
							getApplicationContext(),
							mLang.get("deviceInfo.msgIp"), Toast.LENGTH_SHORT)
							.show();
					ipView.requestFocus();
					break;
				}
				mDevice.setIp(ipView.getText().toString());
				
				// 设置端口，同样判断是否已经为空
				if (portView.getText().toString().equals("")) {
					Toast.makeText(
							getApplicationContext(),
							mLang.get("deviceInfo.msgPort"), Toast.LENGTH_SHORT)
							.show();
					portView.requestFocus();
					break;
				}
				// Only emptiness is checked before the text is parsed.
				mDevice.setPort(Integer.parseInt(portView.getText().toString()));
				
				// 设置连接模式
				mDevice.setConnectMode(connectModeView.getSelectedItemPosition());
				
				// 是否需要保存用户名和密码
				if (isSaveView.isChecked()) {
					mDevice.setUserName(userNameView.getText().toString());
					mDevice.setPassword(passwordView.getText().toString());
				} else {
					// An unchecked box clears the credentials before the database write, so the
					// stored row keeps no user name or password.
					mDevice.setUserName(null);
					mDevice.setPassword(null);
				}
				
				// 根据之前的用户行为是添加(add)还是编辑(modify)，来进行不同的数据库操作操作
				if (isAdd) {
					// The id returned by insert becomes the device id, and isAdd flips so a later
					// tap updates this row instead of inserting again.
					mDevice.setId(deviceDb.insert(mDevice));
					isAdd = false;
				} else
					deviceDb.update(mDevice.getId(), mDevice);
				
				// 完成前面的操作，如果是按menuConfirm键，则退出当前信息编辑的界面
				// 否则，按menuConnect键进入下一个Activity，即设备监控界面
				if (target.getId() == R.id.menuConnect) {
					// Connect also requires a user name and password, checked after the database
					// write; they are put on mDevice even when the save box is unchecked, so the
					// monitor receives credentials that the stored row lacks.
					Intent mIntent = new Intent(this, MonitorActivity.class);
					
					if (userNameView.getText().toString().equals("")) {
						Toast.makeText(
								getApplicationContext(),
								mLang.get("deviceInfo.msgUserName"), Toast.LENGTH_SHORT)
								.show();
						isAdd = false;
						userNameView.requestFocus();
						break;
					}
					mDevice.setUserName(userNameView.getText().toString());
					
					if (passwordView.getText().toString().equals("")) {
						Toast.makeText(
								getApplicationContext(),
								mLang.get("deviceInfo.msgPassword"), Toast.LENGTH_SHORT)
								.show();
						isAdd = false;
						passwordView.requestFocus();
						break;
					}
					mDevice.setPassword(passwordView.getText().toString());
					// 设置传递给下一个界面的参数
					mIntent.putExtra("device", mDevice);
					// 继续下一个界面
					startActivity(mIntent);
				} else {
					// Confirm only closes the form and returns to the caller.
					this.finish();
				}
				break;
		}
	}
}
