/*
 * Checks the stored gateways against the phone's clock and time zone, shows a popup asking to
 * synchronize, and then drives each chosen device through a per-device state kept in syncClockMap.
 * checkSyncClock loads the candidates on a background thread and posts 36 or 37 to mHandler, which
 * shows the popup and forwards the code to the caller's handler. Tapping yes runs syncClock, which
 * either sends a clock-sync command (state 0) or first pushes the phone's time zone (state 2). The
 * CsAction and TmAction callbacks update the map and call checkFinish, which closes the dialog and
 * reports the outcome once no device is pending.
 */
package com.zenlavex.irhost.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.core.TableManager;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.DateUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.PopupWindowUtil;
import com.zenlavex.irhost.util.TableUtil;
import com.zenlavex.irhost.util.TimeZoneUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同步时钟
 */
public class SyncClock implements View.OnClickListener {
	private static final String TAG = "SyncClock";
	/**
	 * Static, so every instance shares it; syncClock overwrites it with each gateway's uid as it
	 * loops.
	 */
	private static String cUid;
	private Context context;
	private PopupWindow syncPopop;
	private Dialog progDialog;
	/**
	 * Monitor for checkFinish, which the result callbacks of several devices may call.
	 */
	private static final String LOCK = "syncLock";
	private List<Gateway> gateways;
	/**
	 * State per device uid: 0 clock sync needed, 2 time zone must change first, 4 time zone
	 * changed and clock sync pending, 1 clock synced, -1 clock sync failed, 3 time-zone change
	 * failed.
	 */
	private Map<String, Integer> syncClockMap;
	private Handler handler;
	private int phoneTimeZone;// 手机本地时区整数
	private int DST;// 夏令时和半个时区混合标志

