package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * 心跳: sends "hb" to one gateway, resends once, and on timeout reconnects once before reporting.
 * HeartbeetTask re-arms its check only in hbResult, so every path ends in exactly one hbResult
 * and leaves the receiver unregistered.
 */
public abstract class HbControl extends BaseControl {
	private static final String TAG = "HbControl";
	/** 心跳超时 */
	private static final int HB_TIMEOUT = -16;
	private BroadcastReceiver receiver = getReceiver();
	private boolean isFinish;

	public int heartbeat(Context context, String uid, boolean isNeedReconnect) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		this.context = context;
		this.uid = uid;
		this.isReconnect = isNeedReconnect;
		isFinish = false;
		send();
		return 0;
	}

	/** The packet is built on each send, so a resend after a reconnect carries the new session. */
	private void send() {
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, "hb" + uid);
		new Thread() {
			public void run() {
				byte[] hbCmd = CmdUtil.getHeartBeetCmd(uid,
						IrHostApp.getInstance().getSessionId(context));
				// The timers are armed first, so a fast reply finds them pending.
				sendMsg(hbCmd, "hb", SocketModelCahce.getModel(context, uid));
				MinaService.mSend(context, hbCmd, uid);
			}
		}.start();
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == 33 && hasWhat("hb")) {
			MinaService.mSend(context, cmd, uid);
		} else if (what == 34) {
			if (isReconnect) {
				isReconnect = false;
				reconnect(false);
			} else {
				finish(HB_TIMEOUT);
			}
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		if (reUid != null && reUid.equals(uid)
				&& "hb".equals(StringUtil.bytesToString(buf, 2, 4)) && take()) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			int result = buf[22] & 0xff;
			int model = SocketModelCahce.getModel(context, uid);
			LogUtil.d(TAG, "receive()-uid:" + uid + ",result:" + result);
			// 1 (model 2) and 2 mean "not logged in": log in again once, then beat again.
			if (isReconnect && (result == 2 || (result == 1 && model == 2))) {
				isReconnect = false;
				reconnect(result == 2 && model == 2);
				return;
			}
			if (result == 8) {
				new GatewayDao(context).updStatus(uid, 2);
			} else if (result == 3) {
				result = 0;
			}
			finish(result);
		}
	}

	/** Claims a pending reply once, so a duplicate reply to the resend is dropped. */
	private synchronized boolean take() {
		if (hasWhat("hb")) {
			removeMsg("hb");
			return true;
		}
		return false;
	}

	@Override
	protected void onReconnectResult(String reUid, int result) {
		if (isFinish) {
			return;
		}
		if (result == 0) {
			send();
		} else {
			finish(result);
		}
	}

	private void finish(int result) {
		synchronized (this) {
			if (isFinish) {
				return;
			}
			isFinish = true;
		}
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		hbResult(uid, result);
	}

	public abstract void hbResult(String uid, int result);

	@Override
	public void mFinish() {
		isFinish = true;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
