package com.briririo.remote.constant;

/**
 * 手机发送到设备的指令
 *	
 *	递送:  app->服务器->设备
 *
 */
public class PhoneCommand {

	/**上报apk版本号*/
	public static final int APK_VERSION_REPORT = 0x1001;
	/**链接语法传值模式 ,时钟tick*/
	public static final int TICK = 0x1002;
	/**登录*/
	public static final int LOGIN = 0x1000;
	/**请求在线设备*/
	public static final int REQUEST_ONLINE_DEVICE = 0x1003;
	/**锁定设备*/
	public static final int LOCK_DEVICE = 0x1004;
	/**解锁设备*/
	public static final int UNLOCK_DEVICE = 0x1005;
	/**请求软件锁状态*/
	public static final int REQUEST_DEVICE_LOCK_STATUS = 0x1009;
	/**发送红外码*/
	public static final int SEND_IR_CODE = 0x1006;
	/**无码学习*/
	public static final int SEND_IR_STUDY_TASK = 0x1007;
	/**取消无码学习*/
	public static final int STUDY_CANCEL = 0x1008;
	/**请求系统时间*/
	public static final int REQUEST_DEVICE_TIME = 0x1010;
	/**设置系统时间*/
	public static final int SET_SYSTEM_TIME = 0x1011;
	/**查询固件版本号*/
	public static final int DEVICE_FIRMWARE_CHECK = 0x1012;
	/**固件升级*/
	public static final int GET_DEVICE_FIRMWARE = 0x1013;
	/**请求进行433无码学习*/
	public static final int SEND_RF_STUDY_TASK = 0x1014;  
	/**插座延时控制*/
	public static final int DELAY_CONTROL_SOKCET = 0x1103;
	/**插座实时控制*/
	public static final int REAL_TIME_CONTROL_SOKCET = 0x1101;
	/**插座定时控制*/
	public static final int TIMING_CONTROL_SOKCET = 0x1102;
	/**获取插座状态*/
	public static final int GET_SOCKET_STATUS = 0x1104;
	/**获取定时任务列表*/
	public static final int GET_SOCKET_TIMING_DELAY_LIST = 0x1105;
	/**删除定时任务*/
	public static final int DELETE_SOKCET_TIMING_TASK = 0x1106;
	/**删除延时任务*/
	public static final int DELETE_SOCKET_DELAY_TASK = 0x1107;
}
