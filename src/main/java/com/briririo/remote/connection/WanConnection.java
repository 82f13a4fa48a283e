/*
 * Keeps one shared TCP link to a relay server and exchanges AES-encrypted frames with remote
 * devices over it. To send, each public request method starts a short thread that stores its reply
 * callback in a field and then calls writeMessage. writeMessage builds the plain packet (2-byte
 * length, 2-byte command, two zero bytes, payload, 2-byte CRC), encrypts it and wraps it between
 * the prefix and end markers. To receive, a background thread waits on a Selector; readMessage
 * cuts frames between the markers, cutDeviceMessage decrypts them and checks length and CRC, and
 * parseMessage hands the result by command to the stored callbacks, the handler or the device
 * list. A timer sends a tick every 30 seconds and reconnects when ticks go unanswered. Each
 * callback is a single field, so a newer request replaces the callback of an older one still
 * waiting, and setDeviceID must come before any method that puts mDeviceId into its payload.
 */
package com.briririo.remote.connection;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceLockStatus;
import com.briririo.remote.been.DeviceNetStatus;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.been.SocketTask;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.constant.Config;
import com.briririo.remote.constant.DeviceCommand;
import com.briririo.remote.constant.PhoneCommand;
import com.briririo.remote.constant.ServerCommand;
import com.briririo.remote.tool.AES;
import com.briririo.remote.tool.ConverTools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 广域网下与设备连接,采用TCP协议连接
 * 
 * 包格式：长度(2)+消息ID(2)+2字节(置0)+内容+CRC(2)
 *
 */
public class WanConnection {
	private static final String TAG = "WanConnection";
	/**
	 * Created when the class loads, so the first use of the class opens the selector, starts the
	 * reader thread and schedules the tick timer.
	 */
	private static WanConnection INSTANCE = new WanConnection();
	/**
	 * Host and port used by createConnection on every connect and reconnect.
	 */
	private String mServerIp = "server.example";
	private int mServerPort = Config.SERVER_PORT;
	/**
	 * Replaced by each createConnection; writeMessage treats null or unconnected as the cue to
	 * reconnect.
	 */
	private SocketChannel mSocketChannel;
	private Selector mSelector;
	private Thread mThread;
	/**
	 * True from the first unconsumed prefix marker of a read until cutDeviceMessage consumes that
	 * frame or readMessage carries the tail over; while true, later prefixes do not move the frame
	 * start.
	 */
	boolean mIsFindMessageHead = false;
	private Timer mTimer;
	/**
	 * Bytes from an unmatched prefix onward, left over from the last read and put in front of the
	 * next one.
	 */
	private byte[] mLeaveMessage;
	private String mDeviceId;

	private LanConnection.StudyTaskCallback mStudyCallback;
	/**
	 * Key being taught; IR_CODE_REPORT writes the reported code into slot mKeyIndex (1 to 6) of
	 * this item.
	 */
	private KeyItem mCurrentKeyItem;
	private Handler mHandler;
	private int mKeyIndex;

	/**
	 * One pending reply callback shared by all requests; the failure and busy replies clear it
	 * after calling it, so only one caller hears each reply.
	 */
	private WriteMessageCallback mWriteMessageCallback;
	private DeviceMonitor.DeviceListener mDeviceListener;
	/**
	 * The caller's own list; the online-list reply changes its items in place.
	 */
	private List<DeviceItem> mDeviceList;
	private DeviceLockCallback mDeviceLockCallback;

	private LanConnection.SocketTaskCallback mSocketTaskCallback;
	private SocketStatusCallback mSocketStatusCallback;
	/**
	 * Ticks sent since the last RESPONSE_TICK, shared between the timer thread and the reader
	 * thread under the instance monitor.
	 */
	private int mTickNotReplyTime = 0;
	private APKVersionCallback mApkVersionCallback;
	private DeviceFirmwareVersionCallback mDeviceFirmwareVersionCallback;

