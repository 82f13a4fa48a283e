// Stand-in for the Wi-Fi boxes and the relay (test and demo use only): start, settings, events.
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two boxes (an IR remote box and a socket), the smart-config listener and the relay server in one
 * program, all on loopback addresses. Settings are system properties (see STANDIN.md):
 * stub.phone, stub.remote.ip, stub.remote.id, stub.socket.ip, stub.socket.id, stub.silent,
 * stub.offline, stub.apk.version, stub.apk.url, stub.learn.timeout.
 */
public class Boxes {
	static final int PHONE_PORT = 15002;
	private static final AtomicInteger CODES = new AtomicInteger();

	final String apkVersion;
	final String apkUrl;
	final boolean learnTimeout;
	private final InetAddress phone;
	private final Box remote;
	private final Box socket;
	private final List<String> events = new ArrayList<String>();
	private final ExecutorService threads = Executors.newCachedThreadPool(r -> daemon(r));
	private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> daemon(r));
	private final List<DatagramSocket> announcers = new ArrayList<DatagramSocket>();
	private final List<Lan> lans = new ArrayList<Lan>();
	private Relay relay;
	private SmartConfigBox smartConfig;

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "stub");
		t.setDaemon(true);
		return t;
	}

	private static String prop(String name, String value) {
		return System.getProperty(name, value);
	}

	private static InetAddress loopback(String ip) throws IOException {
		InetAddress a = InetAddress.getByName(ip);
		if (!a.isLoopbackAddress()) {
			throw new IllegalArgumentException("not a loopback address: " + ip);
		}
		return a;
	}

	private Boxes() throws IOException {
		phone = loopback(prop("stub.phone", "127.0.0.1"));
		List<String> silent = Arrays.asList(prop("stub.silent", "").split("\\s*,\\s*"));
		List<String> offline = Arrays.asList(prop("stub.offline", "").split("\\s*,\\s*"));
		String remoteId = prop("stub.remote.id", "0A1B2C3D4E5F");
		String socketId = prop("stub.socket.id", "5F4E3D2C1B0A");
		String remoteIp = prop("stub.remote.ip", "127.0.0.2");
		String socketIp = prop("stub.socket.ip", "127.0.0.3");
		loopback(remoteIp);
		loopback(socketIp);
		if (remoteId.length() != 12 || socketId.length() != 12) {
			throw new IllegalArgumentException("a box id has 12 chars");
		}
		remote = new Box(this, 'R', remoteId, remoteIp, silent.contains(remoteId), offline.contains(remoteId));
		socket = new Box(this, 'S', socketId, socketIp, silent.contains(socketId), offline.contains(socketId));
		apkVersion = prop("stub.apk.version", "9.9");
		apkUrl = prop("stub.apk.url", "http://127.0.0.1/app.apk");
		learnTimeout = Boolean.parseBoolean(prop("stub.learn.timeout", "false"));
	}

	/** Starts everything with the settings from the system properties. */
	public static Boxes start() {
		Boxes b;
		try {
			b = new Boxes();
			b.open();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b;
	}

	private void open() throws IOException {
		try {
			for (Box box : new Box[] { remote, socket }) {
				if (box.silent) {
					event(box.kind + " " + box.id + " silent");
					continue;
				}
				lans.add(new Lan(this, box));
				DatagramSocket d = new DatagramSocket(new InetSocketAddress(box.ip, 0));
				announcers.add(d);
				event(box.kind + " " + box.id + " at " + box.ip + (box.offline ? " offline on the relay" : ""));
			}
			relay = new Relay(this, "127.0.0.1");
			smartConfig = new SmartConfigBox(this, "127.0.0.1");
		} catch (IOException e) {
			stop();
			throw e;
		}
		timer.scheduleAtFixedRate(this::everySecond, 0, 1, TimeUnit.SECONDS);
	}

	/** Announces the boxes to the phone's port 15002 and runs their clocks. */
	private void everySecond() {
		remote.tick();
		socket.tick();
		int i = 0;
		for (Box box : new Box[] { remote, socket }) {
			if (box.silent) {
				continue;
			}
			byte[] data = box.announcement().getBytes();
			try {
				announcers.get(i).send(new DatagramPacket(data, data.length, phone, PHONE_PORT));
			} catch (IOException e) {
				// no phone yet
			}
			i++;
		}
	}

	/** Closes all sockets and ends all threads. */
	public void stop() {
		timer.shutdownNow();
		for (DatagramSocket d : announcers) {
			d.close();
		}
		for (Lan lan : lans) {
			lan.close();
		}
		if (relay != null) {
			relay.close();
		}
		if (smartConfig != null) {
			smartConfig.close();
		}
		threads.shutdownNow();
		try {
			threads.awaitTermination(5, TimeUnit.SECONDS);
			timer.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** All event lines so far, in order. */
	public List<String> events() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	/** The relay sends this reply split across two of the app's reads. */
	public void relaySplit(int cmd, String payload) {
		relay.sendSplit(cmd, payload);
	}

	public String remoteId() {
		return remote.id;
	}

	public String socketId() {
		return socket.id;
	}

	void event(String line) {
		synchronized (events) {
			events.add(line);
			System.out.println(line);
		}
	}

	/** The box with this id, or null. */
	Box box(String id) {
		String i = id == null ? "" : id.trim();
		if (i.equals(remote.id)) {
			return remote;
		}
		if (i.equals(socket.id)) {
			return socket;
		}
		return null;
	}

	void run(Runnable r) {
		threads.execute(r);
	}

	void later(long ms, Runnable r) {
		timer.schedule(r, ms, TimeUnit.MILLISECONDS);
	}

	void every(long ms, Runnable r) {
		timer.scheduleAtFixedRate(r, ms, ms, TimeUnit.MILLISECONDS);
	}

	/** A new learned code each time: 1A (IR) or 2B (RF) and a counter, in hex. */
	static String newCode(boolean rf) {
		return String.format("%s%06X", rf ? "2B" : "1A", CODES.incrementAndGet());
	}

	public static void main(String[] args) throws Exception {
		Boxes b = start();
		Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
		new CountDownLatch(1).await();
	}
}
