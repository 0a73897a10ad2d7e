/*
 * Sends one clock-synchronization command to a device and hands its one-byte status to the
 * subclass through csResult. syncClock registers a receiver for "cs" plus the uid and sends the
 * command on a worker thread; receive matches the reply, while handleMsg resends on code 17 or
 * handles a timeout on code 18. A timeout with isReconnect true triggers one reconnect, which
 * calls syncClock again with isReconnect false, so a second timeout reports -24. Every path that
 * reports a result unregisters the receiver.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.ToastUtil;

/**
 * 时钟同步函数.
 */
public abstract class SyncClockControl extends BaseControl {
	private static final String LOG = "SyncClockControl";
	private byte[] csCmd;
	/**
	 * Runs the reconnect on the thread that created this control.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// 重新连接函数
				reconnect.reconnect(context, uid, false);
			}
		}
	};
	/** * 重新连接结果的处理 */
	private Reconnect reconnect = new Reconnect() {

		@Override
		public void reconnectResult(String reUid, int result) {
			// If the reconnect fails, its result code is passed on unchanged to csResult.
			if (reUid != null && reUid.equals(uid)) { 
				if (result == 0) {// 连接状态成功
					// 开始请求
					syncClock(context, reUid, false);// 时钟同步的处理请求接口
				} else {
					csResult(uid, result);// 时钟同步的处理请求处理接口
					// 处理结束，注销广播
					BroadcastUtil.unregisterBroadcast(receiver, context);
				}
			}
		}
	};

	/** * 接收报文函数 同步时钟处理完成之后调用csResult方法进行返回*/
	private BroadcastReceiver receiver = getReceiver();

	/** 同步时钟函数实现 */
	public void syncClock(Context context, String uid, boolean isReconnect) {
		// Only -1 from checkNet blocks the send; a null or empty uid does nothing and produces no
		// callback.
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
		} else {
			if (uid != null && uid.length() != 0) {
				this.context = context;
				this.uid = uid;
				this.isReconnect = isReconnect;
				// Unregistering first keeps the receiver from being registered twice when
				// syncClock runs again after a reconnect.
				BroadcastUtil.unregisterBroadcast(receiver, context);
				BroadcastUtil.recBroadcast(receiver, context, "cs"
						+ uid);
				new Thread() {
					public void run() {// 在子线程中发送报文
						IrHostApp irHostApp = IrHostApp.getInstance();
						// Adding 2208988800 puts the phone's current time on the device's seconds
						// scale, the same scale SyncClock stores after success.
						long time = (System.currentTimeMillis() / 1000)+ 2208988800l;
						csCmd = CmdUtil.getClockSynchronizationCmd(uid,
								irHostApp.getSessionId(context), time);
						MinaService.mSend(context,csCmd, uid);
						int model = SocketModelCahce.getModel(context,uid);
						sendMsg(csCmd, "cs", model);
					};
				}.start();
			}
		}
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		if (what == 17 && hasWhat("cs")) {
				// Resends the command only while a "cs" request is still awaited.
				MinaService.mSend(context, cmd, uid);
		} else if (what == 18) {
			if (isReconnect) {// 重新连接
				mHandler.sendEmptyMessage(1);
			} else {
				csResult(uid, -24);// 连接超时
				// 处理结束，注销广播
				BroadcastUtil.unregisterBroadcast(receiver, context);
			}
		}
	}

	@Override
	public void receive(byte[] value, String reUid, int flag, int event) {
		if (reUid != null && reUid.equals(uid)) {
			String cmd = StringUtil.bytesToString(value, 2, 4);
			if ("cs".equals(cmd) && hasWhat(cmd)) {
				removeMsg(cmd);
				// & 0xff reads the byte as 0 to 255; SyncClock treats 0 as success and any other
				// value as failure.
				int result = value[22] & 0xff;// value[22]为返回的同步时钟状态码
				csResult(uid, result);// 状态码做为参数带到接口csResult中；csResult()在上层时钟同步函数中实现
				// 处理结束，注销广播
				BroadcastUtil.unregisterBroadcast(receiver, context);
			}
		}
	}

	@Override
	public void mFinish() {
		// 处理结束，注销广播
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}

	/**
	 * 处理返回的时钟同步状态结果
	 */
	public abstract void csResult(String csUid, int result);

}
