/*
 * Reconnects one gateway uid and reports the outcome through reconnectResult, with the route
 * chosen by the network type that NetUtil reports. On wifi a QgAction query runs first and, on
 * success, mHandler message 1 logs in through a ClAction. On mobile data, or when the query fails
 * with -12 and TCP is allowed, message 2 sends a login to each cached server host and
 * ClAction.clResult collects the replies per ip. ReconnectCache marks the uid as reconnecting, so
 * a second call for the same uid only waits for the "finish"+uid broadcast that each ending path
 * sends.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 重连
 */
public abstract class Reconnect {
	private static final String TAG = "Reconnect";
	/**
	 * Destination tag "reconnect"+uid handed to every ClAction this instance creates.
	 */
	private String ME;
	private Context context;
	private String uid;
	/**
	 * Whether a UDP query failure with -12 may fall back to the TCP server search; on wifi it is
	 * forced on when the uid was last in mode 2.
	 */
	private boolean switchTcp;// 是否启用tcp连接
	// 串口远程重连的ip返回结果 <ip,status>
	private HashMap<String, Integer> uidStatusHashMap = new HashMap<String, Integer>();
	// 串口远程重连的ip返回结果 <ip,result>
	private HashMap<String, Integer> uidResultHashMap = new HashMap<String, Integer>();

