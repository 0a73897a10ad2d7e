/*
 * Shows one RF switch device and sends on or off commands chosen through a SwitchLayout. Each
 * choice shows a progress dialog and builds an RF control command from the device uid, session id,
 * RF key and RF id. The command is sent through CtrlAction, whose dcResult posts message 1 to
 * close the dialog and then shows a success or error toast. Closing the dialog by hand calls
 * ctrlAction.dismissDialog. A "rename" broadcast updates the label while the fragment is resumed.
 */
package com.zenlavex.irhost.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.control.ControlTools;
import com.zenlavex.irhost.control.DcControl;
import com.zenlavex.irhost.residemenu.ResideMenu;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.MyDialog;
import com.zenlavex.irhost.view.SwitchLayout;

public class SwitchFragment extends BaseDeviceFragment implements View.OnClickListener {
	private static final String TAG = SwitchFragment.class.getSimpleName();
	private View parentView;
	private Context context;
	private ResideMenu resideMenu;
	private TextView devicename;
	private CtrlAction ctrlAction;
	private Dialog progDialog;

	public SwitchFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public SwitchFragment(Device device) {
		super(device);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.switch_layout, container, false);
		context = getActivity();
		// The device has to be restored before init reads its name.
		initDevice(savedInstanceState);
		init();
		return parentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mDevice != null)
			outState.putSerializable("device", mDevice);
		super.onSaveInstanceState(outState);
	}

	private void initDevice(Bundle savedInstanceState) {
		if (mDevice == null) {
			// With no device from the constructor, the saved bundle must be non-null and hold one
			// under "device".
			mDevice = (Device) savedInstanceState.getSerializable("device");
		}
	}

	private void init() {
		devicename = (TextView) parentView.findViewById(R.id.device_name);

		if (mDevice.getName() != null && !mDevice.getName().equals("")) {
			devicename.setText(mDevice.getName());
		} else {
			devicename.setText(context.getString(R.string.newOutlet));
		}

		// ctrlAction and progDialog are created before the switch listener is attached, because
		// control() uses both.
		ctrlAction = new CtrlAction();
		progDialog = MyDialog.getMyDialog(getActivity());
		// Dismissing the dialog and cancelling it both call ctrlAction.dismissDialog, each guarded
		// against a null ctrlAction.
		progDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (ctrlAction != null) {
					ctrlAction.dismissDialog();
				}
			}
		});
		progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (ctrlAction != null) {
					ctrlAction.dismissDialog();
				}
			}
		});
		SwitchLayout switch_layout=(SwitchLayout) parentView.findViewById(R.id.switch_layout);
		switch_layout.setActionListener(new SwitchLayout.ActionListener() {
			
			@Override
			public void on() {
				LogUtil.d(TAG, "on()");
				control(true);
			}

			@Override
			public void off() {
				LogUtil.e(TAG, "off()");
				control(false);
			}
		});
		
	}
	/**
	 * The dialog shown first stays up until handler message 1 or the user closes it. isOn true
	 * sends value 1 and false sends 0, with the same uid, session id, RF key and RF id.
	 */
	private void control(boolean isOn ){
		MyDialog.show(context, progDialog);
		byte[] dcCmd = null;
		int sessionId = IrHostApp.getInstance().getSessionId(getActivity());
		if(isOn){
			dcCmd = CmdUtil.getRfCtrlCmd(mDevice.getUid(), sessionId, 1,mDevice.getRfKey(),mDevice.getRfid());
		}else{
			dcCmd = CmdUtil.getRfCtrlCmd(mDevice.getUid(), sessionId, 0, mDevice.getRfKey(),mDevice.getRfid());
		}
		if (dcCmd != null) {
			// The device type is passed as the last argument, where SocketFragment passes -1.
			ctrlAction.control(context, mDevice.getUid(), dcCmd, true, mDevice.getDeviceType());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so renames reach the label only while the
		// fragment is resumed.
		BroadcastUtil.recBroadcast(rfReceiver, context, "rename");
	}

	@Override
	public void onPause() {
		super.onPause();
		BroadcastUtil.unregisterBroadcast(rfReceiver, context);
	}

	private class CtrlAction extends DcControl {
		@Override
		public void dcResult(String ctrlUid, int result) {
			// Results for other uids leave the dialog showing and show no toast.
			if (ctrlUid != null && ctrlUid.equals(uid)) {
				if (mHandler != null) {
					// Message 1 closes the progress dialog; it is sent before the toast for either
					// outcome.
					mHandler.sendEmptyMessage(1);
					if (result == 0) {
						ToastUtil.show(context, mHandler, R.string.success, Toast.LENGTH_SHORT);
					} else {
						ControlTools.dcErrorToastUtil(context, mHandler, ctrlUid, result);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Only message 1 does anything, closing the progress dialog; all other codes fall through to
	 * default.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				MyDialog.dismiss(progDialog);
				break;

			default:
				break;
			}
		}
	};

	private BroadcastReceiver rfReceiver = new BroadcastReceiver() {
		// A non-empty "name" extra replaces both the stored device name and the label; a null or
		// empty one is ignored.
		public void onReceive(android.content.Context arg0, Intent arg1) {
			String name = arg1.getStringExtra("name");
			if (name != null && !name.equals("")) {
				mDevice.setName(name);
				devicename.setText(name);
			}
		};
	};
}
