/*
 * Keeps one LAN client to a remote-control device and sends it commands over TCP on
 * Config.DEVICE_PORT. Each command method starts a thread that closes the shared socket, opens a
 * fresh one to the current device or to a given host, and writes one LanConnectCmd through
 * ServiceMessageManager; some of these commands then read one reply. A heartbeat thread, started
 * by the constructor, first waits for the most recent command thread. It then polls the device
 * every 5 seconds on its own socket and acts on the reply: it stores learned key codes, reports
 * the end of a study, posts temperature and switch status to a Handler, and resets the device
 * clock when it differs from the phone. The callers, the command threads and the heartbeat share
 * mDeviceItem, the study key and slot, and mSendThread.
 */
package com.briririo.remote.connection;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.been.LanConnectCmd;
import com.briririo.remote.been.SocketTask;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.constant.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances come only through getInstance because the constructor is private; every field is read
 * and written by the calling thread, the command threads and the heartbeat thread.
 */
public class LanConnection {
	// 心跳线程
	private Thread mHeartBeatThread;
	// 指令发送线程
	private Thread mSendThread;
	/**
	 * Socket shared by the command threads; createConnection replaces it on every command, and
	 * whether it is null decides which branch a command thread takes.
	 */
	private Socket mSocket;
	/**
	 * Receives temperature and status_f messages from the heartbeat; while it is null those
	 * readings are dropped.
	 */
	private Handler mHandler;
	/**
	 * Target device set by work(); the heartbeat and the DeviceItem-based commands read its IP
	 * each time, so a change applies from the next cycle or command.
	 */
	private DeviceItem mDeviceItem;
	/**
	 * The heartbeat loop checks this at the top of each cycle, so after stop() it ends once the
	 * current sleep finishes.
	 */
	private boolean mIsWork = true;
	/**
	 * Set by the study task methods and used by the heartbeat when a reply carries a learned code
	 * or an end-of-study cmd.
	 */
	private StudyTaskCallback mStudyCallBack;
	/**
	 * Both streams belong to mSocket and are closed and replaced together with it in
	 * createConnection.
	 */
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	//当前在学习的key
	private KeyItem mCurrentStudyKeyItem;
	/**
	 * Selects which of the six key code slots (1 to 6) of mCurrentStudyKeyItem the heartbeat
	 * fills; any other value leaves the item unchanged but still fires the callback.
	 */
	private int mCurrentStudyKeyIndex;

	private LanConnection() {
		// The heartbeat starts as soon as getInstance is first called; until work() supplies a
		// device with an IP it only sleeps in 5 second steps.
		mHeartBeatThread = new Thread(new HeartBeatRunnable());
		mHeartBeatThread.start();
	}