	/**
	 * 1：直接登录；2：通过TCP向各服务器登录获取设备ip
	 */
	private Handler mHandler = new Handler() {

		// Runs on the looper of the thread that built this object, since the Handler is created
		// with no arguments. Message 2 fills uidResultHashMap with -2 for each server ip before
		// any reply comes in, so clResult can tell pending ips from answered ones.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					new ClAction(context, ME).login(uid);
					break;
				case 2:
					// Clearing here drops replies from an earlier attempt, which would otherwise
					// count toward the server total in clResult.
					uidStatusHashMap.clear();
					uidResultHashMap.clear();
					SocketModelCahce.saveModel(context, uid, 2);
					int ipCount = ServerHostListCache.getServerHostCount(context);
					if (ipCount > 0) {
						// Example: with two cached hosts A and B the map becomes {A:-2, B:-2} and
						// two logins go out, one per host.
						for (int i = 0; i < ipCount; i++) {
							String ip = ServerHostListCache.getServerHost(context, i);
							uidResultHashMap.put(ip, -2);// 任意设置一个不是结果的值
							new ClAction(context, ME).login(uid, ip);
						}
					} else {
						// With no host list the login goes out without an explicit ip, and the
						// placeholder is keyed by the ip last stored for this uid in
						// MinaService.rIpsMap, or by the cached server host when none is stored.
						new ClAction(context, ME).login(uid);
						String ip = MinaService.rIpsMap.get(uid);
						if (StringUtil.isEmpty(ip)) {
							ip = ServerHostCache.getServerHost(context);
						}
						uidResultHashMap.put(ip, -2);// 任意设置一个不是结果的值
					}
					break;
			}
		}
	};

	/**
	 * 重连完成广播接收器
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		// One-shot listener for another run's end: it unregisters itself before checking the uid,
		// so it stops listening even if this broadcast names a different uid.
		@Override
		public void onReceive(Context context, Intent intent) {
			BroadcastUtil.unregisterBroadcast(finishReceiver, context);
			String finishUid = intent.getStringExtra("uid");
			// A missing "result" extra is read as -1.
			int result = intent.getIntExtra("result", -1);
			if (finishUid != null && finishUid.equals(uid)) {
				reconnectResult(finishUid, result);
				ReconnectCache.setReconnectStatus(Reconnect.this.context, finishUid, -1);
			}
		}
	};
	
	
	/**
	 * 重连结果
	 * @param uid
	 * @param result 为0成功，其他为失败，具体见错误码
	 */
	public abstract void reconnectResult(String uid, int result);
	
	
	public void reconnect(Context context, String uid, boolean switchTcp) {
		ME = "reconnect" + uid;
		this.context = context;
		this.uid = uid;
		LogUtil.d(TAG, "reconnect()-uid:" + uid + ",switchTcp:" + switchTcp);
		// Another reconnect for this uid is running, so this one only waits for the "finish"+uid
		// broadcast that qgResult or clResult sends when that run ends.
		if (ReconnectCache.isReconnecting(context, uid)) {
			// 如果正在重连，增加重连进度通知
			BroadcastUtil.recBroadcast(finishReceiver, context, "finish" + uid);
		} else {
			this.switchTcp = switchTcp;
			// Status 1 or 0 marks the uid as reconnecting and records whether TCP fallback is on;
			// -1 clears the mark on every finishing path.
			ReconnectCache.setReconnectStatus(context, uid, switchTcp ? 1 : 0);
			final int netStatus = NetUtil.checkNet(context);
			// -3 is the result reported when there is no network.
			if (netStatus == -1) {// 当前无网络连接
				ToastUtil.show(context, mHandler, R.string.net_not_connect, Toast.LENGTH_LONG);
				ReconnectCache.setReconnectStatus(context, uid, -1);
				reconnectResult(uid, -3);
			} else if (netStatus == 1) {// wifi
				int model = SocketModelCahce.getModel(context, uid);
				// A uid that last connected in mode 2 keeps TCP fallback even if the caller passed
				// false.
				if (model == 2) {
					this.switchTcp = true;
				}
				SocketModelCahce.saveModel(context, uid, 1);
				// The outcome arrives in QgAction.qgResult.
				new QgAction(context).query(uid, 2);
			} else {// 2G/3G
				SocketModelCahce.saveModel(context, uid, 2);
				// On mobile data the UDP query is skipped and the server search in message 2
				// starts at once.
				mHandler.sendEmptyMessage(2);
			}
		}
	}
	
	/**
	 * Takes the TCP route without a query: mode 2 is saved and one login goes out without the
	 * per-host fan-out of message 2, so the result maps are not reset here.
	 */
	public void connectTcp(Context context, String uid) {
		ME = "reconnect" + uid;
		this.context = context;
		this.uid = uid;
		this.switchTcp = true;
		ReconnectCache.setReconnectStatus(context, uid, switchTcp ? 1 : 0);
		final int netStatus = NetUtil.checkNet(context);
		if (netStatus == -1) {// 当前无网络连接
			ToastUtil.show(context, mHandler, R.string.net_not_connect, Toast.LENGTH_LONG);
			ReconnectCache.setReconnectStatus(context, uid, -1);
			reconnectResult(uid, -3);
		} else {
			SocketModelCahce.saveModel(context, uid, 2);
			new ClAction(context, ME).login(uid);
		}
	}
	

	/**
	 * UDP获取设备ip动作类
	 */
	private class QgAction extends QgControl {

		public QgAction(Context context) {
			super(context);
		}

		@Override
		public void qgResult(String qgUid, int result) {
			if (qgUid != null && qgUid.equals(uid)) {
				if (result == 0) {
					// 设备回复，进行登录动作
					mHandler.sendEmptyMessage(1);
				} else if (result == -12 && switchTcp) {
					// UDP获取不到设备ip，则进行TCP获取ip的操作
					mHandler.sendEmptyMessage(2);
				} else {
					ReconnectCache.setReconnectStatus(context, qgUid, -1);
					reconnectResult(qgUid, result);
					// Instances waiting in reconnect receive this broadcast through
					// finishReceiver.
					Intent intent = new Intent("finish" + qgUid);
					intent.putExtra("uid", qgUid);
					intent.putExtra("result", result);
					BroadcastUtil.sendBroadcast(context, intent);
				}
			}
		}
	}

	/**
	 * 重新Cl获取设备ip动作类
	 */
	private class ClAction extends ClControl {
		public ClAction(Context context, String destination) {
			super(context, destination);
		}

		@Override
		public void clResult(String clUid, int result, int status, String ip) {
			if (clUid != null && clUid.equals(uid)) {
				// Mode 2 means the per-server search from message 2 or connectTcp; otherwise the
				// reply ends the run directly.
				int model = SocketModelCahce.getModel(context, uid);
				if (model == 2) {
					uidStatusHashMap.put(ip, status);
					uidResultHashMap.put(ip, result);
					LogUtil.d(TAG, "uidStatusHashMap = "
							+ String.valueOf(uidStatusHashMap));
					LogUtil.d(TAG, "uidResultHashMap = "
							+ String.valueOf(uidResultHashMap));
					// Reached once every listed host has an entry; a reply from an ip not in the
					// list, or a reply when there is no host list (count 0 but one placeholder),
					// makes the sizes differ and ends the run in the else branch below.
					if (uidResultHashMap.size() == ServerHostListCache
							.getServerHostCount(context)) {
						// A failing reply must wait until no -2 placeholder remains, while a
						// success ends the run at once in the else branch.
						if (result != 0) {
							String ipString = null;
							boolean isFinish = true;
							boolean isClSuccess = false;
							Set<Map.Entry<String, Integer>> resultSet = uidResultHashMap
									.entrySet();
							// HashMap iteration order is unspecified, so when several ips
							// succeeded the one kept in rIpsMap is whichever the loop meets first.
							for (Map.Entry<String, Integer> entry : resultSet) {
								String tempIp = entry.getKey();
								int clResult = entry.getValue();
								if (clResult == -2) {// 该ip尚未返回结果
									LogUtil.w(TAG,
											"clResult()-"
													+ "等待另外一个ip返回cl结果");
									isFinish = false;
									break;
								} else {
									if (clResult == 0 && !isClSuccess) {
										MinaService.rIpsMap.put(uid, tempIp);
										ipString = tempIp;
										isClSuccess = true;
									}
								}
							}
							if (isFinish) {
								// 删除发送重连的标记
								ReconnectCache.setReconnectStatus(context,
										clUid, -1);
								LogUtil.i(TAG, "remote cl finish");
								LogUtil.d(TAG, "uidStatusHashMap = "
										+ String.valueOf(uidStatusHashMap));
								LogUtil.d(TAG, "uidResultHashMap = "
										+ String.valueOf(uidResultHashMap));
								// 删除串口重连动作监听的标记
								BroadcastUtil.unregisterBroadcast(
										getReceiver(), context);
								int tempResult = 2;
								if (isClSuccess) {
									/* 串口重连的返回结果为成功时，把当前返回成功的ip写入内存供后面的动作使用 */
									LogUtil.d(TAG, "reconnectResult 0");
									reconnectResult(uid, 0);
									// On success, the status of the successful ip is stored;
									// waiting receivers get 0 as "result", as on the other paths.
									tempResult = uidStatusHashMap.get(ipString);
									new GatewayDao(context).updStatus(uid,
											tempResult);
								} else {
									/* 串口重连全部失败时，设备状态置为2 */
									LogUtil.d(TAG, "reconnectResult " + result);
									// The failure result reported is that of the last reply
									// received.
									reconnectResult(uid, result);
									tempResult = 2;
									new GatewayDao(context).updStatus(uid,
											tempResult);
								}
								// 通知等待中的重连动作重连结果
								Intent intent = new Intent("finish" + uid);
								intent.putExtra("uid", uid);
								// On failure the broadcast carries 2, the offline status written
								// to the gateway, rather than the error code passed to
								// reconnectResult.
								intent.putExtra("result", isClSuccess ? 0 : tempResult);
								BroadcastUtil.sendBroadcast(context, intent);
							} // if (isFinish)
						} else { // 目前的重连结果只要一个为成功即可，无需等待另外的ip返回
							// 删除发送重连的标记
							ReconnectCache
									.setReconnectStatus(context, clUid, -1);
							LogUtil.i(TAG, "remote cl finish(success)");
							// 删除串口重连动作监听的标记
							BroadcastUtil.unregisterBroadcast(getReceiver(),
									context);
							/* 串口重连的返回结果为成功时，把当前返回成功的ip写入内存供后面的动作使用 */
							MinaService.rIpsMap.put(uid, ip);
							reconnectResult(uid, 0);
							// The status from the successful reply is stored for the gateway.
							new GatewayDao(context).updStatus(uid, status);
							Intent intent = new Intent("finish" + uid);
							intent.putExtra("uid", uid);
							intent.putExtra("result", result);
							BroadcastUtil.sendBroadcast(context, intent);
						}
					} else {// 返回结果数与服务器数量不一致时直接结束重连
						// 删除发送重连的标记
						ReconnectCache.setReconnectStatus(context, clUid, -1);
						BroadcastUtil.unregisterBroadcast(getReceiver(),
								context);
						if(result == -13 || result == 8){ //主机不在线时设备状态直接更改为2（离线）
							new GatewayDao(context).updStatus(uid, 2);
						}
						reconnectResult(uid, result);
						Intent intent = new Intent("finish" + uid);
						intent.putExtra("uid", uid);
						intent.putExtra("result", result);
						BroadcastUtil.sendBroadcast(context, intent);
					}
				} else {
					// Mode 1 (wifi query) path: a single reply decides the run.
					if(result == 0){
						/* 串口重连的返回结果为成功时，把当前返回成功的ip写入内存供后面的动作使用 */
						MinaService.rIpsMap.put(uid, ip);
					}
					ReconnectCache.setReconnectStatus(context, clUid, -1);
					BroadcastUtil.unregisterBroadcast(getReceiver(), context);
					reconnectResult(uid, result);
					Intent intent = new Intent("finish" + uid);
					intent.putExtra("uid", uid);
					intent.putExtra("result", result);
					BroadcastUtil.sendBroadcast(context, intent);
				}
			}
		}
	}
	
}
