package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * One command with one reply ("cd", "ic", "tm", "hb"): sends it on its Msg resend and timeout codes, reconnects
 * once when allowed (first when a local gateway has no LAN address), handles the reply's [22] as
 * DcControl does (3 counts as 0, 8 marks the gateway offline) and reports every outcome once through
 * onCmdResult. Its members are private but these hooks, so callers' subclasses keep their own names.
 */
abstract class ReplyControl extends BaseControl {
	private static final String TAG = "ReplyControl";
	private final String key;
	private final int resendWhat, timeoutWhat, timeoutResult;
	/** true: every resend after a reconnect carries the new session; false: only in model 2 */
	private final boolean sessionAlways;
	private final BroadcastReceiver receiver;
	private byte[] cmd;
	private boolean isFinish;

	ReplyControl(String key, int resendWhat, int timeoutWhat, int timeoutResult, boolean sessionAlways) {
		this.key = key;
		this.resendWhat = resendWhat;
		this.timeoutWhat = timeoutWhat;
		this.timeoutResult = timeoutResult;
		this.sessionAlways = sessionAlways;
		receiver = getReceiver();
	}

	/** Starts a command for uid; sendCmd or finishCmd follows. */
	protected void beginCmd(Context context, String uid, boolean isNeedReconnect) {
		this.context = context;
		this.uid = uid;
		this.isReconnect = isNeedReconnect;
		isFinish = false;
	}

	protected void sendCmd(byte[] cmd) {
		sendCmd(cmd, true);
	}

	/** checkIp: a local gateway without a LAN address is reconnected before the first send */
	protected void sendCmd(byte[] cmd, boolean checkIp) {
		this.cmd = cmd;
		send(checkIp);
	}

	/**
	 * 发送指令；本地模式下获取不到本地ip时先重连
	 */
	private void send(final boolean checkIp) {
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, key + uid);
		new Thread() {
			public void run() {
				int model = SocketModelCahce.getModel(context, uid);
				if (checkIp && isReconnect && model == 1 && !MinaService.isObtainLocalIp(uid)) {
					isReconnect = false;
					reconnect(true);
				} else {
					sendMsg(cmd, key, model);
					MinaService.mSend(context, cmd, uid);
				}
			}
		}.start();
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == resendWhat && hasWhat(key)) {
			MinaService.mSend(context, cmd, uid);
		} else if (what == timeoutWhat) {
			if (isReconnect) {
				isReconnect = false;
				ReconnectCache.setReconnectStatus(context, uid, -1);
				reconnect(true);
			} else {
				finishCmd(timeoutResult);
			}
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		if (reUid != null && reUid.equals(uid)
				&& key.equals(StringUtil.bytesToString(buf, 2, 4)) && take()) {
			BroadcastUtil.unregisterBroadcast(receiver, context);
			int result = buf[22] & 0xff;
			int model = SocketModelCahce.getModel(context, uid);
			LogUtil.d(TAG, "receive()-" + key + ",uid:" + uid + ",result:" + result);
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
			finishCmd(result, buf);
		}
	}

	/** Claims a pending reply once, so a duplicate reply to the resend is dropped. */
	private synchronized boolean take() {
		if (hasWhat(key)) {
			removeMsg(key);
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
			if (sessionAlways || SocketModelCahce.getModel(context, uid) == 2) {
				cmd = ControlTools.updateSessionId(context, cmd);
			}
			send(false);
		} else {
			finishCmd(result);
		}
	}

	protected void finishCmd(int result) {
		finishCmd(result, null);
	}

	private void finishCmd(int result, byte[] reply) {
		synchronized (this) {
			if (isFinish) {
				return;
			}
			isFinish = true;
		}
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		onCmdResult(uid, result, reply);
	}

	/** reply: the device's answer when the result is its [22], else null */
	protected abstract void onCmdResult(String uid, int result, byte[] reply);

	@Override
	public void mFinish() {
		isFinish = true;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
