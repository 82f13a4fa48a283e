/*
 * Finds devices on the local network over UDP. One thread broadcasts IFOProbeDevice every 500 ms,
 * and a second thread receives replies on Config.DEVICE_PROBE_PORT and turns them into DeviceItem
 * updates. Both threads run forever, and work() and stop() only flip the volatile flag that gates
 * both of them. Call setDeviceList to give the list, the type accepted for new entries and the
 * listener; call setContext before any new device is reported, because new names are read from
 * string resources.
 */
package com.briririo.remote.connection;

import android.content.Context;
import android.util.Log;

import com.briririo.remote.R;
import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceLockStatus;
import com.briririo.remote.been.DeviceNetStatus;
import com.briririo.remote.been.DeviceType;
import com.briririo.remote.constant.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

public class DeviceMonitor
{
	private static final String TAG = "DeviceMonitor";
	/**
	 * The instance is built in the static block, so both threads start when the class is first
	 * loaded, before any list, context or listener exists.
	 */
	private static DeviceMonitor INSTANCE;
	static
	{
		INSTANCE = new DeviceMonitor();
	}

	public static DeviceMonitor getInstance()
	{
		return INSTANCE;
	}

	private Context mContext;
	private DatagramSocket mSendSocket;
	private DatagramSocket mRecvSocket;
	private volatile boolean mIsWork;
	/**
	 * Static and not copied: the receive thread scans this list under its monitor and appends
	 * newly found devices to the caller's own list.
	 */
	private static List<DeviceItem> mDeviceList;
	private DeviceListener mCallback;

