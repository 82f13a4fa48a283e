/*
 * Holds integer command codes as public static constants, which the inline Chinese headers group
 * into TV remote, air cleaner and Wi-Fi socket commands.
 */
package com.briririo.remote.been;

/**
 * Has no fields or methods besides these constants: the remote codes run from 0x00 to 0x0C, the
 * socket codes are 0x0D, 0x0f, 0x11 and 0x13, and both air-cleaner codes are 0x14.
 */
public class LanConnectCmd
{
	//电视遥控器
	/** 取消学习或发送 */
	public final static int CANCEL_STUDY = 0x00;
	/** 红外学习 */
	public final static int IR_STUDY = 0x01;
	/** 保持连接 */
	public final static int CONNECT_KEEP = 0x02;
	/** 设备锁定 */
	public final static int DEVICE_LOCK = 0x03;
	/** 设备解锁 */
	public final static int DEVICE_UNLOCK = 0x04;
	/** 发送实时红外指令 */
	public final static int SEND_REALTIME_REMOTE = 0x05;
	/** 发送定时红外指令 */
	public final static int SEND_TIMING_REMOTE = 0x06;
	/** 发送延时红外指令 */
	public final static int SEND_DELAY_REMOTE = 0x07;
	/** 设置红外频率 */
	public final static int SET_IR_FREQ = 0x08;
	/** 开始射频学习 */
	public final static int RF_STUDY = 0x09;
	/** 设置请求延时 */
	public final static int SET_REQUEST_DELAY = 0x0A;
	/** 设置系统时钟 */
	public final static int SET_SYSTEM_CLOCK = 0x0B;
	/** 设置设备模式 */
	public final static int SET_DEVICE_MODE = 0x0C;
	//空气清器
	/** 控制马达 */
	public final static int CONTROL_MOTOR = 0x14;
	/** 控制负离子 */
	public final static int CONTROL_ANION = 0x14;
	// WIFI插座
	/** 1号插座实时开关 */
	public final static int SOCKET1_REALTIME_ON_OFF = 0x0D;
	/** 1号插座定时开关 */
	public final static int SOCKET1_TIMING_ON_OFF = 0x0f;
	/** 1号插座延时开关 */
	public final static int SOCKET1_DELAY_ON_OFF = 0x11;
	/** 请求延时任务列表 */
	public final static int REQUEST_DELAY_TIMING_TASK = 0x13;
}
