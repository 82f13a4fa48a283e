package com.briririo.remote.constant;

/**
 * 设备发送到手机的指令
 *	
 *	递送:  设备->服务器->app
 *
 */
public class DeviceCommand {

	/**链接语法传值模式 ,时钟tick*/
	public static final int TICK = 0x3002;
	/**无码学习结果通知*/
	public static final int IR_CODE_REPORT = 0x3003;
	/**设备忙*/
	public static final int DEVICE_BUSY = 0x3004;
	/**响应系统时间*/
	public static final int RESPONSE_SYSTEM_TIME = 0x3005;
	/**响应软件锁状态*/
	public static final int RESPONSE_LOCK_STATUS = 0x3006;
	/**报告设备固件版本号*/
	public static final int REPORT_FIRMWARE_VERSION = 0x3007;
	/**无码学习超时*/
	public static final int STUDY_TIMEOUT = 0x3009;
	
	/**响应插座延时定时任务*/
	public static final int RESPONSE_TIMING_DELAY_TASK = 0x3102;
	/**响应插座状态*/
	public static final int RESPONSE_SOCKET_STATUS = 0x3101;
}
