package com.briririo.remote.constant;

/**
 * 服务器发送到手机终端的指令
 *	
 *	递送:  服务器->app
 *
 */
public class ServerCommand {

	/**响应服务器软件版本号*/
	public static final int RESPONSE_SOFTWARE_VERSION = 0x2001;
	/**响应tick*/
	public static final int RESPONSE_TICK = 0x2002;
	/**消息送达*/
	public static final int RECEIVE_MESSAGE_SUCCEED = 0x2003;
	/**消息发送失败*/
	public static final int SEND_MESSAGE_FAILED = 0x2004;
	/**在线设备列表*/
	public static final int RESPONSE_DEVICE_ONLINE_LIST = 0x2005;
}
