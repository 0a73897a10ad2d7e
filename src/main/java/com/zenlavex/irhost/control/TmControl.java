package com.zenlavex.irhost.control;

import android.content.Context;

/**
 * 写表 ("tm"): sends a TableManager command, whose header carries no session, with the current
 * session id. -2 for a null command, -19 on timeout; the reply as ReplyControl handles it. Every
 * outcome reaches tmResult once.
 */
public abstract class TmControl extends ReplyControl {
	/** 写表超时 */
	private static final int TM_TIMEOUT = -19;

	public TmControl() {
		super("tm", 21, 22, TM_TIMEOUT, true);
	}

	public int modify(Context context, String uid, byte[] cmd, boolean isNeedReconnect) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		beginCmd(context, uid, isNeedReconnect);
		if (cmd == null) {
			// TableManager gives null for a table it cannot build.
			finishCmd(-2);
			return -1;
		}
		sendCmd(ControlTools.updateSessionId(context, cmd));
		return 0;
	}

	@Override
	protected final void onCmdResult(String uid, int result, byte[] reply) {
		tmResult(uid, result);
	}

	public abstract void tmResult(String uid, int result);
}
