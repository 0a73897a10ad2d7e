/*
 * Creates one timing for the device in the "device" extra and saves it in two steps. save() builds
 * a Timing and sends a timing-table command through tmControl on a worker thread. tmResult then
 * stores that same Timing in the database and closes the screen, or shows an error. The on/off
 * command toggles in action(), and the repeat mask arrives from WeekActivity by broadcast.
 * newTiming carries the timing from the worker to the callback, and mHandler brings outcomes back
 * to the main thread, where every message dismisses the progress dialog.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.lee.wheel.widget.WheelView;
import com.zenlavex.irhost.adapter.TimingAdapter;
import com.zenlavex.irhost.adapter.WheelTextAdapter;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.control.ControlTools;
import com.zenlavex.irhost.control.TmControl;
import com.zenlavex.irhost.core.TableManager;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.VibratorUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * 添加定时：时间、开/关动作、重复周数；保存时写入设备定时表，成功后存入数据库
 */
public class AddTimingActivity extends Activity {

	private static final String TAG = "AddTimingActivity";
	private static final int DISMISS_WHAT = 1;
	private static final int SAVED_WHAT = 2;

	private Context context;
	private Device device;
	private Dialog progDialog;
	private WheelView mHourWheel;
	private WheelView mMinuteWheel;
	private TextView action_tv;
	private TextView week_tv;
	/** 开关动作：1开，0关 */
	private int command = 1;
	/** 重复周数，WeekActivity 的格式；0xFF 为每天 */
	private int week = 0xFF;
	/** 正在保存的定时 */
	private volatile Timing newTiming;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_timing);
		context = this;
		device = (Device) getIntent().getSerializableExtra("device");
		progDialog = MyDialog.getMyDialog(this);
		mHourWheel = (WheelView) findViewById(R.id.wheel_hour);
		mMinuteWheel = (WheelView) findViewById(R.id.wheel_minute);
		mHourWheel.setScrollCycle(true);
		mMinuteWheel.setScrollCycle(true);
		mHourWheel.setAdapter(new WheelTextAdapter(this, 0));
		mMinuteWheel.setAdapter(new WheelTextAdapter(this, 1));
		Calendar now = Calendar.getInstance();
		// Wheel positions are the values themselves, with position 0 meaning hour 0 or minute 0.
		// So selecting HOUR_OF_DAY and MINUTE here, and reading the positions back in save(),
		// needs no conversion.
		mHourWheel.setSelection(now.get(Calendar.HOUR_OF_DAY));
		mMinuteWheel.setSelection(now.get(Calendar.MINUTE));
		action_tv = (TextView) findViewById(R.id.timing_action_tv);
		week_tv = (TextView) findViewById(R.id.timing_week_tv);
		setAction();
		week_tv.setText(TimingAdapter.getWeekText(this, week));
		// WeekActivity reports while it is in front, so this stays registered until onDestroy.
		BroadcastUtil.recBroadcast(weekReceiver, context, "TimingActivity");
	}

	@Override
	protected void onDestroy() {
		BroadcastUtil.unregisterBroadcast(weekReceiver, context);
		tmControl.mFinish();
		MyDialog.dismiss(progDialog);
		super.onDestroy();
	}

	public void back(View v) {
		finish();
	}

	/** 切换开/关 */
	public void action(View v) {
		command = command == 1 ? 0 : 1;
		setAction();
	}

	private void setAction() {
		action_tv.setText(command == 1 ? R.string.on : R.string.off);
	}

	/** 选择重复周数 */
	public void week(View v) {
		// WeekActivity gets the current mask and reports the choice back through the
		// "TimingActivity" broadcast that weekReceiver handles, not through an activity result.
		Intent intent = new Intent(context, WeekActivity.class);
		intent.putExtra("week", week);
		startActivity(intent);
	}

	/** 保存定时 */
	public void save(View v) {
		// The command is sent only when checkNet returns 1 and the cached model for this uid is 1.
		// A result of -1 gives the no-network toast, and every other combination gives the
		// settingNotWifi toast.
		int netStatus = NetUtil.checkNet(context);
		if (netStatus == -1) {
			ToastUtil.showToast(context, R.string.net_not_connect);
		} else if (netStatus == 1 && SocketModelCahce.getModel(context, device.getUid()) == 1) {
			VibratorUtil.setVirbrator(context);
			MyDialog.show(context, progDialog);
			// Positions are read on the main thread before the worker starts, because view access
			// belongs on the main thread.
			final int hour = mHourWheel.getSelectedItemPosition();
			final int minute = mMinuteWheel.getSelectedItemPosition();
			new Thread() {
				public void run() {
					Timing timing = buildTiming(hour, minute);
					// Stored before sending so that tmResult inserts exactly the timing that was
					// sent; it is volatile because it is written on this worker thread.
					newTiming = timing;
					byte[] cmd = null;
					try {
						// The builder gets 0 and the "timing" table name; TimingAdapter calls the
						// same builder with 2 to delete a row.
						cmd = new TableManager().getModifyTableCmd(0, timing, "timing");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					tmControl.modify(context, device.getUid(), cmd, true);
				}
			}.start();
		} else {
			ToastUtil.showToast(context, R.string.settingNotWifi);
		}
	}

	/**
	 * A device task (taskType 0) for this device. The date is the first run: today, or tomorrow
	 * when the time has passed; it is what a one-shot timing (week 0) runs on.
	 */
	private Timing buildTiming(int hour, int minute) {
		Calendar first = Calendar.getInstance();
		first.set(Calendar.HOUR_OF_DAY, hour);
		first.set(Calendar.MINUTE, minute);
		first.set(Calendar.SECOND, 0);
		// Example at 14:30:20: choosing 09:00 gives today 09:00:00, which is not after now, so the
		// date moves to tomorrow. Choosing 14:30 also moves, because the seconds are zeroed.
		// Choosing 18:00 stays today. add rolls the month and year, so 31 December becomes 1
		// January.
		if (!first.after(Calendar.getInstance())) {
			first.add(Calendar.DAY_OF_MONTH, 1);
		}
		Timing timing = new Timing();
		timing.setUid(device.getUid());
		timing.setTimingNo(nextTimingNo());
		timing.setName("");
		timing.setYear(first.get(Calendar.YEAR));
		// Calendar months count from 0, so January is stored as 1.
		timing.setMonth(first.get(Calendar.MONTH) + 1);
		timing.setDay(first.get(Calendar.DAY_OF_MONTH));
		timing.setHour(hour);
		timing.setMinute(minute);
		timing.setSecond(0);
		timing.setWeek(week);
		timing.setDeviceIndex(device.getDeviceIndex());
		timing.setActiveFlag(1);
		timing.setTaskType(0);
		// As an RF control command: on/off, the device's key and rfid (0 for a socket).
		timing.setCmd(command);
		timing.setData(device.getRfKey());
		timing.setRfid(device.getRfid());
		return timing;
	}

	/** The smallest timing number from 1 up that the uid does not use yet. */
	private int nextTimingNo() {
		// Example: numbers 1, 2 and 4 in use for this uid give 3, and none in use gives 1. The uid
		// is compared ignoring case, so timings of other uids never block a number.
		Set<Integer> used = new HashSet<Integer>();
		for (Timing t : new TimingDao(context).queryAllTiming()) {
			if (device.getUid().equalsIgnoreCase(t.getUid())) {
				used.add(t.getTimingNo());
			}
		}
		int no = 1;
		while (used.contains(no)) {
			no++;
		}
		return no;
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			MyDialog.dismiss(progDialog);
			if (msg.what == SAVED_WHAT) {
				ToastUtil.show(context, R.string.add_timing_saved, Toast.LENGTH_SHORT);
				finish();
			}
		}
	};

	private TmControl tmControl = new TmControl() {
		@Override
		public void tmResult(String tmUid, int result) {
			AddTimingActivity activity = AddTimingActivity.this;
			LogUtil.d(TAG, "tmResult()-uid:" + tmUid + ",result:" + result);
			// The row is written only on result 0 with a pending timing, after the device reports
			// success. Any other result leaves the database unchanged and goes to ControlTools for
			// its error toast.
			if (result == 0 && activity.newTiming != null) {
				new TimingDao(activity).insTiming(activity.newTiming);
				activity.mHandler.sendEmptyMessage(SAVED_WHAT);
			} else {
				activity.mHandler.sendEmptyMessage(DISMISS_WHAT);
				ControlTools.tmErrorToastUtil(activity, activity.mHandler, tmUid, result);
			}
		}
	};

	private BroadcastReceiver weekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Only event 0 changes the mask, and a missing "week" extra keeps the current value;
			// the next save uses the new mask.
			if (intent.getIntExtra("event", -1) == 0) {
				week = intent.getIntExtra("week", week);
				week_tv.setText(TimingAdapter.getWeekText(ctx, week));
			}
		}
	};
}
