/*
 * Manages the record table, whose rows point at a recorded file by full path and, optionally, at a
 * thumbnail kept in the app's private files. Deleting a row also removes its files, so the Context
 * passed to the constructor is kept next to the writable connection it opens. Rows are read back
 * into Record objects by cursor position, either one by id, all rows for one device, or the whole
 * table.
 */
package com.solmera.liveCamera.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmera.liveCamera.entity.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordDb {

	private SQLiteDatabase mDb = null;
	private static final String TABLE_NAME = "record";
	private Context context = null;

	public RecordDb(Context context) {
		this.context = context;
		mDb = new DatabaseHelper(context).getWritableDatabase();
	}

	public void close() {
		mDb.close();
	}

	/**
	 * Returns the _id that SQLite assigns, or -1 on failure.
	 */
	public long insert(Record mRecord) {
		ContentValues mValues = new ContentValues();
		mValues.put("record_device", mRecord.getDeviceId());
		mValues.put("record_device_name", mRecord.getDeviceName());
		mValues.put("record_file", mRecord.getFile());
		mValues.put("record_thumbnail", mRecord.getThumbnail());
		mValues.put("record_time", mRecord.getTime());
		mValues.put("record_size", mRecord.getSize());
		return mDb.insert(TABLE_NAME, null, mValues);
	}

	/**
	 * Reads the row before deleting it to learn its file path and thumbnail name. The recorded
	 * file is removed by its absolute path. The thumbnail can be null for a record, in which case
	 * it is skipped; otherwise it is deleted by name from private storage. Returns the number of
	 * rows removed.
	 */
	public int delete(long id) {
		Record mRecord = selectById(id);
		File f = new File(mRecord.getFile());
		f.delete();
		
		if (mRecord.getThumbnail() != null) {
			context.deleteFile(mRecord.getThumbnail());
		}
		
		return mDb.delete(TABLE_NAME, "_id=" + id, null);
	}

	/**
	 * Gives null when the id is unknown, and also after removing the rows when more than one
	 * matches; indexes begin at record_device because _id is not selected.
	 */
	public Record selectById(long id) {
		Record mRecord = null;
		String[] mColumns = new String[] { "record_device",
				"record_device_name", "record_file", "record_thumbnail",
				"record_time", "record_size", };
		Cursor mCursor = mDb.query(TABLE_NAME, mColumns, "_id=" + id, null,
				null, null, null);
		if (mCursor.getCount() == 1) {
			mCursor.moveToFirst();
			mRecord = new Record();
			mRecord.setId(id);
			mRecord.setDeviceId(mCursor.getLong(0));
			mRecord.setDeviceName(mCursor.getString(1));
			mRecord.setFile(mCursor.getString(2));
			mRecord.setThumbnail(mCursor.getString(3));
			mRecord.setTime(mCursor.getLong(4));
			mRecord.setSize(mCursor.getString(5));
		} else if (mCursor.getCount() > 1) {
			this.delete(id);
		}
		mCursor.close();
		return mRecord;
	}

	/**
	 * Filters on record_device and sorts by the given ORDER BY text: "record_time ASC" lists
	 * oldest first, and null keeps SQLite's own order.
	 */
	public List<Record> selectByDevice(long videoDevice, String orderBy) {
		List<Record> mList = new ArrayList<Record>();
		String[] mColumns = new String[] { "_id", "record_device",
				"record_device_name", "record_file", "record_thumbnail",
				"record_time", "record_size", };
		Cursor mCursor = mDb.query(TABLE_NAME, mColumns,
				"record_device=" + videoDevice, null, null, null, orderBy);
		mCursor.moveToFirst();
		for (int i = 0; i < mCursor.getCount(); i++) {
			Record mRecord = new Record();
			mRecord.setId(mCursor.getLong(0));
			mRecord.setDeviceId(mCursor.getLong(1));
			mRecord.setDeviceName(mCursor.getString(2));
			mRecord.setFile(mCursor.getString(3));
			mRecord.setThumbnail(mCursor.getString(4));
			mRecord.setTime(mCursor.getLong(5));
			mRecord.setSize(mCursor.getString(6));
			mList.add(mRecord);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mList;
	}

	public List<Record> selectAll(String orderBy) {
		List<Record> mList = new ArrayList<Record>();
		String[] mColumns = new String[] { "_id", "record_device",
				"record_device_name", "record_file", "record_thumbnail",
				"record_time", "record_size", };
		Cursor mCursor = mDb.query(TABLE_NAME, mColumns, null, null, null,
				null, orderBy);
		// moveToFirst on an empty result leaves getCount at 0, so the loop never runs and the list
		// stays empty.
		mCursor.moveToFirst();
		for (int i = 0; i < mCursor.getCount(); i++) {
			Record mRecord = new Record();
			mRecord.setId(mCursor.getLong(0));
			mRecord.setDeviceId(mCursor.getLong(1));
			mRecord.setDeviceName(mCursor.getString(2));
			mRecord.setFile(mCursor.getString(3));
			mRecord.setThumbnail(mCursor.getString(4));
			mRecord.setTime(mCursor.getLong(5));
			mRecord.setSize(mCursor.getString(6));
			mList.add(mRecord);
			mCursor.moveToNext();
		}
		mCursor.close();
		return mList;
	}
}
