/*
 * Shows one stored camera and offers monitoring, editing, deleting and browsing its pictures and
 * recordings. The device is read again from DeviceDb by the id extra on every resume, so the title
 * and the mDevice used by clickHandler and the dialogs match the database after returning from
 * other screens. Monitoring needs a user name and password; when either is missing, a dialog
 * collects them, can save them, and then starts MonitorActivity. Deleting goes through a
 * confirmation dialog that removes the row and closes the screen. deviceDb is opened lazily and
 * closed in onDestroy.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.entity.Device;

import java.io.IOException;

public class DeviceActivity extends Activity
{
	private DeviceDb deviceDb = null;
	private Device mDevice = null;
	private Setting mSetting = null;
	private Lang mLang = null;
	
	private TextView menuReturnView = null;
	private TextView operationTextView = null;
	private TextView monitorTextView = null;
	private TextView monitorText2View = null;
	private TextView editTextView = null;
	private TextView editText2View = null;
	private TextView deleteTextView = null;
	private TextView deleteText2View = null;
	private TextView viewTextView = null;
	private TextView viewPicTextView = null;
	private TextView viewPicText2View = null;
	private TextView viewRecordTextView = null;
	private TextView viewRecordText2View = null;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DELETE = 1;
	private static final int DIALOG_USER = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device);
		mSetting = new Setting(this);
		mLang = new Lang(this);
		initOtherView();
		loadLang();
	}

	@Override
	protected void onResume() 
	{
		// The id extra is required. Reloading here instead of in onCreate makes edits made in
		// DeviceInfoActivity, and credentials saved from the user dialog, show when this screen
		// returns. Credentials set on mDevice but not saved are dropped by the reload.
		long id = getIntent().getExtras().getLong("id");
		// The database handle is created on the first resume and kept until onDestroy, which
		// closes it and sets it to null.
		if(deviceDb == null) deviceDb = new DeviceDb(this);
		mDevice = deviceDb.selectById(id);
		TextView title1 = (TextView)findViewById(R.id.title1);
		title1.setText(mDevice.getName());
		TextView title2 = (TextView)findViewById(R.id.title2);
		title2.setText(mDevice.getIp());
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		if(deviceDb != null)
		{
			deviceDb.close();
			deviceDb = null;
		}
		super.onDestroy();
	}
	
	private void initOtherView()
	{
		menuReturnView = (TextView)findViewById(R.id.menuReturnText);
		operationTextView = (TextView)findViewById(R.id.operationText);
		monitorTextView = (TextView)findViewById(R.id.monitorText);
		monitorText2View = (TextView)findViewById(R.id.monitorText2);
		editTextView = (TextView)findViewById(R.id.editText);
		editText2View = (TextView)findViewById(R.id.editText2);
		deleteTextView = (TextView)findViewById(R.id.deleteText);
		deleteText2View = (TextView)findViewById(R.id.deleteText2);
		viewTextView = (TextView)findViewById(R.id.viewText);
		viewPicTextView = (TextView)findViewById(R.id.viewPicText);
		viewPicText2View = (TextView)findViewById(R.id.viewPicText2);
		viewRecordTextView = (TextView)findViewById(R.id.viewRecordText);
		viewRecordText2View = (TextView)findViewById(R.id.viewRecordText2);
	}
	
	private void loadLang()
	{
		String lang = mSetting.getString("lang");
		if(mLang == null) mLang = new Lang(this);
		try {
			// On a failed load a toast is shown and the labels below are still filled from mLang.
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}
		
		menuReturnView.setText(mLang.get("menu.return"));
		operationTextView.setText(mLang.get("device.operation"));
		monitorTextView.setText(mLang.get("device.monitor"));
		monitorText2View.setText(mLang.get("device.monitor2"));
		editTextView.setText(mLang.get("device.edit"));
		editText2View.setText(mLang.get("device.edit2"));
		deleteTextView.setText(mLang.get("device.delete"));
		deleteText2View.setText(mLang.get("device.delete2"));
		viewTextView.setText(mLang.get("device.view"));
		viewPicTextView.setText(mLang.get("device.viewPic"));
		viewPicText2View.setText(mLang.get("device.viewPic2"));
		viewRecordTextView.setText(mLang.get("device.viewRecord"));
		viewRecordText2View.setText(mLang.get("device.viewRecord2"));
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		// onCreateDialog runs only the first time an id is shown. Every button handler calls
		// removeDialog, so the next showDialog builds a fresh dialog, which gives the user dialog
		// empty fields.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) 
		{
			case DIALOG_DELETE:				
				builder.setTitle(mLang.get("device.dialog.delete.title"));
				builder.setIcon(R.drawable.dialogico);
				builder.setMessage(mLang.get("device.dialog.delete.message"));
				builder.setPositiveButton(mLang.get("device.dialog.delete.positive"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// The row is deleted by id only when a device is loaded, but the message
						// and finish happen in every case, returning to the previous screen.
						if(mDevice != null)
						{
							// A new database handle is opened on the application context if none
							// is held.
							if(deviceDb == null) deviceDb = new DeviceDb(getApplicationContext());
							deviceDb.delete(mDevice.getId());
						}
						Toast.makeText(getApplicationContext(), mLang.get("device.dialog.delete.msg"), Toast.LENGTH_SHORT).show();
						removeDialog(DIALOG_DELETE);
						finish();
					}
				});
				builder.setNegativeButton(mLang.get("device.dialog.delete.negative"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						removeDialog(DIALOG_DELETE);
					}
				});
				dialog = builder.create();
				break;
			case DIALOG_USER:
				builder.setTitle(mLang.get("device.dialog.user.title"));
				builder.setIcon(R.drawable.dialogico);
				LayoutInflater inflater = LayoutInflater.from(this);
				final View userView = inflater.inflate(R.layout.dialoguser, null);
				((TextView)userView.findViewById(R.id.userNameText)).setText(mLang.get("device.dialog.user.userName"));
				((TextView)userView.findViewById(R.id.passwordText)).setText(mLang.get("device.dialog.user.password"));
				((TextView)userView.findViewById(R.id.isSaveText)).setText(mLang.get("device.dialog.user.isSave"));
				builder.setView(userView);
				builder.setPositiveButton(mLang.get("device.dialog.user.positive"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						String userName = ((EditText)userView.findViewById(R.id.userName)).getText().toString();
						String password = ((EditText)userView.findViewById(R.id.password)).getText().toString();
						// The credentials go into the in-memory device first, so MonitorActivity
						// receives them even when they are not saved.
						mDevice.setUserName(userName);
						mDevice.setPassword(password);
						boolean isSave = ((CheckBox)userView.findViewById(R.id.isSave)).isChecked();
						// They are written to DeviceDb only when the checkbox is ticked; otherwise
						// the next onResume reloads the device without them and tapping monitor
						// asks again.
						if(isSave)
						{
							if(deviceDb == null) deviceDb = new DeviceDb(getApplicationContext());
							deviceDb.update(mDevice.getId(), mDevice);
						}
						removeDialog(DIALOG_USER);
						Intent mIntent = new Intent(getApplicationContext(),MonitorActivity.class);
						mIntent.putExtra("device", mDevice);
						startActivity(mIntent);
					}
				});
				builder.setNegativeButton(mLang.get("device.dialog.user.negative"), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						removeDialog(DIALOG_USER);
					}
				});
				dialog = builder.create();
				break;
		}
		return dialog;
	}
	
	public void menuClickHandler(View view)
	{
		switch (view.getId()) 
		{
		case R.id.menuReturn:
			finish();
			break;
		default:
			break;
		}
	}
	
	public void clickHandler(View target)
	{
		switch (target.getId()) 
		{
		case R.id.monitor:
			// Either field being null or empty opens the credentials dialog; for example, a saved
			// user name with an empty password still asks for both.
			if(mDevice.getUserName() == null || mDevice.getUserName().equals("") || mDevice.getPassword() == null || mDevice.getPassword().equals(""))
			{
				showDialog(DIALOG_USER);
			}
			else
			{
				Intent mIntent = new Intent(this,MonitorActivity.class);
				mIntent.putExtra("device", mDevice);
				startActivity(mIntent);
			}
			break;
		case R.id.edit:
			{
				Intent mIntent = new Intent(this,DeviceInfoActivity.class);
				// The edit screen receives the whole device, while the picture and record screens
				// below receive only its id, under deviceId.
				mIntent.putExtra("device", mDevice);
				startActivity(mIntent);
			}
			break;
		case R.id.delete:
			showDialog(DIALOG_DELETE);
			break;
		case R.id.viewPicture:
			{
				Intent mIntent = new Intent(this,PictureActivity.class);
				mIntent.putExtra("deviceId", mDevice.getId());
				startActivity(mIntent);
			}
			break;
		case R.id.viewVideo:
			{
				Intent mIntent = new Intent(this,RecordActivity.class);
				mIntent.putExtra("deviceId", mDevice.getId());
				startActivity(mIntent);
			}
			break;
		default:
			break;
		}
	}
}
