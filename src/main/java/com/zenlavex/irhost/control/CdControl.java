package com.zenlavex.irhost.control;

import android.content.Context;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * 插座倒计时 ("cd"): start (operation 0), query (1) or cancel (2). Reply: [22] result,
 * [23] command (0xFF = none), [24..25] remaining seconds LE, [26] countdownType. The rest as
 * ReplyControl does it. Every outcome reaches cdResult once; failures carry command -1 and countdown 0.
 */
public abstract class CdControl extends ReplyControl {
	/** 倒计时超时 */
	private static final int CD_TIMEOUT = -20;
	private int cdOperation;
	private int deviceVersion;

	public CdControl() {
		super("cd", 15, 16, CD_TIMEOUT, false);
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
		beginCmd(context, uid, isNeedReconnect);
		this.deviceVersion = deviceVersion;
		this.cdOperation = operation;
		sendCmd(CmdUtil.getCoutdownCmd(uid, operation, command, second,
				IrHostApp.getInstance().getSessionId(context)));
		return 0;
	}

	@Override
	protected final void onCmdResult(String uid, int result, byte[] reply) {
		if (result != 0) {
			cdResult(uid, result, -1, 0);
			return;
		}
		int cmd = reply[23] & 0xff;
		int countdown = StringUtil.byte2Int2(reply, 24);
		// TimerActivity reads countdownType back from the gateway row after a query.
		if (cdOperation == 1 && deviceVersion > 0) {
			new GatewayDao(context).updCountdown(uid, reply[26], cmd, countdown);
		}
		cdResult(uid, 0, cmd, countdown);
	}

	/**
	 * @param result 0 ok; -20 timeout; otherwise a device or reconnect code
	 * @param command the device's command, 255 = no countdown
	 * @param countdown remaining seconds
	 */
	public abstract void cdResult(String uid, int result, int command, int countdown);
}
