package com.zenlavex.irhost.ap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Wi-Fi list rows for ApActivity's chooser: one checkable row per network, the selected SSID
 * checked. Each row's content description is its SSID, which ApActivity reads on a tap.
 */
public class AccessPointAdapter extends BaseAdapter {

	private Context context;
	private List<WifiHelper.Wifi> wifis;
	private String selectedSSID;

	public AccessPointAdapter(Context context, List<WifiHelper.Wifi> wifis, String selectedSSID) {
		this.context = context;
		this.wifis = wifis;
		this.selectedSSID = selectedSSID;
	}

	public void refreshWifis(List<WifiHelper.Wifi> wifis) {
		this.wifis = wifis;
		notifyDataSetChanged();
	}

	public void setSelectedSSID(String ssid) {
		selectedSSID = ssid;
		notifyDataSetChanged();
	}

	public String getSelectedSSID() {
		return selectedSSID;
	}

	/**
	 * Whether the selected network is open. Like ApActivity.isEmptyPwd, a network not in the list
	 * counts as secured.
	 */
	public boolean isEmptyPwd() {
		for (WifiHelper.Wifi wifi : wifis) {
			if (wifi.ssid.equals(selectedSSID)) {
				return wifi.security == 0;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return wifis.size();
	}

	@Override
	public Object getItem(int position) {
		return wifis.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView) convertView;
		if (row == null) {
			row = (CheckedTextView) LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_single_choice, parent, false);
		}
		String ssid = wifis.get(position).ssid;
		row.setText(ssid);
		row.setContentDescription(ssid);
		row.setChecked(ssid.equals(selectedSSID));
		return row;
	}
}
