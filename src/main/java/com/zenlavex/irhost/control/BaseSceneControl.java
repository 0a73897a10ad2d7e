/*
 * Runs the steps of a scene: each SCENE_CTRL_WHAT message posted to mHandler carries one device
 * step, which is sent through IcControl or, for single-character commands, as a socket or RF
 * packet through DcControl. Each control's callback stores its result under the step's index in
 * resultMap and calls checkResult, which fires onControlResult once no entry is still -1.
 * onControlResult then shows one summary toast when toast is set. sceneIsRunning reports whether
 * step messages are still queued, and mRemoveAllMsg drops them.
 */
package com.zenlavex.irhost.control;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BaseSceneControl {

	private static final String TAG = "BaseSceneControl";
	protected String cmd;
	/**
	 * Maps step index to result: -1 marks a step still pending, as checkResult reads it, and 0
	 * counts as a success in onControlResult.
	 */
	protected Map<Integer, Integer> resultMap = new HashMap<Integer, Integer>();
	private Context context;
	protected boolean toast;
	protected static final int SCENE_CTRL_WHAT = 1;
	protected static final int IR_DELAY_TIME = 500;// ir device delay 500ms.

	public BaseSceneControl(Context context) {
		this.context = context;
	}

	protected Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case SCENE_CTRL_WHAT:
				Bundle bundle = msg.getData();
				if (bundle != null) {
					final int index = bundle.getInt("index", -1);
					int rfid = bundle.getInt("rfid", -1);
					int deviceIndex = bundle.getInt("deviceIndex", -1);
					String uid = bundle.getString("uid");
					String command = bundle.getString("command");
					// A step needs an index above 0, a uid and a command; otherwise the message is
					// dropped and nothing is written to resultMap for it.
					if (index > 0 && uid != null && command != null) {
						// Commands longer than one character go to IcControl as they are; a
						// one-character command is parsed below as a numeric key type.
						if (command.length() > 1) {
							IcControl control = new IcControl() {
								@Override
								public void icResult(String reUid, int result) {
									if (null != reUid && reUid.equals(uid)) {
										resultMap.put(index, result);
										checkResult();
									}
								}
							};
							control.control(context, uid, deviceIndex, command,
									true);
						} else {
							GatewayDao gatewayDao = new GatewayDao(context);
							Gateway gateway = gatewayDao
									.queryGatewayByUid(uid);
							if (gateway != null) {
								int sessionId = IrHostApp.getInstance()
										.getSessionId(context);
								// Integer.valueOf throws NumberFormatException if the single
								// character is not a digit.
								int keyType = Integer.valueOf(command);
								int deviceType = -1;
								byte[] data = null;
								// 如果是插座类型
								if (AppTool.obtainProduct(gateway.getModel()) == 0) {
									data = CmdUtil.getSocketCtrlCmd(uid,
											keyType, sessionId);
								} else {
									// 其余灯具是RF类型
									DeviceDao deviceDao = new DeviceDao(context);
									Device device = deviceDao
											.queryDeviceByDeviceIndex(deviceIndex);
									if (device != null) {
										deviceType = device.getDeviceType();
										data = CmdUtil.getRfCtrlCmd(uid,
												sessionId, keyType,
												device.getRfKey(), rfid);
									}
								}
								DcControl control = new DcControl() {

									@Override
									public void dcResult(String reUid,
											int result) {
										// Only callbacks for this step's uid count, so replies
										// about other gateways leave resultMap unchanged.
										if (null != reUid && reUid.equals(uid)) {
											resultMap.put(index, result);
											checkResult();
										}
									}
								};
								control.control(context, uid, data, true,
										deviceType);
							}
						}
					}
				}
				break;
			}
		};

	};

	/**
	 * Each arriving result rechecks the whole map, and onControlResult fires only when the map is
	 * non-empty and no entry is still -1.
	 */
	private void checkResult() {
		if (null != resultMap && resultMap.size() > 0) {
			Set<Map.Entry<Integer, Integer>> entrySet = resultMap.entrySet();
			for (Map.Entry<Integer, Integer> entry : entrySet) {
				// still waiting for a result
				if (entry.getValue() == -1) {
					return;
				}
			}
			onControlResult(cmd, resultMap);
		}
	}

	public boolean sceneIsRunning() {
		boolean running = false;
		if (null != mHandler) {
			// True while any step message is still queued and not yet handled.
			running = mHandler.hasMessages(SCENE_CTRL_WHAT);
		}
		return running;
	}

	/**
	 * Counts entries equal to 0 as successes. For three steps with results 0, 0 and 5 the count is
	 * 2, which is less than 3, so the partial-failure toast shows. All three 0 shows success, and
	 * none 0 shows total failure.
	 */
	public void onControlResult(String cmd,
			Map<Integer, Integer> resultMap) {
		if (toast) {
			Set<Map.Entry<Integer, Integer>> entrySet = resultMap.entrySet();
			int count = 0;
			for (Map.Entry<Integer, Integer> entry : entrySet) {
				int value = entry.getValue();
				if (value == -1) {
					return;
				}
				if (value == 0) {
					count++;
				}
			}
			if (null != mHandler) {
				if (count == 0) {
					ToastUtil.show(context, mHandler, R.string.scene_ctrl_fail_all, Toast.LENGTH_LONG);
				}  else if (count < resultMap.size()) {
					ToastUtil.show(context, mHandler, R.string.scene_ctrl_fail_some, Toast.LENGTH_LONG);
				} else if (count == resultMap.size()) {
					ToastUtil.show(context, mHandler, R.string.scene_ctrl_success_all, Toast.LENGTH_SHORT);
				}
			}
		}
	}
	
	/**
	 * remove all messages from mHandler.
	 */
	public void mRemoveAllMsg() {
		if (null != mHandler) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}
}
