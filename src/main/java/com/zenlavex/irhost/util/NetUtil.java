/*
 * Reads Wi-Fi and connectivity state from Android system services, and keeps a saved Wi-Fi
 * password in private shared preferences. An instance captures the WifiManager and one WifiInfo
 * snapshot when it is built, and its getters read from that snapshot. The static helpers classify
 * the active network, and isWifi shows a toast through ToastUtil when the result is not Wi-Fi.
 */
package com.zenlavex.irhost.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.mirinix.irhost.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetUtil {

	private static final int BUILD_VERSION_JELLYBEAN = 17;
	private WifiManager mWifiManager = null;
	private WifiInfo mWifiInfo = null;
	private Context mContext = null;

	/**
	 * The connection info is read once here, so SSID, BSSID and IP getters reflect the state at
	 * construction. Build a new instance after the network changes.
	 */
	public NetUtil(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	/**
	 * 获取基础的SSID
	 * 
	 * @return
	 */
	public String getBaseSSID() {
		// Returns the access point's BSSID from the snapshot, not the network name.
		return mWifiInfo.getBSSID();
	}

	/**
	 * 获取当前SSID
	 * 
	 * @return
	 */
	public String getCurrentSSID() {
		// Android returns the SSID wrapped in quotes on newer releases; those quotes are stripped
		// here.
		return mWifiInfo == null ? null : removeSSIDQuotes(mWifiInfo.getSSID());
	}

	/**
	 * 判断是否连接WIFI网络
	 * 
	 * @return
	 */
	public boolean isWifiConnected() {
		// 获取联网需要使用的类.
		ConnectivityManager connManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取WIFI网络的状态.
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// 返回是否连接了.
		return mWifi.isConnected();
	}

	/**
	 * 获取当前连接WIFI的IP
	 * 
	 * @return
	 */
	public String getCurrentIpAddressConnected() {
		int ipval = mWifiInfo.getIpAddress();
		return String.format("%d.%d.%d.%d", (ipval & 0xff),
				(ipval >> 8 & 0xff), (ipval >> 16 & 0xff), (ipval >> 24 & 0xff));
	}

	public String getGatewayIpAddress() {
		// DHCP info is fetched fresh on each call, unlike the cached WifiInfo, and decoded with
		// the same low-byte-first order.
		final int gatwayVal = mWifiManager.getDhcpInfo().gateway;
		return String.format("%d.%d.%d.%d", (gatwayVal & 0xff),
				(gatwayVal >> 8 & 0xff), (gatwayVal >> 16 & 0xff),
				(gatwayVal >> 24 & 0xff)).toString();
	}

	/**
	 * Quotes are stripped only on API 17 or later and only when both ends are quoted. For example,
	 * "\"Home\"" becomes "Home", while "\"Home" is returned unchanged.
	 */
	public static String removeSSIDQuotes(String connectedSSID) {
		// 去掉SSID两端的引号
		if (Build.VERSION.SDK_INT >= BUILD_VERSION_JELLYBEAN
				&& connectedSSID.startsWith("\"")
				&& connectedSSID.endsWith("\"")) {
			return connectedSSID.substring(1, connectedSSID.length() - 1);
		}
		return connectedSSID;
	}
	
	/**
	 * 检查网络是否已经连接.
	 */
	public static int checkNet(final Context context) {
		// Returns -1 for a null context or no connected network, 1 for Wi-Fi, 2 for an EDGE or
		// GPRS subtype, and 3 for any other connected non-Wi-Fi network.
		int status = -1;
		// 判断网络连接
		if (context != null) {
			final ConnectivityManager con = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = con.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					status = 1;// wifi网络
				} else {
					int type = networkInfo.getSubtype();
					if (type == TelephonyManager.NETWORK_TYPE_EDGE
							|| type == TelephonyManager.NETWORK_TYPE_GPRS) {
						status = 2;// wap网络
					} else {
						status = 3;// net网络
					}
				}
			}
		}
		return status;
	}

	/**
	 * 是否是wifi
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWifi(final Context context) {
		// Shows a long toast for no connection or a non-Wi-Fi connection before returning false;
		// no toast is shown on Wi-Fi.
		int netStatus = checkNet(context);
		if (netStatus == -1) {
			ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
		} else if (netStatus != 1) {
			ToastUtil.show(context, R.string.tcp_error, Toast.LENGTH_LONG);
		}
		return netStatus == 1;
	}


	/**
	 * 终端设备自身ip
	 * 
	 * @return
	 */
	public static String getPsdnIp() {
		// Returns the first non-loopback IPv4 address in interface enumeration order. It returns
		// an empty string when there is none or when enumeration throws.
		String selfIp = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							selfIp = inetAddress.getHostAddress().toString();
							return selfIp;
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		return selfIp;
	}
	
	/**
	 * 保存Wifi的密码
	 * 
	 */
	public static void saveWiFiPassword(Context mContext, String password) {
		// commit() writes synchronously, before this method returns.
		SharedPreferences sp = mContext.getSharedPreferences("wiwo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("WifiPassword", password);
		editor.commit();
	}
	
	/**
	 * 获取保存的Wifi密码
	 * 
	 */
	public static String getWiFiPassword(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences("wiwo", Context.MODE_PRIVATE);
		// Returns null when no password has been saved under this key.
		return sp.getString("WifiPassword",null);
	}
}
