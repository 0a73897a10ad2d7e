/*
 * Sends a prebuilt timezone command to one device and reports the outcome through onTSResult.
 * setTimezone registers a receiver for "ts"+uid, queues a pending "ts" message and sends on a
 * worker thread. handleMsg then drives the resend and the timeout, receive matches the reply, and
 * take and finish share the object lock so that only the first outcome is delivered.
 */
package com.zenlavex.irhost.control;

import android.app.Activity;
import android.content.BroadcastReceiver;

import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * 设置时区 ("ts"): sends a prebuilt CmdUtil.getTimezoneSet packet, resends once and reports the
 * reply's [22], or -17 on timeout. No reconnect. Every outcome reaches onTSResult once.
 */
public abstract class TimezoneSet extends BaseControl {
	private static final String TAG = "TimezoneSet";
	/** 设置时区超时 */
	private static final int TS_TIMEOUT = -17;
	private BroadcastReceiver receiver;
	private boolean isFinish;

	public TimezoneSet(Activity activity) {
		super();
		this.context = activity;
		receiver = getReceiver();
	}

	/**
	 * Returns -1 without sending for a null or empty uid; otherwise it returns 0 at once and the
	 * result arrives later. Clearing old messages, resetting isFinish and re-registering the
	 * receiver lets one instance run a second request.
	 */
	public int setTimezone(String uid, final byte[] cmd) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		this.uid = uid;
		isFinish = false;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, "ts" + uid);
		new Thread() {
			public void run() {
				sendMsg(cmd, "ts", SocketModelCahce.getModel(context, TimezoneSet.this.uid));
				MinaService.mSend(context, cmd, TimezoneSet.this.uid);
			}
		}.start();
		return 0;
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == 55 && hasWhat("ts")) {
			MinaService.mSend(context, cmd, uid);
		} else if (what == 52) {
			finish(TS_TIMEOUT);
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		// A reply counts only if it comes from this uid and carries "ts" as the 2-char cmd at
		// offset 4; take() then lets only the first such reply through.
		if (reUid != null && reUid.equals(uid)
				&& "ts".equals(StringUtil.bytesToString(buf, 2, 4)) && take()) {
			int result = buf[22] & 0xff;
			LogUtil.d(TAG, "receive()-uid:" + uid + ",result:" + result);
			finish(result);
		}
	}

	/** Claims a pending reply once, so a duplicate reply to the resend is dropped. */
	private synchronized boolean take() {
		if (hasWhat("ts")) {
			removeMsg("ts");
			return true;
		}
		return false;
	}

	private void finish(int result) {
		// isFinish is tested and set under the lock, so a timeout racing a reply still yields one
		// result.
		synchronized (this) {
			if (isFinish) {
				return;
			}
			isFinish = true;
		}
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		onTSResult(uid, result);
	}

	public abstract void onTSResult(String uid, int result);

	@Override
	public void mFinish() {
		// Sets isFinish without calling onTSResult, so a later reply or timeout reaches finish and
		// reports nothing.
		isFinish = true;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
