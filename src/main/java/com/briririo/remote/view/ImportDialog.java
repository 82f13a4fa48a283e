/*
 * Lets the user pick a phone heard on the local network and replaces this device's stored devices,
 * remotes and keys with that phone's data. A background thread polls a UDP port for announcements
 * and posts each new name and its sender address to mHandler, which also animates the searching
 * title, while DeviceAdapter shows the names. On Confirm, probing stops and requestData opens a
 * TCP connection on its own thread, sends a request and hands the reply to parserMsg. parserMsg
 * clears the three stores, rebuilds them from the tagged reply, fetches each listed file with
 * requestFileData and ends with importSuccess. The name list and maps change only on the dialog's
 * thread, and sockets are read and written only on worker threads.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.R;
import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceType;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.been.RemoteItem;
import com.briririo.remote.constant.Config;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.RemoteManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 导入data dialog
 */
public class ImportDialog extends Dialog implements View.OnClickListener {

	/**
	 * Context used for strings, resources, toasts and new row views, and passed to the three
	 * stores' methods.
	 */
	private Context mContext;

	/**
	 * Keeps the probe loop running; it is cleared by Cancel, or by Confirm once a phone is chosen,
	 * and the loop ends at its next check.
	 */
	private boolean mIsWork = true;

	/**
	 * Maps each announced phone name to the sender address of its first announcement; Confirm
	 * looks up the selected name here to get the host to connect to.
	 */
	private Map<String, String> mIpMap;

	/**
	 * Names in the order they were first heard; the adapter and the click listener both index it
	 * by list position, so entries are only ever appended.
	 */
	private List<String> mDeviceNameList;

	/**
	 * One row view per name, built once by getView; the click listener walks all of them to clear
	 * the previous highlight.
	 */
	private Map<String, TextView> mViewMap;

	/**
	 * Name of the last tapped row, null until a row is tapped.
	 */
	private String mSelectDeviceName;

	private TextView mTitleTv;
	private ListView mDeviceLv;
	private Button mConfirmBt;
	private Button mCancelBt;

	/**
	 * UDP socket bound by the probe thread; the buttons close it so that a receive still waiting
	 * returns with an exception.
	 */
	private DatagramSocket mProbeSocket;
	private Thread mProbeThread;

	private DeviceAdapter mDeviceAdapter;

