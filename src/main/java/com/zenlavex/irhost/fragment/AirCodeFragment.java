/*
 * Shows an air-conditioner remote for one device and sends its state as infrared command strings.
 * The state lives in five ints (power, mode, windValue, windDir, temp), which are restored from
 * the cached last command on creation. The buttons and the arc bar change them, getCommand encodes
 * them, and icControl.control sends the string while a progress dialog shows. The icResult
 * callback saves the sent command on success and posts messages to mHandler, which updates power
 * and the animation and dismisses the dialog.
 */
package com.zenlavex.irhost.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.InfraredProduct;
import com.zenlavex.irhost.control.ControlTools;
import com.zenlavex.irhost.control.IcControl;
import com.zenlavex.irhost.control.InfraredLearn;
import com.zenlavex.irhost.data.CommandCache;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.VibratorUtil;
import com.zenlavex.irhost.view.ArcProgressbar;
import com.zenlavex.irhost.view.MyDialog;

import java.util.List;

public class AirCodeFragment extends BaseDeviceFragment implements
		ArcProgressbar.Tchangelistener, View.OnClickListener {

	private static final String TAG = AirCodeFragment.class.getSimpleName();

	private static final int WHAT_ANIM = 1;

	private Context context;

	private View parentView;

	private TextView devicename;

	private ArcProgressbar bar;

	private ImageView icon_temp,icon_mode,icon_windValue,icon_windDir;

	private Button bt_mode,bt_windValue,bt_windDir;

	private LinearLayout bt_temp;

	private ImageView bt_power;

	private AnimationDrawable anim;

	/**
	 * Last command passed to control. icResult saves this field, and checkPower reads it to choose
	 * the power digit.
	 */
	private String command;

	/**
	 * Each value indexes its icon array, so mode stays in 0..4, windValue in 0..3, windDir in 0..1
	 * and temp in 16..30. power 1 means off, and 0 and 2 both count as on.
	 */
	private int temp, mode, windValue, windDir, power;

	/**
	 * One icon per degree from 16 to 30, indexed by temp - 16.
	 */
	private int[] icons_temp = { R.drawable.icon_air_temp_16,
			R.drawable.icon_air_temp_17, R.drawable.icon_air_temp_18,
			R.drawable.icon_air_temp_19, R.drawable.icon_air_temp_20,
			R.drawable.icon_air_temp_21, R.drawable.icon_air_temp_22,
			R.drawable.icon_air_temp_23, R.drawable.icon_air_temp_24,
			R.drawable.icon_air_temp_25, R.drawable.icon_air_temp_26,
			R.drawable.icon_air_temp_27, R.drawable.icon_air_temp_28,
			R.drawable.icon_air_temp_29, R.drawable.icon_air_temp_30 };

	private int[] icons_mode = {R.drawable.icon_air_wind_speed_auto, R.drawable.icon_air_zhileng, R.drawable.icon_air_choushi, R.drawable.icon_air_songfeng, R.drawable.icon_air_zhire };

	private int[] icons_windValue = {R.drawable.icon_air_wind_speed_auto,R.drawable.icon_air_wind_speed_low,R.drawable.icon_air_wind_speed_middle,R.drawable.icon_air_wind_speed_high };
	private int[] icons_windDir = {R.drawable.icon_air_wind_swing,R.drawable.icon_air_wind_swing_stop };
	
	private Dialog progDialog;

	public AirCodeFragment() {
		super();
	}

	public AirCodeFragment(Device device) {
		super(device);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		parentView = inflater.inflate(R.layout.aircode_layout, container, false);
		context = getActivity();
		// The device must be known before the cache lookup below. init must run before refresh
		// because refresh draws on the views that init finds.
		initDevice(savedInstanceState);
		if (null != mDevice) {
			// get the locally saved command
			String lastCommand = CommandCache.getCommand(context,
					mDevice.getUid(), mDevice.getDeviceIndex());
			initLastCommand(lastCommand);
		}
		init();

		refresh();

		return parentView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (null != mDevice) {
			outState.putSerializable("device", mDevice);
		}
		super.onSaveInstanceState(outState);
	}

	private void initDevice(Bundle savedInstanceState) {
		// Falls back to the device saved by onSaveInstanceState. The fragment must either be built
		// with a device or be restored with that state, because savedInstanceState is dereferenced
		// here and init uses mDevice unchecked.
		if (mDevice == null) {
			mDevice = (Device) savedInstanceState.getSerializable("device");
		}
	}

	private void refresh() {

		bar.setTemperture(temp);
		// Any state value outside its array range throws here; for example, a cached temp of 31
		// gives index 15 in a 15-entry array.
		icon_temp.setBackgroundResource(icons_temp[temp - 16]);
		icon_mode.setBackgroundResource(icons_mode[mode]);
		icon_windValue.setBackgroundResource(icons_windValue[windValue]);
		icon_windDir.setBackgroundResource(icons_windDir[windDir]);

		doAnim(power);
		
	}
	
	

	private void init() {
		progDialog = MyDialog.getMyDialog(context);

		devicename = (TextView) parentView.findViewById(R.id.device_name);
		icon_temp = (ImageView) parentView.findViewById(R.id.air_icon_temp);
		icon_mode = (ImageView) parentView.findViewById(R.id.air_icon_mode);
		icon_windValue = (ImageView) parentView.findViewById(R.id.air_icon_windValue);
		icon_windDir = (ImageView) parentView.findViewById(R.id.air_icon_windDir);
		bar = (ArcProgressbar) parentView.findViewById(R.id.air_bar);

		bt_temp = (LinearLayout) parentView.findViewById(R.id.bt_temp);
		bt_power = (ImageView) parentView.findViewById(R.id.bt_power);
		bt_mode = (Button) parentView.findViewById(R.id.bt_mode);
		bt_windValue = (Button) parentView.findViewById(R.id.bt_windValue);
		bt_windDir = (Button) parentView.findViewById(R.id.bt_windDir);

		if (null != mDevice.getName() && !mDevice.getName().equals("")) {
			devicename.setText(mDevice.getName());
		} else {
			devicename.setText(context.getString(R.string.newOutlet));
		}
		anim = (AnimationDrawable) parentView
				.findViewById(R.id.air_anim).getBackground();
		
		bt_temp.setOnClickListener(this);
		bt_power.setOnClickListener(this);
		bt_mode.setOnClickListener(this);
		bt_windValue.setOnClickListener(this);
		bt_windDir.setOnClickListener(this);
		
		bar.setOnTchangelistener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BroadcastUtil.recBroadcast(rfReceiver, context, "rename");
	}

	@Override
	public void onPause() {
		super.onPause();
		BroadcastUtil.unregisterBroadcast(rfReceiver, context);
	}

	private BroadcastReceiver rfReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String name = intent.getStringExtra("name");
			// Empty or missing names are ignored, so the current title stays.
			if (null != name && !name.equals("")) {
				mDevice.setName(name);
				devicename.setText(name);
			}
		}
	};

	protected void initLastCommand(String lasCommand) {
		LogUtil.d(TAG, "initLastCommand()-lasCommand:" + lasCommand);
		// A cached command is parsed only when it has exactly 7 characters. Index 0 is the leading
		// 2, followed by one digit each for power, mode, windValue and windDir and two digits for
		// temp. For example, "2210123" gives power 2, mode 1, windValue 0, windDir 1 and temp 23.
		// Anything else falls back to off, mode 0 and 23 degrees.
		if (null != lasCommand && lasCommand.length() == 7) {
			power = Integer.valueOf(lasCommand.substring(1, 2));
			mode = Integer.valueOf(lasCommand.substring(2, 3));
			windValue = Integer.valueOf(lasCommand.substring(3, 4));
			windDir = Integer.valueOf(lasCommand.substring(4, 5));
			temp = Integer.valueOf(lasCommand.substring(5, 7));
		}else {
			power = 1;
			mode = 0;
			windValue = 0;
			windDir = 0;
			temp = 23 ;
		}
	}

	protected void moveToChoicedTemp(int temp) {
	}

	@Override
	public void onTchange(int tempture) {
		// The power digit comes from the last sent command before the new temperature is applied.
		// With no command sent yet, checkPower(null) sets power to 0.
		checkPower(command);
		temp = tempture;
		icon_temp.setBackgroundResource(icons_temp[tempture-16]);
		ircontrol(getCommand());
	}
	
	private String getCommand() {
		
		// Concatenates the digits in the order initLastCommand parses them. The result has 7
		// characters only while temp has two digits, which holds for 16..30.
		return "2"+power+mode+windValue+windDir+temp;
	}
	
	private void ircontrol(String newCommand) {
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
			return;
		}
		command = newCommand;
		MyDialog.show(context, progDialog);
		icControl.control(context, mDevice.getUid(),
				this.mDevice.getDeviceIndex(), command, true);
	}

	protected InfraredLearn infraredLearn = new InfraredLearn() {
		
		@Override
		public void onInfraredProduces(List<InfraredProduct> infraredProducts) {
		}
	};

	IcControl icControl = new IcControl() {
		@Override
		public void icResult(String uid, int cmd) {
			// Results for other devices, or any result while mDevice is null, are ignored and
			// leave the dialog open.
			if (null == uid || null == mDevice
					|| !uid.equals(mDevice.getUid())) {
				return;
			}
			if (cmd == 0) {
				ToastUtil.show(context, mHandler, R.string.success_ctrl, Toast.LENGTH_LONG);
				// when sucess, save the command locally
				CommandCache.saveCommand(context, mDevice.getUid(),
						mDevice.getDeviceIndex(), command);
				if (null != mHandler) {
					LogUtil.d(TAG, "icResult()-command:" + command);
					Message msg = mHandler.obtainMessage();
					msg.what = WHAT_ANIM;
					// arg1 becomes the new power on the handler's thread: 1 if the saved command
					// has power digit 1 (off), otherwise 2. So a successful command with power 0
					// shows as 2.
					msg.arg1 = isPowerOff(command) ? 1:2 ;
					mHandler.sendMessage(msg);
				}

			} else if (cmd == -23) {
				ToastUtil.show(context, mHandler, R.string.ir_not_learned, Toast.LENGTH_LONG);
			} else {
				ControlTools
						.dcErrorToastUtil(context, mHandler, uid, cmd);
			}
			// Every result that passed the uid check reaches this point whatever cmd was, so the
			// progress dialog is dismissed after success and failure alike.
			if (null != mHandler) {
				// dismiss the progress dialog
				mHandler.sendEmptyMessage(40);
				}
		}
	};

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (null == mHandler) {
				return;
			}
			switch (msg.what) {
			case 40:
				if (getActivity()!=null&&!getActivity().isFinishing()) {					
					MyDialog.dismiss(progDialog);
				}
				break;

			case WHAT_ANIM:
				power = msg.arg1 ;
				LogUtil.d(TAG, "handleMessage()-power:" + power);
				doAnim(power);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Power 1 (off) stops the animation, and any other value starts it. The isRunning checks keep
	 * repeated calls from restarting it.
	 */
	private void doAnim(int power) {
		if (null != anim) {
			if (power == 1) {
				if (anim.isRunning()) {
					anim.stop();
				}
			} else {
				if (!anim.isRunning()) {
					anim.start();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
			return;
		}
		
		if (v == bt_power) {
				// The power button toggles between 1 (off) and 2. A power of 0 set by checkPower
				// also switches to 1.
				if (power == 1) {
					power = 2;
				}else {					
					power = 1;
				}
			
		}else {
			// Every other button first resets power from the last sent command. Power becomes 2 if
			// that command was off or not 7 characters long, and 0 otherwise, so changing a
			// setting while off turns the unit on.
			checkPower(command);
			if (v == bt_mode) {
				// Each setting cycles through its icon array; for example, mode 4 advances to 5,
				// which equals icons_mode.length, and wraps to 0.
				mode++;
				if (mode>=icons_mode.length) {
					mode=0;
				}

			}else if (v == bt_windValue) {
				windValue++;
				if (windValue>=icons_windValue.length) {
					windValue=0;
				}

			}else if (v == bt_windDir) {
				windDir++;
				if (windDir>=icons_windDir.length) {
					windDir=0;
				}

			}
		}
			
		command = getCommand();
		String previousCommand = CommandCache.getCommand(context, mDevice.getUid(), mDevice.getDeviceIndex());
		LogUtil.d(TAG, "onClick()-command:" + command + ",previousCommand:" + previousCommand);
		// When both the new and the cached command are off, the command from
		// CommandCache.getPreviousCommand is sent instead of a second off command.
		if (isPowerOff(command) && isPowerOff(previousCommand)) {
			command = CommandCache.getPreviousCommand(context,mDevice.getUid(), mDevice.getDeviceIndex());
		}
		LogUtil.d(TAG, "onClick()-command:" + command);
		
		
		VibratorUtil.setVirbrator(context);
		MyDialog.show(context, progDialog);
		icControl.control(context, mDevice.getUid(),
				this.mDevice.getDeviceIndex(), command, true);

		// refresh redraws from local state right away, so the icons and animation change before
		// the result arrives. WHAT_ANIM later sets power from the saved command.
		refresh();		

	}
	
	/**
	 * 	通过传递进来的命令来判断是不是关闭状态
	 * @param cmd
	 */
	private boolean isPowerOff(String cmd) {
		// Returns false for null and true for any string whose length is not 7. Otherwise it
		// returns true only when the power digit at index 1 is 1; for example, "2110123" is off
		// and "2210123" is on.
		boolean off = true;
		if (null != cmd) {
			if (cmd.length()==7) {
				int n = Integer.valueOf(cmd.substring(1,2));
				if (n==1) {
					off = true;
				}else {
					off = false;
				}
			}
		}else {
			off=false;
		}
		
		return off;
	}

	/**
	 * 	检查power按钮的状态,若关的则把power设为2
	 */
	private void checkPower(String previousCommand) {
		// Turns an off previous command into power 2 and anything else into 0. See isPowerOff for
		// how null and wrong-length strings count.
		if (isPowerOff(previousCommand)) {
			power = 2;	
		}else {
			power = 0;	
		}
	}
	
}
