// Stand-in for the Wi-Fi boxes and the relay (test and demo use only): smart config, UDP 18009.
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hears the app's smart config: only the lengths of its packets count. They run 3, 0x17 (three
 * times), 0x0577, SSID length + 28, two values per SSID byte, 0x05b3, password length + 28, two
 * values per password byte; a value is (((position & 0xF) ^ previous nibble) << 4) + nibble + 593.
 * Once both are read the box answers "RMTConfigSuccess" to port 15000 of the sender every second
 * for 130 s, since the app listens only between its sending windows (from 30 s on).
 */
class SmartConfigBox {
	static final int PORT = 18009;
	static final int REPLY_PORT = 15000;
	private static final int SSID_HEAD = 0x0577;
	private static final int PASSWORD_HEAD = 0x05b3;

	private final Boxes boxes;
	private final DatagramSocket socket;
	private int state;
	private int length;
	private final List<Integer> values = new ArrayList<Integer>();
	private String ssid;
	private String heard;
	private InetAddress answerTo;
	private long answerUntil;

	SmartConfigBox(Boxes boxes, String ip) throws IOException {
		this.boxes = boxes;
		socket = new DatagramSocket(new InetSocketAddress(ip, PORT));
		boxes.run(this::receiveLoop);
		boxes.every(1000, this::answer);
	}

	void close() {
		socket.close();
	}

	private void receiveLoop() {
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket p = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				continue;
			}
			feed(p.getLength(), p.getAddress());
		}
	}

	private void feed(int n, InetAddress from) {
		if (n == SSID_HEAD) {
			state = 1;
			return;
		}
		switch (state) {
		case 1:
			length = n - 28;
			values.clear();
			state = length < 0 ? 0 : 2;
			if (length == 0) {
				ssid = "";
				state = 3;
			}
			break;
		case 2:
			values.add(n);
			if (values.size() == 2 * length) {
				ssid = decode(values);
				state = ssid == null ? 0 : 3;
			}
			break;
		case 3:
			state = n == PASSWORD_HEAD ? 4 : 0;
			break;
		case 4:
			length = n - 28;
			values.clear();
			state = length < 0 ? 0 : 5;
			if (length == 0) {
				done(ssid, "", from);
			}
			break;
		case 5:
			values.add(n);
			if (values.size() == 2 * length) {
				String password = decode(values);
				if (password != null) {
					done(ssid, password, from);
				}
				state = 0;
			}
			break;
		default:
			break;
		}
	}

	/** The bytes two nibbles at a time; null when a value does not fit its position. */
	private static String decode(List<Integer> list) {
		byte[] out = new byte[list.size() / 2];
		int previous = 0;
		for (int i = 0; i < list.size(); i++) {
			int v = list.get(i) - 593;
			if (v < 0 || v > 0xff || (v >> 4) != ((i & 0xF) ^ previous)) {
				return null;
			}
			previous = v & 0xF;
			out[i / 2] |= (byte) (i % 2 == 0 ? previous << 4 : previous);
		}
		return new String(out, StandardCharsets.UTF_8);
	}

	private synchronized void done(String ssid, String password, InetAddress from) {
		state = 0;
		if (!from.isLoopbackAddress()) {
			return;
		}
		String text = "ssid=" + ssid + " password=" + password;
		long now = System.currentTimeMillis();
		if (!text.equals(heard) || now > answerUntil) {
			boxes.event("smartconfig " + text);
		}
		heard = text;
		answerTo = from;
		answerUntil = now + TimeUnit.SECONDS.toMillis(130);
	}

	private synchronized void answer() {
		if (answerTo == null || System.currentTimeMillis() > answerUntil || socket.isClosed()) {
			return;
		}
		byte[] data = "RMTConfigSuccess".getBytes(StandardCharsets.US_ASCII);
		try {
			socket.send(new DatagramPacket(data, data.length, answerTo, REPLY_PORT));
		} catch (IOException e) {
			// nobody listens yet
		}
	}
}
