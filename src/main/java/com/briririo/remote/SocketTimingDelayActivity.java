/*
 * Lets the user set a clock-time (timing) or countdown (delay) switch action for a socket, then
 * sends it over the local network or the remote link. onCreate reads the ip extra, binds the
 * views, wires the listeners and, on LAN, fetches the socket's existing task list. Each wheel,
 * weekday box and on/off button refreshes a preview message. Each preview method also records in
 * mTimeType which mode was touched last, and save builds the command for that mode. The outcome of
 * remote sends comes back through mWanWriteCallback, which only shows toasts.
 */
package com.briririo.remote;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.been.SocketTask;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SocketTimingDelayActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	private static final String TAG = "SocketActivity";
	/**
	 * Gates the debug helper's logging. Because it is static, every instance shares it.
	 */
	private static boolean IS_DEBUG = true;
	
	private ImageView mBackIv;
	private TextView mSaveTv;
	private TextView mCancelTv;
	private ImageView mTimingSocketStatusIv;	// 定时开关按钮
	private ImageView mDelaySocketStatusIv;		// 延时开关按钮
	
	private WheelView mTimingHourWv;			// 时
	private WheelView mTimingMinuteWv;			// 分
	
	private WheelView mDelayHourWv;		// 延时 -- 小时
	private WheelView mDelayMinuteWv;	// 延时 -- 分钟
	
	private CheckBox mSundayCb;
	private CheckBox mMondayCb;
	private CheckBox mTuesdayCb;
	private CheckBox mWednesdayCb;
	private CheckBox mThursdayCb;
	private CheckBox mFridayCb;
	private CheckBox mSaturdayCb;
	
	private TextView mTimeMessageTv;
	
	/**
	 * Both default to empty strings, so a missing extra still leaves a non-null value. mIp is the
	 * address passed to every LAN call.
	 */
	private String mDeviceId = "";
	private String mIp = "";
	
	/**
	 * Holds the timing tasks for the socket. Save appends to it and, on LAN, sends the whole list,
	 * so earlier tasks are resent along with the new one.
	 */
	private List<SocketTask> mTaskList;
	
	/**
	 * These flags are the on/off action a command will request. The two status buttons flip them,
	 * and both the preview and save read them.
	 */
	private boolean mIsTimingSocketOn = false; // 默认定时开关
	private boolean mIsDelaySocketOn = false; // 默认延时开关
	/**
	 * Stays null until a preview method runs. After that, whichever of showTimingMsg or
	 * showDelayMsg ran last decides which save branch is taken.
	 */
	private TimeType mTimeType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socket_timing_page);
		getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), IconResource.getInstance().getResource(this, R.drawable.background)));
		
		// Starts empty, so save can append a task even when no LAN reply has arrived or there is
		// no LAN link.
		mTaskList = new ArrayList<SocketTask>();
		
		// Extras are read once. A key that is absent keeps the empty default.
		String extra = getIntent().getExtras().getString("device_id");
		if (extra != null)
		{
			mDeviceId = extra;
		}
		
		extra = getIntent().getExtras().getString("ip");
		if (extra != null)
		{
			mIp = extra;
		}
		
		// initView uses the fields that findView fills, so findView must run first or the listener
		// calls would hit null fields.
		findView();
		initView();
		initTaskList();
	}
	
	private void findView()
	{
		mBackIv = (ImageView) findViewById(R.id.socket_timing_page_back_iv);
		mSaveTv = (TextView) findViewById(R.id.socket_page_store_tv);
		mCancelTv = (TextView) findViewById(R.id.socket_page_cancel_tv);
		mTimingSocketStatusIv = (ImageView) findViewById(R.id.socket_timing_status_iv);
		mDelaySocketStatusIv = (ImageView) findViewById(R.id.socket_delay_status_iv);
		
		mTimingHourWv = (WheelView) findViewById(R.id.socket_page_timing_hour_wv);
		mTimingMinuteWv = (WheelView) findViewById(R.id.socket_page_timing_minute_wv);
		mDelayHourWv = (WheelView) findViewById(R.id.socket_page_delay_hour_wv);
		mDelayMinuteWv = (WheelView) findViewById(R.id.socket_page_delay_minute_wv);
		
		mSundayCb = (CheckBox) findViewById(R.id.socket_sunday_cb);
		mMondayCb = (CheckBox) findViewById(R.id.socket_monday_cb);
		mTuesdayCb = (CheckBox) findViewById(R.id.socket_tuesday_cb);
		mWednesdayCb = (CheckBox) findViewById(R.id.socket_wednesday_cb);
		mThursdayCb = (CheckBox) findViewById(R.id.socket_thursday_cb);
		mFridayCb = (CheckBox) findViewById(R.id.socket_friday_cb);
		mSaturdayCb = (CheckBox) findViewById(R.id.socket_saturday_cb);
		
		mTimeMessageTv = (TextView) findViewById(R.id.socket_page_timing_message_tv);
	}
	
	private void initView()
	{
		mBackIv.setOnClickListener(this);
		mSaveTv.setOnClickListener(this);
		mCancelTv.setOnClickListener(this);
		mTimingSocketStatusIv.setOnClickListener(this);
		mDelaySocketStatusIv.setOnClickListener(this);
		
		mMondayCb.setOnCheckedChangeListener(this);
		mTuesdayCb.setOnCheckedChangeListener(this);
		mWednesdayCb.setOnCheckedChangeListener(this);
		mThursdayCb.setOnCheckedChangeListener(this);
		mFridayCb.setOnCheckedChangeListener(this);
		mSaturdayCb.setOnCheckedChangeListener(this);
		mSundayCb.setOnCheckedChangeListener(this);
		
		// 添加 滚轮
		mTimingHourWv.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
		// Cyclic wheels let 59 wrap to 0 while scrolling. Both adapters start at 0, so the current
		// item index is used directly as the hour or minute value.
		mTimingHourWv.setCyclic(true);
		mTimingMinuteWv.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
		mTimingMinuteWv.setCyclic(true);
		
		mDelayHourWv.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
		mDelayHourWv.setCyclic(true);
		mDelayMinuteWv.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
		mDelayMinuteWv.setCyclic(true);
		
		// Moving a timing wheel switches the page to timing mode through showTimingMsg. The delay
		// wheels below do the same for delay mode.
		mTimingHourWv.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				showTimingMsg();
			}
		});
		
		mTimingMinuteWv.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				showTimingMsg();
			}
		});
		
		mDelayHourWv.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				showDelayMsg();
			}
		});
		
		mDelayMinuteWv.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue)
			{
				showDelayMsg();
			}
		});
	}
	
	private void initTaskList()
	{
		// Existing tasks are fetched only over LAN. On the remote link mTaskList stays as built in
		// onCreate, and the remote save path sends only the single new task.
		if (Config.IS_LAN_CONNECTED)
		{
			LanConnection.getInstance().requestTimingDelayTask(mIp, new LanConnection.SocketTaskCallback()
			{
				
				@Override
				public void onCallback(String time, final List<SocketTask> list)
				{
					// The swap is posted to the UI thread, where onClick reads mTaskList. A null
					// list keeps the current one.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (list != null)
							{
								mTaskList = list;
							}
						}
					});
				}
			});
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v == mBackIv) {
			finish();
		} else if (v == mSaveTv) {	// 定时保存
			if (TimeType.TIMGING.equals(mTimeType)) {	// 定时
				// Copies the wheel indexes as hour and minute and sets a flag for each checked
				// weekday. Unchecked days keep the task's default value.
				SocketTask task = new SocketTask();
				task.setHour(mTimingHourWv.getCurrentItem());
				task.setMinute(mTimingMinuteWv.getCurrentItem());
				task.setTimeType(TimeType.TIMGING);
				
				if (mSundayCb.isChecked()) {
					task.setSun(true);
				}
				
				if (mMondayCb.isChecked()) {
					task.setMon(true);
				}
				
				if (mTuesdayCb.isChecked()) {
					task.setTues(true);
				}
				
				if (mWednesdayCb.isChecked()) {
					task.setWed(true);
				}
				
				if (mThursdayCb.isChecked()) {
					task.setThur(true);
				}
				
				if (mFridayCb.isChecked()) {
					task.setFri(true);
				}
				
				if (mSaturdayCb.isChecked()) {
					task.setSat(true);
				}
				
				// The task carries the on/off state chosen at the moment save is pressed.
				task.setStatusOn(mIsTimingSocketOn);
				mTaskList.add(task);
				
				// LAN sends the whole accumulated list. The remote path sends only this task, with
				// its time as zero-padded text.
				if (Config.IS_LAN_CONNECTED)
				{
					LanConnection.getInstance().controlTimingSocket(mIp, mTaskList);
				} else
				{
					// Pads each part to two digits. For example, hour 7 and minute 5 give "07:05",
					// and hour 14 and minute 30 give "14:30".
					String timeStr = "";
					int hour = task.getHour();
					int minute = task.getMinute();
					
					if (hour >= 10)
					{
						timeStr += hour;
					} else
					{
						timeStr += "0" + hour;
					}
					
					timeStr += ":";
					
					if (minute >= 10)
					{
						timeStr += minute;
					} else
					{
						timeStr += "0" + minute;
					}
					
					// The on/off flag becomes 1 or 0. The result is reported later through
					// mWanWriteCallback.
					WanConnection.getInstance().timingControlSocket(task.isStatusOn() == true ? 1 : 0, timeStr, task.isSun(), task.isMon(), task.isTues(), task.isWed(), task.isThur(), task.isFri(), task.isSat(), mWanWriteCallback);
				}
				
				// The activity closes right after the send call, without waiting for a reply.
				finish();
			} else if (TimeType.DELAY.equals(mTimeType) && mDelayHourWv.getCurrentItem() != 0 || mDelayMinuteWv.getCurrentItem() != 0) {// 延时
				// Builds the countdown as zero-padded "HH:MM". For example, 1 hour 30 minutes
				// gives "01:30" and 0 hours 5 minutes gives "00:05".
				String time = "";
				if (mDelayHourWv.getCurrentItem() >= 10)
				{
					time += mDelayHourWv.getCurrentItem();
				} else
				{
					time += "0" + mDelayHourWv.getCurrentItem();
				}
				
				if (mDelayMinuteWv.getCurrentItem() >= 10)
				{
					time += ":" + mDelayMinuteWv.getCurrentItem();
				} else
				{
					time += ":0" + mDelayMinuteWv.getCurrentItem();
				}
				
				Log.i("smart socket", "" + mIsDelaySocketOn);
				
				if (Config.IS_LAN_CONNECTED)
				{
					LanConnection.getInstance().controlDelaySocket(mIp, mIsDelaySocketOn == true ? 1 : 0, time);
				} else
				{
					WanConnection.getInstance().delayControlSocket(mIsDelaySocketOn == true ? 1 : 0, time, mWanWriteCallback);
				}
				
				finish();
			}
		} else if (v == mCancelTv) {
			finish();
		} else if (v == mTimingSocketStatusIv) {	// 点击定时开关按钮
			// Flipping the flag swaps the icon and refreshes the preview, which also makes timing
			// the active mode for save.
			mIsTimingSocketOn = !mIsTimingSocketOn;
			if (mIsTimingSocketOn) {
				mTimingSocketStatusIv.setImageBitmap(IconResource.getInstance().getResource(this, R.drawable.socket_status_on));
			} else {
				mTimingSocketStatusIv.setImageBitmap(IconResource.getInstance().getResource(this, R.drawable.socket_status_off));
			}
			
			showTimingMsg();
		} else if (v == mDelaySocketStatusIv) {		// 点击延时开关按钮
			// Flipping the flag swaps the icon and calls showDelayMsg, which makes delay the
			// active mode for save.
			mIsDelaySocketOn = !mIsDelaySocketOn;
			if (mIsDelaySocketOn) {
				mDelaySocketStatusIv.setImageBitmap(IconResource.getInstance().getResource(this, R.drawable.socket_status_on));
			} else {
				mDelaySocketStatusIv.setImageBitmap(IconResource.getInstance().getResource(this, R.drawable.socket_status_off));
			}
			
			showDelayMsg();
		}
	}
	
	private void showTimingMsg()
	{
		// Marks timing as the active mode, then works out the minutes from now until the next
		// firing time and shows them as hours and minutes.
		mTimeType = TimeType.TIMGING;
		
		int hour = mTimingHourWv.getCurrentItem();
		int minute = mTimingMinuteWv.getCurrentItem();
		
		Calendar calendar = Calendar.getInstance();
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
		// Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for
		// Saturday. These match the day offsets 0 to 6 used below.
		int currentWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		
		int diffMinute = 0;
		
		// This only asks whether any box is checked, so the chain stops at the first checked one.
		boolean isWeekSelected = false;
		if (mSundayCb.isChecked()) {
			isWeekSelected = true;
		} else if (mMondayCb.isChecked()) {
			isWeekSelected = true;
		} else if (mTuesdayCb.isChecked()) {
			isWeekSelected = true;
		} else if (mWednesdayCb.isChecked()) {
			isWeekSelected = true;
		} else if (mThursdayCb.isChecked()) {
			isWeekSelected = true;
		} else if (mFridayCb.isChecked()) {
			isWeekSelected = true;
		} else if (mSaturdayCb.isChecked()) {
			isWeekSelected = true;
		}
		
		// With no weekday checked, a target at or before the current minute moves to the next day.
		// For example, at 22:30 with a target of 07:15: (7-22)*60 + (15-30) = -915, and adding
		// 1440 gives 525, shown as 8 hours 45 minutes.
		if (!isWeekSelected) {
			diffMinute = (hour - currentHour) * 60 + (minute - currentMinute);
			if (diffMinute <= 0)
			{
				diffMinute += 1440;
			}
		} else {
			// Each checked day gives the minutes to that weekday at the target time, pushed a week
			// (10080 minutes) ahead if not in the future. The smallest result wins. A diffMinute
			// of 0 means no day has been counted yet, since every candidate is between 1 and 10079
			// after the shift.
			if (mSundayCb.isChecked()) {
				int dayDiffMinute = (0 - currentWeek) * 24 * 60 + (hour - currentHour) * 60 + (minute - currentMinute);
				if (dayDiffMinute <= 0) {
					dayDiffMinute += 10080;
				}
				
				if (diffMinute == 0 || dayDiffMinute < diffMinute) {
					diffMinute = dayDiffMinute;
				}
			}
			
			if (mMondayCb.isChecked()) {
				// For example, on Wednesday (3) at 10:00 with Monday 08:00 checked: (1-3)*1440 +
				// (8-10)*60 = -3000, and adding 10080 gives 7080, shown as 118 hours 0 minutes.
				int dayDiffMinute = (1 - currentWeek) * 24 * 60 + (hour - currentHour) * 60 + (minute - currentMinute);
				if (dayDiffMinute <= 0) {
					dayDiffMinute += 10080;
				}
				
				if (diffMinute == 0 || dayDiffMinute < diffMinute) {
					diffMinute = dayDiffMinute;
				}
			}
			
			if (mTuesdayCb.isChecked()) {
				int dayDiffMinute = (2 - currentWeek) * 24 * 60 + (hour - currentHour) * 60 + (minute - currentMinute);
				if (dayDiffMinute <= 0) {
					dayDiffMinute += 10080;
				}
				
				if (diffMinute == 0 || dayDiffMinute < diffMinute) {
					diffMinute = dayDiffMinute;
				}
			}
			
			if (mWednesdayCb.isChecked()) {
				int dayDiffMinute = (3 - currentWeek) * 24 * 60 + (hour - currentHour) * 60 + (minute - currentMinute);
				if (dayDiffMinute <= 0) {
					dayDiffMinute += 10080;
				}
				
				if (diffMinute == 0 || dayDiffMinute < diffMinute) {
					diffMinute = dayDiffMinute;
				}
			}
			
			if (mThursdayCb.isChecked()) {
				int dayDiffMinute = (4 - currentWeek) * 24 * 60 + (hour - currentHour) * 60 + (minute - currentMinute);
				if (dayDiffMinute <= 0) {
					dayDiffMinute += 10080;
				}
				
				if (diffMinute == 0 || dayDiffMinute < diffMinute) {
					diffMinute = dayDiffMinute;
				}
			}
			
			if (mFridayCb.isChecked()) {
				int dayDiffMinute = (5 - currentWeek) * 24 * 60 + (hour - currentHour) * 60 + (minute - currentMinute);
				if (dayDiffMinute <= 0) {
					dayDiffMinute += 10080;
				}
				
				if (diffMinute == 0 || dayDiffMinute < diffMinute) {
					diffMinute = dayDiffMinute;
				}
			}
			
			if (mSaturdayCb.isChecked()) {
				int dayDiffMinute = (6 - currentWeek) * 24 * 60 + (hour - currentHour) * 60 + (minute - currentMinute);
				if (dayDiffMinute <= 0) {
					dayDiffMinute += 10080;
				}
				
				if (diffMinute == 0 || dayDiffMinute < diffMinute) {
					diffMinute = dayDiffMinute;
				}
			}
			
			Log.i("import", "diff minute:" + diffMinute);
		}
		
		// Hours are not split into days, so a target several days away shows as more than 24
		// hours. When the target is 00:00 the text is not replaced and the previous message stays.
		if (mIsTimingSocketOn) {
			if (hour != 0 || minute != 0)
			{
				mTimeMessageTv.setText(getString(R.string.socket_set_to) + (diffMinute / 60) + getString(R.string.hour) + (diffMinute % 60) + getString(R.string.minute) + getString(R.string.later) + getString(R.string.on));
			}
		} else {
			if (hour != 0 || minute != 0)
			{
				mTimeMessageTv.setText(getString(R.string.socket_set_to) + (diffMinute / 60) + getString(R.string.hour) + (diffMinute % 60) + getString(R.string.minute) + getString(R.string.later) + getString(R.string.off));
			}
		}
	}
	
	private void showDelayMsg()
	{
		// Marks delay as the active mode and shows the wheel values as the countdown directly,
		// with no clock arithmetic. A 0:00 setting leaves the message unchanged.
		mTimeType = TimeType.DELAY;
		int hour = mDelayHourWv.getCurrentItem();
		int minute = mDelayMinuteWv.getCurrentItem();
		
		if (mIsDelaySocketOn) {
			if (hour != 0 || minute != 0)
			{
				mTimeMessageTv.setText(getString(R.string.socket_set_to) + hour + getString(R.string.hour) + minute + getString(R.string.minute) + getString(R.string.later) + getString(R.string.on));
			}
		} else {
			if (hour != 0 || minute != 0)
			{
				mTimeMessageTv.setText(getString(R.string.socket_set_to) + hour + getString(R.string.hour) + minute + getString(R.string.minute) + getString(R.string.later) + getString(R.string.off));
			}
		}
	}
	
	/**
	 * 调试信息
	 */
	private void debug(String message)
	{
		// Logs under TAG only while IS_DEBUG is set.
		if (IS_DEBUG) {
			Log.i(TAG, message);
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		// Any weekday change recomputes the timing preview, which also makes timing the active
		// mode for save.
		showTimingMsg();
	}
	
	/**
	 * Handles the outcome of remote sends. Not connected shows the phone-offline toast, and
	 * connected but not sent shows the device-offline toast. A successful send and the busy flag
	 * show nothing. Toasts are posted through runOnUiThread.
	 */
	private WanConnection.WriteMessageCallback mWanWriteCallback = new WanConnection.WriteMessageCallback()
	{
		@Override
		public void onMessageWrite(final boolean isConnected, final boolean isSend, boolean isBusy)
		{
			if (!isConnected)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						Toast.makeText(SocketTimingDelayActivity.this, getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
					}
				});
			} else if (!isSend)
			{
				runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						Toast.makeText(SocketTimingDelayActivity.this, getString(R.string.device_offline), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	};
	
}
