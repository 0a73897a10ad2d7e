package com.zenlavex.irhost.ap;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Gives a device in AP mode the home Wi-Fi SSID and password. Each startConnect runs one attempt
 * on a worker thread: find the device's soft AP ("IRHOST-...") in the scan results, join it (open
 * network), send an "ap" packet to the DHCP gateway (the device) on port 10000 from an ephemeral
 * socket and wait for its reply, then rejoin the home network. Callbacks come from the worker
 * thread; none comes after cancel(). Leaving the attempt in any way rejoins the home network.
 * Request: "hd", len BE, "ap", [6..17] 0, [18..21] 0, [22] n, n SSID bytes (UTF-8), m, m password
 * bytes. Reply: "hd", len, "ap", [6..17] device uid, [18..21] 0, [22] result (0 ok).
 */
public abstract class APConnect {

	private static final String TAG = "APConnect";

	/** Scan, join and configure must all finish within this time. */
	private static final long TIMEOUT = 60000L;
	private static final long SCAN_INTERVAL = 3000L;
	private static final long POLL_INTERVAL = 500L;
	/** Wait for a reply before resending "ap". */
	private static final int RESEND_INTERVAL = 1500;

	private static final int SCAN = 0, NOT_FOUND = 1, START_CONNECT = 2, CONNECTED = 3,
			START_CONFIG = 4, SUCCESS = 5, ERROR = 6, TIME_OUT = 7;

	private Context context;
	private WifiManager wifiManager;
	/** Guards worker, the workers' state and every callback. */
	private final Object lock = new Object();
	private Worker worker;

