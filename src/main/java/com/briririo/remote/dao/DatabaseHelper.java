/*
 * Declares the SQLite schema in "briririo.db": tables for devices, remotes, keys and product
 * visibility. onCreate creates all four tables on a fresh install. onUpgrade drops and recreates
 * them, so any version change discards every stored row. The public table-name constants are the
 * names the manager classes pass to query, insert, update and delete.
 */
package com.briririo.remote.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{

	/**
	 * A product may appear in more than one row because product_name has no key; is_visible is
	 * read back as an integer, 0 or 1.
	 */
	private static final String CREATE_PRODUCT_TABLE = "create table product"
			+ "(product_name text,"
			+ "is_visible bit)";

	/**
	 * device_id is the primary key, so inserting an id that already exists fails, and
	 * SQLiteDatabase.insert then returns -1.
	 */
	private static final String CREATE_TABLE_DEVICE_RECORD = "create table device"
			+ "(device_id text primary key not null,"
			+ "device_icon text,"
			+ "device_type text,"
			+ "device_name text)";

	/**
	 * Each remote is identified by its device plus remote id, so the same remote_id may be reused
	 * under different devices.
	 */
	private static final String CREATE_TABLE_REMOTE_RECORD = "create table remote_recode"
			+ "(device_id text not null,"
			+ "remote_id text not null,"
			+ "remote_name text,"
			+ "remote_type text,"
			+ "icon text,"
			+ "position int,"
			+ "primary key(device_id,remote_id))";

	/**
	 * A key is identified by device, remote and tag together. Its screen size and position are
	 * stored as text, and it holds up to five codes, each followed by a delay, plus a sixth code.
	 */
	private static final String CREATE_TABLE_KEY_RECORD = "create table key_recode"
			+ "(device_id text not null,"
			+ "remote_id text not null,"
			+ "key_tag text not null,"
			+ "key_name text," 
			+ "icon text,"
			+ "screen_width text,"  
			+ "screen_height text,"
			+ "start_x text,"  
			+ "start_y text," 
			+ "is_combination_key bit,"
			+ "key_code1 text,"  
			+ "delay1 int," 
			+ "key_code2 text," 
			+ "delay2 int," 
			+ "key_code3 text," 
			+ "delay3 int," 
			+ "key_code4 text," 
			+ "delay4 int," 
			+ "key_code5 text," 
			+ "delay5 int," 
			+ "key_code6," 
			+ "primary key(device_id,remote_id,key_tag))";
	
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade when an existing database is
	 * opened.
	 */
	private static final int DB_VERSION = 2;
	public static final String PRODUCT_TABLE_NAME = "product";
	public static final String DEVICE_TABLE_NAME = "device";
	public static final String REMOTE_TABLE_NAME = "remote_recode";
	public static final String KEY_RECODE_TABLE_NAME = "key_recode";
	
	public DatabaseHelper(Context context)
	{
		super(context,"briririo.db",null,DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_DEVICE_RECORD);
		db.execSQL(CREATE_TABLE_REMOTE_RECORD);
		db.execSQL(CREATE_TABLE_KEY_RECORD);
		db.execSQL(CREATE_PRODUCT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop order does not matter because the tables declare no foreign keys between them.
		db.execSQL("drop table if exists " +DEVICE_TABLE_NAME );
		db.execSQL("drop table if exists " +REMOTE_TABLE_NAME);
		db.execSQL("drop table if exists " +PRODUCT_TABLE_NAME);
		db.execSQL("drop table if exists " +KEY_RECODE_TABLE_NAME);
		db.execSQL(CREATE_TABLE_DEVICE_RECORD);
		db.execSQL(CREATE_TABLE_REMOTE_RECORD);
		db.execSQL(CREATE_TABLE_KEY_RECORD);
		db.execSQL(CREATE_PRODUCT_TABLE);
	}
}
