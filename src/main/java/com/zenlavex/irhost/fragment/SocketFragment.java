/*
 * Shows one socket device and toggles it on tap. The current name is shown, and the on/off state
 * is painted as a green or red background. A tap reads the stored status from the gateway database
 * on a background task, then sends the opposite state through CtrlAction. A wave animation runs
 * until a result or a state broadcast arrives. ACTION_FINISH lets only one toggle run at a time.
 * The "sf" broadcast updates the state, "rename" updates the label, and all view changes for the
 * wave go through mHandler.
 */
package com.zenlavex.irhost.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.control.ControlTools;
import com.zenlavex.irhost.control.DcControl;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.CircleWaveView;

public class SocketFragment extends BaseDeviceFragment implements View.OnClickListener {

	private static final String TAG = SocketFragment.class.getSimpleName();

	private View parentView;
	private TextView devicename;
	private ImageView socketAction;
	private GatewayDao mGatewayDao;
	private Context context;

	/**
	 * Lets one toggle run at a time: onClick clears it before starting, and it is set true again
	 * when the network check fails or when any dcResult arrives.
	 */
	private boolean ACTION_FINISH = true;
	private CircleWaveView mCircleWaveView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		parentView = inflater.inflate(R.layout.socket_layout, container, false);
		context = getActivity();
		mGatewayDao = new GatewayDao(context);
		// initDevice must run before init, because init reads the device name and value to fill
		// the views.
		initDevice(savedInstanceState);
		init();

