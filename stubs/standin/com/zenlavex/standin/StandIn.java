package com.zenlavex.standin;

import java.io.IOException;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's devices and cloud server (plain Java, no Android), for runs and tests:
 * <ul>
 * <li>devices, UDP 127.0.0.2:10000: a socket "SOC021", an IR host "IRD013" and a socket in AP mode
 * (see {@link Device}); qa goes to every device on the LAN, "ap" to the one in AP mode (APConnect
 * sends it to the DHCP gateway, which runs set to 127.0.0.2), the rest by the uid in [6..17].
 * Replies go to the sender's address and port.</li>
 * <li>cloud, UDP 127.0.0.3:10000: "cl" remote login (checks the remote password in [18..29], gives
 * a session id in [18..21] LE, [23] the socket status), "ul" user login, "lt" logout, and every
 * other uid command relayed to the device, answered from 127.0.0.3. Cloud results: 8 device
 * unknown or offline, 2 session not given by this cloud (log in again), 1 wrong remote password.
 * ul request: [6..17] name, [18..49] password (the md5 hex the backups send, or the plain text),
 * zero padded; reply: [6..17] the name, [18..21] a session id LE (0 when refused), [22] 0 ok,
 * 1 refused; 23 bytes.</li>
 * <li>HTTP 127.0.0.3:80 ({@link Web}): host lookup, place ids, backups, StandardIR and code files, update check.</li>
 * </ul>
 * Tests: {@code StandIn s = StandIn.start(); ... s.socket().isOn() ... s.stop();}
 */
public final class StandIn {

	public static final int PORT = 10000;
	/** The charset of the app's fixed text fields (Tools.StringToBytes). */
	private static final Charset TEXT = Charset.isSupported("GBK") ? Charset.forName("GBK") : StandardCharsets.UTF_8;

	/** One stored backup. */
	public record Backup(int id, String name, String time, String data) { }

	private final InetAddress deviceIp, cloudIp;
	private final DatagramSocket lan, cloud;
	private final Web web;
	private final ScheduledExecutorService timer =
			Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-timer", false));
	private final List<Device> devices = new CopyOnWriteArrayList<>();
	private final Device socket, irHost, apDevice;
	private final Map<String, String> users = new ConcurrentHashMap<>();
	private final Set<Integer> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> received = new ConcurrentHashMap<>();
	private final AtomicInteger nextSession = new AtomicInteger(0x5A01);
	private volatile boolean stopped;

	/** Starts on its addresses: devices 127.0.0.2, cloud 127.0.0.3, HTTP port 80. */
	public static StandIn start() throws IOException { return new StandIn(); }

	private StandIn() throws IOException {
		deviceIp = InetAddress.getByName("127.0.0.2");
		cloudIp = InetAddress.getByName("127.0.0.3");
		lan = bind(deviceIp, null);
		cloud = bind(cloudIp, lan);
		try {
			web = new Web(this, new InetSocketAddress(cloudIp, 80));
		} catch (IOException e) {
			lan.close();
			cloud.close();
			throw e;
		}
		socket = addDevice("SOC021", false);
		irHost = addDevice("IRD013", false);
		apDevice = addDevice("SOC021", true);
		daemon(() -> loop(lan, false), "standin-lan", true);
		daemon(() -> loop(cloud, true), "standin-cloud", true);
		timer.scheduleAtFixedRate(() -> devices.forEach(Device::tick), 500, 500, TimeUnit.MILLISECONDS);
	}

