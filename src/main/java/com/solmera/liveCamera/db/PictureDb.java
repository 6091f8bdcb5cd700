/*
 * Keeps the picture table in step with the image files its rows point to. Each row stores a device
 * id and name, a full path in pic_file, a thumbnail name in pic_thumbnail, a time and a size text.
 * Deleting a row also removes both files from storage, so the instance keeps the Context it was
 * built with alongside its own writable connection. Reads rebuild Picture objects by column
 * position.
 */
package com.solmera.liveCamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmera.liveCamera.entity.Picture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureDb {

	private SQLiteDatabase mDb=null;
	private static final String TABLE_NAME="picture";
	/**
	 * Needed by delete, since Context.deleteFile resolves the thumbnail name inside the app's
	 * private files directory.
	 */
	private Context context = null;
	
	public PictureDb(Context context) {
		this.context = context;
		mDb = new DatabaseHelper(context).getWritableDatabase();
	}

	public void close(){
		mDb.close();
	}
	
	public long insert(Picture mPicture){
		ContentValues mValues=new ContentValues();
		mValues.put("pic_device", mPicture.getDeviceId());
		mValues.put("pic_device_name", mPicture.getDeviceName());
		mValues.put("pic_file", mPicture.getFile());
		mValues.put("pic_thumbnail", mPicture.getThumbnail());
		mValues.put("pic_time", mPicture.getTime());
		mValues.put("pic_size", mPicture.getSize());
		return mDb.insert(TABLE_NAME, null, mValues);
	}

	/**
	 * Looks the row up first so that the file path and thumbnail name are known before the row
	 * disappears. It then removes the image by path, the thumbnail through the Context, and
	 * finally the row. The result is the number of rows removed; the return values of the two file
	 * deletions are ignored.
	 */
	public int delete(long id){
		Picture mPicture = selectById(id);
		File f = new File(mPicture.getFile());
		f.delete();		
		context.deleteFile(mPicture.getThumbnail());
		return mDb.delete(TABLE_NAME, "_id="+id, null);
	}
		
	/**
	 * Returns null when no row has this id; _id is not among the columns, so pic_device sits at
	 * index 0.
	 */
	public Picture selectById(long id){
		Picture mPicture=null;
		String[] mColumns=new String[]{
				"pic_device",
				"pic_device_name",
				"pic_file",
				"pic_thumbnail",
				"pic_time",
				"pic_size",
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, "_id="+id, null, null, null, null);
		if(mCursor.getCount()==1){
			mCursor.moveToFirst();
			mPicture=new Picture();
			mPicture.setId(id);
			mPicture.setDeviceId(mCursor.getLong(0));
			mPicture.setDeviceName(mCursor.getString(1));
			mPicture.setFile(mCursor.getString(2));
			mPicture.setThumbnail(mCursor.getString(3));
			mPicture.setTime(mCursor.getLong(4));
			mPicture.setSize(mCursor.getString(5));
		}else if(mCursor.getCount()>1){
			this.delete(id);
		}
		mCursor.close();
		return mPicture;
	}
	
	/**
	 * orderBy is handed to SQLite unchanged, e.g. "pic_time DESC" for newest first; a device with
	 * no pictures gives an empty list.
	 */
	public List<Picture> selectByDevice(long picDevice,String orderBy){
		List<Picture> mList=new ArrayList<Picture>();
		String[] mColumns=new String[]{
				"_id",
				"pic_device",
				"pic_device_name",				
				"pic_file",
				"pic_thumbnail",
				"pic_time",
				"pic_size",
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns, "pic_device="+picDevice, null, null, null, orderBy);
		mCursor.moveToFirst();
		for(int i=0;i<mCursor.getCount();i++){
			Picture mPicture = new Picture();
			mPicture.setId(mCursor.getLong(0));
			mPicture.setDeviceId(mCursor.getLong(1));
			mPicture.setDeviceName(mCursor.getString(2));
			mPicture.setFile(mCursor.getString(3));
			mPicture.setThumbnail(mCursor.getString(4));
			mPicture.setTime(mCursor.getLong(5));
			mPicture.setSize(mCursor.getString(6));
			mList.add(mPicture);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mList;
	}
	
	/**
	 * Same column layout and index mapping as selectByDevice, without the device filter.
	 */
	public List<Picture> selectAll(String orderBy){
		List<Picture> mList=new ArrayList<Picture>();
		String[] mColumns=new String[]{
				"_id",
				"pic_device",
				"pic_device_name",
				"pic_file",
				"pic_thumbnail",
				"pic_time",
				"pic_size",
		};
		Cursor mCursor=mDb.query(TABLE_NAME, mColumns,null, null, null, null, orderBy);
		mCursor.moveToFirst();
		for(int i=0;i<mCursor.getCount();i++){
			Picture mPicture = new Picture();
			mPicture.setId(mCursor.getLong(0));
			mPicture.setDeviceId(mCursor.getLong(1));
			mPicture.setDeviceName(mCursor.getString(2));
			mPicture.setFile(mCursor.getString(3));
			mPicture.setThumbnail(mCursor.getString(4));
			mPicture.setTime(mCursor.getLong(5));
			mPicture.setSize(mCursor.getString(6));
			mList.add(mPicture);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mList;
	}
}
