/*
 * Lets the user pick the weekdays a timing repeats on. The map holds key 0 as an enabled flag (1
 * or 0) and keys 1 to 7 for chosen days, each mapped to 8 minus the key. Each tap toggles a day,
 * refreshes the list and broadcasts the new value as an int under the "TimingActivity" action.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.adapter.WeekAdapter;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.WeekUtil;

import java.util.Map;

public class WeekActivity extends Activity {

	private Map<Integer, Integer> weekMap;
	private WeekAdapter weekAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timing_week);
		// With no "week" extra, 0xFF is used as the starting value.
		int weekInt = getIntent().getIntExtra("week", 0xFF);
		weekMap = WeekUtil.weekIntToMap(weekInt);
		choiceWeek();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppTool.reStartApp(this);
	}

	/**
	 * 点击回退销毁当前对象，返回上一级
	 * 
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	private void choiceWeek() {
		if (weekAdapter == null) {
			weekAdapter = new WeekAdapter(this, weekMap);
			ListView listView = (ListView) findViewById(R.id.listview);
			listView.setAdapter(weekAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// The map is changed first so the adapter refresh and the broadcast both see
					// the new selection.
					obtainWeekByPostion(arg2);
					choiceWeek();
					Intent intent = new Intent("TimingActivity");
					intent.putExtra("event", 0);
					intent.putExtra("week",getWeekInt(weekMap));
					BroadcastUtil.sendBroadcast(WeekActivity.this, intent);
				}
			});
		} else
			weekAdapter.choiceWeek(weekMap);
	}

	/**
	 * 返回重复周数信息
	 * 
	 * @param id
	 */
	private void obtainWeekByPostion(int id) {
		// List position 0 stands for key 7, and the other positions match their keys.
		if (id == 0)
			id = 7;
		// The flag is set to 1 before toggling. If no days are left, only key 0 remains (size 1)
		// and the flag drops back to 0. Example: tapping position 0 twice adds key 7 and then
		// removes it, leaving {0:0}.
		weekMap.put(0, 1);
		if (weekMap.containsKey(id)) {
			weekMap.remove(id);
		} else {
			if (id > 0)
				weekMap.put(id, 8 - id);
		}
		if (weekMap.size() == 1)
			weekMap.put(0, 0);
	}

	/**
	 * 将周数int数据转为map
	 * 
	 * @param weekMap
	 * @param weekInt
	 */
	public static void weekIntToMap(Map<Integer, Integer> weekMap, int weekInt) {
		// A positive value becomes a byte, then a binary string from StringUtil. For each index
		// from 1 up, a '1' at index i adds day i. Zero gives only {0:0}, and a negative value
		// leaves the map empty.
		if (weekInt > 0) {
			weekMap.clear();
			weekMap.put(0, 1);
			String binaryTemp = StringUtil.byte2BinaryString((byte) weekInt);
			byte[] wBytes = binaryTemp.getBytes();
			for (int i = 1; i < binaryTemp.length(); i++) {
				char ch = (char) wBytes[i];
				if (ch == '1') {
					weekMap.put(i, 8 - i);
				}
			}
		} else {
			if (weekInt == 0) {
				weekMap.clear();
				weekMap.put(0, 0);
			} else
				weekMap.clear();
		}
	}

	/**
	 * 将周数map转换为int
	 * 
	 * @param weekMap
	 * @return
	 */
	public static int getWeekInt(Map<Integer, Integer> weekMap) {
		// Returns -1 when key 0 is missing and 0 when the flag is 0. Otherwise the first bit is
		// always 1, day 7 sets bits[1], and day i from 1 to 6 sets bits[8 - i]; for example {0:1,
		// 1:7} builds "10000001" before StringUtil converts it.
		int weekInt = -1;
		int index = 0;
		if (weekMap.containsKey(index)) {
			if (weekMap.get(index) != 0) {
				String[] bits = { "1", "0", "0", "0", "0", "0", "0", "0" };
				for (int i = 1; i < 8; i++) {
					if (weekMap.containsKey(i)) {
						if (i == 7)
							bits[1] = "1";
						else
							bits[8 - i] = "1";
					}
				}
				StringBuffer weekStr = new StringBuffer();
				for (int i = 0; i < bits.length; i++) {
					weekStr.append(bits[i]);
				}
				weekInt = StringUtil
						.binaryToDecimal(weekStr.toString());
			} else {
				weekInt = 0;
			}
		}

		return weekInt;
	}
}
