// Stand-in for the Wi-Fi boxes and the relay (test and demo use only): the state of one box.
package stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One box, an IR remote box (mode R) or a socket (mode S). The LAN side and the relay both change
 * this same state.
 */
public class Box {
	static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
	static final String TIMEOUT = "timeout";

	final char mode;
	final String kind;
	final String id;
	final String ip;
	final boolean silent;
	final boolean offline;
	private final Boxes boxes;

	private boolean locked;
	private boolean on;
	private String temp = "24.5";
	private long clockOffset;
	private final Slot[] slots = new Slot[10];
	// the delay task: its action, its length as set ("HH:MM") and when it ends; null when none
	private String delayTime;
	private boolean delayOn;
	private long delayEnd;
	// learning: a new learn or a cancel moves learnSeq on, so an older pending learn is dropped
	private int learnSeq;
	private String lanResult;

	/** A timing slot: switch on or off at hour:minute on the days set (none set: any day). */
	static class Slot {
		boolean on;
		int hour, minute;
		boolean[] days = new boolean[7];

		/** Reads "HH:MM" with optional day names after it, separated by spaces or commas. */
		static Slot parse(boolean on, String text) {
			String t = text.trim();
			int colon = t.indexOf(':');
			if (colon <= 0) {
				return null;
			}
			int end = t.indexOf(' ');
			if (end < 0) {
				end = t.length();
			}
			Slot s = new Slot();
			s.on = on;
			try {
				s.hour = Integer.parseInt(t.substring(0, colon));
				s.minute = Integer.parseInt(t.substring(colon + 1, end));
			} catch (NumberFormatException e) {
				return null;
			}
			String rest = t.substring(end);
			for (int i = 0; i < 7; i++) {
				s.days[i] = rest.contains(DAYS[i]);
			}
			return s;
		}

		/** "HH:MM" and the day names joined by sep, e.g. "07:05 Mon,Wed". */
		String text(String sep) {
			String t = String.format("%02d:%02d", hour, minute);
			boolean first = true;
			for (int i = 0; i < 7; i++) {
				if (days[i]) {
					t += (first ? " " : sep) + DAYS[i];
					first = false;
				}
			}
			return t;
		}

		boolean same(Slot o) {
			return o != null && on == o.on && hour == o.hour && minute == o.minute
					&& Arrays.equals(days, o.days);
		}
	}

	Box(Boxes boxes, char mode, String id, String ip, boolean silent, boolean offline) {
		this.boxes = boxes;
		this.mode = mode;
		this.kind = mode == 'R' ? "remote" : "socket";
		this.id = id;
		this.ip = ip;
		this.silent = silent;
		this.offline = offline;
	}

	private void event(String what) {
		boxes.event(kind + " " + id + " " + what);
	}

	/** The 18-char announcement: IFO, mode, id, ',' and the lock char (1 locked, 2 unlocked). */
	synchronized String announcement() {
		return "IFO" + mode + id + "," + (locked ? "1" : "2");
	}

	synchronized boolean isLocked() {
		return locked;
	}

	synchronized void setLocked(boolean lock) {
		locked = lock;
		event(lock ? "lock" : "unlock");
	}

	synchronized boolean isOn() {
		return on;
	}

	synchronized void setOn(boolean value) {
		on = value;
		event(value ? "on" : "off");
	}

	String temp() {
		return temp;
	}

