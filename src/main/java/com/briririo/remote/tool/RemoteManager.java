/*
 * Stores and reads remote-control records in the remote_recode table through DatabaseHelper. Every
 * method builds a new helper, opens the database and puts the handle in the static mDatabase, so
 * each call replaces the handle the previous one left there. Insert and delete methods close the
 * database before returning and report success as a boolean. The two list queries return a Cursor
 * over a database that stays open until close() shuts the last stored handle.
 */
package com.briririo.remote.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briririo.remote.been.RemoteItem;
import com.briririo.remote.dao.DatabaseHelper;

public class RemoteManager {

	/**
	 * Last database opened by any method, shared by all callers since it is static, and the only
	 * handle close() can reach.
	 */
	private static SQLiteDatabase mDatabase;
	
	/**
	 * 查询遥控器列表
	 */
	public static Cursor queryRemote(Context context,String deviceID){
		
		Log.i("test", "deviceID :" + deviceID);
		
		DatabaseHelper helper = new DatabaseHelper(context);
		// The returned Cursor reads from this database, so it must stay open until the caller has
		// read the rows. Rows are sorted by position ascending, which gives one device's remotes
		// their display order.
		mDatabase = helper.getReadableDatabase();
		return mDatabase.query(
				"remote_recode", 
				null, 
				"device_id = ?", 
				new String[]{ deviceID }, 
				null, 
				null, 
				"position asc");
	}
	
	/**
	 * 查询所有的遥控器列表
	 */
	public static Cursor queryAllRemote(Context context){
		
		DatabaseHelper helper = new DatabaseHelper(context);
		mDatabase = helper.getReadableDatabase();
		// With no selection and no ORDER BY, every row of every device comes back in whatever
		// order SQLite returns.
		return mDatabase.query(
				"remote_recode", 
				null, 
				null, 
				null, 
				null, 
				null, 
				null);
	}
	
	/**
	 * 添加遥控器
	 */
	public static boolean addRemote(Context context,RemoteItem remoteItem){
		DatabaseHelper helper = new DatabaseHelper(context);
		mDatabase = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("device_id", remoteItem.getOwnerDeviceID());
		values.put("remote_id", remoteItem.getRemoteID());
		values.put("remote_name", remoteItem.getRemoteName());
		values.put("remote_type", remoteItem.getRemoteType());
		values.put("icon", remoteItem.getRemoteIcon());
		values.put("position", remoteItem.getRemotePosition());
		// insert returns the new row id, or -1 when the insert fails, so the check below turns a
		// failed insert into false.
		long id = mDatabase.insert("remote_recode", null, values);
		mDatabase.close();
		
		if(id > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 添加遥控器
	 */
	public static boolean addRemote(Context context,String deviceID,String remoteID,String remoteName,String remoteType,String icon,int position){
		DatabaseHelper helper = new DatabaseHelper(context);
		mDatabase = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("device_id", deviceID);
		values.put("remote_id", remoteID);
		values.put("remote_name", remoteName);
		values.put("remote_type", remoteType);
		values.put("icon", icon);
		values.put("position", position);
		long id = mDatabase.insert("remote_recode", null, values);
		mDatabase.close();
		
		if(id > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 查询最大的position，没有记录时返回-1
	 */
	public static int queryMaxPosition(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
		mDatabase = helper.getWritableDatabase();
		int result = -1;
		
		// Sorting by position descending puts the largest value in the first row, so reading only
		// that row gives the maximum. An empty table leaves result at -1, so a caller adding max +
		// 1 starts at 0.
		Cursor cursor = mDatabase.query(
				"remote_recode", 
				new String[]{"position"}, 
				null, 
				null, 
				null, 
				null, 
				"position desc", 
				null);
		
		if(cursor != null && cursor.moveToNext()){
			int columnIndex = cursor.getColumnIndex("position");
			result = cursor.getInt(columnIndex);
			cursor.close();
			mDatabase.close();
		}
		
		return result;
	}
	
	/**
	 * 删除设备下的所有遥控器
	 */
	public static boolean deleteRemote(Context context,String deviceID){
		DatabaseHelper helper = new DatabaseHelper(context);
		mDatabase = helper.getWritableDatabase();
		// delete returns the number of rows removed, so a device with no remotes gives false even
		// though nothing failed.
		int result = mDatabase.delete( 
				"remote_recode", 
				"device_id = ?", 
				new String[]{deviceID} );
		mDatabase.close();
		
		if(result > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 删除遥控器
	 */
	public static boolean deleteRemote(Context context,String deviceID,String remoteID){
		
		Log.i("test", "delete remote id:" + remoteID);
		Log.i("test", "delete device id:" + deviceID);
		
		DatabaseHelper helper = new DatabaseHelper(context);
		mDatabase = helper.getWritableDatabase();
		// Both keys must match, so the same remote_id under another device is kept.
		int result = mDatabase.delete( 
				"remote_recode", 
				"device_id = ? and remote_id = ?", 
				new String[]{deviceID,remoteID} );
		
		Log.i("test", "delete result:" + result);
		mDatabase.close();
		
		if(result > 0){
			return true;
		}
		return false;
	}
	
	/**
	 * 清空所有的遥控器
	 */
	public static void clearAll(Context context){
		DatabaseHelper helper = new DatabaseHelper(context);
		mDatabase = helper.getWritableDatabase();
		// A null where clause removes every row. The row count is discarded, so callers get no
		// result.
		mDatabase.delete("remote_recode", null, null);
		mDatabase.close();
	}
	
	/**
	 * 关闭数据库
	 */
	public static void close(){
		if(mDatabase != null){
			mDatabase.close();
		}
	}
	
}