		return parentView;
	}

	public SocketFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public SocketFragment(Device device) {
		super(device);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mDevice != null)
			outState.putSerializable("device", mDevice);
		super.onSaveInstanceState(outState);
	}

	private void initDevice(Bundle savedInstanceState) {
		// When no device came through the constructor, the saved bundle must be non-null and hold
		// one under "device", the key onSaveInstanceState writes.
		if (mDevice == null) {
			mDevice = (Device) savedInstanceState.getSerializable("device");
		}
	}

	private void init() {
		mCircleWaveView = (CircleWaveView) parentView.findViewById(R.id.circleWaveView);
		devicename = (TextView) parentView.findViewById(R.id.device_name);
		socketAction = (ImageView) parentView.findViewById(R.id.socket_action_bt);
		if (mDevice.getName() != null && !mDevice.getName().equals("")) {
			devicename.setText(mDevice.getName());
		} else {
			devicename.setText(context.getString(R.string.newOutlet));
		}
		socketAction.setOnClickListener(this);
		// Value 1 shows the on image on green; every other value, including 0, shows off on red.
		if (mDevice.getValue() == 1) {
			socketAction.setImageResource(R.drawable.soket_btn_on_1);
			parentView.setBackgroundResource(R.color.green);
		} else {
			socketAction.setImageResource(R.drawable.socket_btn_off_1);
			parentView.setBackgroundResource(R.color.red);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		BroadcastUtil.unregisterBroadcast(sfReceiver, context);
		BroadcastUtil.unregisterBroadcast(rfReceiver, context);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops and hides the wave view in case a toggle was still waiting when the fragment is
		// destroyed.
		mHandler.sendEmptyMessage(STOP_ANIM);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The "sf" and "rename" receivers pair with their unregister in onPause.
		BroadcastUtil.recBroadcast(sfReceiver, context, "sf");
		BroadcastUtil.recBroadcast(rfReceiver, context, "rename");
		LogUtil.e(TAG, "onResume()-device:" + mDevice);
	}

	private BroadcastReceiver sfReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action != null && action.equals("sf")) {
				String sfUid = intent.getStringExtra("uid");
				// A missing status arrives as -1, which is not 1 and so paints the off state.
				int sfStatus = intent.getIntExtra("status", -1);
				// Only broadcasts for this fragment's device uid are applied; those for other
				// devices are ignored.
				if (sfUid.equals(mDevice.getUid())) {

					mDevice.setValue(sfStatus);
					if (mDevice.getValue() == 1) {
						socketAction.setImageResource(R.drawable.soket_btn_on_1);
						parentView.setBackgroundResource(R.color.green);
					} else {
						socketAction.setImageResource(R.drawable.socket_btn_off_1);
						parentView.setBackgroundResource(R.color.red);
					}
					// A reported state ends the wave animation, even if no dcResult has come back
					// yet.
					mHandler.sendEmptyMessage(STOP_ANIM);
				}
			}

		}
	};

	private class CtrlAction extends DcControl {
		@Override
		public void dcResult(String ctrlUid, int result) {
			LogUtil.d(TAG, "dcResult()-ctrlUid:" + ctrlUid + ",result:" + result);
			// The gate reopens on every result, before the uid check, so a reply for another uid
			// also allows the next tap.
			ACTION_FINISH = true;
			if (ctrlUid != null && ctrlUid.equals(uid)) {
				if (mHandler != null) {

					mHandler.sendEmptyMessage(STOP_ANIM);
					mHandler.sendEmptyMessage(STOP_ANIM);
					// Result 0 shows the success toast; any other code goes to
					// ControlTools.dcErrorToastUtil with the handler.
					if (result == 0) {
						ToastUtil.showToast(context, R.string.success);
					} else {
						ControlTools.dcErrorToastUtil(context, mHandler, ctrlUid, result);
					}
				}
			}
		}
	}

	private int previousStatus;

	@Override
	public void onClick(View v) {
		if (v == socketAction) {
			if (ACTION_FINISH) {
				ACTION_FINISH = false;
				// A return of -1 is taken as no connection; the gate reopens at once because
				// nothing is sent.
				if (NetUtil.checkNet(context) == -1) {
					ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_SHORT);
					ACTION_FINISH = true;
				} else {
					mHandler.sendEmptyMessage(START_ANIM);
					new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... arg0) {
							// The database read runs off the UI thread, and onPostExecute then
							// builds and sends the command on the UI thread.
							return mGatewayDao.queryStatusByUid(mDevice.getUid());
						}

						@Override
						protected void onPostExecute(Integer status) {
							LogUtil.d(TAG, "onClick()-status:" + status);
							byte[] dcCmd = null;
							// A null status sends nothing. Example: a stored status of 0 gives
							// command value 1, and a stored 1, or any other non-zero value, gives
							// 0.
							if (status != null) {
								int sessionId = IrHostApp.getInstance().getSessionId(context);
								previousStatus = status;
								// switch to the opposite of the stored status
								dcCmd = CmdUtil.getSocketCtrlCmd(mDevice.getUid(), status == 0 ? 1 : 0,
										sessionId);
								if (dcCmd != null) {
									// The last argument is -1 here, where SwitchFragment passes
									// the device type.
									new CtrlAction().control(context, mDevice.getUid(), dcCmd, true, -1);
								}
							}
						}
					}.execute();
				}
			}
		}

	}

	private static final int STOP_ANIM = 1;
	private static final int START_ANIM = 2;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * fragment; the AsyncTask, receivers and dcResult all reach the wave view through it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START_ANIM:
				mCircleWaveView.setVisibility(View.VISIBLE);
				// init runs on this same handler 20 ms after the view is made visible.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mCircleWaveView.init();
					}
				}, 20);
				break;
			case STOP_ANIM:
				// One toggle can deliver STOP_ANIM several times (twice from dcResult, once from
				// the sf receiver), so this branch runs repeatedly.
				mCircleWaveView.stop();
				mCircleWaveView.setVisibility(View.GONE);
				break;
			}
		}
	};

	private BroadcastReceiver rfReceiver = new BroadcastReceiver() {
		// Handles "rename": a non-empty name replaces both the stored device name and the label,
		// and a null or empty one is ignored.
		public void onReceive(android.content.Context arg0, Intent arg1) {
			String name = arg1.getStringExtra("name");
			if (name != null && !name.equals("")) {
				mDevice.setName(name);
				devicename.setText(name);
			}
		};
	};
}
