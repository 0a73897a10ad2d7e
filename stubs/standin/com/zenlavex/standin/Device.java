package com.zenlavex.standin;

import static com.zenlavex.standin.StandIn.le;
import static com.zenlavex.standin.StandIn.putLe;

import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Stand-in for one device on the LAN: a Wi-Fi socket ("SOC..") or an IR host ("IRD.."), with RF
 * switches behind either. It answers "hd" packets as the app's receiving code reads them and keeps
 * its state (relay, countdown, tables, time zone, clock, IR codes) so the app reads back what it
 * wrote. Replies echo request bytes 6..21; byte 22 is the result (0 ok, 10 = not supported by
 * this model, 1 = bad request or wrong password). Reply layouts designed here (the app code does
 * not show them):
 * <pre>
 * cd  [22] result, [23] command (0xFF = none), [24..25] remaining seconds LE, [26] countdownType; 27 bytes
 * rt  [22] 255 = nothing newer / no such packet (23 bytes), or 0 followed by [23..24] tableNo LE,
 *     [25..26] table version LE, [27..28] packetNo LE, [29..] the record exactly as tm carries it
 *     from offset 27 (table 4: the gateway record; table 3: timing row number packetNo, in index order).
 *     A table is "newer" when its version is above the one in the request; each write adds 1 (start 1).
 * ic  [22] result, [23..24] the request's random id; 25 bytes
 * dc  socket: [22] result (23 bytes), then an sf push [22] new status; RF: [22] result, [23..24] random id
 * ap  request [22] ssid length n, ssid, 1 byte password length m, password; reply [6..17] uid,
 *     [18..21] 0, [22] 0 ok / 1 malformed; 23 bytes. After an ok it leaves AP mode and answers qa.
 *     (A resend of the same "ap" gets the same reply.)
 * </pre>
 */
public final class Device {

	/** Where replies and pushes for one requester go (LAN or cloud socket, to its address). */
	interface Out {
		void send(byte[] packet, long delayMillis);
	}

	static final int OK = 0, BAD = 1, UNSUPPORTED = 10;
	/** Seconds from 1900-01-01 to 1970-01-01: the device clock counts from 1900. */
	static final long EPOCH_1900 = 2208988800L;
	// Offsets inside the gateway record (tm offset 27 = record offset 0).
	private static final int UID = 4, LOCAL_PWD = 16, REMOTE_PWD = 28, HW_VER = 58, FW_VER = 62,
			SERVER_PORT = 70, STATIC_IP = 72, DOMAIN_PORT = 76, DOMAIN = 78, TIME_ZONE = 133,
			CD_TYPE = 134, CD_COMMAND = 135, CD_SECOND = 136;

	final byte[] uid;
	private final String model;
	private final boolean socket;
	private final int firmware;
	private final byte[] record;
	private final TreeMap<Integer, byte[]> timings = new TreeMap<>();
	private final int[] versions = {0, 1, 1, 1, 1};
	private final Map<Integer, Integer> rf = new HashMap<>(), rfKeys = new HashMap<>();
	private final List<byte[]> irSent = new ArrayList<>();
	private final Map<String, Last> last = new HashMap<>();
	private boolean on, silent, offline, apMode;
	private long clockOffset;
	private int cdCommand = 0xFF;
	private long cdEnd;
	private byte[] apRequest, apReply;
	private String joinedSsid, joinedPassword;
	private Out lastOut;

	private record Last(byte[] request, List<byte[]> replies, long at) { }

	Device(String model, byte[] mac, byte[] cloudIp, boolean apMode) {
		this.model = model;
		this.socket = model.startsWith("SOC");
		this.firmware = Integer.parseInt(model.substring(3));
		this.apMode = apMode;
		uid = Arrays.copyOf(mac, 12);
		Arrays.fill(uid, 6, 12, (byte) 0x20);
		int dstBlock = socket ? (firmware >= 21 ? 52 : 0) : (firmware >= 13 ? 52 : 0);
		record = new byte[(socket ? 138 : 134) + dstBlock];
		putLe(record, 0, 1, 2); // gatewayIndex
		putLe(record, 2, 1, 2); // versionID
		System.arraycopy(uid, 0, record, UID, 12);
		byte[] pwd = "888888      ".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(pwd, 0, record, LOCAL_PWD, 12);
		System.arraycopy(pwd, 0, record, REMOTE_PWD, 6);
		putLe(record, HW_VER, 1, 4);
		putLe(record, FW_VER, firmware, 4);
		putLe(record, SERVER_PORT, StandIn.PORT, 2);
		System.arraycopy(cloudIp, 0, record, STATIC_IP, 4);
		putLe(record, DOMAIN_PORT, StandIn.PORT, 2);
		byte[] domain = "cloud.example".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(domain, 0, record, DOMAIN, domain.length);
		if (socket) {
			record[CD_COMMAND] = (byte) 0xFF;
		}
	}

