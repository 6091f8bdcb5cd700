/*
 * Shows saved recordings, either all of them or only those of the device whose id arrives in the
 * "deviceId" intent extra, and lets the user sort, delete or copy them, or open one for playback.
 * getRecordList turns each Record from RecordDb into a map that becomes an item of recordList, the
 * list behind the SimpleAdapter. Row checkboxes, selectAll, and the delete and copy dialogs all
 * share the map's "isChecked" flag, so a selection made in the list is what those dialogs act on.
 * onResume rebuilds the list, which clears every check mark, unless isNeedResume is false;
 * selectDir clears it while the directory browser is open, and the copy dialog's buttons set it
 * again. The databases are opened on first use and closed in onDestroy.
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
import com.solmera.liveCamera.db.RecordDb;
import com.solmera.liveCamera.entity.Record;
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
 * 记录Activity
 */
public class RecordActivity extends Activity{
	/**
	 * These ids go to showDialog and onCreateDialog. Each dialog ends with removeDialog on the
	 * same id, so the next showDialog builds it again from current state such as sortBy.
	 */
	private static final int DIALOG_SORT = 0;		//排序对话框
	private static final int DIALOG_DELETE = 1;		//删除对话框
	private static final int DIALOG_COPY = 2;		//复制对话框
	
	/**
	 * Serves as the request code and as the "result" extra for FSExplorerActivity, but
	 * onActivityResult compares it with the result code, so the chosen path is used only when the
	 * browser returns 1 as its result.
	 */
	private static final int RESULT_FOR_COPY_ROOT = 1;
	
	private RecordDb recordDb = null;
	private DeviceDb deviceDb = null;
	private Setting mSetting = null;
	private Lang mLang = null;
	
	/**
	 * 0 lists the records of all devices under the generic title; any other value lists one
	 * device's records under that device's name.
	 */
	private long deviceId;		//设备的ID
	private ListView recordListView = null;
	/**
	 * The adapter keeps this reference, so the contents must be changed in place, as updateList
	 * and the delete handler do, not by assigning a new list.
	 */
	private List<Map<String, Object>> recordList = null;
	/**
	 * Passed to RecordDb as the sort order; the sort dialog recognises only "record_device" and
	 * "record_time".
	 */
	private String sortBy = "record_device";		//排序方式
	private SimpleAdapter mAdapter = null;
	private View copyView = null;		//复制对话框View
	private View sortView = null;		//排序对话框View
	/**
	 * While false, onResume skips the reload, which would otherwise reset every "isChecked" to
	 * false and lose the selection the copy dialog needs.
	 */
	private boolean isNeedResume = true;
	