	/**
	 * Starts from a full-screen theme without a title bar, then shrinks the window: on a 1080 by
	 * 1920 screen it becomes 980 by 480 pixels, centered.
	 */
	public ImportDialog(Context context) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		mContext = context;
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = Config.SCREEN_WIDTH - 100;
		lp.height = Config.SCREEN_HEIGHT / 4;
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
		setContentView(R.layout.import_dialog);
		// The back key cannot dismiss the dialog, so the two buttons are the only ways out, and
		// both stop probing.
		setCancelable(false);
		// The collections and adapter are built before initViews and recvProbeMsg, which read them
		// straight away.
		mIpMap = new HashMap<String, String>();
		mDeviceNameList = new ArrayList<String>();
		mViewMap = new HashMap<String, TextView>();
		mDeviceAdapter = new DeviceAdapter();
		initViews();
		// mHandler is a field initializer, which runs before this constructor body, so it already
		// exists when the thread starts posting to it.
		recvProbeMsg();
	}

	private void initViews() {
		mTitleTv = (TextView) findViewById(R.id.import_title_tv);
		mDeviceLv = (ListView) findViewById(R.id.import_device_lv);
		mConfirmBt = (Button) findViewById(R.id.import_dialog_confirm_bt);
		mCancelBt = (Button) findViewById(R.id.import_dialog_concel_bt);
		mConfirmBt.setOnClickListener(this);
		mCancelBt.setOnClickListener(this);

		mDeviceLv.setAdapter(mDeviceAdapter);
		// Clears every cached row and then paints the tapped one; because getView keeps one view
		// per name, the highlight stays on the right row when the list redraws.
		mDeviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Iterator<Map.Entry<String, TextView>> iter = mViewMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, TextView> entry = iter.next();
					TextView itemView = entry.getValue();
					itemView.setBackgroundColor(Color.TRANSPARENT);
				}
				view.setBackgroundColor(Color.RED);
				// position matches mDeviceNameList because the adapter draws the rows in that
				// list's order.
				mSelectDeviceName = mDeviceNameList.get(position);
			}
		});
	}

	/**
	 * Starts the thread that binds the probe port and polls it. Each pass bumps a counter for the
	 * title animation, waits up to 200 ms for one datagram, handles it, then sleeps 500 ms, so at
	 * most one announcement is taken per pass.
	 */
	private void recvProbeMsg() {
		mProbeThread = new Thread() {
			@Override
			public void run() {
				int i = 0;
				try {
					// A socket left from an earlier call is closed first so that the port can be
					// bound again.
					if (mProbeSocket != null) {
						mProbeSocket.close();
					}
					// If binding fails the field stays null; the loop then still runs and animates
					// the title, but every receive is skipped.
					mProbeSocket = new DatagramSocket(Config.DATA_EXPORT_PROBE_PORT);
				} catch (SocketException e) {
					e.printStackTrace();
				}

				try {
					if (mProbeSocket != null) {
						// Without a timeout, receive would block until a datagram came, stalling
						// both the title animation and the mIsWork check.
						mProbeSocket.setSoTimeout(200);
					}
				} catch (SocketException e1) {
					e1.printStackTrace();
				}

				while (mIsWork) {
					i++;
					// The counter only drives the dot count, since handleMessage uses it modulo 4.
					mHandler.sendEmptyMessage(i);
					byte[] data = new byte[1024];
					DatagramPacket datagramPacket = new DatagramPacket(data,
							data.length);
					try {
						if (mProbeSocket != null) {
							// On a timeout, or a close by a button, the IOException is caught and
							// the packet keeps its full length, so the text below is 1024 zero
							// characters, which lack the prefix and are dropped.
							mProbeSocket.receive(datagramPacket);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Decodes, with the platform default charset, only the bytes the packet holds.
					String message = new String(data, 0,
							datagramPacket.getLength());
					if (message != null) {
						// Only datagrams that begin with the prefix count, and the phone name is
						// the rest: "IMPORT_PROBE_phoneA" yields "phoneA".
						if (message.indexOf("IMPORT_PROBE_") == 0) {
							final String phoneName = message.replace(
									"IMPORT_PROBE_", "");
							final String ip = datagramPacket.getAddress()
									.getHostAddress();
							// The name, its address and the refresh are posted to mHandler, which
							// runs on the thread that built the dialog. The list and the map that
							// the list view and the buttons read may only be changed there.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// A name heard again is ignored, so the address recorded first
									// for it is the one kept.
									if (!mDeviceNameList.contains(phoneName)) {
										mDeviceNameList.add(phoneName);
										mIpMap.put(phoneName, ip);
										mDeviceAdapter.notifyDataSetChanged();
									}
								}
							});
						}
					}

					try {
						// This pause sets the pace of both the polling and the title animation.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		};
		mProbeThread.start();
	}

	/**
	 * Created with no Looper argument while the dialog is being built, so its messages and posted
	 * runnables run on that thread, the one allowed to touch the views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cycles the title through zero to three dots: counts 1, 2 and 3 add one, two and
			// three dots, 4 shows the bare text, and then it repeats.
			switch (msg.what % 4) {
			case 0:
				mTitleTv.setText(mContext.getString(R.string.search));
				break;
			case 1:
				mTitleTv.setText(mContext.getString(R.string.search) + ".");
				break;
			case 2:
				mTitleTv.setText(mContext.getString(R.string.search) + "..");
				break;
			case 3:
				mTitleTv.setText(mContext.getString(R.string.search) + "...");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on a new thread so that the network calls here, and the store writes in parserMsg that
	 * follow, stay off the dialog's thread. It sends command 1001 and gathers the reply.
	 */
	private void requestData(final String ip) {
		Log.i("import", "requestData ip:" + ip);
		Thread sendThread = new Thread() {
			@Override
			public void run() {

				try (Socket sendSocket = new Socket(ip, Config.DATA_EXPORT_PORT)) {
					OutputStream os = sendSocket.getOutputStream();
					InputStream is = sendSocket.getInputStream();

					String msg = "<data><cmd>1001</cmd></data>";
					os.write(msg.getBytes());
					os.flush();

					String recvMsg = "";
					byte[] recvData = new byte[1024];
					int len = -1;
					Log.i("import", "read msg");
					// Reads are appended until the buffer holds a complete <data>...</data>
					// element, so a reply larger than 1024 bytes spans several reads. The regex
					// dot does not match line breaks, so an element must sit on one line to be
					// found.
					while ((len = is.read(recvData)) > 0) {
						Log.i("import", "read msg length:" + len);

						recvMsg += new String(recvData, 0, len);

						Pattern pattern = Pattern.compile("<data>.+?</data>");
						Matcher matcher = pattern.matcher(recvMsg);

						while (matcher.find()) {
							Log.i("import", "recv msg:" + recvMsg);
							// The whole buffer, not just the matched part, goes to parserMsg, and
							// the buffer is emptied afterwards. parserMsg closes the socket at its
							// end, so the next read ends in an IOException caught below and the
							// thread finishes.
							parserMsg(sendSocket, ip, recvMsg);
							recvMsg = "";
						}
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		sendThread.start();
	}

	/**
	 * Fetches one file named in the reply into the cache directory over a fresh connection, on the
	 * requestData thread. The name comes from the other phone, so it must resolve inside the cache
	 * directory before anything is sent; a name such as "../x" that climbs out is skipped.
	 */
	private void requestFileData(String ip, String name, long fileSize) {
		Log.i("import", "requestFileData :" + name);
		Socket sendSocket = null;
		try {
			File file = new File(Config.CACHE_DIR + name);
			if (!isInsideDir(new File(Config.CACHE_DIR), file)) {
				Log.i("import", "skip file :" + name);
				return;
			}

			sendSocket = new Socket(ip, Config.DATA_EXPORT_PORT);
			Log.i("import", "crate sokcet");
			OutputStream os = sendSocket.getOutputStream();
			InputStream is = sendSocket.getInputStream();

			// The name goes out exactly as it was read from the reply, inside the command 1003
			// message.
			String msg = "<data><cmd>1003</cmd><name>" + name + "</name></data>";
			os.write(msg.getBytes());
			os.flush();
			Log.i("import", "send msg");
			int len = -1;
			byte[] readData = new byte[1024];

			// A file that already exists with the listed size is kept and nothing is read;
			// otherwise it is replaced by every byte read until the peer closes the stream.
			if (!file.exists() || file.length() != fileSize) {
				Log.i("import", "write file");

				file.delete();
				try (FileOutputStream fos = new FileOutputStream(file)) {
					while ((len = is.read(readData)) > 0) {
						Log.i("import", "wirte file length:" + len);
						fos.write(readData, 0, len);
						fos.flush();
					}
					fos.close();
				}
			}
			Log.i("import", "file exist");
			sendSocket.close();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (sendSocket != null) {
					sendSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The
	 * separator is appended so that a base of /data/cache does not also accept /data/cache2/a, and
	 * the base directory itself fails the test because its path lacks the trailing separator.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Opens its own connection, sends command 1004 and closes without reading any reply; parserMsg
	 * calls it once every listed file has been requested.
	 */
	private void importSuccess(String ip) {
		Log.i("import", "import success");
		try {
			Socket sendSocket = new Socket(ip, Config.DATA_EXPORT_PORT);
			OutputStream os = sendSocket.getOutputStream();
			String msg = "<data><cmd>1004</cmd></data>";
			os.write(msg.getBytes());
			os.flush();
			os.close();
			sendSocket.close();

			Log.i("import", "import success send over");
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns back the escapes (TextUtils.htmlEncode) with which ExportDialog writes names.
	 */
	private static String unescape(String name) {
		// &amp; is turned back last, so "&amp;lt;" gives "&lt;"; doing it first would turn the
		// same text into "<".
		return name.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&amp;", "&");
	}

	/**
	 * Runs on the requestData thread. Only a reply whose cmd is 1001 is imported, and any other
	 * reply just closes the socket. The import order is: clear the three stores, add devices,
	 * remotes and keys, download the listed files one at a time, then report success.
	 */
	private void parserMsg(Socket socket, String ip, String recvMsg) {

		Pattern cmdPattern = Pattern.compile("<cmd>.+?</cmd>");
		Matcher cmdMatcher = cmdPattern.matcher(recvMsg);

		String cmd = "";
		// If several cmd elements appear, the last one wins.
		while (cmdMatcher.find()) {
			String rexCmd = cmdMatcher.group();
			Log.i("import", "cmd:" + rexCmd);
			cmd = rexCmd.replace("<cmd>", "").replace("</cmd>", "").trim();
		}

		if ("1001".equals(cmd)) {
			// The stores are cleared before any parsing, so a 1001 reply that carries no items
			// leaves all three empty.
			DeviceManage.clearAll(mContext);
			RemoteManager.clearAll(mContext);
			KeyRecordManager.clearAll(mContext);

			// A device element must carry a 12-character id and its attributes in the order id,
			// icon, type, name; an element in another order is not matched.
			Pattern devicePattern = Pattern
					.compile("<device_item id=\".{12}\".*?icon=\".*?\".*?type=\".*?\".*?name=\".*?\".*?/>");
			Matcher deviceMatcher = devicePattern.matcher(recvMsg);

			while (deviceMatcher.find()) {
				String deviceGroup = deviceMatcher.group();
				Log.i("import", "device:" + deviceGroup);
				DeviceItem deviceItem = new DeviceItem();

				int deviceIndexStart = -1;
				int deviceIndexEnd = -1;
				// Each value is the text between its own key and the next key, with quotes and
				// spaces stripped: from id="abcdefabcdef" icon=... it takes id="abcdefabcdef" and
				// keeps abcdefabcdef. The checks skip a value whose next key is missing or comes
				// first; index 0 cannot occur because every match starts with "<".
				deviceIndexStart = deviceGroup.indexOf("id=");
				deviceIndexEnd = deviceGroup.indexOf("icon");
				if (deviceIndexStart > 0 && deviceIndexEnd > 0 && deviceIndexEnd > deviceIndexStart) {
					String id = deviceGroup.substring(deviceIndexStart, deviceIndexEnd).replace(
							"id=", "");
					id = id.replace("\"", "").trim();
					Log.i("import", "device id:" + id);
					deviceItem.setDeviceID(id);
				}

				deviceIndexStart = deviceGroup.indexOf("icon=");
				deviceIndexEnd = deviceGroup.indexOf("type");
				if (deviceIndexStart > 0 && deviceIndexEnd > 0 && deviceIndexEnd > deviceIndexStart) {
					String icon = deviceGroup.substring(deviceIndexStart, deviceIndexEnd)
							.replace("icon=", "").replace("\"", "").trim();
					if (icon != null && !"".equals(icon)
							&& mContext.getResources().getIdentifier(icon, null, null) == 0) {
						// Only device icons that are files are rewritten to the cache path, which
						// is where requestFileData stores downloaded files. Template icons
						// (resource names), remote and key icons are kept as sent.
						icon = Config.CACHE_DIR + icon;
					}
					Log.i("import", "icon :" + icon);
					deviceItem.setIcon(icon);
				}

				deviceIndexStart = deviceGroup.indexOf("type=");
				deviceIndexEnd = deviceGroup.indexOf("name");
				if (deviceIndexStart > 0 && deviceIndexEnd > 0 && deviceIndexEnd > deviceIndexStart) {
					String type = deviceGroup.substring(deviceIndexStart, deviceIndexEnd)
							.replace("type=", "").replace("\"", "").trim();
					Log.i("import", "type :" + type);
					// Any type other than remote or socket leaves the item's type unset.
					if ("remote".equals(type)) {
						deviceItem.setType(DeviceType.REMOTE);
					} else if ("socket".equals(type)) {
						deviceItem.setType(DeviceType.SOCKET);
					}
				}

				deviceIndexStart = deviceGroup.indexOf("name=");
				deviceIndexEnd = deviceGroup.indexOf("/>");
				if (deviceIndexStart > 0 && deviceIndexEnd > 0 && deviceIndexEnd > deviceIndexStart) {
					String name = deviceGroup.substring(deviceIndexStart, deviceIndexEnd)
							.replace("name=", "").replace("\"", "").trim();
					Log.i("import", "name :" + name);
					deviceItem.setName(unescape(name));
				}
				DeviceManage.addDevice(mContext, deviceItem);
			}

			// A remote element needs a 12-character device_id and the attribute order device_id,
			// remote_id, name, type, icon, position.
			Pattern remotePattern = Pattern
					.compile("<remote_item device_id=\".{12}\".*?remote_id=\".*?\".*?name=\".*?\".*?type=\".*?\".*?icon=\".*?\".*?position=\".*?\".*?/>");
			Matcher remoteMatcher = remotePattern.matcher(recvMsg);

			while (remoteMatcher.find()) {
				String remoteGroup = remoteMatcher.group();
				Log.i("import", "remote:" + remoteGroup);
				RemoteItem remoteItem = new RemoteItem();

				int remoteIndexStart = -1;
				int remoteIndexEnd = -1;
				remoteIndexStart = remoteGroup.indexOf("device_id=");
				remoteIndexEnd = remoteGroup.indexOf("remote_id");
				if (remoteIndexStart > 0 && remoteIndexEnd > 0
						&& remoteIndexEnd > remoteIndexStart) {
					String deviceId = remoteGroup.substring(remoteIndexStart,
							remoteIndexEnd).replace("device_id=", "");
					deviceId = deviceId.replace("\"", "").trim();
					Log.i("import", "device id:" + deviceId);
					remoteItem.setOwnerDeviceID(deviceId);
				}

				remoteIndexStart = remoteGroup.indexOf("remote_id=");
				remoteIndexEnd = remoteGroup.indexOf("name");
				if (remoteIndexStart > 0 && remoteIndexEnd > 0
						&& remoteIndexEnd > remoteIndexStart) {
					String remoteId = remoteGroup.substring(remoteIndexStart,
							remoteIndexEnd).replace("remote_id=", "");
					remoteId = remoteId.replace("\"", "").trim();
					Log.i("import", "remote id:" + remoteId);
					remoteItem.setRemoteID(remoteId);
				}

				remoteIndexStart = remoteGroup.indexOf("name=");
				remoteIndexEnd = remoteGroup.indexOf("type");
				if (remoteIndexStart > 0 && remoteIndexEnd > 0
						&& remoteIndexEnd > remoteIndexStart) {
					String name = remoteGroup.substring(remoteIndexStart,
							remoteIndexEnd).replace("name=", "");
					name = name.replace("\"", "").trim();
					Log.i("import", "name:" + name);
					remoteItem.setRemoteName(unescape(name));
				}

				remoteIndexStart = remoteGroup.indexOf("type=");
				remoteIndexEnd = remoteGroup.indexOf("icon");
				if (remoteIndexStart > 0 && remoteIndexEnd > 0
						&& remoteIndexEnd > remoteIndexStart) {
					String type = remoteGroup.substring(remoteIndexStart,
							remoteIndexEnd).replace("type=", "");
					type = type.replace("\"", "").trim();
					Log.i("import", "type:" + type);
					remoteItem.setRemoteType(type);
				}

				remoteIndexStart = remoteGroup.indexOf("icon=");
				remoteIndexEnd = remoteGroup.indexOf("position");
				if (remoteIndexStart > 0 && remoteIndexEnd > 0
						&& remoteIndexEnd > remoteIndexStart) {
					String icon = remoteGroup.substring(remoteIndexStart,
							remoteIndexEnd).replace("icon=", "");
					icon = icon.replace("\"", "").trim();
					Log.i("import", "icon:" + icon);
					remoteItem.setRemoteIcon(icon);
				}

				remoteIndexStart = remoteGroup.indexOf("position=");
				remoteIndexEnd = remoteGroup.indexOf("/>");
				if (remoteIndexStart > 0 && remoteIndexEnd > 0
						&& remoteIndexEnd > remoteIndexStart) {
					String position = remoteGroup.substring(remoteIndexStart,
							remoteIndexEnd).replace("position=", "");
					position = position.replace("\"", "").trim();
					Log.i("import", "position:" + position);
					// A position that is not a whole number is logged and left unset, and the
					// remote is still added.
					try {
						remoteItem.setRemotePosition(Integer.parseInt(position));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				RemoteManager.addRemote(mContext, remoteItem);
			}

			// A key element needs a 12-character device_id and every attribute from device_id to
			// keycode6 in exactly this order; an element in another order is not matched.
			Pattern keyPattern = Pattern
					.compile("<key_item device_id=\".{12}\".*?remote_id=\".*?\".*?tag=\".*?\".*?name=\".*?\".*?icon=\".*?\".*?screen_width=\".*?\".*?screen_height=\".*?\".*?x=\".*?\".*?y=\".*?\".*?is_combination_key=\".*?\".*?keycode1=\".*?\".*?delay1=\".*?\".*?keycode2=\".*?\".*?delay2=\".*?\".*?keycode3=\".*?\".*?delay3=\".*?\".*?keycode4=\".*?\".*?delay4=\".*?\".*?keycode5=\".*?\".*?delay5=\".*?\".*?keycode6=\".*?\".*?/>");
			Matcher keyMatcher = keyPattern.matcher(recvMsg);

			while (keyMatcher.find()) {
				String keyGroup = keyMatcher.group();
				Log.i("import", "key:" + keyGroup);
				KeyItem keyItem = new KeyItem();
				// ExportDialog writes an empty field as the text null: a name, icon or code 2-6
				// that reads "null" is stored as null, so a combination key sends only its codes.

				int keyStartIndex = -1;
				int keyEndIndex = -1;

				// The slicing is the same as for devices. Numbers that fail to parse below are
				// logged and left unset, and the key is still stored.
				keyStartIndex = keyGroup.indexOf("device_id=");
				keyEndIndex = keyGroup.indexOf("remote_id");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String deviceId = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("device_id=", "");
					deviceId = deviceId.replace("\"", "").trim();
					Log.i("import", "device id:" + deviceId);
					keyItem.setOwnerDevice(deviceId);
				}

				keyStartIndex = keyGroup.indexOf("remote_id=");
				keyEndIndex = keyGroup.indexOf("tag");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String remoteId = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("remote_id=", "");
					remoteId = remoteId.replace("\"", "").trim();
					Log.i("import", "remote id:" + remoteId);
					keyItem.setOwnerRemote(remoteId);
				}

				keyStartIndex = keyGroup.indexOf("tag=");
				keyEndIndex = keyGroup.indexOf("name");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String tag = keyGroup.substring(keyStartIndex, keyEndIndex)
							.replace("tag=", "");
					tag = tag.replace("\"", "").trim();
					Log.i("import", "tag :" + tag);
					keyItem.setTag(tag);
				}

				keyStartIndex = keyGroup.indexOf("name=");
				keyEndIndex = keyGroup.indexOf("icon");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String name = keyGroup.substring(keyStartIndex, keyEndIndex)
							.replace("name=", "");
					name = name.replace("\"", "").trim();
					Log.i("import", "name :" + name);
					keyItem.setName("null".equals(name) ? null : unescape(name));
				}

				keyStartIndex = keyGroup.indexOf("icon=");
				keyEndIndex = keyGroup.indexOf("screen_width");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String icon = keyGroup.substring(keyStartIndex, keyEndIndex)
							.replace("icon=", "");
					icon = icon.replace("\"", "").trim();
					Log.i("import", "icon :" + icon);
					keyItem.setIcon("null".equals(icon) ? null : icon);
				}

				keyStartIndex = keyGroup.indexOf("screen_width=");
				keyEndIndex = keyGroup.indexOf("screen_height");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String screenWidth = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("screen_width=", "");
					screenWidth = screenWidth.replace("\"", "").trim();
					Log.i("import", "screen width :" + screenWidth);
					try {
						keyItem.setScreenWidth(Integer.parseInt(screenWidth));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("screen_height=");
				keyEndIndex = keyGroup.indexOf("x=");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String screenHeight = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("screen_height=", "");
					screenHeight = screenHeight.replace("\"", "").trim();
					Log.i("import", "screen height :" + screenHeight);
					try {
						keyItem.setScreenHeight(Integer.parseInt(screenHeight));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("x=");
				keyEndIndex = keyGroup.indexOf("y=");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String startX = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("x=", "");
					startX = startX.replace("\"", "").trim();
					Log.i("import", "start x :" + startX);
					try {
						keyItem.setStartX(Integer.parseInt(startX));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("y=");
				keyEndIndex = keyGroup.indexOf("is_combination_key");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String startY = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("y=", "");
					startY = startY.replace("\"", "").trim();
					Log.i("import", "start y :" + startY);
					try {
						keyItem.setStartY(Integer.parseInt(startY));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("is_combination_key=");
				keyEndIndex = keyGroup.indexOf("keycode1");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String isComKey = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("is_combination_key=", "");
					isComKey = isComKey.replace("\"", "").trim();
					// Only the value 1 marks a combination key; any other text means false.
					keyItem.setCombinationKey("1".equals(isComKey));
				}

				keyStartIndex = keyGroup.indexOf("keycode1=");
				keyEndIndex = keyGroup.indexOf("delay1");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String keycode1 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("keycode1=", "");
					keycode1 = keycode1.replace("\"", "").trim();
					// Unlike codes 2 to 6, keycode1 is stored as given even when it reads "null".
					keyItem.setKeyCode1(keycode1);
				}

				keyStartIndex = keyGroup.indexOf("delay1=");
				keyEndIndex = keyGroup.indexOf("keycode2");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String delay1 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("delay1=", "");
					delay1 = delay1.replace("\"", "").trim();
					try {
						keyItem.setDelay1(Integer.parseInt(delay1));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("keycode2=");
				keyEndIndex = keyGroup.indexOf("delay2");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String keycode2 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("keycode2=", "");
					keycode2 = keycode2.replace("\"", "").trim();
					keyItem.setKeyCode2("null".equals(keycode2) ? null : keycode2);
				}

				keyStartIndex = keyGroup.indexOf("delay2=");
				keyEndIndex = keyGroup.indexOf("keycode3");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String delay2 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("delay2=", "");
					delay2 = delay2.replace("\"", "").trim();
					try {
						keyItem.setDelay2(Integer.parseInt(delay2));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("keycode3=");
				keyEndIndex = keyGroup.indexOf("delay3");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String keycode3 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("keycode3=", "");
					keycode3 = keycode3.replace("\"", "").trim();
					keyItem.setKeyCode3("null".equals(keycode3) ? null : keycode3);
				}

				keyStartIndex = keyGroup.indexOf("delay3=");
				keyEndIndex = keyGroup.indexOf("keycode4");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String delay3 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("delay3=", "");
					delay3 = delay3.replace("\"", "").trim();
					try {
						keyItem.setDelay3(Integer.parseInt(delay3));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("keycode4=");
				keyEndIndex = keyGroup.indexOf("delay4");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String keycode4 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("keycode4=", "");
					keycode4 = keycode4.replace("\"", "").trim();
					keyItem.setKeyCode4("null".equals(keycode4) ? null : keycode4);
				}

				keyStartIndex = keyGroup.indexOf("delay4=");
				keyEndIndex = keyGroup.indexOf("keycode5");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String delay4 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("delay4=", "");
					delay4 = delay4.replace("\"", "").trim();
					try {
						keyItem.setDelay4(Integer.parseInt(delay4));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("keycode5=");
				keyEndIndex = keyGroup.indexOf("delay5");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String keycode5 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("keycode5=", "");
					keycode5 = keycode5.replace("\"", "").trim();
					keyItem.setKeyCode5("null".equals(keycode5) ? null : keycode5);
				}

				keyStartIndex = keyGroup.indexOf("delay5=");
				keyEndIndex = keyGroup.indexOf("keycode6");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String delay5 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("delay5=", "");
					delay5 = delay5.replace("\"", "").trim();
					try {
						keyItem.setDelay5(Integer.parseInt(delay5));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

				keyStartIndex = keyGroup.indexOf("keycode6=");
				keyEndIndex = keyGroup.indexOf("/>");
				if (keyStartIndex > 0 && keyEndIndex > 0
						&& keyEndIndex > keyStartIndex) {
					String keycode6 = keyGroup.substring(keyStartIndex,
							keyEndIndex).replace("keycode6=", "");
					keycode6 = keycode6.replace("\"", "").trim();
					keyItem.setKeyCode6("null".equals(keycode6) ? null : keycode6);
				}
				KeyRecordManager.update(mContext, keyItem);
			}

			// A file element needs a non-empty name followed by a non-empty size.
			Pattern filePattern = Pattern
					.compile("<file_item name=\".+?\".*?size=\".+?\".*?/>");
			Matcher fileMatcher = filePattern.matcher(recvMsg);

			// Names and sizes are collected in two lists that are paired by index.
			List<String> fileNames = new ArrayList<String>();
			List<Long> fileSize = new ArrayList<Long>();

			while (fileMatcher.find()) {
				String fileGroup = fileMatcher.group();
				Log.i("import", "file name group :" + fileGroup);
				int fileStartIndex = -1;
				int fileEndIndex = -1;

				fileStartIndex = fileGroup.indexOf("name=");
				fileEndIndex = fileGroup.indexOf("size");
				if (fileStartIndex > 0 && fileEndIndex > 0
						&& fileEndIndex > fileStartIndex) {
					String fileName = fileGroup.substring(fileStartIndex,
							fileEndIndex).replace("name=", "");
					fileName = fileName.replace("\"", "").trim();
					Log.i("import", "file list add:" + fileName);
					// File names are not unescaped, so they reach requestFileData exactly as
					// written in the reply.
					fileNames.add(fileName);
				}

				fileStartIndex = fileGroup.indexOf("size=");
				fileEndIndex = fileGroup.indexOf("/>");
				if (fileStartIndex > 0 && fileEndIndex > 0
						&& fileEndIndex > fileStartIndex) {
					String fileSizeStr = fileGroup.substring(fileStartIndex,
							fileEndIndex).replace("size=", "");
					fileSizeStr = fileSizeStr.replace("\"", "").trim();
					try {
						fileSize.add(Long.parseLong(fileSizeStr));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}

			Log.i("import", "file name size:" + fileNames.size());

			// Files are fetched one at a time with a 200 ms pause between them, and the loop stops
			// at the end of the shorter list.
			for (int i = 0; i < fileNames.size() && i < fileSize.size(); i++) {
				Log.i("import", "import file" + fileNames.get(i) + ",index :"
						+ i);
				requestFileData(ip, fileNames.get(i), fileSize.get(i));
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Called after the file loop however the downloads went, since requestFileData only
			// logs its errors.
			importSuccess(ip);
		}
		try {
			// Closes the connection requestData opened, whatever the command was.
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Probing stops only once a phone is chosen, so the list keeps filling after an early
		// Confirm. Clearing mIsWork ends the loop, and closing the socket releases a blocked receive.
		if (v == mConfirmBt) {
			// HashMap accepts a null key, so with no row tapped this returns null and the toast
			// path runs.
			String ip = mIpMap.get(mSelectDeviceName);
			if (ip != null) {
				mIsWork = false;
				if (mProbeSocket != null) {
					mProbeSocket.close();
				}
				// requestData starts its own thread, so the dialog closes at once while the import
				// goes on in the background.
				requestData(ip);
				dismiss();
			} else {
				Toast.makeText(mContext,
						mContext.getString(R.string.please_choice_phone),
						Toast.LENGTH_LONG).show();
			}
		} else if (v == mCancelBt) {
			mIsWork = false;
			if (mProbeSocket != null) {
				mProbeSocket.close();
			}
			dismiss();
		}
	}

	/**
	 * Shows one plain TextView per name. convertView is ignored and the cached view for that name
	 * is returned, so a row always keeps the same view and its highlight.
	 */
	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDeviceNameList != null ? mDeviceNameList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; the click listener reads names from mDeviceNameList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String name = mDeviceNameList.get(position);
			if (mViewMap.containsKey(name)) {
				convertView = mViewMap.get(name);
			} else {
				TextView tv = new TextView(mContext);
				tv.setTextColor(Color.BLACK);
				tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				tv.setTextSize(15);
				tv.setPadding(30, 0, 0, 0);
				tv.setText(name);
				convertView = tv;
				mViewMap.put(name, tv);
			}
			return convertView;
		}

	}

}