	/** Handles one request (not qa/ap, which StandIn routes) and sends the replies through out. */
	synchronized void handle(byte[] q, Out out) {
		String cmd = StandIn.cmd(q);
		lastOut = out;
		Last before = last.get(cmd);
		if (before != null && Arrays.equals(before.request, q) && StandIn.now() - before.at < 10000) {
			before.replies.forEach(r -> out.send(r, 0)); // a resend: answer again, apply once
			return;
		}
		if (!cmd.matches("qg|cl|dc|hb|lt|cs|cd|tm|ts|rt|ic")) {
			return;
		}
		List<byte[]> replies = new ArrayList<>();
		switch (cmd) {
			case "qg" -> replies.add(announce('g'));
			case "cl" -> replies.add(localLogin(q));
			case "dc" -> control(q, replies);
			case "cs" -> {
				clockOffset = (le(q, 22, 4) & 0xFFFFFFFFL) - hostClock();
				replies.add(result(q, OK));
			}
			case "cd" -> replies.add(countdown(q));
			case "tm" -> replies.add(result(q, modifyTable(q)));
			case "ts" -> { // [22..23] placeId, [24..25] zoneYear, [26..29] zoneOffset, [30..33] dstTotalOffset
				System.arraycopy(q, 22, record, dstBlock(), 12);
				versions[4]++;
				replies.add(result(q, OK));
			}
			case "rt" -> replies.add(readTable(q));
			case "ic" -> replies.add(sendIr(q));
			default -> replies.add(result(q, OK)); // hb, lt
		}
		if (cmd.matches("dc|tm|ts|ic") || cmd.equals("cd") && q.length > 22 && q[22] != 1) {
			last.put(cmd, new Last(q.clone(), replies, StandIn.now()));
		}
		replies.forEach(r -> out.send(r, 0));
	}

	/** The qa/qg answer: [6] result, [7..18] uid, [19..30] local password, [31..36] model, [37..40] clock, [41] status. */
	synchronized byte[] announce(char type) {
		byte[] r = StandIn.packet("q" + type, 42);
		System.arraycopy(uid, 0, r, 7, 12);
		System.arraycopy(record, LOCAL_PWD, r, 19, 12);
		System.arraycopy(model.getBytes(StandardCharsets.US_ASCII), 0, r, 31, 6);
		putLe(r, 37, clock(), 4);
		r[41] = (byte) (on ? 1 : 0);
		return r;
	}

	/** The "ap" request: in AP mode the device joins the network it is given; a resend gets the same answer. */
	synchronized byte[] configure(byte[] q) {
		if (!apMode) {
			return Arrays.equals(q, apRequest) ? apReply : null;
		}
		int n = q.length > 22 ? q[22] & 255 : 0;
		boolean ok = q.length > 23 + n && q.length >= 24 + n + (q[23 + n] & 255);
		byte[] r = StandIn.packet("ap", 23);
		System.arraycopy(uid, 0, r, 6, 12);
		r[22] = (byte) (ok ? OK : BAD);
		if (ok) {
			apMode = false;
			joinedSsid = new String(q, 23, n, StandardCharsets.UTF_8);
			joinedPassword = new String(q, 24 + n, q[23 + n] & 255, StandardCharsets.UTF_8);
			apRequest = q.clone();
			apReply = r;
		}
		return r;
	}

	/** The cloud's remote login check: [18..29] the remote password (12 bytes, zero padded). */
	synchronized boolean remotePasswordMatches(byte[] q) {
		return q.length >= 30 && Arrays.equals(Arrays.copyOfRange(q, 18, 30), Arrays.copyOfRange(record, REMOTE_PWD, REMOTE_PWD + 12));
	}

