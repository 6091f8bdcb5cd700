/*
 * Stores and reads entries of the log table, each tied to a device id and device name, with a
 * time, a type text and a file path. The constructor opens a writable connection that every method
 * uses until close(). Rows come back as Log objects built by copying cursor columns by position,
 * and the list queries accept an ORDER BY clause from the caller.
 */
package com.solmera.liveCamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmera.liveCamera.entity.Log;

import java.util.ArrayList;
import java.util.List;

public class LogDb {

	private SQLiteDatabase mDb=null;
	private static final String TABLE_NAME="log";
	
	public LogDb(Context context) {
		mDb = new DatabaseHelper(context).getWritableDatabase();
	}

	public void close(){
		mDb.close();
	}
	
	/**
	 * Returns the new _id, or -1 if SQLite rejects the insert.
	 */
	public long insert(Log mLog){
		ContentValues mValues=new ContentValues();
		mValues.put("log_device", mLog.getDeviceId());
		mValues.put("log_device_name", mLog.getDeviceName());
		mValues.put("log_time", mLog.getTime());
		mValues.put("log_type", mLog.getType());
		mValues.put("log_file", mLog.getFile());
		return mDb.insert(TABLE_NAME, null, mValues);
	}

	public int delete(long id){
		return mDb.delete(TABLE_NAME, "_id="+id, null);
	}
		
	/**
	 * Returns null if no row has this id; with more than one match it deletes them and still
	 * returns null. Indexes start at log_device because _id is not in the column list.
	 */
	public Log selectById(long id){
		Log mLog=null;
		String[] mColumns=new String[]{
				"log_device",
				"log_device_name",
				"log_time",
				"log_type",
				"log_file",
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, "_id="+id, null, null, null, null);
		if(mCursor.getCount()==1){
			mCursor.moveToFirst();
			mLog=new Log();
			mLog.setId(id);
			mLog.setDeviceId(mCursor.getLong(0));
			mLog.setDeviceName(mCursor.getString(1));
			mLog.setTime(mCursor.getLong(2));
			mLog.setType(mCursor.getString(3));
			mLog.setFile(mCursor.getString(4));
		}else if(mCursor.getCount()>1){
			this.delete(id);
		}
		mCursor.close();
		return mLog;
	}
	
	/**
	 * Changes only log_file and leaves the other columns as they were; returns the number of rows
	 * updated, 0 for an unknown id.
	 */
	public int updateFilePath(long id,String path){
		ContentValues mValues=new ContentValues();
		mValues.put("log_file", path);
		return mDb.update(TABLE_NAME, mValues, "_id="+id, null);
	}
	
	/**
	 * orderBy is passed straight to SQLite as the ORDER BY text, so "log_time DESC" gives newest
	 * first and null leaves the order to SQLite. A device with no entries yields an empty list.
	 */
	public List<Log> selectByDevice(long logDevice,String orderBy){
		List<Log> mList=new ArrayList<Log>();
		String[] mColumns=new String[]{
				"_id",
				"log_device",
				"log_device_name",				
				"log_time",
				"log_type",
				"log_file"
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, "log_device="+logDevice, null, null, null, orderBy);
		mCursor.moveToFirst();
		for(int i=0;i<mCursor.getCount();i++){
			Log mLog=new Log();
			mLog.setId(mCursor.getLong(0));
			mLog.setDeviceId(mCursor.getLong(1));
			mLog.setDeviceName(mCursor.getString(2));
			mLog.setTime(mCursor.getLong(3));
			mLog.setType(mCursor.getString(4));
			mLog.setFile(mCursor.getString(5));
			mList.add(mLog);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mList;
	}
	
	public List<Log> selectAll(String orderBy){
		List<Log> mList=new ArrayList<Log>();
		String[] mColumns=new String[]{
				"_id",
				"log_device",
				"log_device_name",				
				"log_time",
				"log_type",
				"log_file"
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, null, null, null, null, orderBy);
		mCursor.moveToFirst();
		for(int i=0;i<mCursor.getCount();i++){
			Log mLog=new Log();
			mLog.setId(mCursor.getLong(0));
			mLog.setDeviceId(mCursor.getLong(1));
			mLog.setDeviceName(mCursor.getString(2));
			mLog.setTime(mCursor.getLong(3));
			mLog.setType(mCursor.getString(4));
			mLog.setFile(mCursor.getString(5));
			mList.add(mLog);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mList;
	}

}
