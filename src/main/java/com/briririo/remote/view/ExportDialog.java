/*
 * Makes the phone an export source on the local network. One thread broadcasts a UDP probe every
 * second, and another accepts TCP connections on the export port, giving each connection its own
 * reader thread. Readers split incoming text into <data>…</data> frames and pass each frame to
 * parserMsg, whose <cmd> selects one of three actions: send a text dump of the device, remote and
 * key tables plus a cache-file listing, stream named cache files, or shut down. All loops share
 * the mIsWork flag, and they stop when the cancel button or command 1004 clears it and closes both
 * sockets.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.briririo.remote.R;
import com.briririo.remote.constant.Config;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.RemoteManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportDialog extends Dialog implements View.OnClickListener
{

	private Context mContext;
	private Button mCancelBt;
	/**
	 * Listening socket on Config.DATA_EXPORT_PORT. Closing it makes a blocked accept() throw,
	 * which is how the receive thread leaves its loop.
	 */
	private ServerSocket mRecvSocket;
	/**
	 * UDP socket for the probe broadcasts, closed during teardown so a pending send fails and the
	 * probe thread ends.
	 */
	private DatagramSocket mProbeSocket;
	private Thread mProbeThread;
	private Thread mRecvThread;
	/**
	 * Stop flag read on every pass of the probe and accept loops and cleared by onClick or command
	 * 1004.
	 */
	private boolean mIsWork=true;
	public ExportDialog(Context context)
	{
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.export_dialog);
		mContext=context;
		Window win=getWindow();
		WindowManager.LayoutParams params=win.getAttributes();
		// The window is 100 px narrower than the screen and one fifth of its height, using sizes
		// cached in Config.
		params.width=Config.SCREEN_WIDTH-100;
		params.height=Config.SCREEN_HEIGHT/5;
		params.gravity=Gravity.CENTER;
		win.setAttributes(params);
		// The back key cannot dismiss the dialog, so closing always goes through onClick or
		// command 1004, and both also stop the threads and sockets.
		setCancelable(false);
		initViews();
		// Networking starts as soon as the dialog is constructed, not when it is shown.
		sendProbeMsg();
		recvMsg();
	}

	private void initViews(){
		mCancelBt=(Button) findViewById(R.id.export_cancel_bt);
		mCancelBt.setOnClickListener(this);
	}

	private void sendProbeMsg(){
		mProbeThread=new Thread(){
			@Override
			public void run() {
				try {
					String ip=Config.BROADCAST_ADDRESS;
					mProbeSocket=new DatagramSocket();
					String phoneName=Build.BRAND+" "+Build.MODEL;
					InetAddress address=InetAddress.getByName(ip);
					// The probe payload is "IMPORT_PROBE_" followed by the phone brand and model.
					// The same packet is resent once per second to the broadcast address until
					// mIsWork turns false.
					String msg="IMPORT_PROBE_"+phoneName;
					DatagramPacket packet=new DatagramPacket(msg.getBytes(), msg.length(), address, Config.DATA_EXPORT_PROBE_PORT);
					while(mIsWork){
						mProbeSocket.send(packet);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (SocketException e1) {
					e1.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		mProbeThread.start();
	}

	private void recvMsg(){
		mRecvThread=new Thread(){

			@Override
			public void run() {
				try {
					Log.i("export", "recv msg");
					mRecvSocket=new ServerSocket(Config.DATA_EXPORT_PORT);
					while(mIsWork){
						Log.i("export", "accept");
						// Blocks until a client connects. After teardown closes mRecvSocket, the
						// call throws and the catch below ends the thread.
						final Socket socket=mRecvSocket.accept();
						Log.i("export", "accepted");
						// Each connection is read on its own thread, so one slow client does not
						// hold up the accept loop.
						Thread recvMsgThread=new Thread(){

							@Override
							public void run() {
								// try-with-resources closes the socket even when reading or
								// parsing throws.
								try (socket) {
									String msg="";
									InputStream is=socket.getInputStream();
									OutputStream os=socket.getOutputStream();
									byte[] buf=new byte[1024];
									int len=-1;
									// read returns -1 at end of stream, which ends the loop. Text
									// that never completes a frame is dropped at that point.
									while((len=is.read(buf))>0){
										msg+=new String(buf,0,len);
										Log.i("export", "msg:"+msg);
										String start="<data>";
										String end="</data>";
										// The reluctant .+? takes the shortest frame, so
										// back-to-back frames come out separately. Because '.'
										// does not match a line break, a frame with a line break
										// inside is never found.
										String regex=start+".+?"+end;
										Pattern pattern=Pattern.compile(regex);
										Matcher matcher=pattern.matcher(msg);
										int rest=0;
										while(matcher.find()){
											Log.i("export", "find msg");
											Log.i("export", "parser msg");
											parserMsg(os, socket, matcher.group());
											rest=matcher.end();
										}
										// Consumed text is dropped and any partial frame is kept.
										// For example, "<data>A</data><da" gives one match ending
										// at 14, so "<da" waits for the next read. With no match,
										// rest stays 0 and the whole buffer is kept.
										msg=msg.substring(rest);
									}
									is.close();
									os.close();
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
						};
						recvMsgThread.start();
						
						try {
							// There is a 200 ms pause between accepts, and mIsWork is checked
							// again after it.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		};
		mRecvThread.start();
	}
	
	/**
	 * If a frame holds several <cmd> tags, the last one wins because each match overwrites cmd.
	 * For example, "<cmd>1001</cmd><cmd>1004</cmd>" runs 1004. A frame with no <cmd> leaves cmd
	 * empty and does nothing.
	 */
	private void parserMsg(OutputStream os,Socket socket,String msg){
		String start="<cmd>";
		String end="</cmd>";
		String regex=start+".+?"+end;
		Pattern pattern=Pattern.compile(regex);
		Matcher matcher=pattern.matcher(msg);
		String cmd="";
		while(matcher.find()){
			String group=matcher.group();
			Log.i("export", "cmd:"+group);
			cmd=group.replace(start, "").replace(end, "").trim();
		}
		if("1001".equals(cmd)){
			sendDatabasesData(os,socket);
		}else if("1002".equals(cmd)){
			// nothing is sent for this command
		}else if("1003".equals(cmd)){
			Log.i("export", "get cmd:"+cmd);
			Log.i("export", "msg :"+msg);
			String filestart="<name>";
			String fileend="</name>";
			String fileregex=filestart+".+?"+fileend;
			Pattern filepattern=Pattern.compile(fileregex);
			Matcher filematcher=filepattern.matcher(msg);
			// Each <name> in the frame is passed to sendFile in order of appearance.
			while(filematcher.find()){
				String group=filematcher.group();
				group=group.replace(filestart, "").replace(fileend, "").trim();
				Log.i("import", "file name:"+group);
				sendFile(socket, group, os);
			}
		}else if("1004".equals(cmd)){
			// Runs the same teardown as the cancel button, from the connection's reader thread.
			mIsWork=false;
			this.dismiss();
			if(mProbeSocket!=null){
				mProbeSocket.close();
			}
			if(mRecvSocket!=null){
				try {
					mRecvSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void sendFile(Socket socket,String fileName,OutputStream os){
		try {
			Log.i("export", "send file:"+fileName);
			// only files inside the cache directory may be sent
			File file=new File(Config.CACHE_DIR+fileName);
			// Canonical paths resolve ".." and symbolic links. A name such as "../x" therefore
			// resolves outside the cache folder, and the method returns without writing anything.
			if(!file.getCanonicalPath().startsWith(new File(Config.CACHE_DIR).getCanonicalPath())){
				return;
			}
			try (FileInputStream in=new FileInputStream(Config.CACHE_DIR+fileName)) {
				byte[] buf=new byte[1024];
				int len=-1;
				// The file is copied in chunks of up to 1024 bytes, with a flush after each chunk.
				while((len=in.read(buf))>0){
					Log.i("export", "send file:"+len);
					os.write(buf,0,len);
					os.flush();
				}
				Log.i("export", "send file over");
				in.close();
				// Closing the socket's output stream also closes the socket, so the peer reads end
				// of stream as the end of the file.
				os.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/** A name as it may stand between quotes; ImportDialog turns it back. */
	private static String escape(String name){
		// htmlEncode turns quotes, ampersands and angle brackets into entities, so a name cannot
		// end its attribute early. A null name stays null and is concatenated as "null".
		return name==null?null:TextUtils.htmlEncode(name);
	}
	/**
	 * Builds the whole reply as one string and sends it in a single write. The sections come in
	 * this order: cmd, devices, remotes, keys, then the cache-file listing.
	 */
	private void sendDatabasesData(OutputStream os,Socket socket){
		String msg="<data>";
		msg+="<cmd>1001</cmd>";
		msg+="<device>";

		// 设备
		Cursor cursor = DeviceManage.queryAllDevice(mContext);
		if (cursor != null)
		{

			while (cursor.moveToNext())
			{
				// 索引
				int idIndex = cursor.getColumnIndex("device_id");
				int nameIndex = cursor.getColumnIndex("device_name");
				int iconIndex = cursor.getColumnIndex("device_icon");
				int typeIndex = cursor.getColumnIndex("device_type");

				// 某一字段数据
				String id = cursor.getString(idIndex);
				String name = cursor.getString(nameIndex);
				// The cache-folder prefix is removed so only a relative file name is sent. For
				// example, CACHE_DIR+"a.png" becomes "a.png", the same form used in file_item
				// names.
				String icon = cursor.getString(iconIndex).replace(Config.CACHE_DIR, "");
				String type = cursor.getString(typeIndex);
				// Only the name goes through escape; id, icon and type are inserted unchanged.
				msg+="<device_item id=\""+id+"\" icon=\""+icon+"\" type=\""+type+"\" name=\""+escape(name)+"\" />";
			}
			cursor.close();
		}
		// The database helper is closed even when the query returned no cursor.
		DeviceManage.close();
		msg+="</device>";
		msg+="<remote>";
		cursor = RemoteManager.queryAllRemote(mContext);
		if(cursor!=null){
			while (cursor.moveToNext())
			{
				// 索引
				int deviceIDIndex = cursor.getColumnIndex("device_id");
				int remoteIDIndex = cursor.getColumnIndex("remote_id");
				int remoteNameIndex = cursor.getColumnIndex("remote_name");
				int remoteTypeIndex = cursor.getColumnIndex("remote_type");
				int iconIndex = cursor.getColumnIndex("icon");
				int positionIndex = cursor.getColumnIndex("position");

				// 某一字段数据
				String deviceID = cursor.getString(deviceIDIndex);
				String remoteID = cursor.getString(remoteIDIndex);
				String remoteName = cursor.getString(remoteNameIndex);
				String remoteType = cursor.getString(remoteTypeIndex);
				String icon = cursor.getString(iconIndex);
				String position = cursor.getString(positionIndex);
				// Each remote row becomes one self-closing remote_item, with only the name
				// escaped.
				msg+="<remote_item device_id=\""+deviceID+"\" remote_id=\""+remoteID+"\" name=\""+escape(remoteName)+"\" type=\""+remoteType+"\" icon=\""+icon+"\" position=\""+position+"\" />";		
			}
			cursor.close();
		}
		RemoteManager.close();
		msg+="</remote>";
		msg+="<key>";
		cursor = KeyRecordManager.queryAllKeyRecord(mContext);// 查询所有原有记录
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				// 索引
				int deviceIDIndex = cursor.getColumnIndex("device_id");
				int remoteIDIndex = cursor.getColumnIndex("remote_id");
				int keyTagIndex = cursor.getColumnIndex("key_tag");
				int keyNameIndex = cursor.getColumnIndex("key_name");
				int iconIndex = cursor.getColumnIndex("icon");
				int screenWidthIndex = cursor.getColumnIndex("screen_width");
				int screenHeightIndex = cursor.getColumnIndex("screen_height");
				int startXIndex = cursor.getColumnIndex("start_x");
				int startYIndex = cursor.getColumnIndex("start_y");
				int isCombinationKeyIndex = cursor.getColumnIndex("is_combination_key");
				int keyCode1Index = cursor.getColumnIndex("key_code1");
				int delay1Index = cursor.getColumnIndex("delay1");
				int keyCode2Index = cursor.getColumnIndex("key_code2");
				int delay2Index = cursor.getColumnIndex("delay2");
				int keyCode3Index = cursor.getColumnIndex("key_code3");
				int delay3Index = cursor.getColumnIndex("delay3");
				int keyCode4Index = cursor.getColumnIndex("key_code4");
				int delay4Index = cursor.getColumnIndex("delay4");
				int keyCode5Index = cursor.getColumnIndex("key_code5");
				int delay5Index = cursor.getColumnIndex("delay5");
				// Each key row reads six key codes but only five delays, delay1 to delay5.
				// keycode6 is written with no delay beside it.
				int keyCode6Index = cursor.getColumnIndex("key_code6");

				// 某一字段数据
				String deviceID = cursor.getString(deviceIDIndex);
				String remoteID = cursor.getString(remoteIDIndex);
				String keyTag = cursor.getString(keyTagIndex);
				String keyName = cursor.getString(keyNameIndex);
				String icon = cursor.getString(iconIndex);
				String screenWidth = cursor.getString(screenWidthIndex);
				String screenHeight = cursor.getString(screenHeightIndex);
				String startX = cursor.getString(startXIndex);
				String startY = cursor.getString(startYIndex);
				String isCombinationKey = cursor.getString(isCombinationKeyIndex);
				String keyCode1 = cursor.getString(keyCode1Index);
				String keyCode2 = cursor.getString(keyCode2Index);
				String keyCode3 = cursor.getString(keyCode3Index);
				String keyCode4 = cursor.getString(keyCode4Index);
				String keyCode5 = cursor.getString(keyCode5Index);
				String keyCode6 = cursor.getString(keyCode6Index);
				String delay1 = cursor.getString(delay1Index);
				String delay2 = cursor.getString(delay2Index);
				String delay3 = cursor.getString(delay3Index);
				String delay4 = cursor.getString(delay4Index);
				String delay5 = cursor.getString(delay5Index);
				msg+="<key_item "
				    +"device_id=\""+deviceID+"\" "
				    +"remote_id=\""+remoteID+"\" "
				    +"tag=\""+keyTag+"\" "
				    +"name=\""+escape(keyName)+"\" "
				    +"icon=\""+icon+"\" "
				    +"screen_width=\""+screenWidth+"\" "
				    +"screen_height=\""+screenHeight+"\" "
				    +"x=\""+startX+"\" "
				    +"y=\""+startY+"\" "
				    +"is_combination_key=\""+isCombinationKey+"\" "
				    +"keycode1=\""+keyCode1+"\" "
				    +"delay1=\""+delay1+"\" "
				    +"keycode2=\""+keyCode2+"\" "
				    +"delay2=\""+delay2+"\" "
				    +"keycode3=\""+keyCode3+"\" "
				    +"delay3=\""+delay3+"\" "
				    +"keycode4=\""+keyCode4+"\" "
				    +"delay4=\""+delay4+"\" "
				    +"keycode5=\""+keyCode5+"\" "
				    +"delay5=\""+delay5+"\" "
				    +"keycode6=\""+keyCode6+"\" "
				    +"/>";

			}
			cursor.close();
		}

		KeyRecordManager.close();// 关闭数据库
		msg+="</key>";
		msg+="< file>";
		
		// listFiles returns null when the folder is missing or unreadable, and the loop guard then
		// writes an empty listing.
		File[] childFile=new File(Config.CACHE_DIR).listFiles();
		for (int i = 0; childFile!=null&&i < childFile.length; i++)
		{
			// size is File.length(), the file's byte count, so a client can tell where each
			// streamed file ends.
			msg+="<file_item name=\""+childFile[i].getName()+"\" size=\""+childFile[i].length()+"\" />";

		}
		msg+="< /file>";
		msg+="</data>";
		try {
			Log.i("export", "export msg:"+msg);
			// The text is encoded with the platform default charset. A write failure is only
			// logged, and the connection stays open for further frames.
			os.write(msg.getBytes());
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	@Override
	public void onClick(View v)
	{
		if(v==mCancelBt){
			// The flag is cleared before the sockets close, so a loop woken by a failing socket
			// does not start another pass.
			mIsWork=false;
			this.dismiss();
			if(mProbeSocket!=null){
				mProbeSocket.close();
			}
			if(mRecvSocket!=null){
				try {
					mRecvSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