	/** Runs the countdown: at zero the relay takes the countdown's command and an sf is pushed. */
	synchronized void tick() {
		if (cdCommand != 0xFF && StandIn.now() >= cdEnd) {
			on = cdCommand == 1;
			cdCommand = 0xFF;
			if (lastOut != null) {
				lastOut.send(statusPush(), 0);
			}
		}
	}

	private byte[] localLogin(byte[] q) {
		boolean ok = Arrays.equals(Arrays.copyOfRange(q, 18, 30), Arrays.copyOfRange(record, LOCAL_PWD, LOCAL_PWD + 12));
		byte[] r = result(q, ok ? OK : BAD, 24);
		putLe(r, 18, 0, 4);
		r[23] = (byte) (on ? 1 : 0);
		return r;
	}

	private void control(byte[] q, List<byte[]> replies) {
		if (q.length >= 30) { // RF: [22..23] random id, [24] on/off, [25] data, [26..29] rfid as b3 b0 b1 b2
			int rfid = (q[27] & 255) | (q[28] & 255) << 8 | (q[29] & 255) << 16 | (q[26] & 255) << 24;
			rf.put(rfid, q[24] & 255);
			rfKeys.put(rfid, q[25] & 255);
			byte[] r = result(q, OK, 25);
			r[23] = q[22];
			r[24] = q[23];
			replies.add(r);
		} else if (!socket) {
			replies.add(result(q, UNSUPPORTED));
		} else {
			on = q[22] == 1;
			replies.add(result(q, OK));
			replies.add(statusPush());
		}
	}

	private byte[] statusPush() {
		byte[] r = StandIn.packet("sf", 23);
		System.arraycopy(uid, 0, r, 6, 12);
		r[22] = (byte) (on ? 1 : 0);
		return r;
	}

	private byte[] countdown(byte[] q) {
		int op = q[22] & 255;
		if (op == 0) {
			cdCommand = q[23] & 255;
			cdEnd = StandIn.now() + le(q, 24, 2) * 1000L;
		} else if (op == 2) {
			cdCommand = 0xFF;
		}
		int remaining = countdownRemaining();
		byte[] r = result(q, OK, 27);
		r[23] = (byte) (remaining > 0 ? cdCommand : 0xFF);
		putLe(r, 24, remaining, 2);
		r[26] = record[CD_TYPE];
		return r;
	}

	/** tm: [22..23] tableNo, [24] type (0 add, 1 modify, 2 delete), [25..26] data length or row index, [27..] data. */
	private int modifyTable(byte[] q) {
		int table = le(q, 22, 2), type = q[24] & 255, n = le(q, 25, 2);
		if (table != 3 && table != 4 || type == 2 && table != 3) {
			return UNSUPPORTED;
		}
		if (type == 2) {
			timings.remove(n);
		} else if (q.length < 27 + n || n < 2) {
			return BAD;
		} else if (table == 3) {
			timings.put(le(q, 27, 2), Arrays.copyOfRange(q, 27, 27 + n));
		} else {
			byte[] kept = record.clone();
			System.arraycopy(q, 27, record, 0, Math.min(n, record.length));
			// The device owns its uid, hardware and firmware versions and the live countdown.
			System.arraycopy(kept, UID, record, UID, 12);
			System.arraycopy(kept, HW_VER, record, HW_VER, 12); // hardware, firmware, CC3000 versions
			if (socket) {
				System.arraycopy(kept, CD_COMMAND, record, CD_COMMAND, 3);
			}
		}
		versions[table]++;
		return OK;
	}

	private byte[] readTable(byte[] q) {
		int table = le(q, 22, 2), version = le(q, 24, 2), packet = le(q, 27, 2);
		byte[] body = null;
		if (table >= 1 && table <= 4 && version < versions[table]) {
			if (table == 4 && packet == 0) {
				body = gatewayRecord();
			} else if (table == 3 && packet < timings.size()) {
				body = new ArrayList<>(timings.values()).get(packet);
			}
		}
		if (body == null) {
			return result(q, 255);
		}
		byte[] r = result(q, OK, 29 + body.length);
		putLe(r, 23, table, 2);
		putLe(r, 25, versions[table], 2);
		putLe(r, 27, packet, 2);
		System.arraycopy(body, 0, r, 29, body.length);
		return r;
	}

