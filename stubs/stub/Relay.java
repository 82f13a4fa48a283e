// Stand-in for the Wi-Fi boxes and the relay (test and demo use only): the relay server, TCP 18001.
package stub;

import com.briririo.remote.tool.AES;
import com.briririo.remote.tool.ConverTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Frames both ways: 0x40 0x40 | AES(packet) | 0x23 0x23, packet = len(2) | cmd(2) | 00 00 |
 * payload | CRC(2), all big-endian, CRC over bytes [0, len-2).
 */
class Relay {
	static final int PORT = 18001;
	private static final Pattern ID = Pattern.compile("\\[([^\\[\\]]*)\\]");

	private final Boxes boxes;
	private final ServerSocket server;
	private final List<Socket> conns = new ArrayList<Socket>();

	Relay(Boxes boxes, String ip) throws IOException {
		this.boxes = boxes;
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(ip, PORT));
		boxes.run(this::acceptLoop);
	}

	void close() {
		try {
			server.close();
		} catch (IOException e) {
			// closing anyway
		}
		synchronized (conns) {
			for (Socket s : conns) {
				try {
					s.close();
				} catch (IOException e) {
					// closing anyway
				}
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				synchronized (conns) {
					conns.add(s);
				}
				boxes.run(() -> new Conn(s).readLoop());
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Writes one reply to every app connection in two halves, 700 ms apart, so the app reads it in two. */
	void sendSplit(int cmd, String payload) {
		boxes.event("relay reply " + cmd + " " + payload + " split");
		byte[] f = frame(cmd, payload.getBytes(StandardCharsets.UTF_8));
		for (int from : new int[] { 0, f.length / 2 }) {
			synchronized (conns) {
				for (Socket s : conns) {
					try {
						s.getOutputStream().write(f, from, from == 0 ? f.length / 2 : f.length - from);
					} catch (IOException e) {
						// the app went away
					}
				}
			}
			try {
				Thread.sleep(700);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Builds one frame. */
	static byte[] frame(int cmd, byte[] payload) {
		int len = 8 + payload.length;
		byte[] packet = new byte[len];
		packet[0] = (byte) (len >> 8);
		packet[1] = (byte) len;
		packet[2] = (byte) (cmd >> 8);
		packet[3] = (byte) cmd;
		System.arraycopy(payload, 0, packet, 6, payload.length);
		int crc = ConverTools.calCRC(Arrays.copyOf(packet, len - 2));
		packet[len - 2] = (byte) (crc >> 8);
		packet[len - 1] = (byte) crc;
		byte[] cipher = AES.Encrypt(packet);
		byte[] out = new byte[cipher.length + 4];
		out[0] = 0x40;
		out[1] = 0x40;
		System.arraycopy(cipher, 0, out, 2, cipher.length);
		out[out.length - 2] = 0x23;
		out[out.length - 1] = 0x23;
		return out;
	}

	/** The packet inside cipher, or null when it does not decrypt to a packet with a good CRC. */
	static byte[] unpack(byte[] cipher) {
		byte[] p = AES.Decrypt(cipher);
		if (p == null || p.length < 8) {
			return null;
		}
		int len = ((p[0] & 0xff) << 8) | (p[1] & 0xff);
		if (len < 8 || len > p.length) {
			return null;
		}
		int crc = ((p[len - 2] & 0xff) << 8) | (p[len - 1] & 0xff);
		if (ConverTools.calCRC(Arrays.copyOf(p, len - 2)) != crc) {
			return null;
		}
		return Arrays.copyOf(p, len);
	}

	/** One app connection. */
	class Conn {
		private final Socket socket;

		Conn(Socket socket) {
			this.socket = socket;
		}

		/**
		 * Writes one whole frame, then pauses, so that the app (1024 bytes read every 500 ms, no
		 * joining of split frames) gets each frame in one read.
		 */
		synchronized void send(int cmd, String payload) {
			boxes.event("relay reply " + cmd + (payload.isEmpty() ? "" : " " + payload));
			try {
				OutputStream out = socket.getOutputStream();
				out.write(frame(cmd, payload.getBytes(StandardCharsets.UTF_8)));
				out.flush();
				Thread.sleep(200);
			} catch (IOException e) {
				// the app went away
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		void readLoop() {
			byte[] buf = new byte[0];
			try {
				InputStream in = socket.getInputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) > 0) {
					buf = Arrays.copyOf(buf, buf.length + n);
					System.arraycopy(chunk, 0, buf, buf.length - n, n);
					buf = takeFrames(buf);
				}
			} catch (IOException e) {
				// closed
			}
			boxes.event("relay closed");
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
			synchronized (conns) {
				conns.remove(socket);
			}
		}

		/**
		 * Handles every whole frame at the start of buf and returns what is left. A frame ends at
		 * the first 0x23 0x23 after a whole number of cipher blocks that decrypts to a good packet.
		 */
		private byte[] takeFrames(byte[] buf) {
			while (true) {
				int start = 0;
				while (start + 1 < buf.length && !(buf[start] == 0x40 && buf[start + 1] == 0x40)) {
					start++;
				}
				buf = Arrays.copyOfRange(buf, start, buf.length);
				boolean found = false;
				for (int end = 18; end + 2 <= buf.length; end += 16) {
					if (buf[end] == 0x23 && buf[end + 1] == 0x23) {
						byte[] packet = unpack(Arrays.copyOfRange(buf, 2, end));
						if (packet != null) {
							int cmd = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
							handle(cmd, new String(packet, 6, packet.length - 8, StandardCharsets.UTF_8));
							buf = Arrays.copyOfRange(buf, end + 2, buf.length);
							found = true;
							break;
						}
					}
				}
				if (!found) {
					return buf;
				}
			}
		}

		/** Strips one pair of brackets and splits on commas. */
		private String[] fields(String payload, int limit) {
			String p = payload.trim();
			if (p.startsWith("[") && p.endsWith("]")) {
				p = p.substring(1, p.length() - 1);
			}
			return p.split(",", limit);
		}

		private void handle(int cmd, String payload) {
			boxes.event("relay " + cmd + (payload.isEmpty() ? "" : " " + payload));
			String[] f = fields(payload, -1);
			Box box = boxes.box(f[0]);
			switch (cmd) {
			case 4096:
				// login: no answer
				break;
			case 4097:
				send(8193, "[" + boxes.apkVersion + "," + boxes.apkUrl + "]");
				break;
			case 4098:
				if (box != null && !box.offline) {
					send(8194, "[" + box.id + "," + (box.mode == 'R' ? box.temp() : box.isOn() ? "1" : "0") + "]");
				} else {
					send(8194, "");
				}
				break;
			case 4099:
				String list = "";
				Matcher m = ID.matcher(payload);
				while (m.find()) {
					Box b = boxes.box(m.group(1));
					if (b != null) {
						list += "[" + b.id + "," + (b.offline ? "0" : "1") + "," + (b.silent ? "0" : "1") + ","
								+ (b.isLocked() ? "1" : "0") + "]";
					}
				}
				send(8197, list);
				break;
			case 4103:
			case 4116:
				if (online(box)) {
					box.learn(cmd == 4116, this);
				}
				break;
			case 4105:
				if (online(box)) {
					send(12294, box.isLocked() ? "1" : "0");
				}
				break;
			case 4356:
				if (online(box)) {
					send(12545, "[" + box.id + "," + (box.isOn() ? "1" : "0") + "]");
				}
				break;
			case 4357:
				if (online(box)) {
					send(12546, tasks(box));
				}
				break;
			case 4100:
			case 4101:
			case 4102:
			case 4104:
			case 4353:
			case 4354:
			case 4355:
			case 4358:
			case 4359:
				if (online(box)) {
					act(cmd, box, f, payload);
					send(8195, "");
				}
				break;
			default:
				break;
			}
		}

		/** False (and 8196 sent) for an unknown or offline box. */
		private boolean online(Box box) {
			if (box == null || box.offline) {
				send(8196, "");
				return false;
			}
			return true;
		}

		private void act(int cmd, Box box, String[] f, String payload) {
			switch (cmd) {
			case 4100:
			case 4101:
				box.setLocked(cmd == 4100);
				break;
			case 4102:
				String[] idCode = fields(payload, 2);
				if (idCode.length == 2) {
					box.send(idCode[1]);
				}
				break;
			case 4104:
				box.cancelLearn();
				break;
			case 4353:
				if (f.length >= 2) {
					box.setOn("1".equals(f[1].trim()));
				}
				break;
			case 4354:
			case 4358:
				if (f.length >= 3) {
					Box.Slot s = Box.Slot.parse("1".equals(f[1].trim()), f[2]);
					if (s != null && cmd == 4354) {
						box.addSlot(s);
					} else if (s != null) {
						box.deleteSlot(s);
					}
				}
				break;
			case 4355:
				if (f.length >= 3) {
					box.setDelay("1".equals(f[1].trim()), f[2]);
				}
				break;
			case 4359:
				box.clearDelay();
				break;
			default:
				break;
			}
		}

		/** 12546: [id,on,0,HH:MM days] per timing slot, [id,on,1,HH:MM,remaining] for the delay. */
		private String tasks(Box box) {
			String out = "";
			for (Box.Slot s : box.slots()) {
				if (s != null) {
					out += "[" + box.id + "," + (s.on ? "1" : "0") + ",0," + s.text(" ") + "]";
				}
			}
			String delay = box.delayTime();
			if (delay != null) {
				out += "[" + box.id + "," + (box.delayOn() ? "1" : "0") + ",1," + delay + "," + box.delayRemaining() + "]";
			}
			return out;
		}
	}
}