	//创建连接
	private synchronized boolean createConnection(DeviceItem deviceItem) {
		// Closes the previous socket first, so each command runs on a fresh connection. With a
		// null device or IP nothing new is opened and true is still returned; callers in this
		// class ignore the result and check mSocket instead.
		close();
		if (deviceItem != null && deviceItem.getIp() != null) {
			try {
				Log.i("net", "cerat connection:" + deviceItem.getIp());
				mSocket = new Socket(deviceItem.getIp(), Config.DEVICE_PORT);
				// Reads on this socket block for at most 5 seconds, which bounds how long a
				// command thread holds the lock while waiting for a reply.
				mSocket.setSoTimeout(5000);
				Log.i("net", "cerat connection");
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 创建socket
	 */
	private synchronized boolean createConnection(String ip) {
		Log.i("net", "cerat connection:" + ip);
		// Same steps as the DeviceItem overload, but the host comes straight from the caller. The
		// lock, unlock and request methods pass their deviceID argument here, so it must be a host
		// name or IP.
		close();
		if (ip != null) {
			try {
				mSocket = new Socket(ip, Config.DEVICE_PORT);
				mSocket.setSoTimeout(5000);
				Log.i("net", "cerat connection");
				mInputStream = mSocket.getInputStream();
				mOutputStream = mSocket.getOutputStream();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	// 设备数据改变
	public void work(DeviceItem deviceItem) {
		// Logs only whether the item is null, not its contents.
		Log.i("net", "set device item:" + (deviceItem == null));
		mDeviceItem = deviceItem;
	}

	// 设置handler改变
	public void setHadler(Handler handler) {
		mHandler = handler;
	}

	// 获取实例
	public static LanConnection getInstance() {
		// The first call creates the instance and, with it, the heartbeat thread.
		if (INSTANCE == null) {
			INSTANCE = new LanConnection();
		}
		return INSTANCE;
	}

	private static LanConnection INSTANCE;

	// 停止
	public void stop() {
		// Only the heartbeat loop reads this flag, so command methods keep working after stop().
		mIsWork = false;
	}

	// 发送遥控指令
	public void sendRemoteCode(final String code, final TimeType timeType, final String timeStr,
			final SendMessageCallback callback) {
		// Each call replaces mSendThread, so the heartbeat joins only the most recently started
		// command thread.
		mSendThread = new Thread() {
			@Override
			public void run() {
				// Local copy, so a work() call during the command cannot change the target between
				// connecting and sending.
				final DeviceItem deviceItem = mDeviceItem;
				String recvMsg = null;
				// Every command locks this connection, the lock createConnection also takes, so no
				// command's socket is replaced while another command still uses it.
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(deviceItem);
						// code and timeStr are the command arguments; recvMessage then waits for
						// one reply, bounded by the 5 second socket timeout.
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.SEND_REALTIME_REMOTE, code, timeStr);
						recvMsg = ServiceMessageManager.recvMessage(mInputStream);
					}
				} else {
					// With no socket yet, the connection is opened before the lock is taken, and
					// the command is sent only if that set mSocket.
					createConnection(deviceItem);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.SEND_REALTIME_REMOTE, code, timeStr);
							recvMsg = ServiceMessageManager.recvMessage(mInputStream);
						}
					}
				}
				// Only the part from the XML declaration onward is parsed; a reply without it is
				// ignored.
				if (recvMsg != null && !"".equals(recvMsg)) {
					Log.i("wyq", "message:" + recvMsg);
					// 接收命令
					int start = recvMsg.indexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
					if (start >= 0) {
						String recvContent = recvMsg.substring(start);
						Log.i("wyq", "xmlString:" + recvContent);
						ContentValues contentValues = ServiceMessageManager
								.parseServiceMessage(recvContent);
						if (contentValues != null) {
							Log.i("wyq", "values is not null");
							// A cmd of 9 in the reply makes the callback report false; any other
							// reply produces no callback at all.
							if (contentValues.containsKey("cmd")
									&& "9".equals(contentValues.getAsString("cmd"))) {
								Log.i("wyq", "cancel study");
								if (callback != null) {
									Log.i("net", "study ok");
									callback.onMessageSend(false);
								}
							}
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 学习指令
	public void addStudyTask(final KeyItem keyItem, final int index, StudyTaskCallback callback) {
		// Records the key and slot being learned before the thread starts, because the heartbeat
		// may receive the learned code at any later cycle.
		mCurrentStudyKeyItem = keyItem;
		mCurrentStudyKeyIndex = index;
		mStudyCallBack = callback;
		mSendThread = new Thread() {
			@Override
			public void run() {
				String recvStudy = null;
				final DeviceItem deviceItem = mDeviceItem;
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						Log.i("net", "in addStudyTask:" + mDeviceItem.getIp());
						createConnection(deviceItem);
						// IR_STUDY only starts learning; the learned code is picked up by the
						// heartbeat when one of its replies carries a code key.
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.IR_STUDY, "");
						recvStudy = ServiceMessageManager.recvMessage(mInputStream);
					}
				} else {
					createConnection(deviceItem);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.IR_STUDY, "");
							recvStudy = ServiceMessageManager.recvMessage(mInputStream);
						}
					}
				}
				if (recvStudy != null && !"".equals(recvStudy)) {
					Log.i("wyq", "message:" + recvStudy);
					// 接收命令
					int start = recvStudy.indexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
					if (start >= 0) {
						String recvContent = recvStudy.substring(start);
						Log.i("wyq", "xmlString:" + recvContent);
						ContentValues contentValues = ServiceMessageManager
								.parseServiceMessage(recvContent);
						if (contentValues != null) {
							Log.i("wyq", "values is not null");
							if (contentValues.containsKey("cmd")
									&& "9".equals(contentValues.getAsString("cmd"))) {
								Log.i("wyq", "cancel study");
								if (mStudyCallBack != null) {
									Log.i("net", "study ok");
									mStudyCallBack.onTaskStudy(true, false, null,
											mCurrentStudyKeyIndex);
								}
							}
						}
					}
				}
			}
		};
		mSendThread.start();
	}
	
