/*
 * Shows seven weekday names as checkable rows; a row is ticked when weekMap holds its key, and
 * choiceWeek swaps the map and redraws. Only keys are read, never values.
 */
package com.zenlavex.irhost.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirinix.irhost.R;

import java.util.Map;

/**
 * 重复周数选择：7行，第0行为周日（key 7），第r行为key r（周一..周六）
 */
public class WeekAdapter extends BaseAdapter {

	private Context context;
	/**
	 * May be null, which leaves every box unticked.
	 */
	private Map<Integer, Integer> weekMap;
	/**
	 * Read by position 0 to 6, so week_days needs at least seven entries.
	 */
	private String[] days;

	public WeekAdapter(Context context, Map<Integer, Integer> weekMap) {
		this.context = context;
		this.weekMap = weekMap;
		days = context.getResources().getStringArray(R.array.week_days);
	}

	/**
	 * Keeps the caller's map rather than a copy, so later changes to it show on the next redraw.
	 */
	public void choiceWeek(Map<Integer, Integer> weekMap) {
		this.weekMap = weekMap;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public Object getItem(int position) {
		return days[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_week, parent, false);
		}
		int key = position == 0 ? 7 : position;
		((TextView) convertView.findViewById(R.id.week_day_tv)).setText(days[position]);
		((CheckBox) convertView.findViewById(R.id.week_day_cb)).setChecked(weekMap != null && weekMap.containsKey(key));
		return convertView;
	}
}
