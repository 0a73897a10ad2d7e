/*
 * Shows one row per RecoveryInfo plus a trailing new-backup row. getCount adds that row and
 * getItem returns null for it. getView fills either kind into a recycled or new item_recovery row,
 * marking it with contentDescription and the tag_backup tag.
 */
package com.zenlavex.irhost.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.data.RecoveryInfo;

import java.util.ArrayList;

/**
 * 云备份列表：每个备份一行，最后一行是“新建备份”（contentDescription "-2"）。
 * 行里的删除按钮在布局中绑定 removeBackup，contentDescription 为备份id。
 */
public class RecoveryAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<RecoveryInfo> datas;

	/**
	 * @param type the caller passes 0; there is only one list style
	 */
	public RecoveryAdapter(Activity activity, ArrayList<RecoveryInfo> datas, int type) {
		this.activity = activity;
		this.datas = datas;
	}

	/**
	 * Replaces the list; a null list leaves only the new-backup row.
	 */
	public void refresh(ArrayList<RecoveryInfo> datas) {
		this.datas = datas;
		notifyDataSetChanged();
	}

	/** 数据行数 */
	private int getDataCount() {
		return datas == null ? 0 : datas.size();
	}

	public int getid(int position) {
		// Valid only for data rows, because the new-backup row's position has no entry in datas.
		return datas.get(position).Id;
	}

	@Override
	public int getCount() {
		// 多出的一行用于新建备份
		return getDataCount() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < getDataCount() ? datas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with the Activity so the row's onClick="removeBackup" finds its method.
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_recovery, parent, false);
		}
		TextView label = (TextView) convertView.findViewById(R.id.recovery_label_tv);
		TextView time = (TextView) convertView.findViewById(R.id.recovery_time_tv);
		View delete = convertView.findViewById(R.id.recovery_delete_btn);
		// Both branches set every field they touch, because a recycled view may come from the
		// other kind of row. Example: three backups give four rows, and position 3 hides time and
		// delete, clears the tag and is marked "-2".
		if (position < getDataCount()) {
			RecoveryInfo info = datas.get(position);
			label.setText(info.Label);
			time.setText(info.Time);
			time.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
			delete.setContentDescription(String.valueOf(info.Id));
			convertView.setTag(R.id.tag_backup, info);
			convertView.setContentDescription(String.valueOf(info.Id));
		} else {
			label.setText(R.string.recovery_add_new);
			time.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			convertView.setTag(R.id.tag_backup, null);
			convertView.setContentDescription("-2");
		}
		return convertView;
	}
}
