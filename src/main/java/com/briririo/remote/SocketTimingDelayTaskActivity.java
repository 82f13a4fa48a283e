/*
 * Lists a socket's timing and delay tasks and lets the user add or delete them. The list is
 * fetched again on every resume, over LanConnection when Config.IS_LAN_CONNECTED is set and over
 * WanConnection otherwise. The results are copied into mTaskList, which the inner adapter draws
 * row by row. The device id and ip arrive as intent extras and are passed on to
 * SocketTimingDelayActivity when adding a task, which is refused once ten timing tasks exist. A
 * confirmed long press sends a delete for that row over the active connection and then drops the
 * row locally. The delete handler and both fetch callbacks lock mTaskList while changing it.
 */
package com.briririo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.been.SocketTask;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;

import java.util.ArrayList;
import java.util.List;

public class SocketTimingDelayTaskActivity extends Activity{
	
	private RelativeLayout mAddTaskRl;
	private ImageView mBackIv;
	private ListView mTaskListView;
	private TextView mTitleTv;
	/**
	 * Refilled in place rather than replaced, so the adapter and every synchronized block keep
	 * working on this same object.
	 */
	private List<SocketTask> mTaskList;
	private TaskAdapter mAdapter;
	
	/**
	 * Both stay "" when the matching extra is absent, so later putExtra and connection calls
	 * receive an empty string rather than null.
	 */
	private String mDeviceId = "";
	private String mIp = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socket_timing_delay_list_page);
		getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), IconResource.getInstance().getResource(SocketTimingDelayTaskActivity.this, R.drawable.background)));
		// Assumes the starting intent carries an extras bundle, since getExtras() returns null
		// when it has none.
		String extra = getIntent().getExtras().getString("device_id");
		if (extra != null) {
			mDeviceId = extra;
		}
		
		extra = getIntent().getExtras().getString("ip");
		if (extra != null) {
			mIp = extra;
		}
		mTaskList = new ArrayList<SocketTask>();
		findView();
		initView();
		setListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here means that coming back from SocketTimingDelayActivity shows any task
		// added there. It also resyncs rows deleted locally.
		initTaskList();
	}
	
	private void findView() {
		mTaskListView = (ListView)findViewById(R.id.socket_task_lv);
		mAddTaskRl = (RelativeLayout)findViewById(R.id.add_task_rl);
		mTitleTv = (TextView)findViewById(R.id.socket_task_title_tv);
		mBackIv = (ImageView)findViewById(R.id.socket_task_list_back_iv);
	}
	
	private void initView() {
		mAdapter = new TaskAdapter();
		mTaskListView.setAdapter(mAdapter);
	}
	
	private void setListener() {
		mBackIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SocketTimingDelayTaskActivity.this.finish();
			}
		});
		
		mAddTaskRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only timing tasks count toward the limit. For example, 10 timing plus 2 delay
				// tasks gives the "full" toast, while 9 timing plus 5 delay tasks opens the
				// editor.
				int count = 0;
				for (int i = 0; i < mTaskList.size(); i++) {
					if (TimeType.TIMGING.equals(mTaskList.get(i).getTimeType())) {
						count++;
					}
				}
				if (count < 10) {
					Intent intent = new Intent(SocketTimingDelayTaskActivity.this, SocketTimingDelayActivity.class);
					intent.putExtra("device_id", mDeviceId);
					intent.putExtra("ip", mIp);
					SocketTimingDelayTaskActivity.this.startActivity(intent);
				} else {
					Toast.makeText(SocketTimingDelayTaskActivity.this, getString(R.string.timing_task_full), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		mTaskListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(SocketTimingDelayTaskActivity.this)
				.setTitle(getString(R.string.delete_dialog_title))
				.setMessage(getString(R.string.delete_dialog_message))
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The lock keeps a fetch callback from clearing or refilling the list
						// between the bounds check and the removal. The bounds check covers the
						// list having shrunk since the dialog opened.
						synchronized (mTaskList) {
							if (mTaskList != null && position < mTaskList.size()) {
								SocketTask socketTask = mTaskList.get(position);
								if (socketTask != null && socketTask.getTimeType() != null) {
									if (TimeType.DELAY.equals(socketTask.getTimeType())) {
										if (Config.IS_LAN_CONNECTED) {
											// On LAN a delay task is deleted with a delay command
											// carrying 0 and "00:00" for this ip, whatever the
											// task's own stored time is.
											LanConnection.getInstance().controlDelaySocket(mIp, 0, "00:00");
										} else {
											// Builds a zero-padded "HH:MM" string, e.g. hour 7 and
											// minute 5 give "07:05", and 14 and 30 give "14:30".
											// The WAN delete names the task by this time plus its
											// on/off status.
											String timeStr = "";
											int hour = mTaskList.get(position).getHour();
											int minute = mTaskList.get(position).getMinute();
											if (hour >= 10) {
												timeStr = timeStr + hour;
											} else {
												timeStr = timeStr + "0" + hour;
											}
											timeStr = timeStr + ":";
											if (minute >= 10) {
												timeStr = timeStr + minute;
											} else {
												timeStr = timeStr + "0" + minute;
											}
											WanConnection.getInstance().deleteSocketDelayTask(mTaskList.get(position).isStatusOn() ? 1 : 0, 
										    		timeStr, 
										    		mWanWriteCallback);
										}
									} else if (TimeType.TIMGING.equals(socketTask.getTimeType())) {
										if (Config.IS_LAN_CONNECTED) {
											// A copy of the list without the task is sent, so the send
											// thread does not race the removal further down.
											List<SocketTask> restList = new ArrayList<SocketTask>(mTaskList);
											// The copy is the full remaining list, delay tasks
											// included, so the device receives every row except
											// the chosen one.
											restList.remove(position);
											LanConnection.getInstance().controlTimingSocket(mIp, restList);
										} else {
											String timeStr = "";
											int hour = mTaskList.get(position).getHour();
											int minute = mTaskList.get(position).getMinute();
											if (hour >= 10) {
												timeStr = timeStr + hour;
											} else {
												timeStr = timeStr + "0" + hour;
											}
											timeStr = timeStr + ":";
											if (minute >= 10) {
												timeStr = timeStr + minute;
											} else {
												timeStr = timeStr + "0" + minute;
											}
											// The WAN timing delete names the task by status,
											// "HH:MM" time and all seven weekday flags, so these
											// must match what the device stores.
											WanConnection.getInstance().deleteSocketTimingTask(mTaskList.get(position).isStatusOn() ? 1 : 0, 
										    		timeStr, 
										    		mTaskList.get(position).isSun() ? true : false,
										    		mTaskList.get(position).isMon() ? true : false,
										    		mTaskList.get(position).isTues() ? true : false,
										    		mTaskList.get(position).isWed() ? true : false,
										    		mTaskList.get(position).isThur() ? true : false,
										    		mTaskList.get(position).isFri() ? true : false,
										    		mTaskList.get(position).isSat() ? true : false, 
										    		mWanWriteCallback);
										}
									}
								}
								
								// The row is removed right after the request is sent, without
								// waiting for a reply. A task with a null time type sends nothing
								// but is still removed here.
								mTaskList.remove(position);
								mAdapter.notifyDataSetChanged();
							}
						}
						
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
				return false;
			}
		});
	}
	
	/**
	 * Toasts are posted through runOnUiThread so this callback may run on any thread. An offline
	 * phone takes precedence over a failed send, and busy is ignored.
	 */
	private WanConnection.WriteMessageCallback mWanWriteCallback = new WanConnection.WriteMessageCallback() {
		
		@Override
		public void onMessageWrite(boolean online, boolean send, boolean busy) {
			if (!online) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(SocketTimingDelayTaskActivity.this, getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
					}
				});
				
			} else if (!send) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(SocketTimingDelayTaskActivity.this, getString(R.string.device_offline), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	};
	
	private void initTaskList() {
		if (Config.IS_LAN_CONNECTED){
			// deviceTime is not used here, and the list is copied on the UI thread because the
			// adapter reads mTaskList there.
			LanConnection.getInstance().requestTimingDelayTask(mIp, new LanConnection.SocketTaskCallback() {
				
				@Override
				public void onCallback(String deviceTime, final List<SocketTask> list) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							synchronized (mTaskList) {
								// Clearing and adding into the existing list keeps the shared
								// object the locks and adapter use. The WAN branch below does the
								// same.
								mTaskList.clear();
								mAdapter.notifyDataSetChanged();
								mTaskList.addAll(list);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			});
		} else {
			// The WAN fetch reuses the LAN callback type for its result and reports send failures
			// through mWanWriteCallback.
			WanConnection.getInstance().getTimingDelayTask(mWanWriteCallback, new LanConnection.SocketTaskCallback() {
				
				@Override
				public void onCallback(String deviceTime, final List<SocketTask> list) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							synchronized (mTaskList) {
								mTaskList.clear();
								mAdapter.notifyDataSetChanged();
								mTaskList.addAll(list);
								mAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			});
		}
		
	}
	
	/**
	 * Rows are read from mTaskList by position. getItem and getItemId both return that position
	 * rather than the task.
	 */
	private class TaskAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return (mTaskList != null) ? mTaskList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored. The view handed
			// back is the socket_task_item_ll layout found inside the inflated row.
			convertView = View.inflate(SocketTimingDelayTaskActivity.this, R.layout.socket_task_item, null);
			LinearLayout taskLl = (LinearLayout)convertView.findViewById(R.id.socket_task_item_ll);
			ImageView socketIconIv = (ImageView)taskLl.findViewById(R.id.socket_task_socket_index_iv);
			TextView timeTv = (TextView)taskLl.findViewById(R.id.socket_task_time_tv);
			TextView timingHintTv = (TextView)taskLl.findViewById(R.id.socket_task_timing_hint_tv);
			LinearLayout timingLl = (LinearLayout)taskLl.findViewById(R.id.socket_task_week_ll);
			TextView sundayTv = (TextView)taskLl.findViewById(R.id.socket_task_sunday_tv);
			TextView mondayTv = (TextView)taskLl.findViewById(R.id.socket_task_monday_tv);
			TextView tuesdayTv = (TextView)taskLl.findViewById(R.id.socket_task_tuesday_tv);
			TextView wednesdayTv = (TextView)taskLl.findViewById(R.id.socket_task_wednesday_tv);
			TextView thursdayTv = (TextView)taskLl.findViewById(R.id.socket_task_thursday_tv);
			TextView fridayTv = (TextView)taskLl.findViewById(R.id.socket_task_friday_tv);
			TextView saturdayTv = (TextView)taskLl.findViewById(R.id.socket_task_saturday_tv);
			TextView delayHintTv = (TextView)taskLl.findViewById(R.id.socket_task_delay_hint_tv);
			TextView delayTimeTv = (TextView)taskLl.findViewById(R.id.socket_task_remaining_time_tv);
			ImageView buttonIv = (ImageView)taskLl.findViewById(R.id.socket_task_enable_iv);
			SocketTask task = mTaskList.get(position);
			socketIconIv.setImageBitmap(IconResource.getInstance().getResource(SocketTimingDelayTaskActivity.this, R.drawable.icon_socket));
			
			Log.i("socket", "hour :" + task.getHour());
			Log.i("socket", "minute :" + task.getMinute());
			
			// Same zero padding as the delete handler, e.g. 9:05 shows as "09:05".
			String hour = "";
			if (task.getHour() < 10) {
				hour = "0" + task.getHour();
			} else {
				hour = task.getHour() + "";
			}
			
			String minute = "";
			if (task.getMinute() < 10) {
				minute = "0" + task.getMinute();
			} else {
				minute = task.getMinute() + "";
			}
			timeTv.setText(hour + ":" + minute);
			// Converts remaining seconds to hours and minutes, e.g. 5400 gives 1 and 30, shown as
			// "1:30". 3725 gives "1:2" because minutes are not padded. Zero leaves the layout's
			// default text.
			int remainingSecond = task.getRemainTime();
			if (remainingSecond != 0) {
				int hour_delay = remainingSecond / 3600;
				int minute_delay = (remainingSecond / 60) % 60;
				delayTimeTv.setText(hour_delay + ":" + minute_delay);
			}
			
			// Delay rows show the countdown and timing rows show the weekday strip. INVISIBLE
			// keeps each hidden view's space, and a task of any other type keeps the layout
			// defaults.
			if (TimeType.DELAY.equals(task.getTimeType())) {
				timingHintTv.setVisibility(View.INVISIBLE);
				timingLl.setVisibility(View.INVISIBLE);
				delayHintTv.setVisibility(View.VISIBLE);
				delayTimeTv.setVisibility(View.VISIBLE);
			} else if (TimeType.TIMGING.equals(task.getTimeType())) {
				timingHintTv.setVisibility(View.VISIBLE);
				timingLl.setVisibility(View.VISIBLE);
				delayHintTv.setVisibility(View.INVISIBLE);
				delayTimeTv.setVisibility(View.INVISIBLE);
			}
			if (task.isStatusOn()) {
				buttonIv.setImageBitmap(IconResource.getInstance().getResource(SocketTimingDelayTaskActivity.this, R.drawable.button_on));
			} else {
				buttonIv.setImageBitmap(IconResource.getInstance().getResource(SocketTimingDelayTaskActivity.this, R.drawable.button_off));
			}
			
			// Each selected weekday is drawn white and each unselected one black, for every row
			// whatever its type.
			if (task.isSun()) {
				sundayTv.setTextColor(0xffffffff);
			} else {
				sundayTv.setTextColor(0xff000000);
			}
			if (task.isMon()) {
				mondayTv.setTextColor(0xffffffff);
			} else {
				mondayTv.setTextColor(0xff000000);
			}
			if (task.isThur()) {
				thursdayTv.setTextColor(0xffffffff);
			} else {
				thursdayTv.setTextColor(0xff000000);
			}
			if (task.isWed()) {
				wednesdayTv.setTextColor(0xffffffff);
			} else {
				wednesdayTv.setTextColor(0xff000000);
			}
			if (task.isTues()) {
				tuesdayTv.setTextColor(0xffffffff);
			} else {
				tuesdayTv.setTextColor(0xff000000);
			}
			if (task.isFri()) {
				fridayTv.setTextColor(0xffffffff);
			} else {
				fridayTv.setTextColor(0xff000000);
			}
			if (task.isSat()) {
				saturdayTv.setTextColor(0xffffffff);
			} else {
				saturdayTv.setTextColor(0xff000000);
			}
			return taskLl;
		}
		
	}

}
