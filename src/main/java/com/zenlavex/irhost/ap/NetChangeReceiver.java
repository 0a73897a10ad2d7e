package com.zenlavex.irhost.ap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * Network-change listener registered while MinaService runs. When the phone is on Wi-Fi it saves
 * the home network's SSID through ApUtil, which ApActivity offers when no connection info exists.
 * The device's own soft AP is never saved. Reconnecting gateways stays with NetReceiver.
 */
public class NetChangeReceiver extends BroadcastReceiver {

	private static final String TAG = "NetChangeReceiver";

	private static NetChangeReceiver instance;

	private Context context;

	private NetChangeReceiver(Context context) {
		this.context = context;
	}

	/**
	 * The first call creates the receiver and registers it on the application context.
	 */
	public static synchronized NetChangeReceiver getInstance(Context context) {
		if (instance == null) {
			instance = new NetChangeReceiver(context.getApplicationContext());
			instance.context.registerReceiver(instance, new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION));
		}
		return instance;
	}

	public void unRegister() {
		synchronized (NetChangeReceiver.class) {
			try {
				context.unregisterReceiver(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (instance == this) {
				instance = null;
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetUtil.checkNet(context) != 1) {
			return;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return;
		}
		String ssid = ApUtil.removeDoubleQuotes(info.getSSID());
		// "<unknown ssid>" is what WifiInfo reports when the name is not known.
		if (StringUtil.isEmpty(ssid) || ssid.startsWith(ApUtil.DEVICE_AP_PREFIX)
				|| ssid.equals("<unknown ssid>")) {
			return;
		}
		LogUtil.d(TAG, "onReceive()-wifi ssid:" + ssid);
		ApUtil.saveSettingApSSID(context, ssid);
	}
}
