package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * 插座倒计时 ("cd"): start (operation 0), query (1) or cancel (2). Reply: [22] result,
 * [23] command (0xFF = none), [24..25] remaining seconds LE, [26] countdownType. Every outcome
 * reaches cdResult once; failures carry command -1 and countdown 0.
 */
public abstract class CdControl extends BaseControl {
	private static final String TAG = "CdControl";
	/** 倒计时超时 */
	private static final int CD_TIMEOUT = -20;
	private BroadcastReceiver receiver;
	private byte[] cdCmd;
	private int cdOperation;
	private int deviceVersion;
	private boolean isFinish;

	public CdControl() {
		super();
		receiver = getReceiver();
	}

	/**
	 * @param deviceVersion AppTool.getDeviceVersion(model); above 0 the reply carries countdownType
	 * @param countdownType not on the wire; TimerActivity stores it itself after a start or cancel
	 * @param command 0/1, or -1 for none (0xFF in the packet)
	 * @param second at most 65535
	 * @param isNeedReconnect reconnect once on timeout or "not logged in"
	 * @param unused always true at the call sites; no known meaning
	 */
	public int configCd(Context context, String uid, int deviceVersion, int operation,
						int countdownType, int command, int second, boolean isNeedReconnect,
						boolean unused) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		this.context = context;
		this.uid = uid;
		this.deviceVersion = deviceVersion;
		this.cdOperation = operation;
		this.isReconnect = isNeedReconnect;
		isFinish = false;
		cdCmd = CmdUtil.getCoutdownCmd(uid, operation, command, second,
				IrHostApp.getInstance().getSessionId(context));
		send(true);
		return 0;
	}

	/**
	 * 发送指令；本地模式下获取不到本地ip时先重连
	 */
	private void send(final boolean checkIp) {
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, "cd" + uid);
		new Thread() {
			public void run() {
				int model = SocketModelCahce.getModel(context, uid);
				if (checkIp && isReconnect && model == 1 && !MinaService.isObtainLocalIp(uid)) {
					isReconnect = false;
					reconnect(true);
				} else {
					sendMsg(cdCmd, "cd", model);
					MinaService.mSend(context, cdCmd, uid);
				}
			}
		}.start();
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == 15 && hasWhat("cd")) {
			MinaService.mSend(context, cmd, uid);
		} else if (what == 16) {
			if (isReconnect) {
				isReconnect = false;
				ReconnectCache.setReconnectStatus(context, uid, -1);
				reconnect(true);
			} else {
				finish(CD_TIMEOUT, -1, 0);
			}
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		if (reUid != null && reUid.equals(uid)
				&& "cd".equals(StringUtil.bytesToString(buf, 2, 4)) && take()) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			int result = buf[22] & 0xff;
			int model = SocketModelCahce.getModel(context, uid);
			LogUtil.d(TAG, "receive()-uid:" + uid + ",result:" + result);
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
			if (result != 0) {
				finish(result, -1, 0);
				return;
			}
			int cmd = buf[23] & 0xff;
			int countdown = StringUtil.byte2Int2(buf, 24);
			// TimerActivity reads countdownType back from the gateway row after a query.
			if (cdOperation == 1 && deviceVersion > 0) {
				new GatewayDao(context).updCountdown(uid, buf[26], cmd, countdown);
			}
			finish(0, cmd, countdown);
		}
	}

	/** Claims a pending reply once, so a duplicate reply to the resend is dropped. */
	private synchronized boolean take() {
		if (hasWhat("cd")) {
			removeMsg("cd");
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
			if (SocketModelCahce.getModel(context, uid) == 2) {
				cdCmd = ControlTools.updateSessionId(context, cdCmd);
			}
			send(false);
		} else {
			finish(result, -1, 0);
		}
	}

	private void finish(int result, int cmd, int countdown) {
		synchronized (this) {
			if (isFinish) {
				return;
			}
			isFinish = true;
		}
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		cdResult(uid, result, cmd, countdown);
	}

	/**
	 * @param result 0 ok; -20 timeout; otherwise a device or reconnect code
	 * @param command the device's command, 255 = no countdown
	 * @param countdown remaining seconds
	 */
	public abstract void cdResult(String uid, int result, int command, int countdown);

	@Override
	public void mFinish() {
		isFinish = true;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
