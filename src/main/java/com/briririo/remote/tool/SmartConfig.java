/*
 * Sends a Wi-Fi name and password to a device by encoding them as the lengths of UDP packets sent
 * to the gateway, then listens on a local port for the device's confirmation. The constructor
 * captures the settings and builds a transfer thread without starting it. transferSetting starts
 * that thread and takes a multicast lock; stopTransfer clears mIsWork and closes both sockets.
 * Inside the thread, createPacket turns the strings into values through calString2Byte. The loop
 * then alternates between resending those packets and waiting for a reply, and it reports progress
 * through SendCallback on the transfer thread.
 */
package com.briririo.remote.tool;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Log;

import com.briririo.remote.constant.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class SmartConfig {
	
	private static final String TAG = "SmartConfig";
	private static final boolean IS_DEBUG = true;
	/**
	 * These fields are static, so all instances share them. Constructing another SmartConfig
	 * overwrites the SSID, password, gateway and context that an earlier object's createPacket
	 * reads when its thread runs.
	 */
	private static String mSSID = "", mPassword = "", mGateway;
	private static Context mContext;
	private List<DatagramPacket> mPacketList;
	private DatagramSocket mSocket, mRecvSocket;
	/**
	 * Written by transferSetting and stopTransfer on the caller's thread and read by the transfer
	 * loop, hence volatile.
	 */
	private volatile boolean mIsWork = true;
	private WifiManager.MulticastLock mMulticastLock;
	
	public interface SendCallback{
		/**
		 * Called while the transfer runs and when the device confirms the configuration.
		 * @param isPass true once the device has confirmed, otherwise false.
		 * @param seconds seconds elapsed since the transfer started, or 100 on success; 120 or more
		 * once it has failed.
		 */
		public void onSend(boolean isPass, long seconds);
	}
	
	/**
	 * SmartConfig Constructor
	 */
	public SmartConfig(Context context, String ssid, String password, final SendCallback callback) {
		
		mContext 	= context;
		mSSID		= ssid;
		mPassword	= password;
		// This must follow the assignment of mContext, because getGatewayIpAddress reads the
		// static context.
		mGateway	= getGatewayIpAddress();
		
		mMulticastLock = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("localWifi");
		
		debug("create smart config object");
		
		mTransferThread = new Thread() {
			@Override
			public void run() {
				debug("run method");
				try {
					mPacketList = createPacket();
					
					if(mSocket != null) {
						mSocket.close();
					}
					
					mSocket = new DatagramSocket();
					long lastSeconds = 0;
					long startTime = SystemClock.elapsedRealtime();
					boolean isRecvSocketBound = false;
					
					while(mIsWork) {
						// Because seconds is a whole number, the values 30 through 40, 70 through
						// 80 and exactly 120 reach the listening branch. Any value of 121 or more
						// reaches the final branch.
						long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
						
						// send in the windows [0,30), (40,70), (80,120); listen for the device's reply otherwise
						if(seconds < 30 || (seconds > 40 && seconds < 70) || (seconds > 80 && seconds < 120)) {
							for(int i = 0; mPacketList != null && i < mPacketList.size(); i++) {
								mSocket.send(mPacketList.get(i));
								try {
									Thread.sleep(1);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							// Progress is reported at most once per whole second, even though a
							// pass over the packet list repeats many times within a second.
							if(seconds != lastSeconds) {
								lastSeconds = seconds;
								if(callback != null)
									callback.onSend(false, seconds);
							}
							
						} else if(seconds <= 120){
							// isRecvSocketBound is never reset, so the receive socket is bound once and
							// reused in later listening windows.
							if(!isRecvSocketBound) {
								if(mRecvSocket != null) {
									mRecvSocket.close();
								}
									
								mRecvSocket = new DatagramSocket(Config.SMART_CONFIG_PORT);
								try {
									// The 500 ms timeout keeps receive from blocking indefinitely,
									// so the loop regains control to recheck the elapsed time and
									// mIsWork.
									mRecvSocket.setSoTimeout(500);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								isRecvSocketBound = true;
							}
							
							byte[] mRecvByte = new byte[1024];
							DatagramPacket mPacket = new DatagramPacket(mRecvByte, mRecvByte.length);
							
							try {
								// A timeout throws SocketTimeoutException, an IOException caught
								// here. The buffer stays zeroed, so the check below finds no
								// marker, and the loop sleeps 500 ms and tries again.
								mRecvSocket.receive(mPacket);
							} catch (IOException e) {
								e.printStackTrace();
							}
								
							String mRcvResult = new String(mRecvByte, 0, mPacket.getLength());
							
							// Any reply that contains the marker text counts as success, whatever
							// else it holds.
							if(mRcvResult != null && mRcvResult.indexOf("RMTConfigSuccess") >= 0) {
								if(mRecvSocket != null) {
									mRecvSocket.close();
								}
								
								if(callback != null)
									callback.onSend(true, 100);
								
								return;
							} else {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								
								if(seconds != lastSeconds) {
									lastSeconds = seconds;
									if(callback != null)
										callback.onSend(false, seconds);
								}
							}
						} else {
							// Past 120 s with no answer: report it (120 or more means failed) and end.
							if(callback != null)
								callback.onSend(false, seconds);
							break;
						}
					}
				} catch (SocketException e) {
					e.printStackTrace();
					// Not after stopTransfer, whose closed sockets end the loop this way too.
					if(mIsWork && callback != null)
						callback.onSend(false, 120);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		
	}
	
	/**
	 * 生成数据包
	 */
	private List<DatagramPacket> createPacket() {
		// Layout: 6 preamble values, 2 SSID header values, 2 per SSID byte, 2 password header
		// values, 2 per password byte. SSID "ab" with password "1234" gives 10 + 4 + 8 = 22
		// values. Lengths count the bytes of getBytes(), so "é" counts 2.
		int ssidLength = mSSID.getBytes().length, passwordLength = mPassword.getBytes().length;
		int[] mPacketData = new int[10 + ssidLength * 2 + passwordLength * 2];
		
		for(int i = 0; i<3; i++) {
			mPacketData[2 * i] = 0x03;
			mPacketData[2 * i + 1] = 0x17;
		}
		mPacketData[6] = 0x0577;
		// Each header holds its string's byte length plus 28, so SSID "ab" gives 30.
		mPacketData[7] = ssidLength + 28;
		// calString2Byte returns null for an empty or blank string, so the copy is skipped and
		// those slots stay 0. A blank SSID of two spaces still reserves four slots, each sent
		// later as a zero-length packet.
		int[] mBufferInt = calString2Byte(mSSID);
		
		for(int i = 0; mBufferInt != null && i < mBufferInt.length; i++) {
			mPacketData[8 + i] = mBufferInt[i];
		}
		
		mPacketData[8 + 2 * ssidLength] = 0x05b3;
		mPacketData[8 + 2 * ssidLength + 1 ] = passwordLength + 28;
		mBufferInt = calString2Byte(mPassword);
		
		for(int i = 0; mBufferInt != null && i < mBufferInt.length; i++) {
			mPacketData[10 + 2 * ssidLength + i] = mBufferInt[i];
		}
		
		if(IS_DEBUG) {
			for(int i = 0; i < mPacketData.length; i++) {
				debug("data[" + i + "] = " + mPacketData[i]);
			}
		}
		
		List<DatagramPacket> mLists = new ArrayList<DatagramPacket>();
		
		try {
			InetAddress mServerAddr = InetAddress.getByName(mGateway);
			// each value is encoded as the length of a packet sent to the gateway
			for(int i = 0; mPacketData != null && i < mPacketData.length; i++) {
				// The packet length is the value itself and every payload byte is the same, so
				// only the length varies. All packets go to the gateway on port 18009.
				mLists.add(new DatagramPacket(getData(mPacketData[i]), mPacketData[i], mServerAddr, 18009));
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return mLists;
	}
	
	/**
	 * 创建数据
	 */
	private byte[] getData(int length) {
		byte[] mData = new byte[length];
		for(int i = 0; i < length; i++) {
			mData[i] = 0x61;
		}
		
		return mData;
	}
	
	private Thread mTransferThread;
	/**
	 * 开始传输
	 */
	public void transferSetting() {
		debug("transferSetting");
		
		mIsWork = true;
		// A Thread can be started only once, so calling this twice on one object throws
		// IllegalThreadStateException. Each attempt needs a new SmartConfig.
		mTransferThread.start();
		if(mMulticastLock != null) {
			mMulticastLock.acquire();
		}
	}
	
	/**
	 * 停止传输
	 */
	public void stopTransfer() {
		mIsWork = false;
		if(mSocket != null) {
			mSocket.close();
		}
		if(mRecvSocket != null) {
			mRecvSocket.close();
		}
		if(mMulticastLock != null) {
			mMulticastLock.release();
			// Nulling the lock keeps a second stopTransfer from releasing it again.
			mMulticastLock = null;
		}
	}
	
	/**
	 * 将字符串转换为数据
	 */
	private static int[] calString2Byte(String string) {
		int[] values;
		
		if(string != null && !"".equals(string.trim())) {
			byte[] byteData = string.getBytes();
			values = new int[2 * byteData.length];
			byte prevNibble  = 0x0;
			for(int i = 0; i < byteData.length; i++) {
				// Each byte becomes two values, high nibble first. Each value is 593 plus the
				// nibble plus, shifted into the upper four bits, the value's index mod 16 XORed
				// with the previous nibble. For 0x41 at byte 0, the high nibble 4 gives 0 + 4 +
				// 593 = 597, and the low nibble 1 gives ((1 ^ 4) << 4) + 1 + 593 = 674. Every
				// value falls between 593 and 848. The & 0xF keeps only four bits of bytes above
				// 0x7F, which Java sign-extends.
				byte nibble = (byte) ((byteData[i] >> 4) & 0xF);
				values[2 * i] = (((byte) ((byte)(i * 2) & 0xF) ^ prevNibble) << 4) + nibble + 593;
				prevNibble = nibble;
				nibble = (byte) (byteData[i] & 0xF);
				values[2 * i + 1] = (((byte) ((byte)(2 * i + 1) & 0xF) ^ prevNibble) << 4) + nibble + 593;
				prevNibble = nibble;
			}
		} else {
			values = null;
		}
		
		return values;
	}
	
	/**
	 * 获取网关地址
	 * @return string gateway
	 */
	private static String getGatewayIpAddress() {
		WifiManager mWm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		// DhcpInfo.gateway holds the IPv4 address with its first octet in the lowest byte, so
		// 0x0101A8C0 formats as 192.168.1.1.
		int mGatewayVal = mWm.getDhcpInfo().gateway;
		
		return String.format("%d.%d.%d.%d",
				(mGatewayVal & 0xff), (mGatewayVal >> 8 & 0xff),
				(mGatewayVal >> 16 & 0xff), (mGatewayVal >> 24 & 0xff))
				.toString();
	}
	
	/**
	 * 调试信息
	 */
	private void debug(String value) {
		if(IS_DEBUG)
			Log.d(TAG, value);
	}
	
}
