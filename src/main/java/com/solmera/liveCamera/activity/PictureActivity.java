/*
 * Shows a list of stored pictures, either all of them or only those of one device chosen by the
 * "deviceId" extra, and lets the user sort, delete or copy the checked ones. getPictureList turns
 * database rows into maps, and these back a SimpleAdapter through the shared pictureList;
 * updateList refills that same list in place so the adapter sees every change. Each row's map
 * carries its own "isChecked" flag, which the row checkbox, selectAll and the delete and copy
 * dialogs all read or write. Dialogs are built on demand in onCreateDialog and removed after each
 * use. Picking a copy folder goes through FSExplorerActivity and comes back through
 * onActivityResult, while isNeedResume stops onResume from reloading the list and so clearing the
 * selection.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.db.DeviceDb;
import com.solmera.liveCamera.db.PictureDb;
import com.solmera.liveCamera.entity.Picture;
import com.solmera.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片管理类
 * 
 */
public class PictureActivity extends Activity
{
	// 语言设定
	private Setting mSetting = null;
	private Lang mLang = null;
	// 对话框id值
	private static final int DIALOG_SORT = 1;
	/**
	 * Passed to showDialog and matched in onCreateDialog; each dialog is removed with removeDialog
	 * after a button press, so the next showDialog builds it afresh.
	 */
	private static final int DIALOG_DELETE = 2;
	private static final int DIALOG_COPY = 3;

	/**
	 * Opened lazily in getPictureList or the delete handler and closed in onDestroy.
	 */
	private PictureDb picDb = null;
	private DeviceDb deviceDb = null;
	// 图片列表
	private ListView pictureListView = null;
	/**
	 * The adapter is given this same instance, so it must be changed in place (clear/add/remove)
	 * and never reassigned, or the list view would keep showing the old data.
	 */
	private List<Map<String, Object>> pictureList = null;
	// 根据设备/时间排序
	private String sortBy = "pic_device";
	// 列表适配器
	private SimpleAdapter mAdapter = null;
	// 复制
	private View copyView = null;

	// 用于返回结果
	private static final int RESULT_FOR_COPY_ROOT = 1;
	// 设备id
	private long deviceId;
	// 排序
	private View sortView = null;
	/**
	 * Cleared while FSExplorerActivity is open. Reloading in onResume would rebuild every map with
	 * "isChecked" false and drop the user's selection before the copy runs.
	 */
	private boolean isNeedResume = true;

