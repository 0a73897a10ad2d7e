package com.zenlavex.irhost.control;

import android.content.Context;

import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;

/**
 * 红外控制 ("ic"): sends the stored IR code of (uid, deviceIndex, command), or a given one. -23 when
 * there is no code, -15 on timeout; the reply as ReplyControl handles it. Every outcome reaches
 * icResult once.
 */
public abstract class IcControl extends ReplyControl {
	private static final String TAG = "IcControl";
	/** 红外码未学习 */
	private static final int NOT_LEARNED = -23;
	/** 红外控制超时 */
	private static final int IC_TIMEOUT = -15;

	public IcControl() {
		super("ic", 31, 32, IC_TIMEOUT, false);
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
		beginCmd(context, uid, isNeedReconnect);
		new Thread() {
			public void run() {
				Infrared ir = command == null ? infrared
						: new InfraredDao(context).queryInfrared(uid, deviceIndex, command);
				if (ir == null || ir.getIr() == null) {
					LogUtil.w(TAG, "control()-no ir of " + uid + "," + deviceIndex + "," + command);
					finishCmd(NOT_LEARNED);
					return;
				}
				sendCmd(CmdUtil.getIrCtrlCmd(context, ir));
			}
		}.start();
		return 0;
	}

	@Override
	protected final void onCmdResult(String uid, int result, byte[] reply) {
		icResult(uid, result);
	}

	public abstract void icResult(String uid, int result);
}
