// Stand-in for the Wi-Fi boxes and the relay (test and demo use only): a box's LAN side, TCP 16038.
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one box on its ip:16038. The app writes one message per connection and never
 * half-closes, so the box reads until the command part is whole (or the line goes idle), acts,
 * replies and closes.
 */
class Lan {
	static final int PORT = 16038;
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private static final Pattern CMD = Pattern.compile("<app_cmd cmd=\"(\\d+)\"");
	private static final Pattern ATTR = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
	private static final Pattern SLOT = Pattern.compile("on-off(\\d\\d)=\"([^\"]*)\"\\s+timing(\\d\\d)=\"([^\"]*)\"");

	private final Boxes boxes;
	private final Box box;
	private final ServerSocket server;

	Lan(Boxes boxes, Box box) throws IOException {
		this.boxes = boxes;
		this.box = box;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(box.ip, PORT));
		boxes.run(this::acceptLoop);
	}

	void close() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				boxes.run(() -> serve(s));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket s) {
		try {
			String text = read(s);
			Matcher m = CMD.matcher(text);
			if (m.find()) {
				String reply = act(Integer.parseInt(m.group(1)), text.substring(m.start()));
				if (reply != null) {
					OutputStream out = s.getOutputStream();
					out.write(reply.getBytes("UTF-8"));
					out.flush();
				}
			}
		} catch (IOException e) {
			// the app went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Reads until the command part is whole, or 400 ms pass with nothing new (at most 3 s). */
	private static String read(Socket s) throws IOException {
		s.setSoTimeout(400);
		InputStream in = s.getInputStream();
		StringBuilder text = new StringBuilder();
		byte[] buffer = new byte[2048];
		long end = System.currentTimeMillis() + 3000;
		while (!whole(text.toString()) && System.currentTimeMillis() < end) {
			int n;
			try {
				n = in.read(buffer);
			} catch (SocketTimeoutException e) {
				break;
			}
			if (n < 0) {
				break;
			}
			text.append(new String(buffer, 0, n, "UTF-8"));
		}
		return text.toString();
	}

	/** Whole when the "/>" count after <app_cmd is reached: 11 for cmd 15, 2 with app_data. */
	private static boolean whole(String text) {
		Matcher m = CMD.matcher(text);
		if (!m.find()) {
			return false;
		}
		int cmd = Integer.parseInt(m.group(1));
		int need = 1;
		if (cmd == 15) {
			need = 11;
		} else if (cmd == 5 || cmd == 11 || cmd == 13 || cmd == 17) {
			need = 2;
		}
		int count = 0;
		for (int i = text.indexOf("/>", m.start()); i >= 0; i = text.indexOf("/>", i + 2)) {
			count++;
		}
		return count >= need;
	}

	private static String attr(String text, String name) {
		Matcher m = ATTR.matcher(text);
		while (m.find()) {
			if (m.group(1).equals(name)) {
				return m.group(2);
			}
		}
		return null;
	}

	/** Acts on one command; returns the reply text, or null for none. */
	private String act(int cmd, String text) {
		if (cmd != 2) {
			boxes.event("lan " + box.id + " cmd " + cmd);
		}
		switch (cmd) {
		case 0:
			box.cancelLearn();
			return null;
		case 1:
		case 9:
			box.learn(cmd == 9, null);
			return reply("");
		case 2:
			return heartbeat();
		case 3:
		case 4:
			box.setLocked(cmd == 3);
			return null;
		case 5:
			String code = attr(text, "code");
			if (code != null) {
				box.send(code);
			}
			return reply("");
		case 11:
			String time = attr(text, "time");
			if (time != null) {
				box.setClock(time);
			}
			return null;
		case 13:
			String onOff = attr(text, "on-off");
			if (onOff != null) {
				box.setOn("1".equals(onOff));
			}
			return null;
		case 15:
			Box.Slot[] list = new Box.Slot[10];
			Matcher m = SLOT.matcher(text);
			while (m.find()) {
				int n = Integer.parseInt(m.group(1));
				if (n >= 1 && n <= 10) {
					// "00" (no colon) or "00:00" is an empty slot
					String slotTime = m.group(4).trim();
					list[n - 1] = "00:00".equals(slotTime) ? null : Box.Slot.parse("1".equals(m.group(2)), slotTime);
				}
			}
			box.setSlots(list);
			return null;
		case 17:
			String delayOn = attr(text, "on-off_delay1");
			String delay = attr(text, "delay1");
			if (delayOn != null && delay != null) {
				box.setDelay("1".equals(delayOn), delay);
			}
			return null;
		case 19:
			return tasks();
		default:
			return null;
		}
	}

	/** A reply the app reads: text from the XML declaration on, wifi_cmd / wifi_data elements. */
	private String reply(String elements) {
		String status = "curtime=\"" + box.curtime() + "\" "
				+ (box.mode == 'R' ? "temp=\"" + box.temp() + "\"" : "status_f=\"" + (box.isOn() ? "1" : "0") + "\"");
		return "HTTP/1.1 200 OK\r\n\r\n" + XML_HEAD + "\r\n<wifi>\r\n<wifi_data " + status + " />\r\n"
				+ elements + "</wifi>\r\n";
	}

	/** cmd 2: the status, and a learned code (or the learn timeout) once. */
	private String heartbeat() {
		String result = box.takeLanResult();
		String extra = "";
		if (Box.TIMEOUT.equals(result)) {
			extra = "<wifi_cmd cmd=\"8\" />\r\n";
		} else if (result != null) {
			extra = "<wifi_data code=\"" + result + "\" />\r\n";
		}
		return reply(extra);
	}

	/** cmd 19: the delay and the ten timing slots, numbered 01..10 as cmd 15 writes them. */
	private String tasks() {
		String delay = box.delayTime();
		String elements = "<wifi_data on-off_delay1=\"" + (delay != null && box.delayOn() ? "1" : "0")
				+ "\" delay1=\"" + box.delayRemaining() + "\" delay1s=\"" + (delay == null ? "00:00" : delay) + "\" />\r\n";
		Box.Slot[] slots = box.slots();
		for (int i = 0; i < 10; i++) {
			String n = String.format("%02d", i + 1);
			elements += "<wifi_data on-off" + n + "=\"" + (slots[i] != null && slots[i].on ? "1" : "0") + "\" timing" + n
					+ "=\"" + (slots[i] == null ? "00" : slots[i].text(",")) + "\" />\r\n";
		}
		return reply(elements);
	}
}