	//界面元素
	private TextView titleView = null;
	private TextView menuHomeView = null;
	private TextView menuSortView = null;
	private TextView menuCopyView = null;
	private TextView menuDeleteView = null;
	private TextView menuReturnView = null;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record);
        
        mSetting = new Setting(this);
        mLang = new Lang(this);
        
        //获取界面元素
        titleView = (TextView)findViewById(R.id.title);
        recordListView = (ListView)findViewById(R.id.recordList);
        menuHomeView = (TextView)findViewById(R.id.menuHomeText);
        menuSortView = (TextView)findViewById(R.id.menuSortText);
        menuCopyView = (TextView)findViewById(R.id.menuCopyText);
        menuDeleteView = (TextView)findViewById(R.id.menuDeleteText);
        menuReturnView = (TextView)findViewById(R.id.menuReturnText);
        
        loadLang();
        
        // A missing extra yields 0, which is the same as asking for all devices.
        deviceId = this.getIntent().getLongExtra("deviceId", 0l);
		if(deviceId == 0l) {
			titleView.setText(mLang.get("record.title"));
		}
		else {
        	if(deviceDb == null) deviceDb = new DeviceDb(this);
        	titleView.setText(deviceDb.selectById(deviceId).getName());
        }
        
        // Keys and view ids pair by position: "time" fills R.id.time, "title" fills R.id.title and
        // "size" fills R.id.size.
        String []mFrom = new String[]{"time", "title", "size"};
        recordList = getRecordList(sortBy);
        // getView is overridden because the thumbnail and checkbox are not among the bound keys
        // and are set here for each row.
        mAdapter = new SimpleAdapter(this, recordList, R.layout.recordlist, mFrom, new int[]{R.id.time, R.id.title, R.id.size}){
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
        		View view = super.getView(position, convertView, parent);
        		@SuppressWarnings("unchecked")
				final HashMap<String, Object> map = 
        			(HashMap<String, Object>) getItem(position);
        		
        		ImageView imageView = (ImageView)view.findViewById(R.id.img);
        		
        		// The thumbnail is a file name in the app's private storage. A null name is thrown
        		// as an IOException so that it takes the same default-image path as a missing or
        		// unreadable file.
        		try {
        			//显示当前记录的缩略图
        			if(map.get("thumbnail") == null) throw new IOException();
        			FileInputStream fin = getApplicationContext().openFileInput((String)map.get("thumbnail"));
            		imageView.setImageDrawable(Drawable.createFromStream(fin, "src"));
            		fin.close();
				} catch (FileNotFoundException e) {
            		imageView.setImageResource(R.drawable.defaultthumb);
				} catch (IOException e) {
            		imageView.setImageResource(R.drawable.defaultthumb);
				}
            	CheckBox checkBox = (CheckBox)view.findViewById(R.id.isChecked);
            	// Rows can be recycled, so the checkbox is reset from this record's map every time
            	// instead of keeping a previous row's state.
            	checkBox.setChecked((Boolean)map.get("isChecked"));
            	// Writes the new state back into the map; delete, copy and selectAll read and
            	// write only the maps, never the CheckBox views.
            	checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						map.put("isChecked", ((CheckBox)view).isChecked());
					}
				});
            	return view;
        	}
        };
        recordListView.setAdapter(mAdapter);
        
        //为ListView设置侦听器
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A tap passes the record's file path to ViewRecordActivity.
				Intent mIntent = new Intent(getApplicationContext(), ViewRecordActivity.class);
				//得到所选择视频的路径，并传递给视频播放器
				String file = (String)(((HashMap<String, Object>)parent.getItemAtPosition(position)).get("file"));
				mIntent.putExtra("file", file);
				startActivity(mIntent);
			}
		});
    }
    
    /**
     * 加载语言
     */
    private void loadLang() {
    	// If loading fails, a toast is shown and the menu labels are still set from whatever mLang
    	// then returns.
    	String lang = mSetting.getString("lang");
    	try {
    		mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}
		menuHomeView.setText(mLang.get("menu.home"));
		menuSortView.setText(mLang.get("menu.sort"));
		menuCopyView.setText(mLang.get("menu.copy"));
		menuDeleteView.setText(mLang.get("menu.delete"));
		menuReturnView.setText(mLang.get("menu.return"));
    }
    
    @Override
    protected void onResume() {
    	// onResume also follows onCreate, so the first start loads the list twice; later resumes
    	// pick up record changes made elsewhere.
    	if(isNeedResume) {
			List<Map<String, Object>> list = getRecordList(sortBy);
            updateList(list);
		}
    	super.onResume();
    }
    
	@Override
    protected void onDestroy() {
		// Setting them to null lets getRecordList and the delete handler reopen them on demand.
		if(recordDb != null) {
			recordDb.close();
			recordDb = null;
		}
		if(deviceDb != null) {
			deviceDb.close();
			deviceDb = null;
		}
		super.onDestroy();
    }
    
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	switch(id) {
    		//排序对话框
    		case DIALOG_SORT : {
    			// Can be closed only through its buttons, and both of them call removeDialog.
    			builder.setCancelable(false);		//不可取消
    			builder.setTitle(mLang.get("record.dialog.sort.title"));		//设置标题
    			builder.setIcon(R.drawable.dialogico);
    			sortView = LayoutInflater.from(this).inflate(R.layout.dialogsort, null);
    			((TextView)sortView.findViewById(R.id.sortByDeviceText)).
    				setText(mLang.get("record.dialog.sort.sortByDevice"));
    			((TextView)sortView.findViewById(R.id.sortByTimeText)).
					setText(mLang.get("record.dialog.sort.sortByTime"));
    			// Preselects the radio button matching sortBy; because the dialog is discarded
    			// after each use, this runs on every opening.
    			if(sortBy.equals("record_device")) {
    				((RadioGroup)sortView.findViewById(R.id.sort)).
    					check(R.id.sortByDevice);
    			}
    			else if(sortBy.equals("record_time")) {
    				((RadioGroup)sortView.findViewById(R.id.sort)).
    					check(R.id.sortByTime);
    			}
    			builder.setView(sortView);
    			//设置确认按钮
    			builder.setPositiveButton(mLang.get("record.dialog.sort.positive"), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// The list is reloaded only when the choice differs from sortBy, but the
    					// toast appears either way.
    					int id = ((RadioGroup)sortView.findViewById(R.id.sort)).getCheckedRadioButtonId();
    					switch(id) {
    						case R.id.sortByDevice : {
    							//按设备排序
    							if(!sortBy.equals("record_device")) {
    								sortBy = "record_device";
    								List<Map<String, Object>> list = getRecordList(sortBy);
    								updateList(list);
    							}
    							Toast.makeText(getApplicationContext(), mLang.get("record.dialog.sort.msgSorted"), Toast.LENGTH_SHORT).show();
    							break;
    						}
    						case R.id.sortByTime : {
    							//按时间排序
    							if(!sortBy.equals("record_time")) {
    								sortBy = "record_time";
    								List<Map<String, Object>> list = getRecordList(sortBy);
    								updateList(list);
    							}
    							Toast.makeText(getApplicationContext(), mLang.get("record.dialog.sort.msgSorted"), Toast.LENGTH_SHORT).show();
    							break;
    						}
    						default : break;
    					}
    					removeDialog(DIALOG_SORT);
    				}
    			});
    			//设置取消按钮
    			builder.setNegativeButton(mLang.get("record.dialog.sort.negative"), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int id) {
    					removeDialog(DIALOG_SORT);
    				}
    			});
    			dialog = builder.create();
    			break;
    		}
    		//删除对话框
    		case DIALOG_DELETE : {
    			builder.setTitle(mLang.get("record.dialog.delete.title"));
    			builder.setIcon(R.drawable.dialogico);
    			builder.setMessage(mLang.get("record.dialog.delete.msg"));
    			builder.setPositiveButton(mLang.get("record.dialog.delete.positive"), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// Normally already open from getRecordList; created here if it is null.
    					if(recordDb == null) recordDb = new RecordDb(getApplicationContext());
    					long id = 0;
    					int sum = 0;
    					// Removing item i shifts later items down by one, so i-- checks the same
    					// index again and count-- keeps the bound in step. Example with a, b and
    					// c, where a and b are checked: a is deleted, leaving [b,c] with i=0 and
    					// count=2; b is deleted, leaving [c] with count=1; c is unchecked, and the
    					// loop ends with sum=2.
    					int count = recordListView.getCount();
    					for(int i=0; i<count; i++) {
    						@SuppressWarnings("unchecked")
    						Map<String, Object> map = 
    							(Map<String, Object>)(recordListView.getItemAtPosition(i));
    						boolean isChecked = ((Boolean)map.get("isChecked")).booleanValue();
    						if(isChecked) {
    							id = ((Long)map.get("id")).longValue();
    							recordDb.delete(id);
    							//删除后更新ListView
    							recordList.remove(i);
    							mAdapter.notifyDataSetChanged();
    							i--;
    							count--;
    							sum++;
    						}
    					}
    					// msgDeleted is a format string that receives the number of deleted
    					// records.
    					Toast.makeText(getApplicationContext(), String.format(mLang.get("record.dialog.delete.msgDeleted"), sum), Toast.LENGTH_SHORT).show();
    					removeDialog(DIALOG_DELETE);
    				}
    			});
    			builder.setNegativeButton(mLang.get("record.dialog.delete.negative"), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int id) {
    					removeDialog(DIALOG_DELETE);
    				}
    			});
    			dialog = builder.create();
    			break;
    		}
    		//复制对话框
    		case DIALOG_COPY : {
    			builder.setTitle(mLang.get("record.dialog.copy.title"));
    			builder.setIcon(R.drawable.dialogico);
    			//获取复制对话框的自定义视图
    			copyView = LayoutInflater.from(this).inflate(R.layout.dialogcopy, null);
    			((TextView)copyView.findViewById(R.id.destinationText)).
    				setText(mLang.get("record.dialog.copy.destination"));
    			builder.setView(copyView);		//设置复制对话框的视图
    			builder.setPositiveButton(mLang.get("record.dialog.copy.positive"), new DialogInterface.OnClickListener() {
    				@SuppressWarnings("unchecked")
					@Override
    				public void onClick(DialogInterface dialog, int id) {
    	    			// The destination text is joined directly to the file name with no
    	    			// separator added: "/sdcard/" with "a.mp4" gives "/sdcard/a.mp4", while
    	    			// "/sdcard" gives "/sdcarda.mp4".
    	    			String path = ((TextView)copyView.findViewById(R.id.copyTo)).getText().toString();
    	    			Map<String, Object> map = null;
    	    			File copyFrom = null;		//复制源文件
    	    			File copyTo = null;			//复制目标文件
    	    			boolean isChecked = false;
    	    			int sum = 0;
    	    			int count = recordListView.getCount();
    	    			for(int i=0; i<count; i++) {
    	    				map = (Map<String, Object>)recordListView.getItemAtPosition(i);
    	    				isChecked = (Boolean)map.get("isChecked");
    	    				if(isChecked) {
    	    					copyFrom = new File((String)map.get("file"));
	    						copyTo = new File(path+copyFrom.getName());
	    						try {
	    							// An existing target is skipped and not counted. An
	    							// IOException removes the unfinished target, so sum counts
	    							// only copies that finished.
	    							if(!copyTo.exists()) {		//文件不存在
	    								copyTo.createNewFile();
	    								Util.copyFile(copyFrom, copyTo);
	    								sum++;
	    							}
								} catch (IOException e) {
									copyTo.delete();
								}
    	    				}
    	    			}
    	    			Toast.makeText(getApplicationContext(), String.format(mLang.get("record.dialog.copy.msgCopyed"), sum), Toast.LENGTH_SHORT).show();
    					removeDialog(DIALOG_COPY);
    					// Turns reloading back on after selectDir turned it off; the cancel button
    					// does the same.
    					isNeedResume = true;
    				}
    			});
    			builder.setNegativeButton(mLang.get("record.dialog.copy.negative"), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int id) {
    					removeDialog(DIALOG_COPY);
    					isNeedResume = true;
    				}
    			});
    			dialog = builder.create();
    			break;
    		}
    	}
    	return dialog;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode) {
			//获取复制的目标路径
			case RESULT_FOR_COPY_ROOT : {
				if(data != null) {
					// Puts the browser's "currentDir" into the destination field of the copy
					// dialog view built in onCreateDialog.
					String pictureRoot = data.getStringExtra("currentDir");
					((TextView)copyView.findViewById(R.id.copyTo)).setText(pictureRoot);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * 底部标签点击事件侦听函数
     * @param target
     */
	public void menuClickHandler(View target) {
    	// Acts on the id of the clicked view; ids it does not handle are ignored.
    	Intent mIntent = null;
		switch(target.getId()) {
	    	case R.id.menuReturn : {
	    		finish();
	    		break;
	    	}
	    	case R.id.menuHome : {	//Home
	    		mIntent = new Intent(this, IndexActivity.class);
	    		// Starts IndexActivity without finishing this activity.
	    		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		startActivity(mIntent);
	    		break;
	    	}
	    	case R.id.menuSort : {	//排序
	    		showDialog(DIALOG_SORT);
	    		break;
	    	}
	    	case R.id.menuDelete : {
	    		showDialog(DIALOG_DELETE);
	    		break;
	    	}
	    	case R.id.menuCopy : {	//复制
	    		showDialog(DIALOG_COPY);
	    		break;
	    	}
    	}
    }
    
    /**
     * 获取记录列表
     * @param sort 排序方式
     * @return 返回记录列表
     */
    private List<Map<String, Object>> getRecordList(String sort) {
        List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
        List<Record> records = null;
        Record mRecord = null;
        Map<String, Object> map = null;
        
        // Both databases are opened here on first use, which is during onCreate.
        if(recordDb == null) recordDb = new RecordDb(this);
        if(deviceDb == null) deviceDb = new DeviceDb(this);
        // deviceId 0 selects the records of every device.
        if(deviceId == 0l) records = recordDb.selectAll(sort);
        else records = recordDb.selectByDevice(deviceId, sort);
        
        for(int i=0; i<records.size(); i++) {
        	mRecord = records.get(i);
        	map = new HashMap<String, Object>();
        	map.put("thumbnail", mRecord.getThumbnail());
        	// The recording time is shown as "yyyy-MM-dd HH:mm:ss".
        	map.put("time", Util.formatTime(mRecord.getTime(), "yyyy-MM-dd HH:mm:ss"));
    		map.put("title", mRecord.getDeviceName());
    		// The localised size label is followed directly by the raw size value.
    		map.put("size", mLang.get("record.fileSize")+mRecord.getSize());
    		// Each rebuilt item starts unchecked, so every reload clears the selection.
    		map.put("isChecked", false);
    		map.put("id", mRecord.getId());
    		map.put("file", mRecord.getFile());
    		list.add(map);
        }
        
        return list;
    }
    
    /**
     * 更新列表
     * @param list 重新设置的item的列表
     */
    private void updateList(List<Map<String, Object>> list) {
    	// Replaces the contents of the list the adapter already holds, then tells it to redraw.
    	recordList.clear();
    	for(int i=0; i<list.size(); i++) {
    		recordList.add(list.get(i));
    	}
    	mAdapter.notifyDataSetChanged();
    }
    
    /**
     * 选择目录按钮单击事件侦听函数
     */
    public void selectDir(View view) {
    	//进入文件浏览器，选择目录
    	isNeedResume = false;
    	// Cleared before leaving so that returning from the browser keeps the list and its check
    	// marks.
    	Intent mIntent = new Intent(this, FSExplorerActivity.class);
    	mIntent.putExtra("result", RESULT_FOR_COPY_ROOT);
    	startActivityForResult(mIntent, RESULT_FOR_COPY_ROOT);
    }
    
    /**
     * 复选框单击事件
     */
    public void selectAll(View view) {
    	// Copies the clicked checkbox's state into every record's "isChecked", then redraws so
    	// getView updates each row's checkbox.
    	Map<String, Object> map = null;
    	for(int i=0; i<recordList.size(); i++) {
    		//得到每一项的Map
			map = recordList.get(i);
			map.put("isChecked", ((CheckBox)view).isChecked());
    	}
    	mAdapter.notifyDataSetChanged();
    }
}