	// 菜单项视图
	private TextView titleView = null, menuHomeView = null, menuSortView = null;
	private TextView menuCopyView = null, menuDeleteView = null, menuReturnView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.picture);

		// 语言设定
		mSetting = new Setting(this);
		mLang = new Lang(this);

		// 加载界面组件
		titleView = (TextView) findViewById(R.id.title);
		menuHomeView = (TextView) findViewById(R.id.menuHomeText);
		menuSortView = (TextView) findViewById(R.id.menuSortText);
		menuCopyView = (TextView) findViewById(R.id.menuCopyText);
		menuDeleteView = (TextView) findViewById(R.id.menuDeleteText);
		menuReturnView = (TextView) findViewById(R.id.menuReturnText);

		// 加载语言
		loadLang();

		// 初始化设备ID
		deviceId = getIntent().getLongExtra("deviceId", 0);
		// getLongExtra returns 0 when the extra is absent, so a missing id and an explicit 0 both
		// mean "all pictures".
		if (deviceId == 0)
		{ // 所有相框的图片
			titleView.setText(mLang.get("picture.title"));
		}
		else
		{ // 单个相框的图片
			// 设备名称
			if (deviceDb == null)
				deviceDb = new DeviceDb(this);
			// This title needs mLang, so it is set only after loadLang has run.
			titleView.setText(deviceDb.selectById(deviceId).getName());
		}

		// 实例化图片列表
		pictureListView = (ListView) findViewById(R.id.pictureList);

		// 列表数据源
		String[] mFrom = new String[] { "time", "title", "size" };
		// The first load happens here, and onResume loads again right after, since isNeedResume
		// starts true.
		pictureList = getPictureList(sortBy);
		mAdapter = new SimpleAdapter(this, pictureList, R.layout.picturelist, mFrom, new int[] { R.id.time,
				R.id.title, R.id.size })
		{
			@Override
			public View getView(final int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);

				// The item is the map built in getPictureList, so writes to it change the shared
				// pictureList entry directly.
				final HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);

				ImageView imageView = (ImageView) view.findViewById(R.id.img);

				try
				{
					// A missing thumbnail name is sent down the IOException path, so the row falls
					// back to the default image, just as when the file cannot be opened.
					if (map.get("thumbnail") == null)
						throw new IOException();

					// openFileInput reads from the app's private files directory, so "thumbnail"
					// holds a bare file name there, not a full path.
					FileInputStream fin = getApplicationContext().openFileInput((String) map.get("thumbnail"));
					imageView.setImageDrawable(Drawable.createFromStream(fin, "src"));
					fin.close();
				}
				catch (FileNotFoundException e)
				{
					imageView.setImageResource(R.drawable.defaultthumb);
				}
				catch (IOException e)
				{
					imageView.setImageResource(R.drawable.defaultthumb);
				}

				CheckBox checkBox = (CheckBox) view.findViewById(R.id.isChecked);
				// Set on every call because convertView may be a recycled row that still shows
				// another picture's check state.
				checkBox.setChecked((Boolean) map.get("isChecked"));

				checkBox.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View view)
					{
						// Writing the state back into the map is what lets it survive scrolling
						// and be seen by selectAll, delete and copy.
						map.put("isChecked", ((CheckBox) view).isChecked());
					}
				});

				return view;
			}
		};
		pictureListView.setAdapter(mAdapter);

		// 绑定事件
		pictureListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent mIntent = new Intent(getApplicationContext(), ViewPictureActivity.class);

				// The clicked row is found again by id in pictureList, so the viewer gets the full
				// list in display order plus the index to start at. For example, ids [7, 3, 9]
				// with a click on 3 give current = 1.
				long currentId = (Long) ((HashMap<String, Object>) parent.getItemAtPosition(position)).get("id");
				ArrayList<Long> idList = new ArrayList<Long>();
				int current = 0;
				for (int i = 0; i < pictureList.size(); i++)
				{
					long picId = (Long) pictureList.get(i).get("id");
					idList.add(picId);
					if (picId == currentId)
						current = i;
				}

				// 传递参数
				mIntent.putExtra("idList", idList);
				mIntent.putExtra("current", current);

				startActivity(mIntent);
			}
		});
	}

	/**
	 * 加载语言
	 */
	private void loadLang()
	{
		// 加载语言
		String lang = mSetting.getString("lang");
		try
		{
			// On failure a toast is shown, but the menu labels below are still set from whatever
			// mLang holds.
			mLang.load(lang);
		}
		catch (IOException e)
		{
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}

		// 加载界面语言
		menuHomeView.setText(mLang.get("menu.home"));
		menuSortView.setText(mLang.get("menu.sort"));
		menuCopyView.setText(mLang.get("menu.copy"));
		menuDeleteView.setText(mLang.get("menu.delete"));
		menuReturnView.setText(mLang.get("menu.return"));
	}

	@Override
	protected void onResume()
	{
		// Rebuilds the list from the database each time the activity returns to the front, which
		// picks up pictures deleted or added elsewhere and resets all checkboxes.
		if (isNeedResume)
		{
			List<Map<String, Object>> list = getPictureList(sortBy);
			updateList(list);
		}
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// 释放数据库
		if (picDb != null)
		{
			// Set to null so that getPictureList would open a new instance if it ran again.
			picDb.close();
			picDb = null;
		}
		if (deviceDb != null)
		{
			deviceDb.close();
			deviceDb = null;
		}
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog dialog = null;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
		case DIALOG_SORT: // 排序
			// 设置对话框属性
			builder.setCancelable(false);
			builder.setTitle(mLang.get("picture.dialog.sort.title"));
			builder.setIcon(R.drawable.dialogico);

			// 对话框视图
			sortView = LayoutInflater.from(this).inflate(R.layout.dialogsort, null);
			((TextView) sortView.findViewById(R.id.sortByDeviceText)).setText(mLang.get("picture.dialog.sort.sortByDevice"));
			((TextView) sortView.findViewById(R.id.sortByTimeText)).setText(mLang.get("picture.dialog.sort.sortByTime"));
			// 设置默认选项
			if (sortBy.equals("pic_device"))
				((RadioGroup) sortView.findViewById(R.id.sort)).check(R.id.sortByDevice);
			else if (sortBy.equals("pic_time"))
				((RadioGroup) sortView.findViewById(R.id.sort)).check(R.id.sortByTime);
			builder.setView(sortView);

			// 对话框按钮
			builder.setPositiveButton(mLang.get("picture.dialog.sort.positive"), new DialogInterface.OnClickListener()
			{
				// 要进行的操作按钮

				public void onClick(DialogInterface dialog, int which)
				{
					// The toast below is shown even when the chosen order equals the current one
					// and no reload takes place.
					int id = ((RadioGroup) sortView.findViewById(R.id.sort)).getCheckedRadioButtonId();
					List<Map<String, Object>> list;// 更新的列表
					switch (id)
					{
					case R.id.sortByDevice:
						if (!sortBy.equals("pic_device"))
						{ // 按设备排序
							sortBy = "pic_device";
							list = getPictureList("pic_device");
							updateList(list);
						}
						Toast.makeText(getApplicationContext(), mLang.get("picture.dialog.sort.msgSorted"), Toast.LENGTH_SHORT).show();
						break;
					case R.id.sortByTime:
						if (!sortBy.equals("pic_time"))
						{ // 按时间排序
							sortBy = "pic_time";
							list = getPictureList("pic_time");
							updateList(list);
						}
						Toast.makeText(getApplicationContext(), mLang.get("picture.dialog.sort.msgSorted"), Toast.LENGTH_SHORT).show();
						break;
					}
					removeDialog(DIALOG_SORT);
				}
			});

			// 对话框按钮
			builder.setNegativeButton(mLang.get("picture.dialog.sort.negative"), new DialogInterface.OnClickListener()
			{
				// 取消按钮
				public void onClick(DialogInterface dialog, int whichButton)
				{
					removeDialog(DIALOG_SORT);
				}
			});

			// 产生对话框
			dialog = builder.create();
			break;
		case DIALOG_DELETE: // 删除确认信息
			// 设置对话框属性
			builder.setTitle(mLang.get("picture.dialog.delete.title"));
			builder.setIcon(R.drawable.dialogico);
			builder.setMessage(mLang.get("picture.dialog.delete.msg"));

			// 对话框按钮
			builder.setPositiveButton(mLang.get("picture.dialog.delete.positive"), new DialogInterface.OnClickListener()
			{
				// 要进行的操作按钮

				@SuppressWarnings("unchecked")
				public void onClick(DialogInterface dialog, int which)
				{
					if (picDb == null)
						picDb = new PictureDb(getApplicationContext());

					// The list view reads from pictureList, so removing entry i shifts the next
					// one into position i. The loop then steps i and count back by one to check
					// that slot again. For example, with rows A(checked), B, count 2: A is
					// deleted, B moves to 0, i goes back to 0 and count to 1.
					int count = pictureListView.getCount();
					int sum = 0;
					for (int i = 0; i < count; i++)
					{
						Map<String, Object> map = (Map<String, Object>) pictureListView.getItemAtPosition(i);
						boolean isChecked = (Boolean) map.get("isChecked");
						if (isChecked)
						{
							long id = (Long) map.get("id");
							picDb.delete(id);
							pictureList.remove(i);
							mAdapter.notifyDataSetChanged();
							i--;
							count--;
							sum++;
						}
					}
					// sum counts only rows removed here. The count is put into the language string
					// through String.format, so that string is expected to hold one integer
					// placeholder.
					Toast.makeText(getApplicationContext(), String.format(mLang.get("picture.dialog.delete.msgDeleted"), sum), Toast.LENGTH_SHORT).show();
					removeDialog(DIALOG_DELETE);
				}
			});

			// 对话框按钮
			builder.setNegativeButton(mLang.get("picture.dialog.delete.negative"), new DialogInterface.OnClickListener()
			{
				// 取消按钮

				public void onClick(DialogInterface dialog, int whichButton)
				{
					removeDialog(DIALOG_DELETE);
				}
			});

			dialog = builder.create();
			break;
		case DIALOG_COPY: // 复制
			// 设置对话框属性
			builder.setTitle(mLang.get("picture.dialog.copy.title"));
			builder.setIcon(R.drawable.dialogico);

			// 对话框视图
			copyView = LayoutInflater.from(this).inflate(R.layout.dialogcopy, null);
			((TextView) copyView.findViewById(R.id.destinationText)).setText(mLang.get("picture.dialog.copy.destination"));
			builder.setView(copyView);

			// 对话框按钮
			builder.setPositiveButton(mLang.get("picture.dialog.copy.positive"), new DialogInterface.OnClickListener()
			{

				@SuppressWarnings("unchecked")
				public void onClick(DialogInterface dialog, int which)
				{
					String path = ((TextView) copyView.findViewById(R.id.copyTo)).getText().toString();

					int count = pictureListView.getCount();
					int sum = 0;

					// With an empty path nothing is copied, but the toast still reports 0 copies.
					if (!path.equals(""))
						for (int i = 0; i < count; i++)
						{
							Map<String, Object> map = (Map<String, Object>) pictureListView.getItemAtPosition(i);
							boolean isChecked = (Boolean) map.get("isChecked");

							if (isChecked)
							{
								File sourceFile = new File((String) map.get("file"));// 源文件
								// The file name is appended with no separator, so the path needs a
								// trailing one to land inside the folder. For example,
								// "/sdcard/pics/" + "a.jpg" gives "/sdcard/pics/a.jpg".
								File targetFile = new File(path + sourceFile.getName());// 目标文件
								try
								{
									// A file that already exists at the target is left untouched
									// and not counted. An IOException from creating or copying
									// removes the unfinished target and leaves it out of the count.
									if (!targetFile.exists())
									{
										targetFile.createNewFile();
										Util.copyFile(sourceFile, targetFile);
										sum++;
									}
								}
								catch (IOException e)
								{
									targetFile.delete();
								}
							}
						}
					Toast.makeText(getApplicationContext(), String.format(mLang.get("picture.dialog.copy.msgCopyed"), sum), Toast.LENGTH_SHORT).show();
					removeDialog(DIALOG_COPY);
					// Restores normal reloading in onResume, which was switched off by selectDir.
					isNeedResume = true;
				}
			});

			// 对话框按钮
			builder.setNegativeButton(mLang.get("picture.dialog.copy.negative"), new DialogInterface.OnClickListener()
			{
				// 取消按钮

				public void onClick(DialogInterface dialog, int id)
				{
					removeDialog(DIALOG_COPY);
					isNeedResume = true;
				}
			});

			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// This switches on resultCode, not requestCode. RESULT_FOR_COPY_ROOT is 1 and
		// RESULT_NO_SDCARD is -1, so the two cases never clash.
		switch (resultCode)
		{
		case FSExplorerActivity.RESULT_NO_SDCARD:
			Toast.makeText(getApplicationContext(), mLang.get("global.msgNoSDCard"), Toast.LENGTH_SHORT).show();
			break;
		case RESULT_FOR_COPY_ROOT:
			if (data != null)
			{
				// Puts the folder chosen in FSExplorerActivity into the dialog's target field.
				// This relies on copyView still being the inflated copy dialog view.
				String pictureRoot = data.getStringExtra("currentDir");

				((TextView) copyView.findViewById(R.id.copyTo)).setText(pictureRoot);
			}

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取图片列表
	 * 
	 * @return 图片列表
	 */
	private List<Map<String, Object>> getPictureList(String sort)
	{
		// Each map holds "time", "title" and "size" for the row's text views, plus "thumbnail",
		// "isChecked", "id" and "file", which are used by getView and the click, delete and copy
		// handlers. An empty query result gives an empty list.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<Picture> picList = null;

		if (picDb == null)
			picDb = new PictureDb(this);
		if (deviceDb == null)
			deviceDb = new DeviceDb(this);

		// 根据条件查询图片列表
		if (deviceId == 0) // 所有图片
			picList = picDb.selectAll(sort);
		else
			// 单个相框的图片
			picList = picDb.selectByDevice(deviceId, sort);
		for (int i = 0; i < picList.size(); i++)
		{
			Picture mPicture = picList.get(i);
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("thumbnail", mPicture.getThumbnail());// 缩略图
			map.put("time", Util.formatTime(mPicture.getTime(), "yyyy-MM-dd HH:mm:ss"));// 照片拍摄时间
			map.put("title", mPicture.getDeviceName());// 所属相框
			// The shown size is the language label followed directly by the value from
			// Picture.getSize.
			map.put("size", mLang.get("picture.fileSize") + mPicture.getSize());// 照片大小
			map.put("isChecked", false);// 是否选中
			map.put("id", mPicture.getId());// 照片id
			map.put("file", mPicture.getFile());// 原图的路径，复制时使用

			list.add(map);
		}
		return list;
	}

	/**
	 * 更新视图列表
	 * 
	 * @param list
	 *            列表
	 */
	private void updateList(List<Map<String, Object>> list)
	{
		// Clears and refills instead of assigning, so the adapter's data reference stays valid.
		pictureList.clear();
		for (int i = 0; i < list.size(); i++)
		{
			pictureList.add(list.get(i));
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 底部菜单响应事件
	 * 
	 * @param target
	 *            触发事件目标视图
	 */
	public void menuClickHandler(View target)
	{
		switch (target.getId())
		{
		case R.id.menuReturn:
			finish();
			break;
		case R.id.menuHome:// 返回主界面
			Intent mIntent = new Intent(this, IndexActivity.class);
			// FLAG_ACTIVITY_NEW_TASK starts IndexActivity without finishing this activity.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mIntent);
			break;
		case R.id.menuSort:// 排序
			showDialog(DIALOG_SORT);
			break;
		case R.id.menuDelete:// 删除
			showDialog(DIALOG_DELETE);
			break;
		case R.id.menuCopy:// 复制
			showDialog(DIALOG_COPY);
			break;
		}
	}

	/**
	 * 选择目录
	 * 
	 * @param target
	 *            触发事件的视图
	 */
	public void selectDir(View target)
	{
		// Switched back to true only by the copy dialog's buttons.
		isNeedResume = false;
		Intent mIntent = new Intent(this, FSExplorerActivity.class);
		mIntent.putExtra("result", RESULT_FOR_COPY_ROOT);
		// RESULT_FOR_COPY_ROOT is sent both as the "result" extra and as the request code.
		// onActivityResult matches it against the result code.
		startActivityForResult(mIntent, RESULT_FOR_COPY_ROOT);
	}

	/**
	 * 全选
	 * 
	 * @param target
	 *            触发事件的视图
	 */
	public void selectAll(View target)
	{
		for (int i = 0; i < pictureList.size(); i++)
		{
			Map<String, Object> map = pictureList.get(i);
			// Every row takes the state of the clicked checkbox, so target must be a CheckBox or
			// the cast fails.
			map.put("isChecked", ((CheckBox) target).isChecked());
		}
		mAdapter.notifyDataSetChanged();
	}
}
