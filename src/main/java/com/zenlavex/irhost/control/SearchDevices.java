package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the devices on the home LAN after provisioning. Broadcasts "qa" SEND_COUNT times,
 * SEND_INTERVAL apart (long enough for the phone and the device to get back onto the home
 * network), and stores every device that answers: a new uid through GatewayDao.initData (gateway
 * row with newFlag 1, version rows, and an IR host's default devices), a known one through
 * updGateway. A new gateway's table is then read as Load reads it, so that its row is complete.
 * searchResult comes exactly once: 0 as soon as a new device is stored and read; otherwise, when
 * the sends are over, 0 if any device answered and -12 if none did.
 */
public abstract class SearchDevices {

	private static final String TAG = "SearchDevices";
	private static final int SEND_COUNT = 30;
	private static final long SEND_INTERVAL = 1000L;
	private static final int NOT_FOUND = -12;

	private Context context;
	private GatewayDao gatewayDao;
	private boolean isFinish;
	private boolean isFound;
	private List<Gateway> newGateways;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String uid = intent.getStringExtra("uid");
			final byte[] buf = intent.getByteArrayExtra("receData");
			new Thread() {
				@Override
				public void run() {
					save(uid, buf);
				}
			}.start();
		}
	};

	public void search(Context context) {
		this.context = context;
		gatewayDao = new GatewayDao(context);
		BroadcastUtil.recBroadcast(receiver, context, "qa");
		new Thread() {
			@Override
			public void run() {
				WifiManager wifiManager = (WifiManager) SearchDevices.this.context
						.getSystemService(Context.WIFI_SERVICE);
				byte[] cmd = CmdUtil.getQueryAllOutletBrodcastCmd();
				for (int i = 0; i < SEND_COUNT && !isFinish(); i++) {
					MinaService.mSendBroadcast(wifiManager, cmd, null);
					try {
						Thread.sleep(SEND_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
				}
				finish(isFound() ? 0 : NOT_FOUND);
			}
		}.start();
	}

	public abstract void searchResult(int result);

	/**
	 * Stores one qa reply (localPwd 19..30, model 31..36, time
	 * 37..40, status 41). The LAN address is the one NioReceiveThread put into ipsMap.
	 */
	private void save(String uid, byte[] buf) {
		boolean isNew;
		synchronized (this) {
			String ip = MinaService.ipsMap.get(uid);
			if (isFinish || ip == null || buf.length < 42) {
				return;
			}
			String localPwd = StringUtil.bytesToHexString(buf, 19, 12);
			String model = StringUtil.bytesToString(buf, 6, 31);
			long time = StringUtil.bytes2Long(buf, 37);
			// As QgControl: only a socket reports its on/off status.
			int status = AppTool.obtainProduct(model) == 0 ? buf[41] & 0xff : 0;
			LogUtil.d(TAG, "save()-uid:" + uid + ",model:" + model + ",ip:" + ip);
			isNew = gatewayDao.queryGatewayByUid(uid) == null;
			if (isNew) {
				Gateway gateway = new Gateway();
				gateway.setUid(uid);
				gateway.setLocalPassword(localPwd);
				gateway.setModel(model);
				gateway.setUdpIp(ip);
				gateway.setTime(time);
				gateway.setStatus(status);
				List<Gateway> gateways = new ArrayList<Gateway>();
				gateways.add(gateway);
				gatewayDao.initData(context, gateways);
				newGateways = gateways;
			} else {
				gatewayDao.updGateway(uid, localPwd, model, time, status, ip, MinaService.udpPort);
			}
			isFound = true;
		}
		if (isNew) {
			finish(0);
		}
	}

	private synchronized boolean isFinish() {
		return isFinish;
	}

	private synchronized boolean isFound() {
		return isFound;
	}

	private void finish(final int result) {
		final List<Gateway> stored;
		synchronized (this) {
			if (isFinish) {
				return;
			}
			isFinish = true;
			stored = newGateways;
		}
		BroadcastUtil.unregisterBroadcast(receiver, context);
		LogUtil.d(TAG, "finish()-result:" + result);
		if (stored == null) {
			searchResult(result);
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new Load(context) {
					public void onLoadFinish(boolean isFinish) {
						searchResult(result);
					}
				}.load(stored);
			}
		});
	}
}
