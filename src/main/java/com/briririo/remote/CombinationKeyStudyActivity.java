/*
 * Builds one combination key made of up to six learned codes, with delays between them, into a
 * single KeyItem created from the launching intent's extras. Tapping a key button shows a
 * StudyDialog and queues a study task for that slot, on LanConnection when Config.IS_LAN_CONNECTED
 * is set and on WanConnection otherwise. The study callback closes the dialog and reports busy,
 * timeout or success on the UI thread. Tapping a time label opens a TimeChoiceDialog, whose result
 * is shown and parsed into the matching delay. Saving requires key code 1, then closes the screen
 * and writes the item, with the edited name, through KeyRecordManager.
 */
package com.briririo.remote;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.been.KeyItem;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.view.StudyDialog;
import com.briririo.remote.view.TimeChoiceDialog;

/**
 * 组合按钮学习
 */
public class CombinationKeyStudyActivity extends Activity implements View.OnClickListener{

	/**
	 * Read once from the intent extras in onCreate. All three ids go into the KeyItem, and
	 * mDeviceID also goes to every StudyDialog.
	 */
	private String mDeviceID;
	private String mRemoteID;
	private String mTag;
	private String mName;
	/**
	 * The one item that every study task, delay choice and the final save change. It is created
	 * before the views are wired, so no click handler sees it as null.
	 */
	private KeyItem mKeyItem;
	
	private ImageView mBackIv;
	private ImageView mSaveIv;
	
