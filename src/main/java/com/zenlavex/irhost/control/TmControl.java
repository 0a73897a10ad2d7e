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
 * 写表 ("tm"): sends a TableManager command, whose header carries no session, with the current
 * session id. -2 for a null command, -19 on timeout; the reply's [22] is handled as DcControl
 * does. Every outcome reaches tmResult once.
 */
public abstract class TmControl extends BaseControl {
	private static final String TAG = "TmControl";
	/** 写表超时 */
	private static final int TM_TIMEOUT = -19;
	private BroadcastReceiver receiver;
	private byte[] tmCmd;
	private boolean isFinish;

	public TmControl() {
		super();
		receiver = getReceiver();
	}

	public int modify(Context context, String uid, byte[] cmd, boolean isNeedReconnect) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		this.context = context;
		this.uid = uid;
		this.isReconnect = isNeedReconnect;
		isFinish = false;
		if (cmd == null) {
			// TableManager gives null for a table it cannot build.
			finish(-2);
			return -1;
		}
		tmCmd = ControlTools.updateSessionId(context, cmd);
		send(true);
		return 0;
	}

	/**
	 * 发送指令；本地模式下获取不到本地ip时先重连
	 */
	private void send(final boolean checkIp) {
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, "tm" + uid);
		new Thread() {
			public void run() {
				int model = SocketModelCahce.getModel(context, uid);
				if (checkIp && isReconnect && model == 1 && !MinaService.isObtainLocalIp(uid)) {
					isReconnect = false;
					reconnect(true);
				} else {
					sendMsg(tmCmd, "tm", model);
					MinaService.mSend(context, tmCmd, uid);
				}
			}
		}.start();
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == 21 && hasWhat("tm")) {
			MinaService.mSend(context, cmd, uid);
		} else if (what == 22) {
			if (isReconnect) {
				isReconnect = false;
				ReconnectCache.setReconnectStatus(context, uid, -1);
				reconnect(true);
			} else {
				finish(TM_TIMEOUT);
			}
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		if (reUid != null && reUid.equals(uid)
				&& "tm".equals(StringUtil.bytesToString(buf, 2, 4)) && take()) {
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
			finish(result);
		}
	}

	/** Claims a pending reply once, so a duplicate reply to the resend is dropped. */
	private synchronized boolean take() {
		if (hasWhat("tm")) {
			removeMsg("tm");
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
			tmCmd = ControlTools.updateSessionId(context, tmCmd);
			send(false);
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
		tmResult(uid, result);
	}

	public abstract void tmResult(String uid, int result);

	@Override
	public void mFinish() {
		isFinish = true;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