	/** ic: [22..23] random id, [24..25] n LE, [26..] n IR bytes, "sent" by the IR host. */
	private byte[] sendIr(byte[] q) {
		int n = le(q, 24, 2);
		if (q.length >= 26 + n) {
			irSent.add(Arrays.copyOfRange(q, 26, 26 + n));
		}
		byte[] r = result(q, q.length >= 26 + n ? OK : BAD, 25);
		r[23] = q[22];
		r[24] = q[23];
		return r;
	}

	private static byte[] result(byte[] q, int result) { return result(q, result, 23); }

	private static byte[] result(byte[] q, int result, int len) {
		byte[] r = StandIn.reply(q, len);
		r[22] = (byte) result;
		return r;
	}

	private int dstBlock() { return record.length < 186 ? -1 : socket ? 138 : 134; }
	private static long hostClock() { return StandIn.now() / 1000 + EPOCH_1900; }

	// ---- state for tests ----

	/** The uid as the app writes it: 24 upper-case hex characters. */
	public String uid() { return StandIn.hex(uid, 0, 12); }
	public String model() { return model; }
	public synchronized boolean isOn() { return on; }

	/** Silent: the device answers nothing on the LAN (the cloud still reaches it unless offline). */
	synchronized boolean isSilent() { return silent; }
	public synchronized void setSilent(boolean silent) { this.silent = silent; }

	/** Offline: the cloud answers 8 (gateway offline) for this device. */
	synchronized boolean isOffline() { return offline; }
	public synchronized void setOffline(boolean offline) { this.offline = offline; }
	synchronized boolean isApMode() { return apMode; }

	/** The soft AP name while in AP mode. */
	public String apSsid() { return "IRHOST-" + StandIn.hex(uid, 3, 3); }

	/** The home network (ssid, password) the provisioning gave it, or null. */
	public synchronized String[] joinedNetwork() { return joinedSsid == null ? null : new String[] {joinedSsid, joinedPassword}; }

	/** The countdown's command (0 off, 1 on), or 0xFF when none runs. */
	public synchronized int countdownCommand() { return countdownRemaining() > 0 ? cdCommand : 0xFF; }

	public synchronized int countdownRemaining() {
		return cdCommand == 0xFF ? 0 : (int) Math.max(0, (cdEnd - StandIn.now() + 999) / 1000);
	}

	/** The gateway table record (table 4) as rt returns it, live countdown included. */
	private byte[] gatewayRecord() {
		byte[] r = record.clone();
		if (socket) {
			int remaining = countdownRemaining();
			r[CD_COMMAND] = (byte) (remaining > 0 ? cdCommand : 0xFF);
			putLe(r, CD_SECOND, remaining, 2);
		}
		return r;
	}

	/** Timing rows (table 3) by index, each as tm carried it from offset 27. */
	public synchronized Map<Integer, byte[]> timings() { return new TreeMap<>(timings); }
	public synchronized int timeZone() { return record[TIME_ZONE]; }

	/** placeId, zoneYear, zoneOffset, dstTotalOffset as ts or tm set them; null without a DST block. */
	public synchronized int[] zone() {
		int at = dstBlock();
		return at < 0 ? null : new int[] {le(record, at, 2), le(record, at + 2, 2), le(record, at + 4, 4), le(record, at + 8, 4)};
	}

	/** The device clock in seconds since 1900 (UTC), as qa/qg report it. */
	public synchronized long clock() { return hostClock() + clockOffset; }
	public synchronized void setClock(long secondsSince1900) { clockOffset = secondsSince1900 - hostClock(); }

	/** The local password as hex (as the app stores it). */
	public synchronized String localPassword() { return StandIn.hex(record, LOCAL_PWD, 12); }

	public synchronized String remotePassword() {
		return new String(record, REMOTE_PWD, 12, StandardCharsets.US_ASCII).replace("\0", "");
	}

	/** An RF switch's last state (0/1) by rfid, or null. */
	public synchronized Integer rfState(int rfid) { return rf.get(rfid); }

	/** The key (data byte) of an RF switch's last command by rfid, or null. */
	public synchronized Integer rfKey(int rfid) { return rfKeys.get(rfid); }

	/** IR codes sent through ic, oldest first. */
	public synchronized List<byte[]> irSent() { return new ArrayList<>(irSent); }
}
