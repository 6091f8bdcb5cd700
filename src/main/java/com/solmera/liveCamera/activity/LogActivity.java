/*
 * Lists alarm log entries from LogDb, lets the user sort them by device or by time, opens an
 * entry's recorded file in ViewRecordActivity, and deletes the entries whose check boxes are
 * ticked. logList is the list object that backs mAdapter: sorting refills it in place through
 * updateList, deletion removes from it, and each check box writes its state into its row's map, so
 * every change goes through logList followed by notifyDataSetChanged. sortBy holds the current
 * order and is also the sort key passed to LogDb.selectAll. Labels come from Lang for the language
 * stored in Setting.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.db.LogDb;
import com.solmera.liveCamera.entity.Log;
import com.solmera.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 本地报警日志界面Activity类
 */
public class LogActivity extends Activity {

	/** ######### 常量定义 ######### */

	private static final int DIALOG_SORT = 0; // 排序对话框
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_DELETE = 1; // 删除对话框

	/** ######### 控件定义 ######### */

	private Setting mSetting = null; // 程序配置类
	private Lang mLang = null; // 多语言类
	private LogDb logDb = null; // 摄像机日志数据库
	/**
	 * Opened in getLogList and closed in onDestroy.
	 */
	private DeviceDb deviceDb = null; // 摄像机数据库
	/**
	 * Must remain the same object handed to mAdapter; assigning a new list here would leave the
	 * adapter showing the old one, which is why updateList copies into it.
	 */
	private List<Map<String, Object>> logList = null; // 日志列表
	private ListView logListView = null; // 显示日志列表
	private SimpleAdapter mAdapter = null; // 日志列表适配器
	private TextView titleView = null; // 标题控件
	private TextView menuHomeView = null; // 菜单-主页
	private TextView menuSortView = null; // 菜单-排序
	private TextView menuDeleteView = null; // 菜单-删除
	private TextView menuReturnView = null; // 菜单-返回
	private View sortView = null; // 自定义排序对话框
	/**
	 * Switched between "log_device" and "log_time" by the sort dialog.
	 */
	private String sortBy = "log_device"; // 默认排序方式

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log);
		mSetting = new Setting(this);
		mLang = new Lang(this);
		titleView = (TextView) findViewById(R.id.title);
		menuHomeView = (TextView) findViewById(R.id.menuHomeText);
		menuSortView = (TextView) findViewById(R.id.menuSortText);
		menuDeleteView = (TextView) findViewById(R.id.menuDeleteText);
		menuReturnView = (TextView) findViewById(R.id.menuReturnText);
		// Must run after the findViewById calls above, because loadLang writes into those views.
		loadLang();
		logListView = (ListView) findViewById(R.id.logList);
		logList = getLogList(sortBy);
		String[] mFrom = { "title", "type", "time" };
		int[] mTo = { R.id.title, R.id.type, R.id.time };
		// getView adds check box binding on top of SimpleAdapter: the box's state is read from the
		// row map's "isChecked", and a fresh listener is attached on each call, so a recycled row
		// view always writes to the map of the row it now shows.
		mAdapter = new SimpleAdapter(this, logList, R.layout.loglist, mFrom, mTo) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.isChecked);
				// Every map from getLogList has "isChecked" set to false, so this unboxing has a
				// value for each row.
				checkBox.setChecked((Boolean) map.get("isChecked"));
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The tick is kept in the map, not the view, so the delete dialog and
						// selectAll can read it after views are recycled.
						map.put("isChecked", ((CheckBox) view).isChecked());
					}
				});
				return view;
			}
		};
		logListView.setAdapter(mAdapter);
		logListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent mIntent = new Intent(getApplicationContext(),
						ViewRecordActivity.class);
				HashMap<String, Object> map = (HashMap<String, Object>) parent
						.getItemAtPosition(position);
				// Entries with no recorded file show a toast instead of opening the viewer.
				String file = null;
				if (map.get("file") != null) {
					file = (String) map.get("file");
				}
				if (file != null) {
					mIntent.putExtra("file", file);
					startActivity(mIntent);
				} else {
					Toast.makeText(getApplicationContext(),
							mLang.get("log.msgNoRecord"), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
	}

	/****
	 * 加载语言到控件
	 */
	private void loadLang() {
		String lang = mSetting.getString("lang");
		try {
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败",
					Toast.LENGTH_SHORT).show();
		}
		titleView.setText(mLang.get("log.title"));
		menuHomeView.setText(mLang.get("menu.home"));
		menuSortView.setText(mLang.get("menu.sort"));
		menuDeleteView.setText(mLang.get("menu.delete"));
		menuReturnView.setText(mLang.get("menu.return"));
	}

	@Override
	protected void onDestroy() {
		if (logDb != null) {
			logDb.close();
			logDb = null;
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
		case DIALOG_SORT:
			// With cancel disabled, only the two buttons close the dialog, and both call
			// removeDialog.
			builder.setCancelable(false);
			builder.setTitle(mLang.get("log.dialog.sort.title"));
			builder.setIcon(R.drawable.dialogico);
			sortView = LayoutInflater.from(this).inflate(R.layout.dialogsort,
					null);
			((TextView) sortView.findViewById(R.id.sortByDeviceText))
					.setText(mLang.get("log.dialog.sort.sortByDevice"));
			((TextView) sortView.findViewById(R.id.sortByTimeText))
					.setText(mLang.get("log.dialog.sort.sortByTime"));
			// The radio button is pre-set to the current order; since the dialog is removed after
			// each use, it is rebuilt with the current sortBy every time.
			if (sortBy.equals("log_device")) {
				((RadioGroup) sortView.findViewById(R.id.sort))
						.check(R.id.sortByDevice);
			} else if (sortBy.equals("log_time")) {
				((RadioGroup) sortView.findViewById(R.id.sort))
						.check(R.id.sortByTime);
			}
			builder.setView(sortView);
			builder.setPositiveButton(
					mLang.get("log.dialog.sort.positive"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int id = ((RadioGroup) sortView
									.findViewById(R.id.sort))
									.getCheckedRadioButtonId();
							// The list is re-queried only when the chosen order differs from
							// sortBy; the "sorted" toast is shown in either case.
							switch (id) {
							case R.id.sortByDevice:
								if (!sortBy.equals("log_device")) {
									sortBy = "log_device";
									List<Map<String, Object>> list = getLogList("log_device");
									updateList(list);
								}
								Toast.makeText(getApplicationContext(),
										mLang.get("log.dialog.sort.msgSorted"),
										Toast.LENGTH_SHORT).show();
								break;
							case R.id.sortByTime:
								if (!sortBy.equals("log_time")) {
									sortBy = "log_time";
									List<Map<String, Object>> list = getLogList("log_time");
									updateList(list);
								}
								Toast.makeText(getApplicationContext(),
										mLang.get("log.dialog.sort.msgSorted"),
										Toast.LENGTH_SHORT).show();
								break;
							}
							removeDialog(DIALOG_SORT);
						}
					});
			builder.setNegativeButton(mLang.get("log.dialog.sort.negative"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_SORT);
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_DELETE:
			builder.setTitle(mLang.get("log.dialog.delete.title"));
			builder.setIcon(R.drawable.dialogico);
			builder.setMessage(mLang.get("log.dialog.delete.msg"));
			builder.setPositiveButton(
					mLang.get("log.dialog.delete.positive"),
					new DialogInterface.OnClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (logDb == null) {
								logDb = new LogDb(getApplicationContext());
							}
							// The adapter's items are logList's maps, so removing one shrinks
							// both; i and count step back so the next row, which shifts into slot
							// i, is checked too. Example: rows A, B, C with A and B ticked: A is
							// removed at i=0, B moves to 0 and is removed, C is kept, giving count
							// 1 and sum 2.
							int count = logListView.getCount();
							int sum = 0;
							for (int i = 0; i < count; i++) {
								Map<String, Object> map = (Map<String, Object>) logListView
										.getItemAtPosition(i);
								boolean isChecked = (Boolean) map
										.get("isChecked");
								if (isChecked) {
									long id = (Long) map.get("id");
									logDb.delete(id);
									logList.remove(i);
									mAdapter.notifyDataSetChanged();
									i--;
									count--;
									sum++;
								}
							}
							// The "deleted" message is a format string filled with sum, the number
							// of removed entries, for example 2.
							Toast.makeText(
									getApplicationContext(),
									String.format(
											mLang.get("log.dialog.delete.msgDeleted"),
											sum), Toast.LENGTH_SHORT).show();
							removeDialog(DIALOG_DELETE);
						}
					});
			builder.setNegativeButton(mLang.get("log.dialog.delete.negative"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							removeDialog(DIALOG_DELETE);
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	/****
	 * 获取日志列表
	 * 
	 * @param sortBy
	 *            排序方式
	 * @return 日志列表
	 */
	private List<Map<String, Object>> getLogList(String sortBy) {
		// Each row map holds the device name as "title", the type label looked up as "log." plus
		// the type, the formatted time, the id, the file, and "isChecked" as false, so rebuilding
		// the list for a new order clears all ticks.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (logDb == null) {
			logDb = new LogDb(this);
		}
		if (deviceDb == null) {
			deviceDb = new DeviceDb(this);
		}
		List<Log> logList = logDb.selectAll(sortBy);
		for (int i = 0; i < logList.size(); i++) {
			Log mLog = logList.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", mLog.getDeviceName());
			map.put("type", mLang.get("log." + mLog.getType()));
			map.put("time",
					Util.formatTime(mLog.getTime(), "yyyy-MM-dd HH:mm:ss"));
			map.put("id", mLog.getId());
			map.put("isChecked", false);
			map.put("file", mLog.getFile());
			list.add(map);
		}
		return list;
	}

	/****
	 * 更新日志列表
	 * 
	 * @param list
	 *            日志列表
	 *            
	 */
	private void updateList(List<Map<String, Object>> list) {
		// Clearing and refilling keeps the list object that mAdapter holds, so
		// notifyDataSetChanged shows the new rows.
		logList.clear();
		for (int i = 0; i < list.size(); i++) {
			logList.add(list.get(i));
		}
		mAdapter.notifyDataSetChanged();
	}

	/****
	 * 菜单点击事件处理函数
	 * 
	 * @param target
	 *            事件目标控件
	 */
	public void menuClickHandler(View target) {
		// Matches the menu item ids for the method named in the layout's onClick attribute.
		switch (target.getId()) {
		case R.id.menuReturn:
			finish();
			break;
		case R.id.menuHome:
			startActivity(new Intent(this, IndexActivity.class));
			break;
		case R.id.menuSort:
			showDialog(DIALOG_SORT);
			break;
		case R.id.menuDelete:
			showDialog(DIALOG_DELETE);
			break;
		}
	}

	/****
	 * 全选事件处理函数
	 * 
	 * @param view
	 *            事件目标控件
	 */
	public void selectAll(View view) {
		// The view is the "select all" check box; its state is copied into every row's map, so
		// ticking it checks all rows and unticking clears them, and notifyDataSetChanged redraws
		// the boxes from the maps.
		Map<String, Object> map;
		for (int i = 0; i < logList.size(); i++) {
			map = logList.get(i);
			map.put("isChecked", ((CheckBox)view).isChecked());
		}
		mAdapter.notifyDataSetChanged();
	}
}
