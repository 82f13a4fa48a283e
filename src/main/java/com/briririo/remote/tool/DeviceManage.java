/*
 * Provides static helpers over the device table. Each call builds a new DatabaseHelper, opens a
 * database and stores it in the shared static field. The insert, update and delete methods close
 * that database right away. The query methods return a cursor on the database they leave open, so
 * a caller reads the cursor and then calls close(), which closes whichever database was opened
 * most recently.
 */
package com.briririo.remote.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceType;
import com.briririo.remote.dao.DatabaseHelper;

public class DeviceManage {
	private static SQLiteDatabase mDatabase;
	
	/**
	 * type must be the stored string, that is "remote", "socket" or "air_cleaner".
	 */
	public static Cursor queryDevice(Context context,String type){
		mDatabase = new DatabaseHelper(context).getReadableDatabase();
		return mDatabase.query(DatabaseHelper.DEVICE_TABLE_NAME,null,"device_type = ?",new String[]{type},null,null,null);
	}
	
	public static Cursor queryAllDevice(Context context){
		mDatabase = new DatabaseHelper(context).getReadableDatabase();
		return mDatabase.query(DatabaseHelper.DEVICE_TABLE_NAME,null,null,null,null,null,null);
	}
	
	public static boolean addDevice(Context context,DeviceItem device){
		Log.i("wyq","add device to database");
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("device_id", device.getDeviceID());
		values.put("device_icon",device.getIcon());
		// REMOTE, SOCKET and AIR_CLEANER map to lowercase strings. Any other type leaves
		// device_type out, so it is stored as null.
		if(DeviceType.REMOTE.equals(device.getType()))
			values.put("device_type","remote");
		else if(DeviceType.SOCKET.equals(device.getType()))
			values.put("device_type","socket");
		else if(DeviceType.AIR_CLEANER.equals(device.getType()))
			values.put("device_type","air_cleaner");
		values.put("device_name",device.getName());
		long result = mDatabase.insert(DatabaseHelper.DEVICE_TABLE_NAME, null, values);
		mDatabase.close();
		Log.i("wyq","result:"+result);
		// insert returns -1 on failure, for example for a duplicate device_id, so only a real row
		// id counts as success.
		return result>0;
	}
	
	public static boolean deleteDevice(Context context, DeviceItem device){
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		int result = mDatabase.delete(DatabaseHelper.DEVICE_TABLE_NAME, "device_id = ?", new String[]{device.getDeviceID()});
		mDatabase.close();
		return result>0;
	}
	
	/**
	 * The row is found by the old id and can be given a new device_id. Only REMOTE and SOCKET are
	 * mapped here, so other types keep their stored device_type.
	 */
	public static boolean updateDeviceInfo(Context context, DeviceItem oldInfo ,DeviceItem newInfo){
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("device_id", newInfo.getDeviceID());
		values.put("device_icon",newInfo.getIcon());
		if(DeviceType.REMOTE.equals(newInfo.getType()))
			values.put("device_type","remote");
		else if(DeviceType.SOCKET.equals(newInfo.getType()))
			values.put("device_type","socket");
		values.put("device_name",newInfo.getName());
		int result = mDatabase.update(DatabaseHelper.DEVICE_TABLE_NAME, values, "device_id = ?", new String[]{oldInfo.getDeviceID()});
		mDatabase.close();
		return result>0;
	}
	
	/**
	 * Changes only name and icon. The result is false when no row has this id.
	 */
	public static boolean updateDeviceInfo(Context context, String deviceID, String iconPath, String name){
		Log.i("test", "name :" + name);
		Log.i("test", "iconPath :" + iconPath);
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("device_name",name);
		values.put("device_icon",iconPath);
		int result = mDatabase.update(DatabaseHelper.DEVICE_TABLE_NAME, values, "device_id = ?", new String[]{deviceID});
		mDatabase.close();
		return result>0;
	}
	
	/**
	 * Removes device rows only; remote and key records stay in their tables.
	 */
	public static void clearAll(Context context){
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		mDatabase.delete(DatabaseHelper.DEVICE_TABLE_NAME, null, null);
		mDatabase.close();
	}
	
	public static void close()
	{
		synchronized (mDatabase) {
			mDatabase.close();
		}
	}
}
