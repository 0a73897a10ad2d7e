/*
 * Lists the time zones with their display name and offset, checking the row whose id equals tzId.
 * refresh changes tzId and redraws, so only the new choice is checked.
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
import com.zenlavex.irhost.bo.MyTimeZone;

import java.util.List;

/**
 * 时区列表，勾选当前选中的时区
 */
public class TimeZoneAdapter extends BaseAdapter {

	private Context context;
	private List<MyTimeZone> timeZones;
	private String tzId;

	public TimeZoneAdapter(Context context, List<MyTimeZone> timeZones, String tzId) {
		this.context = context;
		this.timeZones = timeZones;
		this.tzId = tzId;
	}

	/** 标记选中的时区 */
	public void refresh(String tzId) {
		this.tzId = tzId;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return timeZones == null ? 0 : timeZones.size();
	}

	@Override
	public Object getItem(int position) {
		return timeZones.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_timezone, parent, false);
		}
		// A recycled row has every field reset, including the checkbox. A null tzId, or one not in
		// the list, leaves every row unchecked because equals fails.
		MyTimeZone timeZone = timeZones.get(position);
		((TextView) convertView.findViewById(R.id.timezone_name_tv)).setText(timeZone.getDisplayName());
		((TextView) convertView.findViewById(R.id.timezone_offset_tv)).setText(timeZone.getTimezone());
		((CheckBox) convertView.findViewById(R.id.timezone_cb)).setChecked(timeZone.getId().equals(tzId));
		return convertView;
	}
}
