/*
 * Lets the user pick a directory on external storage and returns its path. The directory being
 * browsed is kept in current, which always ends in "/". Tapping a row appends that folder's name
 * to it, and fill() redraws the header and the list of non-hidden subdirectories. A chosen path
 * goes back as the "currentDir" extra under the result code the caller passed as "result". Cancel
 * finishes without setting a result, and with no mounted storage the activity finishes at once
 * with RESULT_NO_SDCARD.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FSExplorerActivity extends Activity {
	public static final int RESULT_NO_SDCARD = -1;
	
	/**
	 * Result code for a chosen directory, taken from the caller's "result" extra, 0 if absent.
	 */
	private int mResult;
	private String current = null;
	private ListView folderList = null;
	private Setting mSetting = null;
	private Lang mLang = null;
	private String currentText = null;
	private String message = null;
	
	private TextView returnUpTextView = null;
	private TextView selectCurrentTextView = null;
	private TextView cancelTextView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fsexplorer);
		
		// 判断是否存在SD卡
		if (!Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED)) {
			// SD卡不存在，则返回此结果代码，并关闭对话框
			mResult = RESULT_NO_SDCARD;
			Intent mIntent = new Intent();
			// onCreate ends here in this case, so views, language strings and the list are never
			// set up.
			setResult(mResult, mIntent);
			finish();
		} else {
			// 配置工具初始化
			mSetting = new Setting(this);
			// 语言文件工具初始化
			mLang = new Lang(this);
			
			// 语言加载控件初始化
			returnUpTextView = (TextView)this.findViewById(R.id.returnUpText);
			selectCurrentTextView = (TextView)this.findViewById(R.id.selectCurrentText);
			cancelTextView = (TextView)this.findViewById(R.id.cancelText);
			
			loadLang();		// 加载语言文件
			
			// 调用方传入的结果代码
			mResult = this.getIntent().getIntExtra("result", 0);
			
			// A recreated activity resumes from the saved directory instead of the caller's start
			// directory.
			if (savedInstanceState == null) {
				// 调用方传入的起始目录
				current = this.getIntent().getStringExtra("current");
				if (current == null)	// 默认为SD卡根目录
					current = "/sdcard/";
			} else {
				// 重建该Activity时被调用，恢复保存的状态
				current = savedInstanceState.getString("current");
			}
			fill();		// 界面填充函数
			
			// 设置列表项单击事件
			folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
					// 列表项本身就是点击目录的名称，因此直接填入列表项即可
					current = current + map.get("folderName") + "/";
					fill();	// 填充
				}
			});
		}
	}
	
	/*
	 *  加载语言文件函数
	 */
	private void loadLang() {
		String lang = mSetting.getString("lang");	// 获取当前使用语种
		try {
			// 尝试加载语言文件
			mLang.load(lang);
		} catch (IOException e) {
			// 提示语言加载失败
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}
		// 以下设置用于显示语言文件
		currentText = mLang.get("FSExplorer.current");
		returnUpTextView.setText(mLang.get("FSExplorer.returnUp"));
		selectCurrentTextView.setText(mLang.get("FSExplorer.selectCurrent"));
		cancelTextView.setText(mLang.get("FSExplorer.cancel"));
		message = mLang.get("FSExplorer.msgCurrent");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存当前目录
		outState.putString("current", current);
		super.onSaveInstanceState(outState);
	}
	
	/*
	 *  填充函数，当打开一个目录时，列出它的所有子目录
	 */
	private void fill() {
		((TextView)this.findViewById(R.id.current)).setText
			(currentText + this.current);
		
		// Looked up once; the first fill() call in onCreate must set it before the click listener
		// is attached.
		if (folderList == null)
			folderList = (ListView)this.findViewById(R.id.folderList);
		
		SimpleAdapter mAdapter = new SimpleAdapter(
				this,
				getFolderList(current),
				R.layout.folderlist,
				new String[]{"folderName"},
				new int[]{R.id.folderName});
		folderList.setAdapter(mAdapter);
	}
	
	/*
	 *  列出当前目录下所有非隐藏的子目录
	 */
	private List<Map<String, Object>> getFolderList(String path) {
		List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		File[] folders = new File(current).listFiles();
		if (folders == null)	// 目录不可读或不存在
			return list;
		for (File file : folders) {
			if (file.isDirectory() && !file.isHidden()) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The prefix is cut from the full name: "/sdcard/DCIM" minus the 8 characters of
				// "/sdcard/" leaves "DCIM". This needs path to end in "/" and to be the same
				// directory that was listed.
				map.put("folderName", file.toString().substring(path.length()));
				list.add(map);
			}
		}
		return list;
	}
	
	public void returnUp(View view) {
		// The top is "/sdcard/", or the file system's root for a start outside it.
		if (!current.equals("/sdcard/") && new File(current).getParent() != null) {
			// "/sdcard/DCIM/" has parent "/sdcard". Adding "/" restores the trailing slash, which
			// the root "/" already has.
			String str = new File(current).getParent();
			current = str.endsWith("/") ? str : str + "/";
			
			fill();
		} else {
			// Shown when current is already the top, so the directory does not change.
			Toast.makeText(getApplicationContext(), message
					, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void selectCurrent(View view) {
		Intent mIntent = new Intent();
		mIntent.putExtra("currentDir", current);
		// The caller's code from the "result" extra is paired with the chosen path before the
		// activity closes.
		setResult(mResult, mIntent);
		finish();
	}
	
	/**
	 * Finishing without setResult gives the caller RESULT_CANCELED and no data.
	 */
	public void cancel(View view) {
		this.finish();	
	}
}