	/** The box's clock, "yyyy-MM-dd HH:mm". */
	synchronized String curtime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + clockOffset));
	}

	/** Sets the clock to "yyyy-MM-dd HH:mm"; the seconds keep running from the box's own. */
	synchronized void setClock(String time) {
		try {
			long now = System.currentTimeMillis();
			long set = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time.trim()).getTime();
			clockOffset = set - (now - now % 60000);
			event("clock " + time.trim());
		} catch (ParseException e) {
			event("clock bad " + time);
		}
	}

	/** A code to send out as IR/RF. */
	void send(String code) {
		event("code " + code);
	}

	/** Starts learning; after about 1 s the box hears a code (or gives up). via null: LAN. */
	synchronized void learn(boolean rf, Relay.Conn via) {
		final int seq = ++learnSeq;
		lanResult = null;
		event("learn " + (rf ? "rf" : "ir") + " " + (via == null ? "lan" : "relay"));
		boxes.later(1000, () -> heard(seq, rf, via));
	}

	private void heard(int seq, boolean rf, Relay.Conn via) {
		String result;
		synchronized (this) {
			if (seq != learnSeq) {
				return;
			}
			learnSeq++;
			result = boxes.learnTimeout ? TIMEOUT : Boxes.newCode(rf);
			if (via == null) {
				// given out once, in the next heartbeat reply
				lanResult = result;
				return;
			}
		}
		if (TIMEOUT.equals(result)) {
			event("learn timeout relay");
			via.send(12297, "");
		} else {
			event("learned " + result + " relay");
			via.send(12291, result);
		}
	}

	synchronized void cancelLearn() {
		learnSeq++;
		lanResult = null;
		event("learn cancel");
	}

	/** The learned code or TIMEOUT waiting for the LAN heartbeat, once; null when none. */
	synchronized String takeLanResult() {
		String r = lanResult;
		lanResult = null;
		if (r != null) {
			event(TIMEOUT.equals(r) ? "learn timeout lan" : "learned " + r + " lan");
		}
		return r;
	}

	/** LAN cmd 15: the ten slots as sent; null for an empty one. */
	synchronized void setSlots(Slot[] list) {
		for (int i = 0; i < 10; i++) {
			slots[i] = list[i];
		}
		event("timing " + slotsText());
	}

	/** Relay 4354: the task goes into the first empty slot (none free: dropped). */
	synchronized void addSlot(Slot s) {
		for (int i = 0; i < 10; i++) {
			if (slots[i] == null) {
				slots[i] = s;
				break;
			}
		}
		event("timing " + slotsText());
	}

	/** Relay 4358: removes the first slot equal to s. */
	synchronized void deleteSlot(Slot s) {
		for (int i = 0; i < 10; i++) {
			if (s.same(slots[i])) {
				slots[i] = null;
				break;
			}
		}
		event("timing " + slotsText());
	}

	synchronized Slot[] slots() {
		return slots.clone();
	}

	private String slotsText() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < 10; i++) {
			if (slots[i] != null) {
				list.add((slots[i].on ? "on " : "off ") + slots[i].text(","));
			}
		}
		return list.size() + (list.isEmpty() ? "" : ": " + String.join(" | ", list));
	}

	/** LAN cmd 17 / relay 4355: a delay "HH:MM" from now; "00:00" (or bad text) clears it. */
	synchronized void setDelay(boolean value, String time) {
		Slot s = Slot.parse(value, time);
		if (s == null || s.hour * 60 + s.minute == 0) {
			delayTime = null;
			event("delay none");
			return;
		}
		delayTime = String.format("%02d:%02d", s.hour, s.minute);
		delayOn = value;
		delayEnd = System.currentTimeMillis() + (s.hour * 60L + s.minute) * 60000L;
		event("delay " + (value ? "on " : "off ") + delayTime);
	}

	synchronized void clearDelay() {
		delayTime = null;
		event("delay none");
	}

	/** The delay as set ("HH:MM"), null when none. */
	synchronized String delayTime() {
		return delayTime;
	}

	synchronized boolean delayOn() {
		return delayOn;
	}

	/** Seconds left of the delay (the app shows them as hours:minutes). */
	synchronized int delayRemaining() {
		return delayTime == null ? 0 : (int) Math.max(0, (delayEnd - System.currentTimeMillis() + 999) / 1000);
	}

	/** Called every second: a delay that has run out switches the socket and ends. */
	synchronized void tick() {
		if (delayTime != null && System.currentTimeMillis() >= delayEnd) {
			delayTime = null;
			on = delayOn;
			event((on ? "on" : "off") + " by delay");
		}
	}
}