	/******
	 * the tick timer periodically sends a tick message; after every third
	 * tick the server has not answered, the connection is recreated
	 */
	private TimerTask mTimerTask = new TimerTask() {
		// Worked timing: the run at 0 s sees a count of 0 and sends, making it 1. At 30 s and 60 s
		// the count becomes 2, then 3. At 90 s the count is 3, so the connection is rebuilt. The
		// next rebuild comes at a count of 6, i.e. 180 s, unless a tick reply resets the count to
		// 0.
		public void run() {
			synchronized (WanConnection.this) {
				if (mTickNotReplyTime > 0 && mTickNotReplyTime % 3 == 0) {
					createConnection();
				}
				mTickNotReplyTime++;
				
				// When setDeviceID has been called, the tick carries the id bytes; otherwise it is
				// the bare 8-byte packet.
				if(mDeviceId !=null){
					writeMessage(PhoneCommand.TICK,mDeviceId.getBytes());
				} else {
					writeMessage(PhoneCommand.TICK, null);
				}
			}
		}
	}; 
	
	
	private WanConnection() {
		debug("create wan connection");
		try {
			mSelector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mThread = new Thread(new SocketRunnable());
		mTimer = new Timer();
		mThread.start();
		// Delay 0 makes the first tick run at once; on a missing channel that tick's writeMessage
		// calls createConnection and returns false.
		mTimer.schedule(this.mTimerTask, 0, 30000L);
	}

	/**
	 * Loops forever: it waits for readable channels, reads each one, then pauses 500 ms. An
	 * IOException is printed and the loop goes on.
	 */
	private class SocketRunnable implements Runnable {
		@Override
		public void run() {
			// The timer's first tick may have connected already; a second connection here would
			// drop the first one with the replies still due on it.
			synchronized (WanConnection.this) {
				if (mSocketChannel == null) {
					createConnection();
				}
			}
			while (true) {
				try {
					// Blocks until a registered channel has data or wakeup is called;
					// createConnection calls wakeup when it closes or opens a channel.
					mSelector.select();
					synchronized (this) {
						for (SelectionKey sk : mSelector.selectedKeys()) {
							if (sk.isReadable()) {
								readMessage(sk);
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					// The pause limits the loop to about two rounds per second even when select
					// returns at once.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes any old channel, resolves the host and connects in blocking mode. It then switches
	 * the channel to non-blocking, registers it for reads and sends LOGIN. Holding the monitor
	 * keeps the timer and writers from using a half-built channel.
	 */
	private synchronized void createConnection() {
		try {
			// Connect to named server
			if (mSocketChannel != null) {
				mSocketChannel.close();
				// Wakes a select still blocked on the closed channel, so the reader thread does
				// not wait on a dead key.
				mSelector.wakeup();
				mSelector.selectedKeys().remove(mSocketChannel);
			}
			InetAddress inetAddress = InetAddress.getByName(mServerIp);
			// This open call connects before returning, so the thread holding the monitor waits
			// here for the connect to finish or fail.
			mSocketChannel = SocketChannel.open(new InetSocketAddress(
					inetAddress, mServerPort));
			// Lets the reader thread leave select, so the register call below is not held up by
			// it.
			mSelector.wakeup();
			// A channel must be non-blocking before it is registered with a Selector, or register
			// throws IllegalBlockingModeException.
			mSocketChannel.configureBlocking(false);
			mSocketChannel.register(mSelector, SelectionKey.OP_READ);
			// The monitor is re-entrant, so writeMessage runs here without deadlock and finds the
			// new channel connected.
			writeMessage(PhoneCommand.LOGIN, null);
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
	}

	/**
	 * Reads at most 1024 bytes, puts any carried-over bytes in front and scans for prefix and end
	 * markers. Each well-formed body goes to cutDeviceMessage, and the tail after an unmatched
	 * prefix is kept for the next read.
	 */
	private void readMessage(SelectionKey sk) {
		SocketChannel sc = (SocketChannel) sk.channel();
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		if(!sc.isOpen()){
			return;
		}
		synchronized (this) {
			buffer.clear();
			int nBytes = 0;
			try {
				// On an IOException the channel is closed and nBytes stays 0, so nothing is parsed
				// in this round.
				nBytes = sc.read(buffer);
			} catch (IOException e) {
				e.printStackTrace();
				try {
					sc.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			buffer.flip();
			if (nBytes > 0) {
				debug("---------------------------------------------------");
				debug("recv from server,length:" + nBytes);
				byte[] message = new byte[buffer.limit()];
				buffer.get(message);
				
				// A frame split across reads is rebuilt here: the saved tail, which starts at its
				// prefix, comes first, so the scan below finds that prefix again at position 0.
				if (mLeaveMessage != null) {
					byte[] joinedMessage = new byte[message.length + mLeaveMessage.length];
					System.arraycopy(mLeaveMessage, 0, joinedMessage, 0,
							mLeaveMessage.length);
					System.arraycopy(message, 0, joinedMessage, mLeaveMessage.length,
							message.length);
					message = joinedMessage;
					mLeaveMessage = null;
				}	
				// Index of the prefix that opens the current frame; -1 means none seen in this
				// read.
				int start = -1;
				// Checks each pair of bytes i and i+1, so the last byte is only looked at as the
				// second of a pair.
				for (int i = 0; message != null && i < message.length - 1; i++) {
					if (Config.PROTOCOL_PREFIX[0] == message[i]
							&& Config.PROTOCOL_PREFIX[1] == message[i + 1]) {
						debug("find start:" + i + ",mIsFindMessageHead = "
								+ mIsFindMessageHead);
						if (mIsFindMessageHead == false) {
							start = i;
							mIsFindMessageHead = true;
						}
					} else if (Config.PROTOCOL_END[0] == message[i]
							&& Config.PROTOCOL_END[1] == message[i + 1]) {
						int end = i;
						debug("find end:" + end + ",start:" + start);
						// The body between the markers must be whole AES blocks, so end - start
						// must be 16k + 2. Example: prefix at 0 and end at 34 gives 34 % 16 = 2
						// and a 32-byte body from index 2 to 33. An end pair that fails this, such
						// as two matching bytes inside the ciphertext, is passed over and the scan
						// goes on.
						if (end > start
								&& start >= 0
								&& (end - start) % 16 == 2) {
							byte[] data = new byte[end - start
									- 2];
							for (int j = 0; j < data.length; j++) {
								data[j] = message[start
										+ 2 + j];
							}
							// cut message and process message
							debug("cut message");
							cutDeviceMessage(data);
						}
					}
				}

				// A prefix with no valid end after it means the frame is still incomplete;
				// everything from that prefix onward is kept for the next read.
				if (start >= 0 && mIsFindMessageHead == true) {
					debug("chou feng le");
					// 粘包
					mLeaveMessage = ConverTools.subByteArray(message, start,
							message.length - start);
					// Reset because the carried bytes are scanned again from the start of the next
					// read, where the same prefix sets the flag anew.
					mIsFindMessageHead = false;
				} 
			} else if (nBytes < 0) {
				try {
					sc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decrypts a frame body and then checks it. The length field must lie between 8 and the
	 * decrypted size, and the CRC over the bytes before the last two of that length must match
	 * those two bytes. Only then is the payload from byte 6 passed on. Any failed check drops the
	 * frame without notice.
	 */
	private void cutDeviceMessage(byte[] message) {
		debug("cutDeviceMessage:" + message.length);
		if (message != null && message.length > 0) {
			byte[] decryMsg = AES.Decrypt(message);
			// Clearing the flag here, whether or not the frame decrypted, lets the scan in
			// readMessage take the next prefix as a new head.
			mIsFindMessageHead = false;
			// Eight bytes is the smallest packet: a 6-byte header plus a 2-byte CRC with an empty
			// payload.
			if (decryMsg == null || decryMsg.length < 8) {
				return;
			}

			// The length counts the whole plain packet including header and CRC; decrypted bytes
			// past that length are ignored.
			int msgLength = ConverTools.byte2PositiveInt(ConverTools
					.subByteArray(decryMsg, 0, 2));
			if (msgLength < 8 || msgLength > decryMsg.length) {
				return;
			}
			int cmd = ConverTools.byte2PositiveInt(ConverTools.subByteArray(
					decryMsg, 2, 2));
			// Example: a 4-byte payload gives msgLength 12. The CRC is computed over bytes 0 to 9
			// and read from bytes 10 and 11, and the payload is bytes 6 to 9 (12 - 8 = 4 bytes).
			int crcCode = ConverTools.calCRC(ConverTools.subByteArray(decryMsg,
					0, msgLength - 2));
			int receiveCrc = ConverTools.byte2PositiveInt(ConverTools
					.subByteArray(decryMsg, msgLength - 2,
							2));
			if (crcCode == receiveCrc) {
				byte[] data = ConverTools.subByteArray(decryMsg,
						6,
						msgLength - 8);
				parseMessage(cmd, data);
			}
		}
	}

	/**
	 * Runs on the reader thread. It switches on the command, turns the payload into text, pulls
	 * the fields out of the bracketed ASCII and passes them to the matching stored callback, the
	 * handler or the device list.
	 */
	public void parseMessage(int cmd, byte[] value) {
		debug("cmd:" + cmd);
		switch (cmd) {
		case ServerCommand.RESPONSE_SOFTWARE_VERSION://app version message 
			String apkInfo = new String(value);
			Pattern pt = Pattern.compile("\\[.*,.*\\]");
            Matcher matcher = pt.matcher(apkInfo);
            while (matcher.find()) {
                String info = matcher.group();
                int index = info.indexOf(",");
                // Needs a comma after the opening bracket; without one nothing is reported.
                if(index > 0 && index < info.length()){
                	String version = info.substring(1, index);
                	String url = info.substring(index + 1, info.length() - 1);
                	if(version != null && url != null){
                		if(mApkVersionCallback != null){
                			mApkVersionCallback.onAPKVersionRespond(version, url);
                		}
                	}
                }
            }
			break;
		case ServerCommand.RESPONSE_TICK:
			Log.i("conn", "@@@@@@@@@@@@@@@@@@@@@tick");
			// Same monitor as the tick timer, so the count cannot be reset in the middle of the
			// timer's check-and-increment.
			synchronized (this) {
				mTickNotReplyTime = 0;
			}
			if(value != null){
				// Example: "[X,23.5]" sends the handler temp 23.5 with status_f false, and "[X,1]"
				// sends temp 1.0 with status_f true.
				String msg = new String(value); //[DeviceID, value]
				debug("tick msg:" + msg);
				pt = Pattern.compile("\\[.*,.*\\]");
	            matcher = pt.matcher(msg);
	            if(matcher.find()){
					String devMsg = matcher.group();
					int index = devMsg.indexOf(",");
					if(index > 0){
						String devId = devMsg.substring(1, index);
						String outTemp = devMsg.substring(index + 1, devMsg.length() - 1);
						if(mHandler != null && outTemp != null){
    		                Message msgHandler = new Message();
    	                    Bundle bundle = new Bundle();
    	                    try{
    		                    // A non-numeric value throws here, before sendMessage, so the
    		                    // handler gets nothing for that tick.
    		                    bundle.putFloat("temp", Float.valueOf(outTemp));
    		                    bundle.putBoolean("status_f", "1".equals(outTemp));
    		                    msgHandler.setData(bundle);
    		                    mHandler.sendMessage(msgHandler);
    	                    }catch(NumberFormatException e){
    	                    	e.printStackTrace();
    	                    }
						}	
					}
	            }else{
	            	pt = Pattern.compile("\\[.*,.*,.*\\]");
	                matcher = pt.matcher(msg);
	            }
			}
			
			break;
		case ServerCommand.RECEIVE_MESSAGE_SUCCEED:
			Log.i("conn", "send ok");
			break;
		case ServerCommand.SEND_MESSAGE_FAILED:
			debug("write messsage failed");
			// Reported as (true, false, false): the write went out but the server could not pass
			// it on. Clearing the field stops a later reply from reaching this caller.
			if (mWriteMessageCallback != null) {
				mWriteMessageCallback.onMessageWrite(true, false, false);
				mWriteMessageCallback = null;
			}
			break;
		case ServerCommand.RESPONSE_DEVICE_ONLINE_LIST:
			String onlineInfo = new String(value);
			debug("server on line:" + onlineInfo);
			Log.i("conn", "RESPONSE_DEVICE_ONLINE_LIST");
			// Fixed-width entries, each 20 characters. Example "[AAAAAAAAAAAA,1,0,1]": id at
			// indices 1 to 12, online flag at 14, LAN flag at 16, lock flag at 18.
			pt = Pattern.compile("\\[.{12},.{1},.{1},.{1}\\]");
			matcher = pt.matcher(onlineInfo);
			while (matcher.find()) {
				String devInfo = matcher.group();
				if (devInfo.length() == 20) {
					String id = devInfo.substring(1, 13);
					String onlineStatus = devInfo.substring(14, 15);
					debug("net status:" + onlineStatus);
					String lanStatus = devInfo.substring(16, 17);
					String lockStatus = devInfo.substring(18, 19);
					//设置在线状态
					if (mDeviceList != null) {
						for (int i = 0; i < mDeviceList.size(); i++) {
							DeviceItem device = mDeviceList.get(i);
							// Only devices whose status is WAN_CONNECTED or OFFLINE are updated;
							// any other net status is left as it is.
							if (id.equals(device.getDeviceID())
									&& (DeviceNetStatus.WAN_CONNECTED.equals(device.getNetStatus())
											|| DeviceNetStatus.OFFLINE.equals(device.getNetStatus()))) {
									//更新设备状态
								synchronized (mDeviceList) {
									Log.i("conn", "net type:" + onlineStatus);
									if ("1".equals(onlineStatus)) {
										device.setNetStatus(DeviceNetStatus.WAN_CONNECTED);
									} else if ("0".equals(onlineStatus)) {
										device.setNetStatus(DeviceNetStatus.OFFLINE);
									}
									//广域网环境下存在设备锁状态
									if ("1".equals(lockStatus)) {
										device.setLockStatus(DeviceLockStatus.LOCK);
									} else if ("0".equals(lockStatus)) {
										device.setLockStatus(DeviceLockStatus.UNLOCK);
									}
								}

							}
						}
					}
				}
				//通知UI更新
				if (mDeviceListener != null) {
					mDeviceListener.deviceStatusChange(mDeviceList);
				}
			}

			break;
		case DeviceCommand.DEVICE_BUSY:
			if (mWriteMessageCallback != null) {
				// A busy device is reported as (true, true, true) and the callback is then
				// cleared.
				mWriteMessageCallback.onMessageWrite(true, true, true);
				mWriteMessageCallback = null;
			}
			break;
			//回应设备时间信息
		case DeviceCommand.RESPONSE_SYSTEM_TIME:
			if (value != null) {
				String timeInfo = new String(value);
				pt = Pattern.compile(".{4}-.{2}-.{2} .{2}:.{2}");
				matcher = pt.matcher(timeInfo);
				while (matcher.find()) {
					String time = matcher.group();
					String year = time.substring(0, 4);
					String month = time.substring(5, 7);
					String day = time.substring(8, 10);
					String hour = time.substring(11, 13);
					String minute = time.substring(14, 16);
				}
			}
			break;
			//回应设备锁状态
		case DeviceCommand.RESPONSE_LOCK_STATUS:
			if (value != null) {
				String info = new String(value);
				// Only the payloads "1" and "0" are handled; any other text leaves the callback in
				// place for a later reply.
				if ("1".equals(info)) {
					if (mDeviceLockCallback != null) {
						mDeviceLockCallback.onDeviceLockChange(true);
						mDeviceLockCallback = null;
					}
				} else if ("0".equals(info)) {
					if (mDeviceLockCallback != null) {
						mDeviceLockCallback.onDeviceLockChange(false);
						mDeviceLockCallback = null;
					}
				}
			}
			break;
			//回应设备固件版本信息
		case DeviceCommand.REPORT_FIRMWARE_VERSION: 
			if (value != null) {
				String deviceInfo = new String(value);
				pt = Pattern.compile("\\[.{1},.*,.*\\]");
				matcher = pt.matcher(deviceInfo);
				while (matcher.find()) {
					String info = matcher.group();
					int index1 = info.indexOf(",");
					int index2 = info.lastIndexOf(",");
					String version = info.substring(1, index1);
					String url = info.substring(index1 + 1, index2);
					String name = info.substring(index2 + 1, info.length() - 1);
				}
			}
			break;
		case DeviceCommand.STUDY_TIMEOUT:
			// The study callback is not cleared, so a later IR_CODE_REPORT still reaches it.
			if (mStudyCallback != null) {
				mStudyCallback.onTaskStudy(false, true, null, 0);
			}
			break;
			//提交红外学习码
		case DeviceCommand.IR_CODE_REPORT:
			String irCode = new String(value);
			// Slots 1 to 6 take the code; any other index stores nothing, but the callback below
			// still gets the unchanged item.
			switch (mKeyIndex) {
			case 1:
				if (mCurrentKeyItem != null) {
					mCurrentKeyItem.setKeyCode1(irCode);
				}
				break;
			case 2:
				if (mCurrentKeyItem != null) {
					mCurrentKeyItem.setKeyCode2(irCode);
				}
				break;
			case 3:
				if (mCurrentKeyItem != null) {
					mCurrentKeyItem.setKeyCode3(irCode);
				}
				break;
			case 4:
				if (mCurrentKeyItem != null) {
					mCurrentKeyItem.setKeyCode4(irCode);
				}
				break;
			case 5:
				if (mCurrentKeyItem != null) {
					mCurrentKeyItem.setKeyCode5(irCode);
				}
				break;
			case 6:
				if (mCurrentKeyItem != null) {
					mCurrentKeyItem.setKeyCode6(irCode);
				}
				break;
			}
			if (mStudyCallback != null) {
				mStudyCallback.onTaskStudy(false, false, mCurrentKeyItem, mKeyIndex);
			}
			break;
			//回应插座开关状态
		case DeviceCommand.RESPONSE_SOCKET_STATUS: 
			if (value != null) {
				String statusInfo = new String(value);
				debug("socket status msg is:" + statusInfo);
				// Expects "[<12-char id>,<flag>]"; the reply is passed on only when the id equals
				// mDeviceId, and flag "1" means on.
				pt = Pattern.compile("\\[.{12},.{1}\\]");
				matcher = pt.matcher(statusInfo);
				if (matcher.find()) {
					String message = matcher.group();
					int index = message.indexOf(",");
					String devId = message.substring(1, index);
					String status = message.substring(index + 1, message.length() - 1);
					if (mDeviceId != null && mDeviceId.equals(devId)) {
						if (mSocketStatusCallback != null) {
							mSocketStatusCallback.onSocketStatusChange("1".equals(status));
						}
					}
				}
			}
			break;
			//回应设备获取插座定时信息
		case DeviceCommand.RESPONSE_TIMING_DELAY_TASK:
			if (value != null) {
				String msg = new String(value);
				// Each entry is a 12-word-character id, an on flag, a type flag and the rest up to
				// the first ']'. Example "[AAAAAAAAAAAA,1,0,08:30 Mon Fri]": on at index 14 is
				// true, type 0 at 16 is timing, and the text from 18 is "08:30 Mon Fri", giving
				// hour 8 and minute 30 with Mon and Fri set.
				pt = Pattern.compile("\\[[\\w]{12},.{1},.{1},.*?\\]");
				matcher = pt.matcher(msg);
				List<SocketTask> taskList = new ArrayList<SocketTask>();
				while (matcher.find()) {
					String taskEntry  = matcher.group();
					debug("task msg :" + taskEntry);
					SocketTask task = new SocketTask();
					String onFlag = taskEntry.substring(14, 15);
					if ("0".equals(onFlag)) {
						task.setStatusOn(false);
					} else if ("1".equals(onFlag)) {
						task.setStatusOn(true);
					}
					String typeFlag = taskEntry.substring(16, 17);
					if ("0".equals(typeFlag)) {
						task.setTimeType(TimeType.TIMGING);
					} else if ("1".equals(typeFlag)) {
						task.setTimeType(TimeType.DELAY);
						// For a delay entry like "[AAAAAAAAAAAA,0,1,00:30,45]" the remaining time
						// is the text after the last comma, 45; the time field below still gives
						// hour 0 and minute 30.
						int index = taskEntry.lastIndexOf(",");
						if (index > 0) {
							String text = taskEntry.substring(index + 1, taskEntry.length() - 1);
							debug("Remain Time :" + text);
							try {
								task.setRemainTime(Integer.parseInt(text));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
					if (taskEntry.length() > 19) {
						String strData = taskEntry.substring(18, taskEntry.length() - 1);
						int index = strData.indexOf(":");
						if (index > 0) {
							String hour = strData.substring(0, index).trim();
							String minute = strData.substring(index + 1, index + 3).trim();
							try {
								task.setHour(Integer.parseInt(hour));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
							try {
								task.setMinute(Integer.parseInt(minute));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					}
					if (taskEntry.indexOf("Sun") > 0) {
						task.setSun(true);
					}
					if (taskEntry.indexOf("Mon") > 0) {
						task.setMon(true);
					}
					if (taskEntry.indexOf("Tue") > 0) {
						task.setTues(true);
					}
					if (taskEntry.indexOf("Wed") > 0) {
						task.setWed(true);
					}
					if (taskEntry.indexOf("Thu") > 0) {
						task.setThur(true);
					}
					if (taskEntry.indexOf("Fri") > 0) {
						task.setFri(true);
					}
					if (taskEntry.indexOf("Sat") > 0) {
						task.setSat(true);
					}
					// Delay tasks with hour and minute both 0 are dropped; timing tasks are always
					// kept.
					if (TimeType.DELAY.equals(task.getTimeType())) {
						if (task.getHour() != 0 || task.getMinute() != 0) {
							taskList.add(task);
						}
					} else {
						taskList.add(task);
					}
				}
				// Called with the whole list, which may be empty, and null as the first argument;
				// the callback stays stored.
				if (mSocketTaskCallback != null) {
					mSocketTaskCallback.onCallback(null, taskList);
				}
			}
			break;
		default:
			break;
		}
	}
	
	



	/**
	 * 向服务器发送一条加密消息
	 */
	public boolean writeMessage(int cmd, byte[] value) {
		// Returns true only when the framed bytes were handed to the channel. When not connected
		// it starts a reconnect and returns false without sending, so the caller reports failure
		// and must send again. The plain packet is payload length + 8 bytes, with bytes 4 and 5
		// left zero.
		synchronized(this){
			if (mSocketChannel == null || !mSocketChannel.isConnected()) {
				createConnection();
				return false;
			}
			ByteBuffer buffer;
			if (value == null) {
				byte[] msg = new byte[8];
				// Length and command each take bytes 2 and 3 of positiveInt2Byte's result.
				byte[] int_bytes = ConverTools.positiveInt2Byte(msg.length);
				// length
				msg[0] = int_bytes[2];
				msg[1] = int_bytes[3];
				int_bytes = ConverTools.positiveInt2Byte(cmd);
				// cmd
				msg[2] = int_bytes[2];
				msg[3] = int_bytes[3];
				// CRC over bytes 0 to 5 of the 8-byte packet, written into bytes 6 and 7.
				int_bytes = ConverTools.positiveInt2Byte(
						ConverTools.calCRC(
								ConverTools.subByteArray(msg, 0,
								msg.length
										- 2)));
				msg[6] = int_bytes[2];
				msg[7] = int_bytes[3];
				for(int i=0;i<msg.length;i++){
					Log.i("test", "msg["+i+"]="+Integer.toHexString(msg[i]));
				}
				msg = AES.Encrypt(msg);
				// Frame = prefix + ciphertext + end marker, 4 bytes longer than the ciphertext;
				// readMessage relies on this when it slices between the markers.
				byte[] postParam = new byte[msg.length
						+ 4];
				// start flag
				postParam[0] = Config.PROTOCOL_PREFIX[0];
				postParam[1] = Config.PROTOCOL_PREFIX[1];
				System.arraycopy(msg, 0, postParam,
						2, msg.length);
				// end flag
				postParam[postParam.length - 2] = Config.PROTOCOL_END[0];
				postParam[postParam.length - 1] = Config.PROTOCOL_END[1];
				buffer = ByteBuffer.allocate(postParam.length);
				buffer.put(postParam);
			} else {
				// Example: a 4-byte payload gives a 12-byte packet with length 12, the payload at
				// 6 to 9 and the CRC of bytes 0 to 9 at 10 and 11.
				byte[] msg = new byte[value.length + 8];
				byte[] int_bytes = ConverTools
						.positiveInt2Byte(msg.length);
				// length
				msg[0] = int_bytes[2];
				msg[1] = int_bytes[3];
				int_bytes = ConverTools.positiveInt2Byte(cmd);
				// cmd
				msg[2] = int_bytes[2];
				msg[3] = int_bytes[3];
				// value
				System.arraycopy(value, 0, msg, 6, value.length);
				int_bytes = ConverTools
						.positiveInt2Byte(ConverTools.calCRC(
								ConverTools.subByteArray(msg, 0,
								msg.length-2)));
				msg[value.length + 6] = int_bytes[2];
				msg[value.length + 7] = int_bytes[3];
				// AES加密算法加密
				msg = AES.Encrypt(msg);
				byte[] postParam = new byte[msg.length
						+ 4];
				// start flag
				postParam[0] = Config.PROTOCOL_PREFIX[0];
				postParam[1] = Config.PROTOCOL_PREFIX[1];
				System.arraycopy(msg, 0, postParam,
						2, msg.length);
				// end flag
				postParam[postParam.length - 2] = Config.PROTOCOL_END[0];
				postParam[postParam.length - 1] = Config.PROTOCOL_END[1];
				buffer = ByteBuffer.allocate(postParam.length);
				buffer.put(postParam);
			}
			// Flips from filling to draining so that write sends the bytes just put in.
			buffer.flip();
			synchronized (this) {
				try {
					mSocketChannel.write(buffer);
					Log.i("conn", "write message:" + cmd);
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}
		
	}

	/**
	 * Stores the list at once, so online-list replies update these items. A worker then builds a
	 * payload such as "[id1][id2]" (null items are skipped), stores the listener and sends.
	 */
	public void requestDeviceStatus(final List<DeviceItem> deviceList, final DeviceMonitor.DeviceListener listener) {
		if (deviceList != null) {
			mDeviceList = deviceList;
			Thread thread = new Thread(){
				public void run(){
					String message = "";
					for (DeviceItem device : deviceList) {
						if (device != null) {
							message += "[" + device.getDeviceID() + "]";
						}
					}
					mDeviceListener = listener;
					writeMessage(PhoneCommand.REQUEST_ONLINE_DEVICE, message.getBytes());
				}
			};
			thread.start();
		}
	}

	/**
	 * Sends nothing when callback is null; otherwise the reply is handled under
	 * RESPONSE_LOCK_STATUS and reaches this callback once.
	 */
	public void requestDeviceStatus(final String deviceId, final DeviceLockCallback callback) {
		if(callback != null){
			mDeviceLockCallback = callback;
			Thread thread = new Thread(){
				public void run(){
					writeMessage(PhoneCommand.REQUEST_DEVICE_LOCK_STATUS, deviceId.getBytes());
				}
			};
			thread.start();
		}
	}

	public void unLockDevice(final String deviceID, final WriteMessageCallback callback) {
		Thread thread = new Thread(){
			public void run(){
				// The callback is kept before writing, so a quick reply from the server still reaches
				// it. On failure it is also called at once with all flags false.
				if (callback != null) {
					mWriteMessageCallback = callback;
				}
				if (!writeMessage(PhoneCommand.UNLOCK_DEVICE, deviceID.getBytes())) {
					if (callback != null) {
						callback.onMessageWrite(false, false, false);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * Same flow as unLockDevice with the lock command: the callback is kept before writing and
	 * called with all flags false if the write fails.
	 */
	public void lockDevice(final String deviceID, final WriteMessageCallback callback) {
		Thread thread = new Thread(){
			public void run(){
				if (callback != null) {
					mWriteMessageCallback = callback;
				}
				if (!writeMessage(PhoneCommand.LOCK_DEVICE, deviceID.getBytes())) {
					if (callback != null) {
						callback.onMessageWrite(false, false, false);
					}
				}
			}
		};
		thread.start();
	}

	/**
	 * The key is stored on the caller's thread, while the callback and slot index are stored on
	 * the worker thread just before the write, so the reply handler finds them.
	 */
	public void addIrStudyTask(final KeyItem key, final int index, final LanConnection.StudyTaskCallback callback, final WriteMessageCallback writeCallback) {
		mCurrentKeyItem = key;
		Thread thread = new Thread(){
			public void run(){
				mStudyCallback = callback;
				mKeyIndex = index;
				// mDeviceId must be set through setDeviceID before this call, because its bytes
				// are the payload.
				// The write callback is kept only when the study callback is non-null.
				if (callback != null) {
					mWriteMessageCallback = writeCallback;
				}
				if (!writeMessage(PhoneCommand.SEND_IR_STUDY_TASK, mDeviceId.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}
			};
		};
		thread.start();
	}
	
	/**
	 * 增加RF码学习任务
	 */
	public void addRfStudyTask(final KeyItem key, final int index, final LanConnection.StudyTaskCallback callback, final WriteMessageCallback writeCallback) {
		mCurrentKeyItem = key;
		Thread thread = new Thread(){
			public void run(){
				mStudyCallback = callback;
				mKeyIndex = index;
				Log.d("ExportDialog", "add rf study task");
				if (callback != null) {
					mWriteMessageCallback = writeCallback;
				}
				if (!writeMessage(PhoneCommand.SEND_RF_STUDY_TASK, mDeviceId.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}
			};
		};
		thread.start();
	}

	/**
	 * Only REALTIME sends anything, with a payload like "[<deviceId>,<keyCode>]"; for the other
	 * types the callback is stored but not called.
	 */
	public void sendIRCode(final String keyCode, final TimeType type, final String timeStr, final WriteMessageCallback writeCallback) {
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				if (TimeType.REALTIME.equals(type)) {
					String message = "[" + mDeviceId + "," + keyCode + "]";
					if (!writeMessage(PhoneCommand.SEND_IR_CODE, message.getBytes())) {
						if (writeCallback != null) {
							writeCallback.onMessageWrite(false, false, false);
						}
					}
				} else if (TimeType.DELAY.equals(type)) {
					// 延时方式在此不发送
				} else if (TimeType.TIMGING.equals(type)) {
					// 定时方式在此不发送
				}
			};
		};
		thread.start();
	}

	/**
	 * 通知设备取消学习红外码
	 */
	public void cancelStudy() {
		Thread thread = new Thread(){
			public void run(){
				writeMessage(PhoneCommand.STUDY_CANCEL, mDeviceId.getBytes());
			};
		};
		thread.start();

	}

	/**
	 * Stores the callback, then sends the device id with command 4115.
	 */
	public void queryDeviceFirmware(final DeviceFirmwareVersionCallback callback) {
		mDeviceFirmwareVersionCallback = callback;
		Thread thread = new Thread(){
			public void run(){
				writeMessage(4115, mDeviceId.getBytes());
			};
		};
		thread.start();
	}

	/**服务器查询APK版本信息*/
	public void checkAPKVersion(final String version, final APKVersionCallback callbak) {
		mApkVersionCallback = callbak;		
		Thread thread = new Thread(){
			public void run(){
				writeMessage(PhoneCommand.APK_VERSION_REPORT, version.getBytes());
			};
		};
		thread.start();
	}

	/***向设备发送版本升级通知*/
	public void deviceUpdate() {
		Thread thread = new Thread(){
			public void run(){
				writeMessage(4114, mDeviceId.getBytes());
			};
		};
		thread.start();		
	}

	/**
	 * 发送设备插座实时控制命令
	 */
	public void realTimeControSocket(final int status, final WriteMessageCallback writeCallback) {
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				String message = "[" + mDeviceId + "," + status + "]";
				if (!writeMessage(PhoneCommand.REAL_TIME_CONTROL_SOKCET, message.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}
			};
		};
		thread.start();
	}

	/**
	 * Example: status 1, timeStr "08:30", isMon and isFri give "[<deviceId>,1,08:30 Mon Fri]".
	 * Days are always added in order Sun to Sat, with a space before each.
	 */
	public void timingControlSocket(final int status, final String timeStr, final boolean isSun, final boolean isMon, final boolean isTue, final boolean isWed, final boolean isThu, final boolean isFri, final boolean isSat, final WriteMessageCallback writeCallback) {
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				String message = "[" + mDeviceId + "," + status + "," + timeStr;
				if (isSun) {
					message += " Sun";
				}
				if (isMon) {
					message += " Mon";
				}
				if (isTue) {
					message += " Tue";
				}
				if (isWed) {
					message += " Wed";
				}
				if (isThu) {
					message += " Thu";
				}
				if (isFri) {
					message += " Fri";
				}
				if (isSat) {
					message += " Sat";
				}
				message += "]";
				if (!writeMessage(PhoneCommand.TIMING_CONTROL_SOKCET, message.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}
			};
		};
		thread.start();
	}

	/**
	 * Payload example: status 0 with timeStr "00:30" gives "[<deviceId>,0,00:30]".
	 */
	public void delayControlSocket(final int status, final String timeStr, final WriteMessageCallback writeCallback) {
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				String message = "[" + mDeviceId + "," + status + ",";
				message += timeStr + "]";
				if (!writeMessage(PhoneCommand.DELAY_CONTROL_SOKCET, message.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}	
			};
		};
		thread.start();
	}

	/**
	 * The status callback is stored on the caller's thread and used when RESPONSE_SOCKET_STATUS
	 * names mDeviceId.
	 */
	public void getSocketStatus(final WriteMessageCallback writeCallback, final SocketStatusCallback callback) {
		mSocketStatusCallback = callback;
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				String message = "[" + mDeviceId + "]";
				if (!writeMessage(PhoneCommand.GET_SOCKET_STATUS, message.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}

			};
		};
		thread.start();

	}

	/**
	 * Both callbacks are stored on the worker thread before the write; the list arrives under
	 * RESPONSE_TIMING_DELAY_TASK.
	 */
	public void getTimingDelayTask(final WriteMessageCallback writeCallback, final LanConnection.SocketTaskCallback socketTaskCallback) {
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				mSocketTaskCallback = socketTaskCallback;
				String message = "[" + mDeviceId + "]";
				if (!writeMessage(PhoneCommand.GET_SOCKET_TIMING_DELAY_LIST, message.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}

			};
		};
		thread.start();
	}

	/**
	 * Builds the same text as timingControlSocket and sends it with the delete command.
	 */
	public void deleteSocketTimingTask(final int status, final String timeStr, final boolean isSun, final boolean isMon, final boolean isTue, final boolean isWed, final boolean isThu, final boolean isFri, final boolean isSat, final WriteMessageCallback writeCallback) {
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				String message = "[" + mDeviceId + "," + status + "," + timeStr;
				if (isSun) {
					message += " Sun";
				}
				if (isMon) {
					message += " Mon";
				}
				if (isTue) {
					message += " Tue";
				}
				if (isWed) {
					message += " Wed";
				}
				if (isThu) {
					message += " Thu";
				}
				if (isFri) {
					message += " Fri";
				}
				if (isSat) {
					message += " Sat";
				}
				message += "]";
				if (!writeMessage(PhoneCommand.DELETE_SOKCET_TIMING_TASK, message.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}
			};
		};
		thread.start();
	}

	/**
	 * Builds the same text as delayControlSocket and sends it with the delete command.
	 */
	public void deleteSocketDelayTask(final int status, final String timeStr, final WriteMessageCallback writeCallback) {
		Thread thread = new Thread(){
			public void run(){
				mWriteMessageCallback = writeCallback;
				String message = "[" + mDeviceId + "," + status + ",";
				message += timeStr + "]";
				if (!writeMessage(PhoneCommand.DELETE_SOCKET_DELAY_TASK, message.getBytes())) {
					if (writeCallback != null) {
						writeCallback.onMessageWrite(false, false, false);
					}
				}

			};
		};
		thread.start();
	}

	public static WanConnection getInstance(){
		return INSTANCE; 
	}

	/**
	 * Read later on worker threads and in the socket-status reply; the id text goes into most
	 * payloads.
	 */
	public void setDeviceID(String deviceID){
		mDeviceId = deviceID;
	}

	/**
	 * Receives one Message per tick reply with a parsed value, holding float "temp" and boolean
	 * "status_f".
	 */
	public void setHadler(Handler handler){
		mHandler = handler;
	}


	/**
	 * Flags as used in this class: (false, false, false) when the local write failed, (true,
	 * false, false) when the server reported a send failure, (true, true, true) when the device is
	 * busy.
	 */
	public interface WriteMessageCallback {
		public void onMessageWrite(boolean isSuccess, boolean isBackSuccess, boolean isBackOk);
	}

	public interface SocketStatusCallback {
		public void onSocketStatusChange(boolean isOn);
	}

	public interface APKVersionCallback{
		public void onAPKVersionRespond(String version, String url);
	}

	public interface DeviceFirmwareVersionCallback {
		public void onDeviceFirmwareRespond(String version, String url);
	}

	public interface DeviceLockCallback {
		/**
		 * Called with a Boolean: true for a lock payload of "1", false for "0".
		 */
		public void onDeviceLockChange(Object result);
	}

	/**
	 * 打印调试信息
	 * 
	 * @param message
	 */
	private static void debug(String message) {
		if (IS_DEBUG) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * Static fields start in textual order, so this is still false while INSTANCE's constructor
	 * runs, and that constructor's log line is skipped.
	 */
	private static boolean IS_DEBUG = true;
	
}
