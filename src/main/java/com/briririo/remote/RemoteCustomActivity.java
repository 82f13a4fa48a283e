/*
 * Shows the keys of one remote as draggable icons on a FrameLayout panel and lets the user add,
 * move and delete them. init loads each stored key for the device_id and remote_id extras and
 * scales its saved position to the current screen. Each key is held in parallel lists of views,
 * bitmaps and KeyItem records. onTouch on a key view selects that view and its KeyItem and arms
 * dragging; the activity's onTouchEvent then moves the key, and on release may delete it. Saving
 * writes every KeyItem back through KeyRecordManager.update and closes the page.
 */
package com.briririo.remote;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.briririo.remote.been.KeyItem;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.view.KeyIconChoiceDialog;
import com.briririo.remote.view.KeyIconChoiceDialog.OnIconChoice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RemoteCustomActivity extends Activity implements OnTouchListener{
	
	private ImageView mBackIv,mSaveIv;
	private Button mAddDeleteIv; 
	private String mRemoteID,mDeviceID;
	private FrameLayout mRemoteCustomPanel;
	private KeyIconChoiceDialog mIconChoiceDialog;
	private ImageView mCurrentView;
	/**
	 * Views and KeyItems are appended together and removed together, so index i of mViewList and
	 * mKeyList is the same key; onTouch depends on this to find a view's KeyItem. mBitmapList is
	 * only appended to.
	 */
	private List<ImageView> mViewList;
	private List<KeyItem> mKeyList;
	private List<Bitmap> mBitmapList;
	
	/**
	 * canMove is set by onTouch on a key and cleared on ACTION_UP, so panel touches that start
	 * outside a key move nothing.
	 */
	private boolean canMove=false;
	/**
	 * These hold the pointer position and the key's layout params at ACTION_DOWN. Every move is
	 * applied as an offset from that start point, not step by step.
	 */
	private int mLastX,mLastY;
	private LayoutParams lastParams;
	private KeyItem mCurrentKey;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_custom_edit_page);
		this.getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),IconResource.getInstance().getResource(this, R.drawable.background)));
		mDeviceID=getIntent().getStringExtra("device_id");
		mRemoteID=getIntent().getStringExtra("remote_id");
		init();
	}
	

	private void init(){
		mViewList=new ArrayList<ImageView>();
		mBitmapList=new ArrayList<Bitmap>();
		mKeyList=new ArrayList<KeyItem>();
		mRemoteCustomPanel=(FrameLayout) findViewById(R.id.remote_custom_panel);
		mBackIv=(ImageView) findViewById(R.id.remote_custom_back_iv);
		mSaveIv=(ImageView) findViewById(R.id.remote_custom_save_iv);
		mBackIv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mSaveIv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveToDataBase();
				finish();
			}
		});
		mAddDeleteIv=(Button) findViewById(R.id.custom_add_delete_bt);
		mAddDeleteIv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mIconChoiceDialog=new KeyIconChoiceDialog(RemoteCustomActivity.this,new OnIconChoice() {
					@Override
					public void onIconChoiced(int resID,int position,int page) {
						final ImageView view=new ImageView(RemoteCustomActivity.this);
						// A key is a square one fifth of the screen width on each side.
						final LayoutParams lp=new FrameLayout.LayoutParams(Config.SCREEN_WIDTH/5, Config.SCREEN_WIDTH/5);
						
						// The dialog's position picks a quarter-width column; for example, width
						// 1080 and position 2 give a leftMargin of 540.
						lp.leftMargin = Config.SCREEN_WIDTH*position/4;
						// Half the screen height, minus the height not covered by the panel, plus
						// one eighth of the height per page. For example, H=1920 with a 1600-high
						// panel and page 1 gives 960-320+240 = 880.
						lp.topMargin = Config.SCREEN_HEIGHT/2-(Config.SCREEN_HEIGHT-mRemoteCustomPanel.getHeight())+Config.SCREEN_HEIGHT*page/8;
						
						view.setLayoutParams(lp);
						view.setScaleType(ScaleType.FIT_CENTER);
						Bitmap bitmap=IconResource.getInstance().getResource(RemoteCustomActivity.this, resID);
						view.setImageBitmap(bitmap);
						mRemoteCustomPanel.addView(view);
						
						mViewList.add(view);
						mBitmapList.add(bitmap);
						view.setOnTouchListener(RemoteCustomActivity.this);
						// The new key's id is the current milliseconds. It has a null name, the
						// icon's resource name, the current screen size as its reference, and no
						// key codes. It lives only in mKeyList until the save button writes it
						// through update.
						KeyItem item=new KeyItem(""+Calendar.getInstance().getTimeInMillis(),mDeviceID,mRemoteID,null,
								RemoteCustomActivity.this.getResources().getResourceName(resID),Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT,
								lp.leftMargin,lp.topMargin,false,null, 0, null, 0, null, 0, null, 0, null, 0, null);
						Log.i("database","add key from template");
						mKeyList.add(item);
					}
				});
				mIconChoiceDialog.show();
			}
		});
		
		// Column indexes are looked up again on every row. A null cursor simply leaves the panel
		// empty.
		Cursor cursor=KeyRecordManager.queryKeyRecord(this, mDeviceID, mRemoteID);
		if(cursor!=null){
			while(cursor.moveToNext()){
				int tagIndex=cursor.getColumnIndex("key_tag");
				int nameIndex=cursor.getColumnIndex("key_name");
				int iconIndex=cursor.getColumnIndex("icon");
				int screenWidthIndex=cursor.getColumnIndex("screen_width");
				int screenHeightIndex=cursor.getColumnIndex("screen_height");
				int startXIndex=cursor.getColumnIndex("start_x");
				int startYIndex=cursor.getColumnIndex("start_y");
				int isCombinationIndex=cursor.getColumnIndex("is_combination_key");
				
				int keyCode1Index=cursor.getColumnIndex("key_code1");
				int delay1Index=cursor.getColumnIndex("delay1");
				
				int keyCode2Index=cursor.getColumnIndex("key_code2");
				int delay2Index=cursor.getColumnIndex("delay2");
				
				int keyCode3Index=cursor.getColumnIndex("key_code3");
				int delay3Index=cursor.getColumnIndex("delay3");
				
				int keyCode4Index=cursor.getColumnIndex("key_code4");
				int delay4Index=cursor.getColumnIndex("delay4");
				
				int keyCode5Index=cursor.getColumnIndex("key_code5");
				int delay5Index=cursor.getColumnIndex("delay5");
				
				int keyCode6Index=cursor.getColumnIndex("key_code6");
				
				
				
				String icon=cursor.getString(iconIndex);
				int startX=cursor.getInt(startXIndex);
				int startY=cursor.getInt(startYIndex);
				
				String tag=cursor.getString(tagIndex);
				int screenWidth=cursor.getInt(screenWidthIndex);
				int screenHeight=cursor.getInt(screenHeightIndex);
				String name=cursor.getString(nameIndex);
				int combination=cursor.getInt(isCombinationIndex);
				boolean isCombination=false;
				// Any positive stored value counts as a combination key.
				if(combination>0){
					isCombination=true;
				}
				String keyCode1=cursor.getString(keyCode1Index);
				int delay1=cursor.getInt(delay1Index);
				
				String keyCode2=cursor.getString(keyCode2Index);
				int delay2=cursor.getInt(delay2Index);
				
				String keyCode3=cursor.getString(keyCode3Index);
				int delay3=cursor.getInt(delay3Index);
				
				String keyCode4=cursor.getString(keyCode4Index);
				int delay4=cursor.getInt(delay4Index);
				
				String keyCode5=cursor.getString(keyCode5Index);
				int delay5=cursor.getInt(delay5Index);
				
				String keyCode6=cursor.getString(keyCode6Index);
				
				
				ImageView imageView=new ImageView(this);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				LayoutParams lp=new FrameLayout.LayoutParams(Config.SCREEN_WIDTH/5, Config.SCREEN_WIDTH/5);
				// scale the stored position to the current screen size
				if(screenHeight!=0&&screenWidth!=0){
					// For example, a key stored at x=360 on a 720-wide screen lands at
					// 1080*360/720 = 540 on a 1080-wide screen. When either stored dimension is 0,
					// the margins stay at 0.
					lp.leftMargin = Config.SCREEN_WIDTH*startX/screenWidth;
					lp.topMargin = Config.SCREEN_HEIGHT*startY/screenHeight;
				}
				
				imageView.setLayoutParams(lp);
				Bitmap bitmap=IconResource.getInstance().getResource(this, icon);
				imageView.setImageBitmap(bitmap);
				imageView.setOnTouchListener(this);
				imageView.setTag(tag);
				
				mViewList.add(imageView);
				mBitmapList.add(bitmap);
				// The KeyItem records the current screen size and the scaled margins, so a save
				// stores the position in terms of this screen.
				KeyItem item=new KeyItem(tag,mDeviceID,mRemoteID,name, icon, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT, lp.leftMargin, lp.topMargin, isCombination,
						keyCode1, delay1, keyCode2, delay2, keyCode3, delay3, keyCode4, delay4, keyCode5, delay5, keyCode6);
				Log.i("database","add key from database");
				mKeyList.add(item);
				mRemoteCustomPanel.addView(imageView);
			}
			cursor.close();
		}
		KeyRecordManager.close();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// onTouch on a key runs before this, so canMove and mCurrentView are already set. While
		// dragging, the add button shows the delete drawable.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(canMove){
				lastParams=(LayoutParams) mCurrentView.getLayoutParams();
				mLastX=(int) event.getX();
				mLastY=(int) event.getY();
				
				mAddDeleteIv.setBackgroundResource(R.drawable.custom_delete_bt);
			}
		}else if(event.getAction()==MotionEvent.ACTION_MOVE){
			if(canMove){
				int xDistance=(int)(event.getX()-mLastX);
				int yDistance=(int)(event.getY()-mLastY);
				// A fresh copy of the down-time params is made on each move. For example, a down
				// at (100,200) followed by a move to (130,180) gives leftMargin +30 and topMargin
				// -20 from where the key started.
				LayoutParams movedParams=new LayoutParams( (android.view.ViewGroup.MarginLayoutParams) lastParams);
				movedParams.topMargin+=yDistance;
				movedParams.leftMargin+=xDistance;
				mCurrentView.setLayoutParams(movedParams);
				
				// Only the in-memory KeyItem changes here; the position reaches the database when
				// the user saves.
				mCurrentKey.setStartX(movedParams.leftMargin);
				mCurrentKey.setStartY(movedParams.topMargin);
				
			}
		}else if(event.getAction()==MotionEvent.ACTION_UP){
			Log.i("test","ontouch up");
			if(canMove){
				// Releasing over the button area removes the view, deletes the record at once
				// through KeyRecordManager.delete, and drops the key from both lists. Either way
				// the button returns to its add drawable.
				if(isDelete(mCurrentView)){
					Toast.makeText(this, "delete", Toast.LENGTH_LONG).show();
					mRemoteCustomPanel.removeView(mCurrentView);
					KeyRecordManager.delete(this, mCurrentKey);
					mViewList.remove(mCurrentView);
					Log.i("database","delete key");
					mKeyList.remove(mCurrentKey);
				}
				mAddDeleteIv.setBackgroundResource(R.drawable.custom_add_bt);
				canMove=false;
			}
		}
		
		return super.onTouchEvent(event);
	}


	// true when the dragged key overlaps the add/delete button area
	private boolean isDelete(ImageView view){
		// Compares the key's right edge with the button's left edge and the key's top with the
		// button's bottom. For example, a button at left 900 and bottom 150 with a key at left
		// 850, width 216 and top 100 gives 1066>900 and 100<150, so the key is deleted.
		int deleteX=mAddDeleteIv.getLeft();
		int deleteY=mAddDeleteIv.getBottom();
		
		Log.i("test", "delete x:"+deleteX);
		Log.i("test", "delete y:"+deleteY);
		LayoutParams params=(LayoutParams) view.getLayoutParams();
		int viewX=params.leftMargin+mCurrentView.getWidth();
		int viewY=params.topMargin;
		
		Log.i("test", "view x:"+viewX);
		Log.i("test", "view y:"+viewY);
		if(viewX>deleteX&&viewY<deleteY){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mCurrentView=(ImageView) v;
		// indexOf finds the view's slot, and the same index in mKeyList gives its KeyItem.
		// Returning false leaves the event unconsumed so it can reach onTouchEvent.
		mCurrentKey=mKeyList.get(mViewList.indexOf(mCurrentView));
		canMove=true;
		return false;
	}


	private void saveToDataBase(){
		// Both newly added keys and loaded keys go through update; the log line runs once per key.
		for (int i=0;mKeyList!=null && i<mKeyList.size();i++) {
			KeyRecordManager.update(this, mKeyList.get(i));
			Log.i("database", "save key to database,size is:"+mKeyList.size());
		}
	}
}
