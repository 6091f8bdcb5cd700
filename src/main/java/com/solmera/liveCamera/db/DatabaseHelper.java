/*
 * Defines the SQLite schema that the device, picture, record and log access classes share, each of
 * them building its own helper on the same database file. Creating the file runs the four CREATE
 * TABLE statements, and any version change drops every table and rebuilds them empty.
 */
package com.solmera.liveCamera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes
	 * all stored rows.
	 */
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "live_camera.db";
		
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id INTEGER PRIMARY KEY aliases the SQLite rowid, so inserts that leave _id out get a
		// fresh id; the *_device columns in the other tables hold a device _id.
		db.execSQL("CREATE TABLE device(_id INTEGER PRIMARY KEY,device_name TEXT,device_ip TEXT,device_port INTEGER,device_connect_mode INTEGER,device_rotation_mode INTEGER,device_username TEXT,device_password TEXT,device_deviceid TEXT);");
		db.execSQL("CREATE TABLE picture(_id INTEGER PRIMARY KEY,pic_device INTEGER,pic_device_name TEXT,pic_file TEXT,pic_thumbnail TEXT,pic_time INTEGER,pic_size TEXT);");
		db.execSQL("CREATE TABLE record(_id INTEGER PRIMARY KEY,record_device INTEGER,record_device_name TEXT,record_file TEXT,record_thumbnail TEXT,record_time INTEGER,record_size TEXT);");
		db.execSQL("CREATE TABLE log(_id INTEGER PRIMARY KEY,log_device INTEGER,log_device_name TEXT,log_time INTEGER,log_type TEXT,log_file TEXT);");		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS 'device'");
		db.execSQL("DROP TABLE IF EXISTS 'picture'");
		db.execSQL("DROP TABLE IF EXISTS 'record'");
		db.execSQL("DROP TABLE IF EXISTS 'log'");
		onCreate(db);		
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}


}