	public APConnect(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Starts a new attempt; a running one is cancelled first.
	 */
	public void startConnect(String ssid, String password) {
		synchronized (lock) {
			stopWorker();
			worker = new Worker(ssid, password);
			worker.start();
		}
	}

	public void cancel() {
		synchronized (lock) {
			stopWorker();
		}
	}

	/**
	 * Cancels and puts the phone back on the home network now, removing the device AP's network.
	 */
	public void exit() {
		Worker w;
		synchronized (lock) {
			w = worker;
			stopWorker();
			worker = null;
		}
		if (w != null) {
			leaveAp(w);
		}
	}

	private void stopWorker() {
		if (worker != null && !worker.stopped) {
			worker.stopped = true;
			if (worker.socket != null) {
				worker.socket.close();
			}
			worker.interrupt();
		}
	}

	public abstract void onScanAP();

	/**
	 * @return true to keep scanning until the timeout, false to give up (onConfigTimeout follows)
	 */
	public abstract boolean onNotFoundAP();

	public abstract void onStartConnectAP(String ssid);

	public abstract void onConnectedAP(String ssid);

	public abstract void onStartConfig();

	public abstract void onConfigSuccess(String uid);

	public abstract void onConfigError(int errorCode);

	public abstract void onConfigTimeout();

	/**
	 * Runs one callback unless the worker was stopped. SUCCESS, ERROR and TIME_OUT end the worker.
	 * Returns false when stopped (for NOT_FOUND: the callback's answer).
	 */
	private boolean fire(Worker w, int event, String text, int code) {
		synchronized (lock) {
			if (w.stopped) {
				return false;
			}
			switch (event) {
				case SCAN:
					onScanAP();
					break;
				case NOT_FOUND:
					return onNotFoundAP();
				case START_CONNECT:
					onStartConnectAP(text);
					break;
				case CONNECTED:
					onConnectedAP(text);
					break;
				case START_CONFIG:
					onStartConfig();
					break;
				default:
					w.stopped = true;
					if (event == SUCCESS) {
						onConfigSuccess(text);
					} else if (event == ERROR) {
						onConfigError(code);
					} else {
						onConfigTimeout();
					}
					break;
			}
			return true;
		}
	}

	private class Worker extends Thread {
		private final String ssid;
		private final String password;
		private volatile boolean stopped;
		private DatagramSocket socket;
		private int apNetId = -1;

		Worker(String ssid, String password) {
			this.ssid = ssid;
			this.password = password;
		}

		@Override
		public void run() {
			try {
				provision(this);
			} catch (InterruptedException e) {
				LogUtil.d(TAG, "run()-cancelled");
			} finally {
				if (socket != null) {
					socket.close();
				}
				leaveAp(this);
			}
		}
	}

	private void provision(Worker w) throws InterruptedException {
		long deadline = System.currentTimeMillis() + TIMEOUT;
		if (!fire(w, SCAN, null, 0)) {
			return;
		}
		String apSsid;
		while ((apSsid = findDeviceAp()) == null) {
			if (!fire(w, NOT_FOUND, null, 0) || System.currentTimeMillis() > deadline) {
				fire(w, TIME_OUT, null, 0);
				return;
			}
			wifiManager.startScan();
			Thread.sleep(SCAN_INTERVAL);
		}

		if (!fire(w, START_CONNECT, apSsid, 0)) {
			return;
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + apSsid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		synchronized (lock) {
			if (w.stopped) {
				return;
			}
			w.apNetId = wifiManager.addNetwork(config);
		}
		wifiManager.enableNetwork(w.apNetId, true);
		// Joined once the connection shows the AP and DHCP has given a gateway (the device).
		while (!isOnAp(apSsid)) {
			if (System.currentTimeMillis() > deadline) {
				fire(w, TIME_OUT, null, 0);
				return;
			}
			Thread.sleep(POLL_INTERVAL);
		}
		if (!fire(w, CONNECTED, apSsid, 0) || !fire(w, START_CONFIG, null, 0)) {
			return;
		}

		byte[] reply = config(w, deadline);
		if (reply == null) {
			fire(w, TIME_OUT, null, 0);
			return;
		}
		int result = reply[22] & 0xff;
		String uid = AppTool.toUpper(StringUtil.bytesToHexString(reply, 6, 12).trim());
		LogUtil.d(TAG, "provision()-uid:" + uid + ",result:" + result);
		leaveAp(w);
		if (result == 0) {
			fire(w, SUCCESS, uid, 0);
		} else {
			fire(w, ERROR, null, result);
		}
	}

	/**
	 * The strongest device soft AP in the current scan results, or null.
	 */
	private String findDeviceAp() {
		List<ScanResult> results = wifiManager.getScanResults();
		ScanResult best = null;
		if (results != null) {
			for (ScanResult s : results) {
				if (s.SSID != null && s.SSID.startsWith(ApUtil.DEVICE_AP_PREFIX)
						&& (best == null || s.level > best.level)) {
					best = s;
				}
			}
		}
		return best == null ? null : best.SSID;
	}

	private boolean isOnAp(String apSsid) {
		WifiInfo info = wifiManager.getConnectionInfo();
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		return info != null && apSsid.equals(ApUtil.removeDoubleQuotes(info.getSSID()))
				&& dhcp != null && dhcp.gateway != 0;
	}

	/**
	 * Sends "ap" to the gateway until the device answers or the deadline passes. Returns the
	 * reply, or null on timeout or when stopped.
	 */
	private byte[] config(Worker w, long deadline) throws InterruptedException {
		byte[] cmd = getApCmd(w.ssid, w.password);
		DatagramSocket socket;
		InetAddress device;
		try {
			device = InetAddress.getByName(new NetUtil(context).getGatewayIpAddress());
			socket = new DatagramSocket();
			socket.setSoTimeout(RESEND_INTERVAL);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		synchronized (lock) {
			w.socket = socket;
			if (w.stopped) {
				return null;
			}
		}
		byte[] buf = new byte[256];
		while (!w.stopped && System.currentTimeMillis() <= deadline) {
			try {
				socket.send(new DatagramPacket(cmd, cmd.length, device, MinaService.udpPort));
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				if (packet.getLength() > 22 && "hd".equals(StringUtil.bytesToString(buf, 2, 0))
						&& "ap".equals(StringUtil.bytesToString(buf, 2, 4))) {
					byte[] reply = new byte[packet.getLength()];
					System.arraycopy(buf, 0, reply, 0, reply.length);
					return reply;
				}
			} catch (SocketTimeoutException e) {
				LogUtil.d(TAG, "config()-no reply, resend");
			} catch (IOException e) {
				// Closed by cancel, or the network is changing: retry after a pause.
				if (!w.stopped) {
					Thread.sleep(POLL_INTERVAL);
				}
			}
		}
		return null;
	}

	private static byte[] getApCmd(String ssid, String password) {
		Charset utf8 = Charset.forName("UTF-8");
		byte[] s = ssid.getBytes(utf8);
		byte[] p = password.getBytes(utf8);
		int len = 24 + s.length + p.length;
		byte[] cmd = new byte[len];
		cmd[0] = 'h';
		cmd[1] = 'd';
		cmd[2] = (byte) (len >> 8);
		cmd[3] = (byte) len;
		cmd[4] = 'a';
		cmd[5] = 'p';
		cmd[22] = (byte) s.length;
		System.arraycopy(s, 0, cmd, 23, s.length);
		cmd[23 + s.length] = (byte) p.length;
		System.arraycopy(p, 0, cmd, 24 + s.length, p.length);
		return cmd;
	}

	/**
	 * Removes the device AP's network added by this worker and rejoins the home network. Runs once
	 * per worker.
	 */
	private void leaveAp(Worker w) {
		int apNetId;
		synchronized (lock) {
			apNetId = w.apNetId;
			w.apNetId = -1;
		}
		if (apNetId == -1) {
			return;
		}
		wifiManager.removeNetwork(apNetId);
		String quoted = "\"" + w.ssid + "\"";
		int netId = -1;
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration c : configs) {
				if (quoted.equals(c.SSID)) {
					netId = c.networkId;
					break;
				}
			}
		}
		if (netId == -1) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = quoted;
			if (StringUtil.isEmpty(w.password)) {
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			} else {
				config.preSharedKey = "\"" + w.password + "\"";
			}
			netId = wifiManager.addNetwork(config);
		}
		wifiManager.enableNetwork(netId, true);
		LogUtil.d(TAG, "leaveAp()-rejoin " + w.ssid);
	}
}
