/*
 * Holds app-wide settings: network ports and the broadcast address, storage paths, preference and
 * database names, activity request codes and protocol frame markers. Most are final constants.
 * IS_VIBRATE, IS_LAN_CONNECTED, the screen size, the frame marker arrays and SDK_VERSION are
 * non-final statics that any code can overwrite, so their runtime values may differ from these
 * defaults.
 */
package com.briririo.remote.constant;

import android.os.Environment;

import java.io.File;

/**
 *	中控配置信息
 */
public class Config {

	/**是否震动*/
	public static boolean IS_VIBRATE = true;
	/**是否局域网通讯*/
	public static boolean IS_LAN_CONNECTED = true;
	/**
	 * 上传服务器第几秒请求一次  
	 */
	public static final int SERVER_REQUEST_INTERVAL = 30;
	/**
	 * 设备端口号
	 * 
	 */
	public final static int DEVICE_PROBE_PORT = 15002;
	public final static int DATA_EXPORT_PROBE_PORT = 18003;
	public final static int SMART_CONFIG_PORT = 15000;
	public final static int DATA_EXPORT_PORT = 18004;
	public final static int DEVICE_PORT = 16038;
	public final static int SERVER_PORT = 18001;
	public final static int DEVICE_PROBE_DELAY = 1;
	/**
	 * 广播地址: the system property "remote.broadcast" points it elsewhere (loopback in runs).
	 */
	public final static String BROADCAST_ADDRESS = System.getProperty("remote.broadcast", "255.255.255.255");
	public final static int REQUEST_DELAY = 5;//5sec
	
	public final static String DEVCIE_AP_PREFIX = "Remote_";
	public final static String DEVICE_DEFAULT_AP_PASSWORD = "12345678";
	
	/**存放用户设置的SharedPreferences文件名*/
	public static final String USER_SETTINGS_SP_NAME = "settings";
	/**存放是否需要震动的SharedPreferences文件名*/
	public static final String IS_VIBRATE_SP_NAME = "isVibrate";
	/**
	 * 屏幕参数
	 */
	public static int SCREEN_WIDTH = 480;
	public static int SCREEN_HEIGHT = 800;
	
	/**手机本地照片文件夹*/
	public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	//手机缓存文件夹
	public static final String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/briririo/";
	/**
	 * 服务器地址
	 */
	public static final String SERVER_URL  = "www.server.example";
	
	/*Activity请求码*/
	public static final int TEMPLATE_ICON_CHOICE_RESULT = 0x0bcc;
	/**
	 * These request codes run from 0x0bcc to 0x0bd2 (0xbd0 is the same value as 0x0bd0) and must
	 * stay distinct so that returned results can be told apart.
	 */
	public static final int GALLERY_ICON_CHOICE_RESULT = 0x0bcd;
	public static final int CAMERA_ICON_CHOICE = 0x0bce;
	public static final int CAMERA_ICON_CHOICE_RESULT = 0x0bcf;
	public static final int COMBINATION_KEY_STUDY_REQUET_CODE = 0xbd0;
	public static final int DEVICE_INFO_EDIT_REQUET_CODE = 0x0bd1;
	public static final int DEVICE_INFO_EDIT_ACTIVITY_CODE = 0x00;
	public static final int REMOTE_ADD_ACTIVITY_CODE = 0x01;
	public static final int REMOTE_PANEL_ADD_REQUET_CODE = 0x0bd2;
	
	//WIFI信息存储
	public static final String WIFI_INFO_SP_NAME = "wifi_info";
	//SqlLite信息
	//数据库名称
	public static final String DATABASE_NAME = "briririo.db";
	//数据库版本号
	public static final int DATABASE_VERSION = 2;
	//协议帧头与帧尾
	public static byte[] PROTOCOL_PREFIX = {(byte) 0x40, (byte) 0x40};
	/**
	 * Both marker arrays are shared and mutable, so changing an element changes it for every user
	 * of the class.
	 */
	public static byte[] PROTOCOL_END = {(byte) 0x23, (byte) 0x23};
	
	public static int SDK_VERSION = 8;
}
