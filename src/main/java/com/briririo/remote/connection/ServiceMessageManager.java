/*
 * Builds and sends numbered command messages over an OutputStream, and reads and parses the
 * replies. sendCommand picks an XML element from the command code, appends it to a fixed header
 * and passes the text to write. recvMessage drains an InputStream into one String, which
 * parseServiceMessage turns into attribute name/value pairs. The class keeps no state beyond its
 * constants, so the methods can be called in any order. I/O and parse errors are printed and end
 * in null or partial results, not exceptions.
 */
package com.briririo.remote.connection;

import android.content.ContentValues;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 发送接收服务器器端消息管理器
 */
public class ServiceMessageManager {
	
	/**
	 * Every outgoing message starts with this same header text, Content-Length value included, and
	 * sendCommand appends the command element after it.
	 */
	private final static String MESSAGE_HEAD = "POST HTTP/1.1\\r\\n"
		+ "Host: XXX.XXX.XXX.XXX:XXXX\\r\\n"
		+ "Content-Type: multipart/related\\r\\n"
		+ "User-Agent: WIFI-JX\\r\\n"
		+ "Content-Length: 79\\r\\n"
		+ "<?xml version=\"1.0\" encoding=\"utf-8\"?>\\r\\n";
	
	private final static String CODED_FORMAT = "UTF-8";
	
	/**
	 * A null stream sends nothing. Codes that need params also send nothing when params is null or
	 * too short, and a code with no case, such as 12, sends nothing at all.
	 */
	public static void sendCommand(OutputStream os, int cmd,Object ...params){
		if(os != null){
			String message = MESSAGE_HEAD;
			switch (cmd) {
				case 0: // 连接测试
					message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n"; 
					write(os, message);
					break;
				case 1: // 无码学习请求命令
					Log.i("net", "send study task");
					message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n";
					write(os, message);
					break;
				case 2: // 心跳包
					Log.i("net", "send heart beat");
					message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n";
					write(os, message);
					break;
				case 3: // cpu-id及SIM-id
					message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n";
					write(os, message);
					break;
				case 4: // 请求设备参数(接收设备返回消息)
					message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n";
					write(os, message);
					break;
				case 5: // 上传Wi-Fi ssid及password
					if(params != null && params.length >= 1){
						// For code 5 with params[0] equal to "abc", the text after the header is
						// the app_cmd element with cmd="5", followed by <app_data code="abc" />.
						message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n" + 
								"<app_data code=\"" + params[0] + "\" />";
						write(os, message);
					}
					break;
				case 6: // 无码学习应答，成功及失败
					if(params != null && params.length >= 1){
						
					}
					break;
				case 7: // 无码学习应答，上传学习的主机数据
					if(params != null && params.length >= 1){
						
					}
					break;
				case 8: // 无码学习应答，成功及失败
					if(params != null && params.length >= 1){
						
					}
					break;
				case 9:
					Log.i("net", "send study task");
					message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n";
					write(os, message);
					break;
				case 10: // 上传Wi-Fi RSSI 应答信号
					if(params != null && params.length >= 1){
						
					}
					break;
				case 11: // 设置设备系统时间
					if(params != null && params.length >= 1){
						message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n" +
								"<app_data time=\"" + params[0] + "\" />";
						Log.i("net", "set data:" + message);
						write(os, message);
					}
					break;
				case 13: // 停止设备无码功能
					if(params != null && params.length >= 1){
						message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n" +
								"<app_data on-off=\"" + params[0] + "\" />";
						write(os, message);
					}
					break;
				case 15: // 根据时间设置模块recall setting
					if(params != null && params.length >= 1){
						// params[0] is appended as it is, so the caller must pass a complete
						// element.
						message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n" + params[0];
						write(os, message);
					}
					break;
				case 17: // 设置延时开关
					// Code 17 needs two params: params[0] fills on-off_delay1 and params[1] fills
					// delay1.
					if(params != null && params.length >= 2){
						message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n" + 
								"<app_data on-off_delay1=\"" + params[0] + "\" " +
								"delay1=\"" + params[1] + "\" />";

							write(os, message);
					}
					break;
				case 19: // 设备参数上传应答
					message += "<app_cmd cmd=\"" + cmd + "\" />\\r\\n";
					write(os, message);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * The text is encoded with the platform default charset. An IOException is printed and
	 * swallowed, so the caller cannot tell a failed send from a sent one.
	 */
	private static void write(OutputStream os, String message){
		try {
			os.write(message.getBytes());
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String recvMessage(InputStream is){
		String message = null;
		byte[] buffer = new byte[1024];
		int length = -1;
		if(is != null){
			try {
				// The bytes are decoded once, so a character split across two reads stays whole.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// read returns -1 only at end of stream, so this call blocks until the other side
				// closes the stream. A stream already at its end gives an empty string.
				while((length = is.read(buffer)) > 0){
					bytes.write(buffer, 0, length);
				}
				// Decoded with the platform default charset. On IOException the bytes gathered so
				// far are dropped and null is returned.
				message = bytes.toString();
			} catch (IOException e) {
				message = null;
				e.printStackTrace();
			}
		}
		return message; 
	}
	
	/**
	 * Returns null for a null or blank message. Otherwise it returns every attribute of each
	 * wifi_cmd and wifi_data start tag; for example <wifi_cmd cmd="4" /> maps cmd to "4". A
	 * repeated attribute name keeps the last value read.
	 */
	public static ContentValues parseServiceMessage(String message){
		ContentValues ctvResult = null;
		int intEventType = -1; 
		if(message != null && !"".equals(message.trim())){
			ctvResult = new ContentValues();
			XmlPullParserFactory xmlFactory;
			XmlPullParser parser = null;
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(message.getBytes());
				xmlFactory = XmlPullParserFactory.newInstance();
				xmlFactory.setNamespaceAware(true);
				parser = xmlFactory.newPullParser();
				parser.setInput(bis, CODED_FORMAT);
			    intEventType = parser.getEventType();
			} catch (XmlPullParserException e) { 
				e.printStackTrace();
			} 
			
			if(parser != null){
				while(intEventType != XmlPullParser.END_DOCUMENT){
					
					switch (intEventType) {
					
						case XmlPullParser.START_TAG:
							if("wifi_cmd".equals(parser.getName())){
								for(int i=0, attrCount = parser.getAttributeCount(); i<attrCount; i++){
									String attrName = parser.getAttributeName(i);
									String attrValue = parser.getAttributeValue(i);
									ctvResult.put(attrName, attrValue);
								}
							} else if("wifi_data".equals(parser.getName())){
								for(int i=0, attrCount = parser.getAttributeCount(); i<attrCount; i++){
									String attrName = parser.getAttributeName(i);
									String attrValue = parser.getAttributeValue(i);
									ctvResult.put(attrName, attrValue);
								}
							}
							break;
	
						default:
							break;
					}
					
					// A malformed reply ends the parse with what was read so far.
					try {
						intEventType = parser.next();
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						intEventType = XmlPullParser.END_DOCUMENT;
					} catch (IOException e) {
						e.printStackTrace();
						intEventType = XmlPullParser.END_DOCUMENT;
					}
				}
			}
		}
		return ctvResult;
	}
}
