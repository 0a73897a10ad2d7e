package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * 红外控制 ("ic"): sends the stored IR code of (uid, deviceIndex, command), or a given one. -23 when
 * there is no code, -15 on timeout; the reply's [22] is handled as DcControl does. Every outcome reaches
 * icResult once.
 */
public abstract class IcControl extends BaseControl {
	private static final String TAG = "IcControl";
	/** 红外码未学习 */
	private static final int NOT_LEARNED = -23;
	/** 红外控制超时 */
	private static final int IC_TIMEOUT = -15;
	private BroadcastReceiver receiver;
	private byte[] icCmd;
	private boolean isFinish;

	public IcControl() {
		super();
		receiver = getReceiver();
	}

	public int control(final Context context, final String uid, final int deviceIndex,
					   final String command, boolean isNeedReconnect) {
		return control(context, uid, null, deviceIndex, command, isNeedReconnect);
	}

	/** Sends the given code rather than a stored one (the cloud code test screens); -23 when it is null. */
	public int control(Context context, String uid, Infrared infrared, boolean isNeedReconnect) {
		return control(context, uid, infrared, 0, null, isNeedReconnect);
	}

	/** Sends infrared, or with a command the code stored for (uid, deviceIndex, command). */
	private int control(final Context context, final String uid, final Infrared infrared, final int deviceIndex,
						final String command, boolean isNeedReconnect) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		this.context = context;
		this.uid = uid;
		this.isReconnect = isNeedReconnect;
		isFinish = false;
		new Thread() {
			public void run() {
				Infrared ir = command == null ? infrared
						: new InfraredDao(context).queryInfrared(uid, deviceIndex, command);
				if (ir == null || ir.getIr() == null) {
					LogUtil.w(TAG, "control()-no ir of " + uid + "," + deviceIndex + "," + command);
					finish(NOT_LEARNED);
					return;
				}
				icCmd = CmdUtil.getIrCtrlCmd(context, ir);
				send(true);
			}
		}.start();
		return 0;
	}

	/**
	 * 发送指令；本地模式下获取不到本地ip时先重连
	 */
	private void send(final boolean checkIp) {
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, "ic" + uid);
		new Thread() {
			public void run() {
				int model = SocketModelCahce.getModel(context, uid);
				if (checkIp && isReconnect && model == 1 && !MinaService.isObtainLocalIp(uid)) {
					isReconnect = false;
					reconnect(true);
				} else {
					sendMsg(icCmd, "ic", model);
					MinaService.mSend(context, icCmd, uid);
				}
			}
		}.start();
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == 31 && hasWhat("ic")) {
			MinaService.mSend(context, cmd, uid);
		} else if (what == 32) {
			if (isReconnect) {
				isReconnect = false;
				ReconnectCache.setReconnectStatus(context, uid, -1);
				reconnect(true);
			} else {
				finish(IC_TIMEOUT);
			}
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		if (reUid != null && reUid.equals(uid)
				&& "ic".equals(StringUtil.bytesToString(buf, 2, 4)) && take()) {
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
		if (hasWhat("ic")) {
			removeMsg("ic");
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
				icCmd = ControlTools.updateSessionId(context, icCmd);
			}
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
		icResult(uid, result);
	}

	public abstract void icResult(String uid, int result);

	@Override
	public void mFinish() {
		isFinish = true;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
