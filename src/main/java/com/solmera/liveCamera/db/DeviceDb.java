/*
 * Maps Device objects to rows of the device table and back. The constructor opens a writable
 * connection that is held until close(), so every insert, update, delete and select has to happen
 * between the two calls. Inserts and updates write the same eight columns from the Device getters.
 * Reads copy columns back by position, so each column array and the cursor indexes that follow it
 * must stay in the same order.
 */
package com.solmera.liveCamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmera.liveCamera.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDb {

	private SQLiteDatabase mDb=null;
	private static final String TABLE_NAME="device";
	
	public DeviceDb(Context context) {
		mDb = new DatabaseHelper(context).getWritableDatabase();
	}

	public void close(){
		mDb.close();
	}
	
	/**
	 * Returns the new row id that SQLite assigns, or -1 if the insert fails; _id is left out so
	 * the database picks it.
	 */
	public long insert(Device mDevice){
		ContentValues mValues=new ContentValues();
		mValues.put("device_name", mDevice.getName());
		mValues.put("device_ip", mDevice.getIp());
		mValues.put("device_port", mDevice.getPort());
		mValues.put("device_connect_mode", mDevice.getConnectMode());
		mValues.put("device_rotation_mode", mDevice.getRotationMode());
		mValues.put("device_username", mDevice.getUserName());
		mValues.put("device_password", mDevice.getPassword());
		mValues.put("device_deviceid", mDevice.getDeviceid());
		return mDb.insert(TABLE_NAME, null, mValues);
	}

	/**
	 * Returns how many rows were removed, which is 0 when no row has this id.
	 */
	public int delete(long id){
		return mDb.delete(TABLE_NAME, "_id="+id, null);
	}
	
	/**
	 * Overwrites all eight stored columns of the row with whatever the Device getters return, not
	 * just the changed ones, and returns the number of rows changed.
	 */
	public int update(long id,Device mDevice){
		ContentValues mValues=new ContentValues();
		mValues.put("device_name", mDevice.getName());
		mValues.put("device_ip", mDevice.getIp());
		mValues.put("device_port", mDevice.getPort());
		mValues.put("device_connect_mode", mDevice.getConnectMode());
		mValues.put("device_rotation_mode", mDevice.getRotationMode());
		mValues.put("device_username", mDevice.getUserName());
		mValues.put("device_password", mDevice.getPassword());
		mValues.put("device_deviceid", mDevice.getDeviceid());
		return mDb.update(TABLE_NAME, mValues, "_id="+id, null);		
	}
	
	/**
	 * Returns null when no row has this id. The column list omits _id, so cursor indexes start at
	 * device_name: connect mode is index 3 here but index 4 in selectAll.
	 */
	public Device selectById(long id){
		Device mDevice=null;
		String[] mColumns=new String[]{
				"device_name",
				"device_ip",
				"device_port",
				"device_connect_mode",
				"device_rotation_mode",
				"device_username",
				"device_password",
				"device_deviceid"
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, "_id="+id, null, null, null, null);
		if(mCursor.getCount()==1){
			mCursor.moveToFirst();
			mDevice=new Device();
			mDevice.setId(id);
			mDevice.setName(mCursor.getString(0));
			mDevice.setIp(mCursor.getString(1));
			mDevice.setPort(mCursor.getInt(2));
			mDevice.setRotationMode(mCursor.getInt(4));
			mDevice.setUserName(mCursor.getString(5));
			mDevice.setPassword(mCursor.getString(6));
			mDevice.setDeviceid(mCursor.getString(7));
			mDevice.setConnectMode(mCursor.getInt(3));
		}else if(mCursor.getCount()>1){
			this.delete(id);
		}
		mCursor.close();
		return mDevice;
	}
	
	public List<Device> selectAll(){
		List<Device> mList=new ArrayList<Device>();
		String[] mColumns=new String[]{
				"_id",
				"device_name",
				"device_ip",
				"device_port",
				"device_connect_mode",
				"device_rotation_mode",
				"device_username",
				"device_password",
				"device_deviceid"
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, null, null, null, null, null);
		// On an empty table moveToFirst fails and getCount is 0, so the loop is skipped and an
		// empty list comes back.
		mCursor.moveToFirst();
		for(int i=0;i<mCursor.getCount();i++){
			Device mDevice=new Device();
			mDevice.setId(mCursor.getLong(0));
			mDevice.setName(mCursor.getString(1));
			mDevice.setIp(mCursor.getString(2));
			mDevice.setPort(mCursor.getInt(3));
			mDevice.setRotationMode(mCursor.getInt(5));
			mDevice.setUserName(mCursor.getString(6));
			mDevice.setPassword(mCursor.getString(7));
			mDevice.setDeviceid(mCursor.getString(8));
			mDevice.setConnectMode(mCursor.getInt(4));
			mList.add(mDevice);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mList;
	}
	
	/**
	 * Returns the id of the first device with the given name, or 0 if there is none.
	 */
	public int getIdByName(String deviceName){
		int id = 0;
		String[] mColumns=new String[]{
				"_id"
		};
		// The name is bound as a selection argument rather than joined into the SQL text;
		// String.valueOf turns a null name into the text "null".
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, "device_name=?", new String[]{String.valueOf(deviceName)}, null, null, null);
		if (mCursor.getCount() == 0) {
			mCursor.close();
			return id;
		}
		mCursor.moveToFirst();
		id = mCursor.getInt(0);
		mCursor.close();
		return id;
	}
}
