/*
 * Feeds a wheel of two-digit numbers whose length is fixed by type at construction; each row is a
 * centered TextView, reused when the wheel passes one back.
 */
package com.zenlavex.irhost.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 滚轮（WheelView）的数字项：第 p 项显示数值 p，两位数。
 * type: 0 钟点（0-23），1 分钟（0-59），2 秒（0-59），3 倒计时小时（0-18：倒计时最多 65535 秒）
 */
public class WheelTextAdapter extends BaseAdapter {

	private Context context;
	private int count;

	public WheelTextAdapter(Context context, int type) {
		this.context = context;
		if (type == 0) {
			count = 24;
		} else if (type == 3) {
			// Integer division gives 65535 / 3600 = 18, so 19 items.
			count = 65535 / 3600 + 1;
		} else {
			// Types 1, 2 and any unknown value get 60 items.
			count = 60;
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(context);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(24);
		}
		// Pads to two digits, so position 7 shows "07".
		textView.setText(String.format("%02d", position));
		return textView;
	}
}
