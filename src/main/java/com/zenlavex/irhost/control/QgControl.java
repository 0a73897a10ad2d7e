/*
 * Queries a gateway by UID over a Wi‑Fi broadcast and resends the query until a reply arrives or
 * the tries run out. query registers a receiver for "qg" plus the UID, sends the command on a
 * background thread and posts message 3 after 1800 ms. handleMsg resends on each message 3 until
 * the send count reaches tryCount. receive handles a matching reply while a retry is pending: it
 * stops the retries, stores the gateway data and status, and passes the reply's result byte to
 * qgResult.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

/**
 * 网关查询控制
 */
public abstract class QgControl extends BaseControl {
	
	private final String TAG = "QgControl";
	
	private Handler mHandler;
	
	private BroadcastReceiver receiver;
	private GatewayDao mGatewayDao;
	
	private int mCount;
	private int tryCount;
	
	public QgControl(Context context) {
		this.context = context;
		this.mHandler = getHandler();
		this.receiver = getReceiver();
		this.mGatewayDao = new GatewayDao(context);
	}
	
	/**
	 * 查询网关
	 * @param uid 网关UID
	 * @param tryCount 尝试次数，至少要大于0
	 * @return 
	 */
	public int query(final String uid, int tryCount) {
		int result = -1;
		// Invalid arguments report -2 and return -1 without sending anything.
		if (uid == null || uid.length() < 1 || tryCount < 1) {
			qgResult(uid, -2);
			BroadcastUtil.unregisterBroadcast(receiver, context);
			return result;
		}
		
		this.uid = uid;
		this.tryCount = tryCount;
		
		// Unregistering first keeps a repeated query from leaving two registrations.
		BroadcastUtil.unregisterBroadcast(receiver, context);
		//注册广播接收qg + uid
		BroadcastUtil.recBroadcast(receiver, context, "qg" + uid);
		
		new Thread() {
			@Override
			public void run() {
				byte[] qgCmd = CmdUtil.getQueryAssignOutletCmd(uid);
				sendBroadcast(qgCmd);
				// mCount counts sends, starting at 1 for this one. With tryCount 3, sends go out
				// at 0, 1.8 and 3.6 seconds, and the message at 5.4 seconds reports -12.
				mCount = 1;
				mHandler.removeMessages(3);
				Message msgDelete = mHandler.obtainMessage();
				msgDelete.what = 3;
				msgDelete.obj = qgCmd;
				mHandler.sendMessageDelayed(msgDelete, 1800L);
			};
		}.start();
		
		result = 0;
		return result;
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		switch (what) {
		case 3:
			if (tryCount <= mCount) {
				mHandler.removeMessages(3);
				qgResult(uid, -12);
				// 取消注册广播接收器
				BroadcastUtil.unregisterBroadcast(receiver, context);
			} else {
				sendBroadcast(cmd);
				mCount++;
				mHandler.removeMessages(3);
				Message msgDelete = mHandler.obtainMessage();
				msgDelete.what = 3;
				msgDelete.obj = cmd;
				mHandler.sendMessageDelayed(msgDelete, 1800L);
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	public void receive(byte[] command, String uid, int flag, int event) {
		if (uid != null && uid.equals(this.uid)) {
			String type = StringUtil.bytesToString(command, 2, 4);
			// Requiring a pending message 3 means a reply after the timeout, or a second reply, is
			// ignored.
			if ("qg".equals(type) && mHandler != null && mHandler.hasMessages(3)) {
		        removeMsg(type);
		        mHandler.removeMessages(3);
		        //取消注册广播接收器
				BroadcastUtil.unregisterBroadcast(receiver, context);
				
				// Reply fields sit at fixed offsets: 12 bytes from 19 as hex, the model from 6 for
				// 31 bytes, and a long from 37.
				String localPwd = StringUtil.bytesToHexString(command, 19, 12);
				String model = StringUtil.bytesToString(command, 6, 31);
				long time = StringUtil.bytes2Long(command, 37);
				LogUtil.d(TAG, "receive()-uid:" + uid + ",model:" + model + ",time:" + time);
				mGatewayDao.updGateway(uid, localPwd, model, time);
				
				int status = 0;
				// Device status is read from byte 41 only when obtainProduct returns 0; otherwise
				// status stays 0, and any error while reading it is ignored.
				if (AppTool.obtainProduct(model) == 0) {
					try {
						status = command[41] & 0xff;
						DeviceDao deviceDao = new DeviceDao(context);
						deviceDao.updDeviceStatus(uid, status);
					} catch (Exception e) {
					}
				}
				mGatewayDao.updStatus(uid, status);
				
				// Masked with 0xff so the result is an unsigned 0–255 value.
				int result = command[6] & 0xff;
				qgResult(this.uid, result);
			}
		}
	};
	
	private void sendBroadcast(byte[] cmd) {
		WifiManager myWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		MinaService.mSendBroadcast(myWifiManager, cmd, null);
	}

	public abstract void qgResult(String uid, int result);
	
	@Override
	public void mFinish() {
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
