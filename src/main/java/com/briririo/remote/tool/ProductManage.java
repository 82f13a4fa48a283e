/*
 * Records which products are hidden, in the product table. A product with no rows counts as
 * visible. addProduct writes is_visible 1 and deleteProduct writes 0, each updating the existing
 * rows or inserting one. As a result, hiding a product that was never added still stores a hidden
 * row for it. Each method opens and closes its own database.
 */
package com.briririo.remote.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.briririo.remote.dao.DatabaseHelper;

public class ProductManage {
	private static SQLiteDatabase mDatabase;
	
	/**
	 * Returns false if any matching row has 0. For example, rows 1 and 0 give false, and no rows
	 * gives true.
	 */
	public static boolean isVisible(Context context ,String productName)
	{
		mDatabase = new DatabaseHelper(context).getReadableDatabase();
		Cursor cursor = mDatabase.query(DatabaseHelper.PRODUCT_TABLE_NAME,null,"product_name = ?",
				new String[]{productName},null,null,null);
		if(cursor == null || cursor.getCount() <= 0)
		{
			cursor.close();
			mDatabase.close();
			return true;
		}
		while(cursor.moveToNext()){
			int isVisibleIndex = cursor.getColumnIndex("is_visible");
			int isVisible = cursor.getInt(isVisibleIndex);
			if(isVisible == 0){
				cursor.close();
				mDatabase.close();
				return false;
			}
		}
		cursor.close();
		mDatabase.close();
		return true;
	}
	
	/**
	 * Upsert by name: every existing row for the product is set visible, or one new visible row is
	 * inserted.
	 */
	public static boolean addProduct(Context context ,String productName)
	{
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		Cursor cursor = mDatabase.query(DatabaseHelper.PRODUCT_TABLE_NAME,null,"product_name = ?",
				new String[]{productName},null,null,null,null);
		ContentValues values = new ContentValues();
		
		values.put("product_name", productName);
		values.put("is_visible", 1);
		
		long result;
		if(cursor != null & cursor.getCount() > 0)
		{
			// update returns the number of rows changed, so success means at least one row
			// matched.
			result = mDatabase.update(DatabaseHelper.PRODUCT_TABLE_NAME, values, "product_name = ?", new String[]{productName});
		}
		else{
			result = mDatabase.insert(DatabaseHelper.PRODUCT_TABLE_NAME, null, values);
		}
		cursor.close();
		mDatabase.close();
		return result > 0;
	}
	
	/**
	 * This hides the product rather than removing its rows, which keeps isVisible returning false
	 * afterwards.
	 */
	public static boolean deleteProduct(Context context ,String productName)
	{
		mDatabase = new DatabaseHelper(context).getWritableDatabase();
		Cursor cursor = mDatabase.query(DatabaseHelper.PRODUCT_TABLE_NAME,null,"product_name = ?",
				new String[]{productName},null,null,null,null);
		ContentValues values = new ContentValues();
		
		values.put("product_name", productName);
		values.put("is_visible", 0);
		
		long result;
		if(cursor != null & cursor.getCount() > 0)
		{
			result = mDatabase.update(DatabaseHelper.PRODUCT_TABLE_NAME, values, "product_name = ?", new String[]{productName});
		}
		else{
			result = mDatabase.insert(DatabaseHelper.PRODUCT_TABLE_NAME, null, values);
		}
		cursor.close();
		mDatabase.close();
		return result > 0;
	}
}
