package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 恢复数据后重新加载: reconnects every stored gateway (qg, then cl), which refills the address
 * maps and the session, and re-reads the gateway table of those on the LAN, as SyncClock2 does.
 * onLoadFinish(true) comes once every gateway is done; an exit ("Load", flag 258) ends it with
 * false. Build and call it on a Looper thread.
 */
public abstract class Load {
	private static final String TAG = "Load";
	/** AppTool.exitApp 发出的退出标志 */
	private static final int EXIT_FLAG = 258;
	protected Context context;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private List<Gateway> gateways;
	private Set<String> doneUids = new HashSet<String>();
	private boolean isFinish;

	public Load(Context context) {
		this.context = context;
	}

	public void load() {
		load(new GatewayDao(context).queryallGateways());
	}

	/** Reconnects just these gateways and re-reads their tables. */
	public void load(List<Gateway> gateways) {
		isFinish = false;
		doneUids.clear();
		BroadcastUtil.unregisterBroadcast(exitReceiver, context);
		BroadcastUtil.recBroadcast(exitReceiver, context, "Load");
		this.gateways = gateways;
		if (gateways.isEmpty()) {
			finish(true);
			return;
		}
		for (Gateway gateway : gateways) {
			String uid = gateway.getUid();
			ReconnectCache.setReconnectStatus(context, uid, -1);
			new ReconnectAction().reconnect(context, uid, false);
		}
	}

	public abstract void onLoadFinish(boolean isFinish);

	/** Counts a gateway once; the last one finishes the load. */
	private synchronized void addOne(String uid) {
		doneUids.add(uid);
		if (doneUids.size() >= gateways.size()) {
			finish(true);
		}
	}

	private void finish(boolean isFinishLoad) {
		synchronized (this) {
			if (isFinish) {
				return;
			}
			isFinish = true;
		}
		LogUtil.d(TAG, "finish()-" + isFinishLoad);
		BroadcastUtil.unregisterBroadcast(exitReceiver, context);
		onLoadFinish(isFinishLoad);
	}

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("flag", -1) == EXIT_FLAG) {
				finish(false);
			}
		}
	};

	private class ReconnectAction extends Reconnect {
		@Override
		public void reconnectResult(final String reUid, int result) {
			LogUtil.d(TAG, "reconnectResult()-uid:" + reUid + ",result:" + result);
			if (result == 0) {
				Global.statusMap.put(reUid, 3);
				// 网关在同一局域网内: read its table back
				if (SocketModelCahce.getModel(Load.this.context, reUid) == 1) {
					mHandler.post(new Runnable() {
						public void run() {
							new ReadTable().read(Load.this.context, new int[]{4}, reUid, "");
						}
					});
					return;
				}
			}
			addOne(reUid);
		}
	}

	private class ReadTable extends RtControl {
		@Override
		public void rtResult(String rtUid, int result) {
			addOne(rtUid);
		}
	}
}
