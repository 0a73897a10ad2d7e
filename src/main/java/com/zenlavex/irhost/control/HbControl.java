package com.zenlavex.irhost.control;

import android.content.Context;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.util.CmdUtil;

/**
 * 心跳: sends "hb" to one gateway, resends once, and on timeout reconnects once before reporting.
 * HeartbeetTask re-arms its check only in hbResult, so every path ends in exactly one hbResult
 * and leaves the receiver unregistered.
 */
public abstract class HbControl extends ReplyControl {
	/** 心跳超时 */
	private static final int HB_TIMEOUT = -16;

	/** A resend after a reconnect carries the new session. */
	public HbControl() {
		super("hb", 33, 34, HB_TIMEOUT, true);
	}

	public int heartbeat(Context context, String uid, boolean isNeedReconnect) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		beginCmd(context, uid, isNeedReconnect);
		sendCmd(CmdUtil.getHeartBeetCmd(uid, IrHostApp.getInstance().getSessionId(context)), false);
		return 0;
	}

	/** A heartbeat that times out logs in again on the same link, without marking a reconnect. */
	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == 34 && isReconnect) {
			isReconnect = false;
			reconnect(false);
		} else {
			super.handleMsg(cmd, what);
		}
	}

	@Override
	protected void onCmdResult(String uid, int result, byte[] reply) {
		hbResult(uid, result);
	}

	public abstract void hbResult(String uid, int result);
}
