/*
 * Provides static helpers over the key table, using the same pattern as the device helpers: each
 * call opens a new database into the shared static field. Writes close it right away, while the
 * query methods return a cursor that the caller must read before calling close(). update works as
 * an upsert: it looks for a row by device, remote and tag, fills ContentValues from the KeyItem,
 * then updates the row if found or inserts one if not. The delete overloads remove every key of a
 * device, every key of one remote, or one key, either by three strings or from a KeyItem.
 */
package com.briririo.remote.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.briririo.remote.been.KeyItem;
import com.briririo.remote.dao.DatabaseHelper;

public class KeyRecordManager {
	private static SQLiteDatabase mDatabase;

	/**
	 * The cursor stays tied to the open database; closing it through close() first makes the
	 * cursor unusable.
	 */
	public static Cursor queryKeyRecord(Context context, String device_id,
			String remote_id) {
		mDatabase = new DatabaseHelper(context).getReadableDatabase();
		return mDatabase.query(DatabaseHelper.KEY_RECODE_TABLE_NAME,
				null, "device_id = ? and remote_id = ?", new String[] {
						device_id, remote_id }, null, null, null, null);
	}

	public static Cursor queryAllKeyRecord(Context context) {
		mDatabase = new DatabaseHelper(context).getReadableDatabase();
		return mDatabase.query(DatabaseHelper.KEY_RECODE_TABLE_NAME,null,null,null,null,null,null,null);
	}
	
	/**
	 * Removes every key of one remote. The result is false when nothing matched.
	 */
	public static boolean delete(Context context, String deviceID, String remoteID){
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		int n = mDatabase.delete(DatabaseHelper.KEY_RECODE_TABLE_NAME,
				"device_id = ? and remote_id = ?", new String[]{deviceID,remoteID});
		mDatabase.close();
		return n>0;
	}
	
	/**
	 * Removes the keys of every remote belonging to the device.
	 */
	public static boolean delete(Context context, String deviceID){
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		int n = mDatabase.delete(DatabaseHelper.KEY_RECODE_TABLE_NAME,
				"device_id = ?", new String[]{deviceID});
		mDatabase.close();
		return n>0;
	}
	
	public static boolean delete(Context context, String deviceID, String remoteID, String key_tag){
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		int count = mDatabase.delete(DatabaseHelper.KEY_RECODE_TABLE_NAME,
				"device_id = ? and remote_id = ? and key_tag = ?", new String[]{deviceID,remoteID,key_tag});
		mDatabase.close();
		return count>0;
	}

	public static boolean update(Context context, KeyItem keyItem) {
		boolean ret = false;
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		// check if this record in the database
		Cursor cursor = mDatabase
				.query(DatabaseHelper.KEY_RECODE_TABLE_NAME,
						null,
						"device_id = ? and remote_id = ? and  key_tag = ?",
						new String[] { keyItem.getOwnerDevice(),
								keyItem.getOwnerRemote(), keyItem.getTag() },
						null, null, null, null);
		ContentValues values = new ContentValues();

		// Null text fields are left out of the values. On update they keep their stored values; on
		// insert those columns stay null. A null device, remote or tag makes the insert fail on
		// its not-null column, so the method returns false.
		if (keyItem.getOwnerDevice() != null) {
			values.put("device_id", keyItem.getOwnerDevice());
		}

		if (keyItem.getOwnerRemote() != null) {
			values.put("remote_id", keyItem.getOwnerRemote());
		}

		if (keyItem.getTag() != null) {
			values.put("key_tag", keyItem.getTag());
		}

		if (keyItem.getName() != null) {
			values.put("key_name", keyItem.getName());
		}

		if (keyItem.getIcon() != null) {
			values.put("icon", keyItem.getIcon());
		}
		
		// Geometry and the combination flag are always written, so an update overwrites them even
		// when the item left them at their defaults.
		values.put("screen_width", keyItem.getScreenWidth());
		values.put("screen_height", keyItem.getScreenHeight());
		values.put("start_x", keyItem.getStartX());
		values.put("start_y", keyItem.getStartY());
		values.put("is_combination_key", keyItem.isCombinationKey());

		if (keyItem.getKeyCode1() != null) {
			Log.i("net",
					"--------------------------" + keyItem.getKeyCode1());
			values.put("key_code1", keyItem.getKeyCode1());
		}
		// Each delay is written even when its code is null. For example, a key with only code 1
		// still stores delay2 through delay5.
		values.put("delay1", keyItem.getDelay1());
		
		if (keyItem.getKeyCode2() != null) {
			values.put("key_code2", keyItem.getKeyCode2());
		}
		values.put("delay2", keyItem.getDelay2());
		
		if (keyItem.getKeyCode3() != null) {
			values.put("key_code3", keyItem.getKeyCode3());
		}
		values.put("delay3", keyItem.getDelay3());
		
		if (keyItem.getKeyCode4() != null) {
			values.put("key_code4", keyItem.getKeyCode4());
		}
		values.put("delay4", keyItem.getDelay4());
		
		if (keyItem.getKeyCode5() != null) {
			values.put("key_code5", keyItem.getKeyCode5());
		}
		values.put("delay5", keyItem.getDelay5());
		
		// The sixth code has no matching delay column.
		if (keyItem.getKeyCode6() != null) {
			values.put("key_code6", keyItem.getKeyCode6());
		}

		long result;
		// update returns the number of rows changed and insert returns a row id or -1, so a result
		// above zero means success in both branches.
		if (cursor != null & cursor.getCount() > 0) {
			result = mDatabase
					.update(DatabaseHelper.KEY_RECODE_TABLE_NAME,
							values,
							"device_id = ? and remote_id = ? and  key_tag = ?",
							new String[] { keyItem.getOwnerDevice(),
									keyItem.getOwnerRemote(), keyItem.getTag() });
		} else {
			result = mDatabase.insert(DatabaseHelper.KEY_RECODE_TABLE_NAME,
					null, values);
		}
		Log.i("net", "result is:" + result);
		cursor.close();
		mDatabase.close();
		ret = (result > 0);
		return ret;
	}

	public static boolean delete(Context context, KeyItem item) {
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		int count = mDatabase
				.delete(DatabaseHelper.KEY_RECODE_TABLE_NAME,
						"device_id = ? and remote_id = ? and key_tag = ?",
						new String[] { item.getOwnerDevice(), item.getOwnerRemote(), item.getTag() });
		mDatabase.close();
		return count > 0;
	}
	
	/**
	 * Empties the key table for every device.
	 */
	public static void clearAll(Context context){
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		mDatabase.delete(DatabaseHelper.KEY_RECODE_TABLE_NAME,null,null);
		mDatabase.close();
	}
	
	/**
	 * If no method has opened a database yet, this does nothing.
	 */
	public static void close()
	{
		if(mDatabase != null)
		mDatabase.close();
	}
}