	/** A UDP socket on ip:10000; when that fails it closes other too. */
	private static DatagramSocket bind(InetAddress ip, DatagramSocket other) throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		try {
			s.setReuseAddress(true); // the app binds 0.0.0.0:10000 on the same host
			s.bind(new InetSocketAddress(ip, PORT));
			return s;
		} catch (IOException e) {
			s.close();
			if (other != null) {
				other.close();
			}
			throw e;
		}
	}

	static Thread daemon(Runnable r, String name, boolean start) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		if (start) {
			t.start();
		}
		return t;
	}

	private void loop(DatagramSocket s, boolean isCloud) {
		byte[] buf = new byte[5 * 1024];
		while (!stopped) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
				byte[] q = Arrays.copyOf(p.getData(), p.getLength());
				if (q.length >= 6 && q[0] == 'h' && q[1] == 'd') {
					received.merge(cmd(q), 1, Integer::sum);
					if (isCloud) {
						fromCloudClient(q, p.getSocketAddress());
					} else {
						fromLan(q, p.getSocketAddress());
					}
				}
			} catch (IOException | RuntimeException e) {
				if (s.isClosed()) {
					return;
				}
				e.printStackTrace();
			}
		}
	}

	private void fromLan(byte[] q, SocketAddress from) {
		String cmd = cmd(q);
		if (cmd.equals("qa")) {
			for (Device d : devices) {
				if (!d.isSilent() && !d.isApMode()) {
					send(lan, d.announce('a'), from, 0);
				}
			}
			return;
		}
		if (cmd.equals("ap")) {
			// Devices in AP mode first; one that left it answers only a resend of its own request.
			devices.stream().filter(d -> !d.isSilent()).sorted(Comparator.comparing(d -> !d.isApMode()))
					.map(d -> d.configure(q)).filter(Objects::nonNull).findFirst().ifPresent(r -> send(lan, r, from, 0));
			return;
		}
		Device d = find(q);
		if (d != null && !d.isSilent() && !d.isApMode()) {
			d.handle(q, (r, delay) -> {
				if (!d.isSilent()) {
					send(lan, r, from, delay);
				}
			});
		}
	}

	private void fromCloudClient(byte[] q, SocketAddress from) {
		String cmd = cmd(q);
		if (cmd.equals("ul")) {
			send(cloud, userLogin(q), from, 0);
			return;
		}
		if (cmd.equals("lt") && q.length < 18) { // [6..9] the session being closed
			if (q.length >= 10) {
				sessions.remove(le(q, 6, 4));
			}
			return;
		}
		if (q.length < 22) {
			return;
		}
		Device d = find(q);
		boolean reachable = d != null && !d.isOffline() && !d.isApMode();
		if (cmd.equals("cl")) {
			int result = !reachable ? 8 : d.remotePasswordMatches(q) ? 0 : 1;
			int session = result == 0 ? nextSession.getAndIncrement() : 0;
			if (result == 0) {
				sessions.add(session);
			}
			byte[] r = reply(q, 24);
			putLe(r, 18, session, 4);
			r[22] = (byte) result;
			r[23] = (byte) (reachable && d.isOn() ? 1 : 0);
			send(cloud, r, from, 0);
		} else if (!reachable || !sessions.contains(le(q, 18, 4))) {
			byte[] r = reply(q, 23);
			r[22] = (byte) (reachable ? 2 : 8);
			send(cloud, r, from, 0);
		} else {
			d.handle(q, (r, delay) -> {
				if (!d.isOffline()) {
					send(cloud, r, from, delay);
				}
			});
		}
	}

	private byte[] userLogin(byte[] q) {
		boolean ok = q.length >= 50 && checkUser(text(q, 6, 12), text(q, 18, 32));
		byte[] r = packet("ul", 23);
		System.arraycopy(q, 6, r, 6, Math.min(12, q.length - 6));
		putLe(r, 18, ok ? nextSession.getAndIncrement() : 0, 4);
		r[22] = (byte) (ok ? 0 : 1);
		return r;
	}

	/** A registered user with this name and password, given as its md5 hex or as plain text. */
	boolean checkUser(String name, String password) {
		String md5 = users.get(name);
		return md5 != null && (md5.equalsIgnoreCase(password) || md5.equals(md5(password)));
	}

	private Device find(byte[] q) {
		byte[] uid = q.length >= 18 ? Arrays.copyOfRange(q, 6, 18) : null;
		return devices.stream().filter(d -> Arrays.equals(d.uid, uid)).findFirst().orElse(null);
	}

	private void send(DatagramSocket s, byte[] packet, SocketAddress to, long delayMillis) {
		if (stopped) {
			return;
		}
		try {
			if (delayMillis > 0) {
				timer.schedule(() -> send(s, packet, to, 0), delayMillis, TimeUnit.MILLISECONDS);
				return;
			}
			s.send(new DatagramPacket(packet, packet.length, to));
		} catch (IOException | RuntimeException e) {
			// stopped meanwhile
		}
	}

	// ---- API for tests ----

	public synchronized void stop() {
		if (!stopped) {
			stopped = true;
			lan.close();
			cloud.close();
			web.stop();
			timer.shutdownNow();
		}
	}

	/** How many requests of cmd arrived, on the LAN and at the cloud (resends included). */
	public int received(String cmd) { return received.getOrDefault(cmd, 0); }
	public String deviceIp() { return deviceIp.getHostAddress(); }

	/** The cloud's address: getHost/getHostList answer it. */
	public String cloudIp() { return cloudIp.getHostAddress(); }

	/** The socket on the LAN at start ("SOC021", MAC 02:00:00:00:00:01). */
	public Device socket() { return socket; }

	/** The IR host on the LAN at start ("IRD013", MAC 02:00:00:00:00:02). */
	public Device irHost() { return irHost; }

	/** The socket that starts in AP mode ("SOC021", MAC 02:00:00:00:00:03), waiting for "ap". */
	public Device apDevice() { return apDevice; }

	public List<Device> devices() { return new ArrayList<>(devices); }

	/** Adds a device ("SOC.." or "IRD.." plus its firmware number) with the next MAC 02:00:00:00:00:nn. */
	public Device addDevice(String model, boolean apMode) {
		Device d = new Device(model, new byte[] {2, 0, 0, 0, 0, (byte) (devices.size() + 1)}, cloudIp.getAddress(), apMode);
		devices.add(d);
		return d;
	}

	/** Registers a cloud user (ul and the backup pages accept it). */
	public void addUser(String name, String password) { users.put(name, md5(password)); }

	/** The backups stored for a user, oldest first. */
	public List<Backup> backups(String user) {
		synchronized (web) {
			return new ArrayList<>(web.backups.getOrDefault(user, List.of()));
		}
	}

	/** What jsp/version.jsp answers. */
	public void setVersion(int versionCode, String versionName, String url) {
		web.versionCode = versionCode;
		web.versionName = versionName;
		web.versionUrl = url;
	}

	/** Lower-case md5 hex of the UTF-8 text, as the app's md5 password. */
	public static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- packet helpers ----

	/** Real time, also under Robolectric, which rewrites System.currentTimeMillis calls in the classes it loads. */
	static long now() { return java.time.Clock.systemUTC().millis(); }

	static String cmd(byte[] q) { return new String(q, 4, 2, StandardCharsets.ISO_8859_1); }

	/** A new packet: "hd", the length big-endian, the command. */
	static byte[] packet(String cmd, int len) {
		return Arrays.copyOf(new byte[] {'h', 'd', (byte) (len >> 8), (byte) len, (byte) cmd.charAt(0), (byte) cmd.charAt(1)}, len);
	}

	/** A reply of len bytes to q: its command and its bytes 6..21 (uid, session). */
	static byte[] reply(byte[] q, int len) {
		byte[] r = packet(cmd(q), len);
		System.arraycopy(q, 6, r, 6, Math.max(0, Math.min(16, q.length - 6)));
		return r;
	}

	static int le(byte[] b, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = v << 8 | (b[off + i] & 255);
		}
		return v;
	}

	static void putLe(byte[] b, int off, long v, int n) {
		for (int i = 0; i < n; i++) {
			b[off + i] = (byte) (v >> 8 * i);
		}
	}

	static String hex(byte[] b) { return hex(b, 0, b.length); }

	static String hex(byte[] b, int off, int n) { return HexFormat.of().withUpperCase().formatHex(b, off, off + n); }

	/** Hex to bytes; text that is not hex gives no bytes. */
	static byte[] unhex(String s) {
		try {
			return HexFormat.of().parseHex(s);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}

	/** A zero- (or space-) padded text field. */
	private static String text(byte[] q, int off, int n) {
		return new String(q, off, Math.min(n, q.length - off), TEXT).replace("\0", "").trim();
	}
}