	public SyncClock(Context context) {
		this.context = context;
		if (syncClockMap != null) {
			syncClockMap.clear();
		} else {
			syncClockMap = new HashMap<String, Integer>();
		}

		phoneTimeZone = TimeZoneUtil.getTimeZoneInt(context);
		DST = TimeZoneUtil.getDST(context);
		// When getTimeZoneInt returns -13, the zone is read from the default time-zone id instead,
		// and a nonzero tzdecimal part sets DST to 3, the value later compared with and pushed to
		// devices.
		if (phoneTimeZone == -13) {
			String id = DateUtil.getTimeZoneIdDefault();
			Map<String, Integer> map = DateUtil.getTimeZoneMapById(id);
			phoneTimeZone = map.get("tzInteger");
			int tzDecimal = map.get("tzdecimal");
			if (tzDecimal != 0) {
				DST = 3;
			}
		}
		LogUtil.d(TAG, "SyncClock() - 当前app时区为:" + phoneTimeZone + "夏令时和半个时区混合标志为" + DST);

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yes_btn:// 时间同步
			// The progress dialog is created once and reused; if it is already showing, it is
			// dismissed before being shown again.
			if (progDialog == null) {
				progDialog = MyDialog.getMyDialog(context);
			} else if (progDialog.isShowing()) {
				progDialog.dismiss();
			}
			MyDialog.show(context, progDialog);
			syncClock();// 同步时间函数
			// With an empty map no CsAction or TmAction is started, so checkFinish is never
			// reached and the dialog has to be dismissed here.
			if (syncClockMap.size() < 1) {
				LogUtil.e(TAG, "onClick()-没有设备需要时钟同步");
				MyDialog.dismiss(progDialog);
			}
			break;
		case R.id.no_btn:// 取消时间同步
			PopupWindowUtil.disPopup(syncPopop);// 取消时间同步窗口pop
			// Code 39 tells the caller's handler that the user declined.
			if (handler != null) {
				handler.sendEmptyMessage(39);
			}
			break;
		}
	}

	/** * 时钟同步时的处理请求 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
			case 5:
				LogUtil.d(TAG, "handleMessage()-gateways[" + gateways + "]");
				break;

			case 2:
				MyDialog.dismiss(progDialog);
				break;

			case 3:
				PopupWindowUtil.disPopup(syncPopop);// 取消时间同步窗口pop
				break;

			case 4:// 时钟同步,步骤3
				// Sent by TmAction after a successful time-zone change; isReconnect is false here,
				// so a timeout is reported as a failure instead of reconnecting.
				String uid = (String) msg.obj;
				if (uid != null) {
					CsAction csAction = new CsAction(uid);
					csAction.syncClock(context, uid, false);// 调用时钟同步接口函数
				}
				break;
			case 36:// 需要时钟同步汇报
				// Shows the popup, then passes the same code on to the caller.
				showSyncClockView();// 时钟同步pop展现
				if (handler != null) {
					handler.sendEmptyMessage(36);// 通知时钟需要同步
				}
				break;
			case 37:// 不需要时钟同步通知
				if (handler != null) {
					handler.sendEmptyMessage(37);// 通知时钟不需要同步
				}
				break;
			}
		}
	};

	/**
	 * 时钟同步,步骤1
	 */
	public void checkSyncClock(Handler handler) {
		// The stored caller handler also makes getGateways skip devices whose new flag is not 1.
		this.handler = handler;
		// getGateways reads the database, so it runs off the calling thread and reports back
		// through mHandler.
		new Thread() {
			@Override
			public void run() {
				gateways = getGateways();// 步骤2:从数据库中获得网关对象，判断时间是否一致
				if (gateways != null && gateways.size() > 0) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(36);
					}
				} else {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(37);
					}
				}
			};
		}.start();
	}

	/** * 主界面开启是时钟需要同步显示界面：创建pop展现的界面和两个button */
	private void showSyncClockView() {
		// Dismisses any earlier popup so that repeated checks do not stack windows.
		PopupWindowUtil.disPopup(syncPopop);// 时间同步pop消失
		View syncClockView = LayoutInflater.from(context).inflate(R.layout.sync_clock_popup, null);

		View yes_btn = syncClockView.findViewById(R.id.yes_btn);// 时间同步
		View no_btn = syncClockView.findViewById(R.id.no_btn);// 取消时间同步

		yes_btn.setOnClickListener(this);
		no_btn.setOnClickListener(this);
		syncPopop = new PopupWindow(syncClockView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);// 主体窗口
		PopupWindowUtil.initPopup(syncPopop, context.getResources().getDrawable(R.color.bg_common_popup), 2);
		LogUtil.d(TAG, "showSyncClockView()");
		// Any exception from showing the window is printed and ignored, leaving no popup.
		try {
			syncPopop.showAtLocation(syncClockView, Gravity.NO_GRAVITY, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 时钟
	 */
	private void syncClock() {
		// Any checkNet result other than 1 only dismisses the progress dialog; the popup stays and
		// the map is unchanged.
		if (NetUtil.checkNet(context) != 1) {
			mHandler.sendEmptyMessage(2);
		} else {
			LogUtil.e(TAG, "syncClock()-gateways[" + gateways + "]");
			if (gateways != null && gateways.size() > 0) {
				if (gateways.size() > 0) {
					LogUtil.d(TAG, "需要时钟同步");
					LogUtil.e(TAG, "syncClock() - syncClockMap = " + syncClockMap);
					for (Gateway g : gateways) {
						cUid = g.getUid();
						// Each gateway in the list got a map entry in getGateways, so this lookup
						// finds a state.
						int state = syncClockMap.get(cUid);// 设备的同步状态码
						// A device that failed on an earlier try starts again from its first step.
						if (state == -1 || state == 3) {
							// Example: -1 becomes 0 and 3 becomes 2, and the map is updated before
							// the request so checkFinish sees the device as pending. States 1 and
							// 4 match neither branch below, so devices already done or
							// mid-sequence are not sent again.
							state = state == -1 ? 0 : 2;
							syncClockMap.put(cUid, state);
						}
						LogUtil.e(TAG, "syncClock() - type = " + state);
						if (state == 0) {// 时区相同，直接同步时钟
							CsAction csAction = new CsAction(cUid);// 时钟同步接口
							// isReconnect true: on a timeout SyncClockControl reconnects once and
							// retries before reporting a failure.
							csAction.syncClock(context, cUid, true);// 时钟同步接口函数
						} else if (state == 2) {// 转态码为2表示时区不同，先修改时区
							// The gateway object is changed in memory so the modify-table command
							// carries the phone's zone and DST; the database is only updated in
							// TmAction after the device accepts it.
							g.setTimeZone(phoneTimeZone);// 改变时区值
							g.setDST(DST);// 设置夏令时
							LogUtil.w(TAG, "syncClock()-[" + cUid + "]插座时区不一样，先同步时区再修改时间gateway =" + g);
							TableManager tableManager = new TableManager();
							String phoneTable = TableUtil.getTableNameByTableNo(4);
							try {
								// Builds the command that rewrites this gateway's row in the table
								// numbered 4; on an encoding failure the device stays at state 2,
								// so no finish is reported while it remains.
								byte[] tmCmd = tableManager.getModifyTableCmd(1, g, phoneTable);
								LogUtil.e(TAG, "syncClock() - tmCmd = " // 修改一张表到插座：更改指定插座的时区
										+ tmCmd);
								TmAction timeAction = new TmAction(cUid);// 修改时区
								timeAction.modify(context, cUid, tmCmd, true);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					LogUtil.i(TAG, "init() - 时间一致，不需要时钟同步");
				}
			} else {
				LogUtil.e(TAG, "syncClock()-无网关对象可时钟同步。");
				// 对话框消失，弹出的窗口消失，并提示同步成功
				mHandler.sendEmptyMessage(1);
				mHandler.sendEmptyMessage(2);// 对话框消失
				mHandler.sendEmptyMessage(3);// 弹出的窗口消失
				ToastUtil.show(context, mHandler, R.string.clock_synchronization_success, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 获得需要时间同步的网关对象
	 */
	private List<Gateway> getGateways() {
		// Returns null without a status map; otherwise only gateways that are in statusMap, have
		// model 1 and status 3 or 4, and whose zone or DST differs or whose clock is off by more
		// than 300 seconds. Each gateway added also gets its state in syncClockMap.
		Map<String, Integer> statusMap = Global.statusMap;
		List<Gateway> gatewayList;
		if (statusMap == null) {
			gatewayList = null;
		} else {
			LogUtil.d(TAG, "getGateways()-statusMap[" + statusMap + "]");
			gatewayList = new ArrayList<Gateway>();
			GatewayDao gDao = new GatewayDao(context);
			List<Gateway> queryGatewayList = gDao.queryallGateways();
			LogUtil.d(TAG, "getGateways()-所有网关对象:" + queryGatewayList);
			int model, status;
			long socketTime, curTime;
			for (Gateway g : queryGatewayList) {
				String uid = g.getUid();
				model = SocketModelCahce.getModel(context, uid);// 插座的类型
				LogUtil.i(TAG, "[" + uid + "]," + "model[" + model + "]");
				try {
					// 只有新插座才要检查时钟同步
					if (statusMap.containsKey(uid) && model == 1) {
						// The new-flag filter applies only when checkSyncClock supplied a handler.
						if (handler != null && g.getNewFlag() != 1) {

							LogUtil.w(TAG, "[" + uid + "]插座不是新插座");
							continue;// 跳过本次执行的代码语句
						}
						status = statusMap.get(uid);// 获得连接状态，设备角色
						// Subtracting 2208988800 puts the device time on the same seconds scale as
						// currentTimeMillis / 1000; CsAction adds the same amount when it stores a
						// fresh time.
						socketTime = g.getTime() - 2208988800l;// 插座的时间
						if (status == 3 || status == 4) {
							curTime = System.currentTimeMillis() / 1000;// 当前手机时间
							LogUtil.w(TAG, "[" + uid + "]socketTime[" + socketTime + "]," + "curTime[" + curTime + "]");
							// 时区不同，先要修改时区
							if (!(g.getTimeZone() == phoneTimeZone && g.getDST() == DST)) {// 设备中的时区和手机时区不一样
								LogUtil.w(TAG, "init() - [" + uid + "]时区或夏令时不一样，同步时区或夏令时");// 将app端时区同步到插座
								syncClockMap.put(uid, 2);// 转态码为2表示时区不同,需要先修改时区
								gatewayList.add(g);
							} else {
								// Example: socketTime 1000 and curTime 1400 differ by 400, over
								// 300, so the device is queued with state 0; a 200-second gap
								// leaves it out and without a map entry.
								if (Math.abs(socketTime - curTime) > 300) {// 时间偏差超5分钟
									LogUtil.w(TAG, "syncClock()-[" + uid + "]时间偏差超过5min");
									if (g.getTimeZone() == phoneTimeZone && g.getDST() == DST) {// 时区与夏令时都相同
										syncClockMap.put(uid, 0);// 则需要同步时间syncClockMap转态码置为0
									} else {
										LogUtil.w(TAG, "init() - [" + uid + "]时区或夏令时不一样，先同步时区或夏令时再修改时间");
										syncClockMap.put(uid, 2);// 转态码为2表示时区不同,需要先修改时区再同步时间
									}
									gatewayList.add(g);// 列表中录入网关信息--需要时间同步才录入
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return gatewayList;
	}

	/**
	 * 检查是否完成
	 */
	private void checkFinish() {
		// The run is finished when no entry is 0, 2 or 4. Example: states {1, 1, -1} finish with
		// success 2 of 3, giving message 5 and the some-fail toast; {1, 4} stops at the 4 and
		// nothing is reported yet.
		synchronized (LOCK) {
			boolean isFinish = true;
			int state;
			int success = 0;
			for (Map.Entry<String, Integer> entry : syncClockMap.entrySet()) {
				state = entry.getValue();// 设备的同步状态码
				String uid = entry.getKey();// key为插座uid
				if (state == 0 || state == 2 || state == 4) {
					isFinish = false;
					// Counting stops at the first pending device, since success is only used once
					// every device is done.
					break;
				} else if (state == 1) {
					LogUtil.w(TAG, "checkFinish()-uid[" + uid + "],result[" + state + "]");
					success++;// 成功的个数
				}
			}
			LogUtil.e(TAG, "checkFinish()-是否已经结束时钟同步[" + isFinish + "],syncClockMap[" + syncClockMap + "]");
			if (isFinish) {
				mHandler.sendEmptyMessageDelayed(2, 50);// 对话框消失
				int all = syncClockMap.size();
				LogUtil.d(TAG, "checkFinish()-时钟同步结束," + "共[" + all + "]个设备，成功[" + success + "]个。");
				// Only full success closes the popup and sends 38 to the caller; otherwise the
				// popup stays open, and a later tap retries the failed devices through the state
				// reset in syncClock.
				if (success == all) {// 全部设备都同步成功
					LogUtil.i(TAG, "checkFinish()-所有设备都时钟同步成功");
					mHandler.sendEmptyMessageDelayed(3, 50);// 弹出的窗口消失
					ToastUtil.show(context, mHandler, R.string.clock_synchronization_success, Toast.LENGTH_LONG);
					if (handler != null) {
						handler.sendEmptyMessageDelayed(38, 50);
					}
				} else {
					mHandler.sendEmptyMessageDelayed(5, 50);// 时间同步有错误
					ToastUtil.show(context, mHandler, success == 0 ? R.string.clock_synchronization_all_fail : R.string.clock_synchronization_some_fail,
							Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * Reacts only to results for the uid it was created with.
	 */
	private class CsAction extends SyncClockControl {
		private String uid;

		public CsAction(String uid) {
			this.uid = uid;
		}

		@Override
		public void csResult(String csUid, int result) {
			LogUtil.d(TAG, "csResult()-csUid[" + csUid + "]," + "result[" + result + "]");
			if (csUid != null && csUid.equals(uid)) {
				if (result == 0) {
					GatewayDao gDao = new GatewayDao(context);
					// Stores the phone's current time, on the device's seconds scale, as the
					// gateway's time.
					long time = (System.currentTimeMillis() / 1000) + 2208988800L;
					gDao.updTime(csUid, time);

					// 清除网关对象列表中已经时钟同步完成的网关对象数据
					int i = 0;
					// Removing by index and breaking right away keeps the for-each from iterating
					// further over the changed list.
					for (Gateway gateway : gateways) {
						if (csUid.equals(gateway.getUid())) {
							gateways.remove(i);
							break;// 跳出循环
						}
						i++;
					}
					syncClockMap.put(csUid, 1);
				} else {
					syncClockMap.put(csUid, -1);
				}
				checkFinish();
			}
		}
	}

	/**
	 * Handles the result of pushing the phone's time zone and DST to one device.
	 */
	private class TmAction extends TmControl {
		private String uid;

		public TmAction(String uid) {
			this.uid = uid;
		}

		@Override
		public void tmResult(String tmUid, int result) {
			LogUtil.d(TAG, "tmResult()-tmUid[" + tmUid + "]," + "result[" + result + "]");
			if (tmUid != null && tmUid.equals(uid)) {
				if (result == 0) {
					GatewayDao gDao = new GatewayDao(context);
					// The gateway is read again from the database, and only its zone and DST are
					// replaced before saving.
					Gateway g = gDao.queryGatewayByUid(tmUid);
					g.setDST(DST);
					g.setTimeZone(phoneTimeZone);
					LogUtil.d(TAG, "TmAction - tmResult()-uid[" + tmUid + "]," + "result[" + result + "]");
					gDao.updGateway(g);
					// Message 4 starts the clock sync for this uid on mHandler's thread; state 4
					// keeps the device pending until that sync reports 1 or -1.
					Message msg = mHandler.obtainMessage();
					msg.obj = uid;
					msg.what = 4;
					mHandler.sendMessage(msg);
					syncClockMap.put(tmUid, 4);// 时区同步成功

				} else {// 时区修改失败
					syncClockMap.put(tmUid, 3);// 时区同步失败
				}
				checkFinish();// 分成时区或夏令时同步成功和模糊的成功，模糊状态只是时区或夏令时修改成功，还得进一步检测是否时间有误差才能将转态码变为成功。
			}
		}
	}
}