	private Thread mSendThread = new Thread()
	{

		@Override
		public void run()
		{
			try
			{
				// If the socket or the broadcast address cannot be created, this thread ends and
				// no probes are ever sent.
				mSendSocket = new DatagramSocket();
				InetAddress serverAddress = InetAddress.getByName(Config.BROADCAST_ADDRESS);
				String probMessage = "IFOProbeDevice";
				while (true)
				{
					if (mIsWork)
					{
						sendMessage(serverAddress, probMessage);
					}
					try
					{
						Thread.sleep(500);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

			} catch (SocketException e1)
			{
				e1.printStackTrace();
			} catch (UnknownHostException e1)
			{
				e1.printStackTrace();
			}

		}
	};

	private Thread mRecvThread;

	private DeviceType mDeviceType; 
	private DeviceMonitor()// 创建一个收发包裹的对象
	{
		mIsWork = false;
		
		mSendThread.start();
		mRecvThread = new Thread()
		{
			@Override
			public void run()
			{
				
				try
				{
					// If binding fails, the field stays null and recvMessage tries to bind again
					// on each pass.
					mRecvSocket = new DatagramSocket(Config.DEVICE_PROBE_PORT);
				} catch (SocketException e1)
				{
					e1.printStackTrace();
				} // 用来绑定15002端口,此端口作为接收数据用的端口。

				while (true)
				{
					if (mIsWork)
					{
						// No socket timeout is set here, so this call blocks until a packet
						// arrives, and stop() takes effect only after the next packet.
						recvMessage();
					}
					try
					{
						Thread.sleep(100);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		mRecvThread.start();
	}
	public void setContext(Context context)
	{
		mContext=context;
	}
	public void setDeviceList(List<DeviceItem> list,DeviceType type,DeviceListener listener)
	{
		mDeviceType=type;
		// The swap holds the old list's monitor, so it waits for any scan of that list to finish.
		if(mDeviceList!=null){
			synchronized (mDeviceList)
			{
				mDeviceList = list;
			}
		}else{
			mDeviceList = list;
		}
		mCallback=listener;
	}
	public void stop()
	{
		mIsWork = false;
	}

	public void work()
	{
		mIsWork = true;
	}

	public synchronized void sendMessage(InetAddress address, String message)
	{// 组包，发包，并发包的地址为port是：15002
		try
		{
			// The length is the character count, which equals the byte count for the ASCII probe
			// text.
			DatagramPacket sendPacket = new DatagramPacket(message.getBytes(), message.length(), address, Config.DEVICE_PROBE_PORT);
			mSendSocket.send(sendPacket);
		} catch (SocketException e)
		{
			e.printStackTrace();
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void recvMessage()
	{
		byte[] buffer = new byte[1024];
		DatagramPacket recvPacket = new DatagramPacket(buffer, buffer.length); // 收包裹
		try
		{
			// A port that was busy when the thread started is bound again here.
			if (mRecvSocket == null)
			{
				mRecvSocket = new DatagramSocket(Config.DEVICE_PROBE_PORT);
			}
			mRecvSocket.receive(recvPacket);
		} catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		// The whole 1024-byte buffer is decoded, and trim() removes the trailing NUL padding along
		// with any whitespace.
		String message = new String(recvPacket.getData()).trim(); // 包裹中的消息
		String senderIp = recvPacket.getAddress().getHostAddress(); // 返回包裹地址
		debug("recv:" + message + ",from:" + senderIp);
		// Only replies of exactly 18 characters that start with IFO are handled; any other packet
		// is just logged.
		if (message != null && message.indexOf("IFO") == 0 && message.length() == 18)
		{
			// For IFO, then R, then twelve ID characters, then one skipped character, then 2: mode
			// is R, deviceID is the twelve characters, and lock is 2.
			String mode = message.substring(3, 4);
			String deviceID = message.substring(4, 16);
			String lock = message.substring(17, 18);
			String ip = recvPacket.getAddress().getHostAddress();
			debug(deviceID + "----------" + ip);
			DeviceItem deviceItem = null;
			if(mDeviceList!=null){
				synchronized (mDeviceList)
				{
					for (int i = 0; mDeviceList != null && i < mDeviceList.size(); i++)
					{
						DeviceItem item = mDeviceList.get(i);
						if (deviceID != null && item != null && deviceID.equals(item.getDeviceID()))
						{
							deviceItem = item;
							break;
						}
						
					}
				}
			}
			
			if (deviceItem == null)
			{
				// 添加
				if ("2".equals(lock)) // 锁1解2
				{
					// An unknown device is added only when it reports lock 2; any other lock value
					// adds nothing.
					DeviceItem addItem = null;
					// Mode R is accepted only when monitoring REMOTE, S only for SOCKET, and A for
					// SOCKET or AIR_CLEANER (taking the monitor's current type); any other pairing
					// adds nothing.
					if ("R".equals(mode)&&DeviceType.REMOTE.equals(mDeviceType))
					{
						addItem = new DeviceItem("", mContext.getString(R.string.smart_remote), DeviceType.REMOTE,deviceID, DeviceNetStatus.NEW, DeviceLockStatus.UNLOCK);
					}
					 else if ("S".equals(mode)&&DeviceType.SOCKET.equals(mDeviceType)) 
					{
						addItem = new DeviceItem("", mContext.getString(R.string.wifi_smart_socket),DeviceType.SOCKET, deviceID, DeviceNetStatus.NEW,DeviceLockStatus.UNLOCK);
					}else if ("A".equals(mode)&&(DeviceType.SOCKET.equals(mDeviceType)||DeviceType.AIR_CLEANER.equals(mDeviceType))) 
					{
						addItem = new DeviceItem("", mContext.getString(R.string.wifi_smart_air_cleaner),mDeviceType, deviceID, DeviceNetStatus.NEW,DeviceLockStatus.UNLOCK);
					}

					if (addItem != null)
					{
						addItem.setIp(ip);
						if (mDeviceList != null)
						{
							synchronized (mDeviceList)
							{
								// The listener runs on the receive thread while the list's monitor
								// is held, so it should return quickly.
								mDeviceList.add(addItem);

								if (mCallback != null)
								{
									mCallback.deviceStatusChange(mDeviceList);
								}
							}
						}
					}
				}
			} else
			{
				boolean isHaveChage = false;
				// Mode A, or any unknown mode, leaves the type of a known device unchanged.
				if ("R".equals(mode))
				{
					if (deviceItem.getType() == null || !deviceItem.getType().equals(DeviceType.REMOTE))
					{
						deviceItem.setType(DeviceType.REMOTE);
						isHaveChage = true;
						Log.i("wyl", "isHaveChage---pos1");
					}
				} else if ("S".equals(mode))
				{
					if (deviceItem.getType() == null || !deviceItem.getType().equals(DeviceType.SOCKET))
					{
						deviceItem.setType(DeviceType.SOCKET);
						isHaveChage = true;
					}
				}
				
				// Lock characters other than 1 or 2 leave the lock status as it is.
				if ("1".equals(lock))
				{
					if (deviceItem.getLockStatus() == null || !deviceItem.getLockStatus().equals(DeviceLockStatus.LOCK))
					{
						deviceItem.setLockStatus(DeviceLockStatus.LOCK);
						Log.i("wyl", "isHaveChage---pos1-1");
						isHaveChage = true;
					}
				} else if ("2".equals(lock))
				{
					if (deviceItem.getLockStatus() == null || !deviceItem.getLockStatus().equals(DeviceLockStatus.UNLOCK))
					{
						deviceItem.setLockStatus(DeviceLockStatus.UNLOCK);
						Log.i("wyl", "isHaveChage---pos1-2");
						isHaveChage = true;
					}
				}
				
				// A new IP is stored, but it does not count as a change on its own.
				if (deviceItem.getIp() == null || !ip.equals(deviceItem.getIp()))
				{
					deviceItem.setIp(ip);
				}

				// An OFFLINE, WAN_CONNECTED or null status becomes LAN_CONNECTED; NEW is left as
				// it is.
				if (!DeviceNetStatus.NEW.equals(deviceItem.getNetStatus())
						&& !DeviceNetStatus.LAN_CONNECTED.equals(deviceItem.getNetStatus()))
				{
					deviceItem.setNetStatus(DeviceNetStatus.LAN_CONNECTED);
					Log.i("wyl", "isHaveChage---pos2");
					isHaveChage = true;
				}

				// For known devices, the listener is told only when the type, lock or net status
				// changed.
				if (isHaveChage && mCallback != null && mDeviceList != null)
				{
					synchronized (mDeviceList)
					{
						Log.i("wyl", "deviceStatusChange---pos2");
						mCallback.deviceStatusChange(mDeviceList);
					}
				}
			}
		}
	}

	public interface DeviceListener
	{
		public void deviceStatusChange(List<DeviceItem> deviceList);
	}

	private void debug(String text)
	{
		Log.i(TAG, text);
	}
}
