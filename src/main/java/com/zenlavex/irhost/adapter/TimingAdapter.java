/*
 * Lists a device's timings and deletes one from a row's button. delete() sends a timing-table
 * command for the device's uid through tmControl and remembers the timing in delTiming. tmResult
 * then removes that row from the database and broadcasts TimingActivity.RF so the screen reloads,
 * or shows an error. getWeekText turns a repeat mask into text and is shared with
 * AddTimingActivity.
 */
package com.zenlavex.irhost.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.TimingActivity;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.control.ControlTools;
import com.zenlavex.irhost.control.TmControl;
import com.zenlavex.irhost.core.TableManager;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 设备的定时列表；每行可删除其定时（tm 删除定时表记录）
 */
public class TimingAdapter extends BaseAdapter {

	private static final String TAG = "TimingAdapter";
	private static final int DISMISS_WHAT = 1;

	private Activity mActivity;
	private List<Timing> timings;
	private Device device;
	private Dialog progDialog;
	/** 正在删除的定时 */
	private volatile Timing delTiming;

	public TimingAdapter(Activity activity, List<Timing> timings, Device device) {
		this.mActivity = activity;
		this.timings = timings;
		this.device = device;
		progDialog = MyDialog.getMyDialog(activity);
	}

	public void setData(List<Timing> timings) {
		this.timings = timings;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return timings == null ? 0 : timings.size();
	}

	@Override
	public Object getItem(int position) {
		return timings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_timing, parent, false);
		}
		// The delete listener is bound on each call, so a recycled row deletes the timing it now
		// shows. The time is zero-padded: 7 and 5 give "07:05".
		final Timing timing = timings.get(position);
		((TextView) convertView.findViewById(R.id.timing_time_tv)).setText(
				String.format("%02d:%02d", timing.getHour(), timing.getMinute()));
		((TextView) convertView.findViewById(R.id.timing_action_tv)).setText(
				timing.getCmd() == 1 ? R.string.on : R.string.off);
		((TextView) convertView.findViewById(R.id.timing_week_tv)).setText(getWeekText(mActivity, timing.getWeek()));
		convertView.findViewById(R.id.timing_delete_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(timing);
			}
		});
		return convertView;
	}

	/**
	 * 周数显示：0 表示只执行一次；否则列出选中的日子（第 k-1 位对应 key k，key 7 为周日）
	 */
	public static String getWeekText(Context context, int week) {
		String[] days = context.getResources().getStringArray(R.array.week_days);
		// Only the low 7 bits count, so 0x80 shows as once and 0xFF as every day. Example: 0x41
		// sets bits 0 and 6, which are keys 1 and 7. That gives week_days rows 0 and 1, with key
		// 7's label first because row 0 maps to key 7.
		if ((week & 0x7F) == 0) {
			return context.getString(R.string.add_timing_once);
		} else if ((week & 0x7F) == 0x7F) {
			return context.getString(R.string.add_timing_everyday);
		}
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < 7; row++) {
			int key = row == 0 ? 7 : row;
			if ((week & (1 << (key - 1))) != 0) {
				sb.append(days[row]).append(' ');
			}
		}
		return sb.toString().trim();
	}

	private void delete(Timing timing) {
		if (NetUtil.checkNet(mActivity) == -1) {
			ToastUtil.show(mActivity, R.string.net_not_connect, Toast.LENGTH_LONG);
			return;
		}
		try {
			// The command is built before delTiming and the dialog are set, so an encoding failure
			// leaves neither behind. The builder gets 2 here, where AddTimingActivity passes 0.
			byte[] cmd = new TableManager().getModifyTableCmd(2, timing, "timing");
			delTiming = timing;
			MyDialog.show(mActivity, progDialog);
			tmControl.modify(mActivity, device.getUid(), cmd, true);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DISMISS_WHAT) {
				MyDialog.dismiss(progDialog);
			}
		}
	};

	private TmControl tmControl = new TmControl() {
		@Override
		public void tmResult(String tmUid, int result) {
			LogUtil.d(TAG, "tmResult()-uid:" + tmUid + ",result:" + result);
			// The dialog is dismissed for every result, including ones this adapter then ignores.
			mHandler.sendEmptyMessage(DISMISS_WHAT);
			Timing timing = delTiming;
			// Results with no pending delete, or for another uid, are dropped. Clearing delTiming
			// afterwards means one result settles one delete.
			if (timing == null || tmUid == null || !tmUid.equals(device.getUid())) {
				return;
			}
			delTiming = null;
			if (result == 0) {
				// The local row goes only after the device reports 0, keyed by uid and timing
				// number; the adapter's own list is not changed here.
				new TimingDao(mActivity).delTiming(tmUid, timing.getTimingNo());
				// TimingActivity reloads its list on "refush"
				BroadcastUtil.sendBroadcast(mActivity, new Intent(TimingActivity.RF));
			} else {
				ControlTools.tmErrorToastUtil(mActivity, mHandler, tmUid, result);
			}
		}
	};
}
