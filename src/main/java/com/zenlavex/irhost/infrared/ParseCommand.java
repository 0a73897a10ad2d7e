package com.zenlavex.irhost.infrared;

import android.content.Context;

import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a downloaded IR code file: UTF-8 text, one code per line, "command TAB IR bytes as hex".
 */
public class ParseCommand {

	private static final String TAG = "ParseCommand";

	/**
	 * The codes of the device's file (InfraredHelper dir + device.getFilename()), each set up for
	 * the device; null if the file cannot be read.
	 */
	public static List<Infrared> parseInfraredsByFile(Context context, Device device) {
		String path = new InfraredHelper().getDir(context) + "/" + device.getFilename();
		// irIndex counts up from the millisecond clock without its first four digits, as in
		// RecoveryData.
		int irIndex = Integer.valueOf(String.valueOf(System.currentTimeMillis()).substring(4));
		List<Infrared> infrareds = new ArrayList<Infrared>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int tab = line.indexOf('\t');
				if (tab <= 0) {
					continue;
				}
				byte[] ir = StringUtil.hexStringToBytes(line.substring(tab + 1).trim());
				Infrared infrared = new Infrared();
				infrared.setCommand(line.substring(0, tab));
				infrared.setIr(ir);
				infrared.setLength(ir == null ? 0 : ir.length);
				infrared.setUid(device.getUid());
				infrared.setDeviceIndex(device.getDeviceIndex());
				infrared.setRfid(device.getRfid());
				infrared.setIrIndex(irIndex++);
				infrareds.add(infrared);
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "parseInfraredsByFile()-" + path + ":" + e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return infrareds;
	}
}
