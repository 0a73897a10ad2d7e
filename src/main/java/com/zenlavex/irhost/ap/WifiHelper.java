package com.zenlavex.irhost.ap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the list of Wi-Fi networks in range for ApActivity. While refreshing it scans every
 * SCAN_INTERVAL ms and reports each new result list, one entry per SSID (the strongest), strongest
 * first, without the devices' own soft APs. Used on the main thread only.
 */
public class WifiHelper {

	private static final long SCAN_INTERVAL = 10000L;

	private static WifiHelper instance;

	private Context context;
	private WifiManager wifiManager;
	private Handler handler = new Handler(Looper.getMainLooper());
	private OnWifiRefreshListener listener;
	private boolean isRefreshing;

	public interface OnWifiRefreshListener {
		void onWifiRefresh(List<WifiHelper.Wifi> wifis);
	}

	/** One network in range. security: 0 open, 1 secured (see getSecurity). */
	public static class Wifi {
		public String ssid;
		public int security;
		public int level;
	}

	private WifiHelper(Context context) {
		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized WifiHelper getInstance(Context context) {
		if (instance == null) {
			instance = new WifiHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 0 for an open network, 1 for a secured one (WEP, PSK or EAP in the capabilities).
	 */
	public static int getSecurity(ScanResult result) {
		String cap = result.capabilities;
		return cap.contains("WEP") || cap.contains("PSK") || cap.contains("EAP") ? 1 : 0;
	}

	/**
	 * The current list is reported at once, so the caller gets a first refresh before any scan
	 * finishes.
	 */
	public void setOnWifiRefreshListener(OnWifiRefreshListener listener) {
		this.listener = listener;
		deliver();
	}

	public void startRefresh() {
		if (!isRefreshing) {
			isRefreshing = true;
			context.registerReceiver(scanReceiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			handler.post(scanTask);
		}
		deliver();
	}

	public void stopRefresh() {
		if (isRefreshing) {
			isRefreshing = false;
			handler.removeCallbacks(scanTask);
			context.unregisterReceiver(scanReceiver);
		}
	}

	private Runnable scanTask = new Runnable() {
		@Override
		public void run() {
			wifiManager.startScan();
			handler.postDelayed(this, SCAN_INTERVAL);
		}
	};

	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			deliver();
		}
	};

	private void deliver() {
		if (listener != null) {
			listener.onWifiRefresh(getWifis());
		}
	}

	private List<Wifi> getWifis() {
		Map<String, Wifi> map = new LinkedHashMap<String, Wifi>();
		List<ScanResult> results = wifiManager.getScanResults();
		if (results != null) {
			for (ScanResult s : results) {
				if (StringUtil.isEmpty(s.SSID) || s.SSID.startsWith(ApUtil.DEVICE_AP_PREFIX)) {
					continue;
				}
				Wifi old = map.get(s.SSID);
				if (old == null || old.level < s.level) {
					Wifi wifi = new Wifi();
					wifi.ssid = s.SSID;
					wifi.security = getSecurity(s);
					wifi.level = s.level;
					map.put(s.SSID, wifi);
				}
			}
		}
		List<Wifi> wifis = new ArrayList<Wifi>(map.values());
		Collections.sort(wifis, new Comparator<Wifi>() {
			@Override
			public int compare(Wifi a, Wifi b) {
				return b.level - a.level;
			}
		});
		return wifis;
	}
}