	// 学习射频指令
	public void addRfStudyTask(final KeyItem keyItem, final int index, StudyTaskCallback callback) {
		// Same flow as addStudyTask but sends RF_STUDY; a learned code lands in the same slot
		// through the heartbeat.
		mCurrentStudyKeyItem = keyItem;
		mCurrentStudyKeyIndex = index;
		mStudyCallBack = callback;
		mSendThread = new Thread() {
			@Override
			public void run() {
				String recvStudy = null;
				final DeviceItem deviceItem = mDeviceItem;
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						Log.i("net", "in addStudyTask:" + mDeviceItem.getIp());
						createConnection(deviceItem);
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.RF_STUDY, "");
						recvStudy = ServiceMessageManager.recvMessage(mInputStream);
					}
				} else {
					Log.i("net", "in addStudyTask:" + mDeviceItem.getIp());
					createConnection(deviceItem);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.RF_STUDY, "");
							recvStudy = ServiceMessageManager.recvMessage(mInputStream);
						}
					}
				}
				if (recvStudy != null && !"".equals(recvStudy)) {
					Log.i("wyq", "message:" + recvStudy);
					// 接收命令
					int start = recvStudy.indexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
					if (start >= 0) {
						String recvContent = recvStudy.substring(start);
						Log.i("wyq", "xmlString:" + recvContent);
						ContentValues contentValues = ServiceMessageManager
								.parseServiceMessage(recvContent);
						if (contentValues != null) {
							Log.i("wyq", "values is not null");
							if (contentValues.containsKey("cmd")
									&& "9".equals(contentValues.getAsString("cmd"))) {
								Log.i("wyq", "cancel study");
								if (mStudyCallBack != null) {
									Log.i("net", "study ok");
									mStudyCallBack.onTaskStudy(true, false, null,
											mCurrentStudyKeyIndex);
								}
							}
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 锁定设备
	public void lockDevice(final String deviceID) {
		// No reply is read; whatever the device answers is discarded when the next command closes
		// the socket.
		mSendThread = new Thread() {
			@Override
			public void run() {
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(deviceID);
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.DEVICE_LOCK, "");
						Log.i("device", "lock");
					}
				} else {
					createConnection(deviceID);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.DEVICE_LOCK, "");
							Log.i("device", "lock");
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 解锁设备
	public void unLockDevice(final String deviceID) {
		// Mirror of lockDevice with DEVICE_UNLOCK; no reply is read.
		mSendThread = new Thread() {
			@Override
			public void run() {
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(deviceID);
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.DEVICE_UNLOCK, "");
						Log.i("device", "unlock");
					}
				} else {
					createConnection(deviceID);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.DEVICE_UNLOCK, "");
							Log.i("device", "unlock");
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 控制实时模式
	public void controlRealtimeSocket(final String ip, final int status) {
		mSendThread = new Thread() {
			@Override
			public void run() {
				// The command is fixed to SOCKET1_REALTIME_ON_OFF, and status goes out as text, so
				// status 1 is sent as "1".
				final int command = LanConnectCmd.SOCKET1_REALTIME_ON_OFF;
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(ip);
						ServiceMessageManager
								.sendCommand(mOutputStream, command, "" + status);
						Log.i("device", "socket 2");
					}
				} else {
					createConnection(ip);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, command, ""
									+ status);
							Log.i("device", "socket 1");
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 控制倒计时模式
	public void controlDelaySocket(final String ip, final int status, final String time) {
		mSendThread = new Thread() {
			@Override
			public void run() {
				// status is sent as text and time as a second argument; no reply is read.
				final int command = LanConnectCmd.SOCKET1_DELAY_ON_OFF;
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(ip);
						ServiceMessageManager.sendCommand(mOutputStream, command, status + "", time);
					}
				} else {
					createConnection(ip);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, command, status + "", time);
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 控制定时模式
	public void controlTimingSocket(final String ip, final List<SocketTask> taskList) {
		mSendThread = new Thread() {
			@Override
			public void run() {
				// Only TIMGING tasks fill the slots; null entries and delay tasks are skipped, and
				// a null list yields ten empty slots.
				List<SocketTask> timingTaskList = new ArrayList<SocketTask>();
				for (int i = 0; taskList != null && i < taskList.size(); i++) {
					SocketTask socketTask = taskList.get(i);
					if (socketTask != null && socketTask.getTimeType() != null) {
						if(TimeType.TIMGING.equals(socketTask.getTimeType())){
							timingTaskList.add(socketTask);
						}
					}
				}
				int timingTaskSize = timingTaskList == null ? 0 : timingTaskList.size();
				String timingMsg = "";
				// Always writes exactly 10 slots, numbered 01 to 10; timing tasks beyond the tenth
				// are not sent.
				for (int index = 0; index < 10; index++) {
					String slotNo = "";
					// Two-digit slot number: index 0 gives "01" and index 9 gives "10".
					if (index + 1 < 10) {
						slotNo = "0" + (index + 1);
					} else {
						slotNo = "" + (index + 1);
					}
					if (index < timingTaskSize) {
						SocketTask socketTask = timingTaskList.get(index);
						String time = "";
						// Hour and minute are padded to two digits, so hour 7 and minute 5 give
						// "07:05".
						if (socketTask.getHour() >= 10) {
							time = time + socketTask.getHour();
						} else {
							time = "0" + socketTask.getHour();
						}
						if (socketTask.getMinute() >= 10) {
							time = time + ":" + socketTask.getMinute();
						} else {
							time = time + ":0" + socketTask.getMinute();
						}
						// isExist stays true until the first day is written; the first day follows
						// a space and each later one a comma, so Mon and Wed give "07:05 Mon,Wed".
						boolean isExist = true;
						if (socketTask.isSun()) {
							isExist = false;
							time = time + " " + "Sun";
						}
						if (socketTask.isMon()) {
							if (isExist) {
								time = time + " " + "Mon";
							} else {
								time = time + "," + "Mon";
							}
							isExist = false;
						}
						if (socketTask.isTues()) {
							if (isExist) {
								time = time + " " + "Tue";
							} else {
								time = time + "," + "Tue";
							}
							isExist = false;
						}
						if (socketTask.isWed()) {
							if (isExist) {
								time = time + " " + "Wed";
							} else {
								time = time + "," + "Wed";
							}
							isExist = false;
						}
						if (socketTask.isThur()) {
							if (isExist) {
								time = time + " " + "Thu";
							} else {
								time = time + "," + "Thu";
							}
							isExist = false;
						}
						if (socketTask.isFri()) {
							if (isExist) {
								time = time + " " + "Fri";
							} else {
								time = time + "," + "Fri";
							}
							isExist = false;
						}
						if (socketTask.isSat()) {
							if (isExist) {
								time = time + " " + "Sat";
							} else {
								time = time + "," + "Sat";
							}
						}
						// A task at 07:05 on Mon, switched on, in slot 01 gives <app_data
						// on-off01="1" timing01="07:05 Mon" />\r\n.
						String msg = "<app_data on-off" + slotNo + "=\""
								+ (socketTask.isStatusOn() ? 1 : 0) + "\" " + "timing" + slotNo
								+ "=\"" + time + "\" />\r\n";
						timingMsg += msg;
					} else {
						// An unused slot is sent as off with timing "00", which
						// requestTimingDelayTask treats as empty.
						String msg = "<app_data on-off" + slotNo + "=\"0\" " + "timing" + slotNo + "="
								+ "\"00\" />\r\n";
						timingMsg += msg;
					}
				}
				Log.i("smart socket", timingMsg);
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(ip);
						// The whole ten-line block is the single argument of
						// SOCKET1_TIMING_ON_OFF.
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.SOCKET1_TIMING_ON_OFF, timingMsg);
					}
				} else {
					createConnection(ip);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.SOCKET1_TIMING_ON_OFF, timingMsg);
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 请求定时模式数据,包括了延时数据
	public void requestTimingDelayTask(final String deviceID, final SocketTaskCallback callback) {
		// Not stored in mSendThread, so the heartbeat does not wait for this request before
		// polling.
		Thread requestTaskThread = new Thread() {
			@Override
			public void run() {
				String timing = "";
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(deviceID);
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.REQUEST_DELAY_TIMING_TASK);
						// The reply is searched for its keys with regexes in parserMsg rather than
						// parsed as XML.
						timing = ServiceMessageManager.recvMessage(mInputStream);
					}
				} else {
					createConnection(deviceID);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.REQUEST_DELAY_TIMING_TASK);
							timing = ServiceMessageManager.recvMessage(mInputStream);
						}
					}
				}
				if (timing != null) {
					Log.i("test", "task:" + timing);
					// The raw curtime text is handed to the callback unchanged, or null if the key
					// is absent.
					String curTime = parserMsg("curtime", timing);
					Log.i("test", "device system time:" + curTime);
					parserMsg("status_f", timing);
					// 延时任务
					List<SocketTask> taskList = new ArrayList<SocketTask>();
					// Only delay slot 1 is read.
					for (int index = 1; index <= 1; index++) {
						String status = parserMsg("on-off_delay" + index, timing);
						Log.i("test", "status :" + status);
						// The [^_] keeps the pattern from matching on-off_delay1; the ="..." that
						// parserMsg appends already rules out delay1s.
						String remainTimeStr = parserMsg("[^_]delay" + index, timing);
						Log.i("test", "remainTime :" + remainTimeStr);
						// delay1s holds the set delay as H:M, so "01:30" gives hour 1 and minute
						// 30.
						String timeStr = parserMsg("delay" + index + "s", timing);
						Log.i("test", "time :" + remainTimeStr);
						// An empty value, "00" or "00:00" means no delay is set, and no task is
						// added.
						if (status != null && timeStr != null && !"".equals(timeStr.trim())
								&& !"00".equals(timeStr.trim()) && !"00:00".equals(timeStr.trim())) {
							SocketTask socketTask = new SocketTask();
							socketTask.setTimeType(TimeType.DELAY);
							int start = timeStr.indexOf(":");
							// A value with no colon after the first character adds no delay task.
							if (start > 0) {
								String hourStr = timeStr.substring(0, start);
								String minuteStr = timeStr
										.substring(start + 1, timeStr.length());
								int hour = Integer.parseInt(hourStr);
								int minute = Integer.parseInt(minuteStr);
								socketTask.setHour(hour);
								socketTask.setMinute(minute);
								if (remainTimeStr != null) {
									try {
										// A remaining time that is not a number is logged and left
										// unset; the task is still added.
										socketTask.setRemainTime(Integer.parseInt(remainTimeStr));
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
								// Any status other than "0" or "1" leaves the task's on state
								// untouched.
								if ("0".equals(status)) {
									socketTask.setStatusOn(false);
								} else if ("1".equals(status)) {
									socketTask.setStatusOn(true);
								}
								taskList.add(socketTask);
							}
						}
					}
					// Reads the keys on-off01/timing01 through on-off10/timing10, the slots that
					// controlTimingSocket writes.
					for (int index = 1; index <= 10; index++) {
						String indexStr = "";
						if (index < 10) {
							indexStr = "0" + index;
						} else {
							indexStr = index + "";
						}
						String timeStr = "";
						String status = parserMsg("on-off" + indexStr, timing);
						timeStr = parserMsg("timing" + indexStr, timing);
						if (status != null && timeStr != null && !"".equals(timeStr.trim())
								&& !"00".equals(timeStr.trim()) && !"00:00".equals(timeStr.trim())) {
							SocketTask socketTask = new SocketTask();
							socketTask.setTimeType(TimeType.TIMGING);
							// A value with days looks like "07:05 Mon,Wed"; hour and minute come
							// from the part before the first space.
							int start1 = timeStr.indexOf(" ");
							String hourStr = "";
							String minuteStr = "";
							if (start1 > 0) {
								// 去掉星期部分，只取时分
								String hourMinuteStr = timeStr.substring(0, start1);
								int start2 = hourMinuteStr.indexOf(":");
								if (start2 > 0) {
									hourStr = hourMinuteStr.substring(0, start2);
									Log.i("test", "timing hour:" + hourStr);
									minuteStr = hourMinuteStr
											.substring(start2 + 1, hourMinuteStr.length());
									Log.i("test", "timing minute:" + minuteStr);
								}
							} else {
								int start2 = timeStr.indexOf(":");
								if (start2 > 0) {
									hourStr = timeStr.substring(0, start2);
									Log.i("test", "timing hour:" + hourStr);
									minuteStr = timeStr
											.substring(start2 + 1, timeStr.length());
									Log.i("test", "timing minute:" + minuteStr);
								}
							}

							// A day name counts only past index 0, which always holds when the
							// value begins with the time.
							if (timeStr.indexOf("Sun") > 0) {
								socketTask.setSun(true);
							}
							if (timeStr.indexOf("Mon") > 0) {
								socketTask.setMon(true);
							}
							if (timeStr.indexOf("Tue") > 0) {
								socketTask.setTues(true);
							}
							if (timeStr.indexOf("Wed") > 0) {
								socketTask.setWed(true);
							}
							if (timeStr.indexOf("Thu") > 0) {
								socketTask.setThur(true);
							}
							if (timeStr.indexOf("Fri") > 0) {
								socketTask.setFri(true);
							}
							if (timeStr.indexOf("Sat") > 0) {
								socketTask.setSat(true);
							}
							// An hour or minute that does not parse is logged and that field is
							// left unset; the task is still returned.
							try {
								socketTask.setHour(Integer.parseInt(hourStr));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							try {
								socketTask.setMinute(Integer.parseInt(minuteStr));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							if (status != null) {
								if ("0".equals(status)) {
									socketTask.setStatusOn(false);
								} else if ("1".equals(status)) {
									socketTask.setStatusOn(true);
								}
							}
							taskList.add(socketTask);
						}
					}
					// The callback runs on this worker thread; when no reply was received it is
					// not called.
					if (callback != null) {
						callback.onCallback(curTime, taskList);
					}
				}
			}

			// 从xml中提取数据
			private String parserMsg(String str, String timing) {
				// The key is used as a regex followed by ="..." with a lazy match, so the value
				// ends at the next quote and the first match is used. For on-off01="1", start
				// lands on the opening quote and the substring after it gives 1. No match returns
				// null, and an empty value returns "".
				Pattern pattern = Pattern.compile(str + "=\".*?\"");
				Matcher matcher = pattern.matcher(timing);
				String dataStr = null;
				while (matcher.find()) {
					String value = matcher.group();
					int start = value.indexOf("=\"") + 1;
					int end = value.lastIndexOf("\"");
					if (start >= 0 && end >= 0 && end > start) {
						dataStr = value.substring(start + 1, end);
						break;
					}
				}
				return dataStr;
			}

		};
		requestTaskThread.start();
	}

	// 取消学习
	public void cancelStudy(final String cancelDeviceID) {
		// Sends CANCEL_STUDY to the device set by work(); no reply is read here.
		mSendThread = new Thread() {
			@Override
			public void run() {
				final DeviceItem deviceItem = mDeviceItem;
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(deviceItem);
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.CANCEL_STUDY, "");
					}
				} else {
					createConnection(deviceItem);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.CANCEL_STUDY, "");
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	// 控制电机档位
	public void controlMotor(final String ip, final int grade) {
		// grade goes out as an int argument, while the other commands pass text; no reply is read.
		mSendThread = new Thread() {
			@Override
			public void run() {
				if (mSocket != null) {
					synchronized (LanConnection.this) {
						createConnection(ip);
						ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.CONTROL_MOTOR, grade);
						Log.i("device", "unlock");
					}
				} else {
					createConnection(ip);
					if (mSocket != null) {
						synchronized (LanConnection.this) {
							ServiceMessageManager.sendCommand(mOutputStream, LanConnectCmd.CONTROL_MOTOR, grade);
							Log.i("device", "unlock");
						}
					}
				}
			}
		};
		mSendThread.start();
	}

	/**
	 * Closes input, output, then the socket, catching each failure separately so one error does
	 * not skip the rest. The fields are never cleared, so once a socket has been opened mSocket
	 * stays non-null and later commands take the locked branch.
	 */
	private void close() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mOutputStream != null) {
			try {
				mOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 心跳，数据刷新
	private class HeartBeatRunnable implements Runnable {
		@Override
		public void run() {
			while (mIsWork) {
				// Joining keeps the heartbeat from polling while the latest command is in flight.
				if (mSendThread != null) {
					try {
						mSendThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mSendThread = null;
				}
				String recvMsg = null;
				if (mDeviceItem != null && mDeviceItem.getIp() != null) {
					Socket socket;
					try {
						// Uses its own socket rather than mSocket, so a poll never closes a
						// command's connection; it is closed after one reply.
						socket = new Socket(mDeviceItem.getIp(), Config.DEVICE_PORT);
						socket.setSoTimeout(5000);
						InputStream inputStream = socket.getInputStream();
						OutputStream outputStream = socket.getOutputStream();
						ServiceMessageManager.sendCommand(outputStream, LanConnectCmd.CONNECT_KEEP, "");
						recvMsg = ServiceMessageManager.recvMessage(inputStream);
						inputStream.close();
						outputStream.close();
						socket.close();
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Log.i("wyl", "@@@@@@@@@@recv data:" + recvMsg);
				// A null reply, from no device, a timeout or a failed connect, skips straight to
				// the sleep.
				if (recvMsg != null) {
					// 接收命令
					int start = recvMsg.indexOf("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
					if (start >= 0) {
						String recvContent = recvMsg.substring(start);
						ContentValues contentValues = ServiceMessageManager
								.parseServiceMessage(recvContent);
						if (contentValues != null) {
							// 读取学习到的键码
							if (contentValues.containsKey("code")) {
								String code = contentValues.getAsString("code");
								// 设置键码
								switch (mCurrentStudyKeyIndex) {
								case 1:
									mCurrentStudyKeyItem.setKeyCode1(code);
									break;
								case 2:
									mCurrentStudyKeyItem.setKeyCode2(code);
									break;
								case 3:
									mCurrentStudyKeyItem.setKeyCode3(code);
									break;
								case 4:
									mCurrentStudyKeyItem.setKeyCode4(code);
									break;
								case 5:
									mCurrentStudyKeyItem.setKeyCode5(code);
									break;
								case 6:
									mCurrentStudyKeyItem.setKeyCode6(code);
									break;
								}
								if (mStudyCallBack != null) {
									Log.i("net", "study ok");
									mStudyCallBack.onTaskStudy(false, false,
											mCurrentStudyKeyItem, mCurrentStudyKeyIndex);
								}
							}
							// cmd 8 ends the study; the callback gets isStudyOver true with the
							// same key and slot.
							if (contentValues.containsKey("cmd")) {
								String cmd = contentValues.getAsString("cmd");
								if (cmd != null && "8".equals(cmd)) {
									if (mStudyCallBack != null) {
										Log.i("net", "study ok");
										mStudyCallBack.onTaskStudy(false, true,
												mCurrentStudyKeyItem, mCurrentStudyKeyIndex);
									}
								}
							}
							// 读取温度
							if (contentValues.containsKey("temp")) {
								String temperatureStr = contentValues.getAsString("temp");
								if (mHandler != null && temperatureStr != null) {
									Message msg = new Message();
									Bundle bundle = new Bundle();
									try {
										float temperature = Float.valueOf(temperatureStr);
										bundle.putFloat("temp", temperature);
										msg.setData(bundle);
										mHandler.sendMessage(msg);
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
							}
							if (contentValues.containsKey("status_f")) {
								String socketStatus = contentValues.getAsString("status_f");
								Log.i("touch", "status_f :" + socketStatus);
								if (mHandler != null && socketStatus != null) {
									Message msg = new Message();
									Bundle bundle = new Bundle();
									try {
										// Only "1" means on; any other text gives false.
										bundle.putBoolean("status_f", "1".equals(socketStatus));
										msg.setData(bundle);
										mHandler.sendMessage(msg);
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
							} else {
								Log.i("touch", "status_s is null");
							}

							if (contentValues.containsKey("curtime")) {
								String time = contentValues.getAsString("curtime");
								Log.i("net", "current time:" + time);
								// curtime is read by fixed positions in yyyy-MM-dd HH:mm form
								// (year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16), the
								// same form sent back below.
								if (time != null && time.length() >= 16) {
									String yearStr = time.substring(0, 4);
									String monthStr = time.substring(5, 7);
									String dayStr = time.substring(8, 10);
									String hourStr = time.substring(11, 13);
									String minuteStr = time.substring(14, 16);
									int deviceYear = Integer.parseInt(yearStr);
									int deviceMonth = Integer.parseInt(monthStr);
									int deviceDay = Integer.parseInt(dayStr);
									int deviceHour = Integer.parseInt(hourStr);
									int deviceMinute = Integer.parseInt(minuteStr);
									Calendar calendar = Calendar.getInstance();
									int phoneYear = calendar.get(Calendar.YEAR);
									// Calendar months start at 0, so 1 is added to compare with
									// the device's month, which starts at 1.
									int phoneMonth = calendar.get(Calendar.MONTH) + 1;
									int phoneDay = calendar.get(Calendar.DAY_OF_MONTH);
									int phoneHour = calendar.get(Calendar.HOUR_OF_DAY);
									int phoneMinute = calendar.get(Calendar.MINUTE);
									// 设备时间与手机不一致时同步手机时间
									if (deviceYear != phoneYear
											|| deviceMonth != phoneMonth
											|| deviceDay != phoneDay
											|| deviceHour != phoneHour
											|| deviceMinute != phoneMinute) {
										// Any difference down to the minute triggers a resync;
										// seconds are never compared.
										if (mDeviceItem != null && mDeviceItem.getIp() != null) {
											Socket socket;
											try {
												// The clock is set over a separate socket, and no
												// reply is read.
												socket = new Socket(mDeviceItem.getIp(), Config.DEVICE_PORT);
												OutputStream setTimeDataOutputStream = socket
														.getOutputStream();
												String year = phoneYear + "";
												String month = "";
												if (phoneMonth >= 10) {
													month = phoneMonth + "";
												} else {
													month = "0" + phoneMonth;
												}
												String day = "";
												if (phoneDay >= 10) {
													day = phoneDay + "";
												} else {
													day = "0" + phoneDay;
												}
												String hour = "";
												if (phoneHour >= 10) {
													hour = phoneHour + "";
												} else {
													hour = "0" + phoneHour;
												}
												String minute = "";
												if (phoneMinute >= 10) {
													minute = phoneMinute + "";
												} else {
													minute = "0" + phoneMinute;
												}
												// Builds yyyy-MM-dd HH:mm with two-digit fields, so
												// month 3 and minute 5 become "03" and "05".
												String timeStr = year + "-" + month + "-" + day
														+ " " + hour + ":" + minute;
												ServiceMessageManager.sendCommand(
														setTimeDataOutputStream, LanConnectCmd.SET_SYSTEM_CLOCK, timeStr);
												setTimeDataOutputStream.close();
											} catch (UnknownHostException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					}
				}
				try {
					// The polling interval; a pending command join, the connect and the read add
					// to it, so cycles can be longer than 5 seconds.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 请求定时数据回调
	public interface SocketTaskCallback {
		/**
		 * deviceTime is the raw curtime text or null; taskList holds at most one DELAY task
		 * followed by up to ten TIMGING tasks.
		 */
		public void onCallback(String deviceTime, List<SocketTask> taskList);
	}

	// 学习回调
	public interface StudyTaskCallback {
		/**
		 * isCancle true comes from a cmd 9 reply with a null keyItem, and isStudyOver true from
		 * cmd 8; both false means a code was stored into keyItem at index.
		 */
		public void onTaskStudy(boolean isCancle, boolean isStudyOver, KeyItem keyItem, int index);
	}
	
	// 发送指令回调
	public interface SendMessageCallback{
		/**
		 * This class calls it only with false, when the reply to a remote code carries cmd 9.
		 */
		public void onMessageSend(boolean isUP);
	}
}
