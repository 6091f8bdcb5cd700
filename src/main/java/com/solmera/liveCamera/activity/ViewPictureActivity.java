/*
 * Shows stored pictures one at a time from a list of picture ids passed in the starting intent,
 * with each picture's device name and time, and lets the user step back and forth or delete it.
 * The list and the index current are shared by setImage, the menu handler and the delete dialog.
 * Every change to current that keeps the screen open is followed by setImage. PictureDb and
 * DeviceDb open on first use and close in onDestroy.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.db.PictureDb;
import com.solmera.liveCamera.entity.Device;
import com.solmera.liveCamera.entity.Picture;
import com.solmera.util.Util;

import java.io.IOException;
import java.util.List;

/**
 * 查看图片Activity
 */
public class ViewPictureActivity extends Activity {

	/**
	 * 查看图片Activity: 删除Dialog
	 */
	private static final int DIALOG_DELETE = 1;

	/**
	 * PictureDb数据库操作.
	 */
	private PictureDb picDb = null;

	/**
	 * DeviceDb数据库操作.
	 */
	private DeviceDb deviceDb = null;

	/**
	 * Setting类.
	 */
	private Setting mSetting = null;

	/**
	 * Lang类.
	 */
	private Lang mLang = null;

	/**
	 * 摄像头名称
	 */
	private TextView deviceTitle = null;

	/**
	 * 拍摄时间
	 */
	private TextView timeTitle = null;

	/**
	 * 图片显示控件
	 */
	private ImageView imgView = null;

	/**
	 * 要显示的图片ID链表
	 */
	private List<Long> idList = null;

	/**
	 * 当前显示的图片索引号
	 */
	private int current;

	/**
	 * 首页菜单项.
	 */
	private TextView menuHomeView = null;

	/**
	 * 前一张照片菜单项.
	 */
	private TextView menuPreviousView = null;

	/**
	 * 后一张照片菜单项.
	 */
	private TextView menuNextView = null;

	/**
	 * 删除照片菜单项.
	 */
	private TextView menuDeleteView = null;

	/**
	 * 返回菜单项.
	 */
	private TextView menuReturnView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpicture);

		mSetting = new Setting(this);
		mLang = new Lang(this);
		
		String lang = mSetting.getString("lang");
		try {
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}

		// When storage is not mounted, the screen finishes before the views and idList are set, so
		// setImage never runs.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getApplicationContext(), mLang.get("global.msgNoSDCard"), Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			menuHomeView = (TextView) findViewById(R.id.menuHomeText);
			menuPreviousView = (TextView) findViewById(R.id.menuPreviousText);
			menuNextView = (TextView) findViewById(R.id.menuNextText);
			menuDeleteView = (TextView) findViewById(R.id.menuDeleteText);
			menuReturnView = (TextView) findViewById(R.id.menuReturnText);

			// loadLang needs the menu views found just above.
			loadLang();

			deviceTitle = (TextView) findViewById(R.id.device);
			timeTitle = (TextView) findViewById(R.id.time);
			imgView = (ImageView) findViewById(R.id.img);

			Intent mIntent = getIntent();
			// idList comes from the "idList" serializable extra through an unchecked cast; current
			// defaults to 0 when no index was passed.
			idList = (List<Long>) mIntent.getSerializableExtra("idList");
			current = mIntent.getIntExtra("current", 0);
			setImage();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs after onCreate, so a saved index replaces the one from the intent and the
			// picture is drawn again.
			current = savedInstanceState.getInt("current");
			setImage();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("current", current);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 载入语言资源文件
	 */
	private void loadLang() {
		menuHomeView.setText(mLang.get("menu.home"));
		menuPreviousView.setText(mLang.get("menu.previous"));
		menuNextView.setText(mLang.get("menu.next"));
		menuDeleteView.setText(mLang.get("menu.delete"));
		menuReturnView.setText(mLang.get("menu.return"));
	}

	@Override
	protected void onDestroy() {
		if (picDb != null) {
			picDb.close();
			picDb = null;
		}
		if (deviceDb != null) {
			deviceDb.close();
			deviceDb = null;
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_DELETE:
			builder.setTitle(mLang.get("viewPicture.dialog.delete.title"));
			builder.setIcon(R.drawable.dialogico);
			builder.setMessage(mLang.get("viewPicture.dialog.delete.msg"));
			builder.setPositiveButton(mLang.get("viewPicture.dialog.delete.positive"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is removed rather than dismissed, so it is built anew the next
					// time.
					removeDialog(DIALOG_DELETE);

					long id = idList.get(current);
					if (picDb == null) {
						picDb = new PictureDb(getApplicationContext());
					}
					picDb.delete(id);

					// current is an int, so this removes by position, not by the Long value. If
					// the last item was removed, current steps back: with three ids and current 2,
					// the list drops to two and current becomes 1. Deleting the only id leaves
					// size 0 and current -1, and the screen closes before setImage runs.
					idList.remove(current);
					if (current == idList.size()) {
						current--;
					}

					Toast.makeText(getApplicationContext(), mLang.get("viewPicture.dialog.delete.msgDeleted"), Toast.LENGTH_SHORT).show();
					if (idList.size() == 0) {
						ViewPictureActivity.this.finish();
						return;
					}
					setImage();
				}
			});
			builder.setNegativeButton(mLang.get("viewPicture.dialog.delete.negative"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_DELETE);
				}
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/**
	 * 设置图片显示
	 */
	private void setImage() {
		// Both databases open lazily here and stay open until onDestroy.
		if (picDb == null) {
			picDb = new PictureDb(this);
		}
		if (deviceDb == null) {
			deviceDb = new DeviceDb(this);
		}

		long id = idList.get(current);
		Picture mPicture = picDb.selectById(id);
		// The picture's device id looks up its device; when no device is found, the
		// "viewPicture.title" label is shown in place of a name.
		Device mDevice = deviceDb.selectById(mPicture.getDeviceId());

		deviceTitle.setText(mDevice == null ? mLang.get("viewPicture.title") : mDevice.getName());
		timeTitle.setText(Util.formatTime(mPicture.getTime(), "yyyy-MM-dd HH:mm:ss"));
		// Drawable.createFromPath returns null when the file cannot be decoded, which leaves the
		// image view empty.
		imgView.setImageDrawable(Drawable.createFromPath(mPicture.getFile()));
	}

	/**
	 * 菜单项单击事件
	 */
	public void menuClickHandler(View target) {
		Intent mIntent = null;
		switch (target.getId()) {
		case R.id.menuReturn:
			this.finish();
			break;
		case R.id.menuHome:
			mIntent = new Intent(this, IndexActivity.class);
			// Home opens IndexActivity without finishing this screen.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(mIntent);
			break;
		case R.id.menuDelete:
			showDialog(DIALOG_DELETE);
			break;
		case R.id.menuPrevious:
			// Steps stop at the ends of the list, index 0 for previous and size - 1 for next,
			// where a message is shown instead of a move.
			if (current > 0) {
				current--;
				setImage();
			} else {
				Toast.makeText(getApplicationContext(), mLang.get("viewPicture.msgFirst"), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menuNext:
			if (current < idList.size() - 1) {
				current++;
				setImage();
			} else {
				Toast.makeText(getApplicationContext(), mLang.get("viewPicture.msgLast"), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