	private EditText mNameEt;
	private Button mKey1Bt;
	private Button mKey2Bt;
	private Button mKey3Bt;
	private Button mKey4Bt;
	private Button mKey5Bt;
	private Button mKey6Bt;
	private TextView mTime1Tv;
	private TextView mTime2Tv;
	private TextView mTime3Tv;
	private TextView mTime4Tv;
	private TextView mTime5Tv;
	private TextView mTime6Tv;
	
	
	/**
	 * Holds the most recent study dialog. The callbacks dismiss whatever this field points to when
	 * they fire.
	 */
	private StudyDialog mStudyDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.combination_key_study);
		getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),IconResource.getInstance().getResource(this, R.drawable.background)));
		mDeviceID = getIntent().getStringExtra("device_id");
		mRemoteID = getIntent().getStringExtra("remote_id");
		mTag = getIntent().getStringExtra("tag");
		mName = getIntent().getStringExtra("name");
		mKeyItem = new KeyItem(mTag, mDeviceID, mRemoteID,true);
		// Delays 1 to 5 start at 1, so a key saved without opening any time dialog still carries 1
		// in each of these delays.
		mKeyItem.setDelay1(1);
		mKeyItem.setDelay2(1);
		mKeyItem.setDelay3(1);
		mKeyItem.setDelay4(1);
		mKeyItem.setDelay5(1);
		findView();
		setListener();
	}
	
	
	private void findView(){
		mBackIv = (ImageView)findViewById(R.id.combination_key_study_back_iv);
		mSaveIv = (ImageView)findViewById(R.id.combination_key_study_save_iv);
		mNameEt = (EditText)findViewById(R.id.combination_key_study_name_et);
		mKey1Bt = (Button)findViewById(R.id.combination_key_study_key1_bt);
		mKey2Bt = (Button)findViewById(R.id.combination_key_study_key2_bt);
		mKey3Bt = (Button)findViewById(R.id.combination_key_study_key3_bt);
		mKey4Bt = (Button)findViewById(R.id.combination_key_study_key4_bt);
		mKey5Bt = (Button)findViewById(R.id.combination_key_study_key5_bt);
		mKey6Bt = (Button)findViewById(R.id.combination_key_study_key6_bt);
		mTime1Tv = (TextView)findViewById(R.id.combination_key_study_time1_tv);
		mTime2Tv = (TextView)findViewById(R.id.combination_key_study_time2_tv);
		mTime3Tv = (TextView)findViewById(R.id.combination_key_study_time3_tv);
		mTime4Tv = (TextView)findViewById(R.id.combination_key_study_time4_tv);
		mTime5Tv = (TextView)findViewById(R.id.combination_key_study_time5_tv);
		mTime6Tv = (TextView)findViewById(R.id.combination_key_study_time6_tv);
		// Without a "name" extra, the field keeps the text from the layout.
		if(mName != null){
			mNameEt.setText(mName);
		}
	}
	
	
	private void setListener(){
		mBackIv.setOnClickListener(this);
		mSaveIv.setOnClickListener(this);
		// onClick has no branch for mNameEt, so tapping the field only does what the EditText does
		// by itself.
		mNameEt.setOnClickListener(this);
		mKey1Bt.setOnClickListener(this);
		mKey2Bt.setOnClickListener(this);
		mKey3Bt.setOnClickListener(this);
		mKey4Bt.setOnClickListener(this);
		mKey5Bt.setOnClickListener(this);
		mKey6Bt.setOnClickListener(this);
		mTime1Tv.setOnClickListener(this);
		mTime2Tv.setOnClickListener(this);
		mTime3Tv.setOnClickListener(this);
		mTime4Tv.setOnClickListener(this);
		mTime5Tv.setOnClickListener(this);
		mTime6Tv.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Dispatch compares view references, so each registered view needs its own branch here.
		if(v == mBackIv){
			finish();
		}else if(v == mSaveIv){
			// Only slot 1 is checked. For example, learning just key 1 and tapping save passes the
			// check, while tapping save with nothing learned shows the toast.
			if((mKeyItem != null) && (mKeyItem.getKeyCode1() != null)){
				// finish() only schedules teardown, so saveKeyToDatabase still runs next and can
				// read the name field.
				finish();
				saveKeyToDatabase();
			}else{
				Toast.makeText(this,getString(R.string.remote_code_is_null), Toast.LENGTH_LONG).show();
			}
		}else if(v == mKey1Bt){
			// The slot index passed to the study task equals the button's number.
			updateKeyValues(1, mKey1Bt);
		}else if(v == mKey2Bt){
			updateKeyValues(2, mKey2Bt);
		}else if(v == mKey3Bt){
			updateKeyValues(3, mKey3Bt);
		}else if(v == mKey4Bt){
			updateKeyValues(4, mKey4Bt);
		}else if(v == mKey5Bt){
			updateKeyValues(5, mKey5Bt);
		}else if(v == mKey6Bt){
			updateKeyValues(6, mKey6Bt);
		}else if(v == mTime1Tv){
			TimeChoiceDialog dialog = new TimeChoiceDialog(this, new TimeChoiceDialog.CallBack() {
				
				@Override
				public void onResult(String time) {
					mTime1Tv.setText(time);
					// A result that is not a number still updates the label, but parseInt throws,
					// so the earlier delay stays. For example, a result of "x" leaves delay 1 at
					// its previous value.
					try {
						mKeyItem.setDelay1(Integer.parseInt(time));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			dialog.show();
		}else if(v == mTime2Tv){
			TimeChoiceDialog dialog = new TimeChoiceDialog(this, new TimeChoiceDialog.CallBack() {
				
				@Override
				public void onResult(String time) {
					mTime2Tv.setText(time);
					try {
						mKeyItem.setDelay2(Integer.parseInt(time));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			dialog.show();
		}else if(v == mTime3Tv){
			TimeChoiceDialog dialog = new TimeChoiceDialog(this, new TimeChoiceDialog.CallBack() {
				
				@Override
				public void onResult(String time) {
					mTime3Tv.setText(time);
					try {
						mKeyItem.setDelay3(Integer.parseInt(time));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			dialog.show();
		}else if(v == mTime4Tv){
			TimeChoiceDialog dialog = new TimeChoiceDialog(this, new TimeChoiceDialog.CallBack() {
				
				@Override
				public void onResult(String time) {
					mTime4Tv.setText(time);
					try {
						mKeyItem.setDelay4(Integer.parseInt(time));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			dialog.show();
		}else if(v == mTime5Tv){
			TimeChoiceDialog dialog = new TimeChoiceDialog(this, new TimeChoiceDialog.CallBack() {
				
				@Override
				public void onResult(String time) {
					mTime5Tv.setText(time);
					try {
						mKeyItem.setDelay5(Integer.parseInt(time));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			dialog.show();
		}else if(v == mTime6Tv){
			TimeChoiceDialog dialog = new TimeChoiceDialog(this, new TimeChoiceDialog.CallBack() {
				
				@Override
				public void onResult(String time) {
					mTime6Tv.setText(time);
				}
			});
			dialog.show();
		}
	}
	
	/**
	 * index 1 to 6 picks which key slot of mKeyItem is learned; button is the button that turns
	 * white on success. A new StudyDialog replaces any earlier one on each call.
	 */
	private void updateKeyValues(final int index,final Button button){
		// The dialog is shown before the task is queued, so it stays up while the device is
		// learning.
		mStudyDialog = new StudyDialog(this,mDeviceID);
		mStudyDialog.show();
		// The connection type is read on each tap, so a change between taps sends the next study
		// over the other path.
		if(Config.IS_LAN_CONNECTED){
			LanConnection.getInstance().addStudyTask(mKeyItem, index, new LanConnection.StudyTaskCallback() {
				
				@Override
				public void onTaskStudy(final boolean isBusy,final boolean isTimeout,final KeyItem key,int index) {
					// The null and isShowing checks let a late or repeated callback run without a
					// second dismiss.
					if((mStudyDialog != null) && mStudyDialog.isShowing()){
						mStudyDialog.dismiss();
					}
					// The Toast and the text color change go through runOnUiThread, so they run on
					// the UI thread whichever thread delivers the result.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Busy is checked before timeout, and timeout before success. A null
							// key with neither flag set changes nothing.
							if(isBusy){
								Toast.makeText(CombinationKeyStudyActivity.this, getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
							}else if(isTimeout){
								Toast.makeText(CombinationKeyStudyActivity.this, getString(R.string.study_timeout), Toast.LENGTH_LONG).show();
							}else if(key != null){
								button.setTextColor(Color.WHITE);
							}
						}
					});
				}
			});
		}else{
			// The WAN path handles study results exactly like the LAN path. The extra
			// WriteMessageCallback reports problems with sending the request.
			WanConnection.getInstance().addIrStudyTask(mKeyItem, index,new LanConnection.StudyTaskCallback(){
				@Override
				public void onTaskStudy(final boolean isBusy, final boolean isTimeOut, final KeyItem key, int index) {
					if((mStudyDialog != null) && mStudyDialog.isShowing()){
						mStudyDialog.dismiss();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(isBusy){
								Toast.makeText(CombinationKeyStudyActivity.this, getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
							}else if(isTimeOut){
								Toast.makeText(CombinationKeyStudyActivity.this, getString(R.string.study_timeout), Toast.LENGTH_LONG).show();
							}else if(key != null){
								button.setTextColor(Color.WHITE);
							}
						}
					});
				}
			},new WanConnection.WriteMessageCallback() {
				
				@Override
				public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
					// Offline on the phone side is checked first. If the phone is online but the
					// message was not sent, the device is reported offline. isBusy is not used
					// here and is left to the study callback.
					if(!isOnline){
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(CombinationKeyStudyActivity.this, getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
							}
						});
					}else if(!isSend){
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(CombinationKeyStudyActivity.this, getString(R.string.device_offline), Toast.LENGTH_LONG).show();
							}
						});
					}
					
				}
			});
		}
	}
	
	private void saveKeyToDatabase(){
		// The name comes from the field at save time, so an empty field stores an empty name.
		mKeyItem.setName(mNameEt.getText().toString());
		KeyRecordManager.update(this, mKeyItem);
	}
}
