/*
 * Reads and writes the device table through DBHelper, mapping each row to a Device with getDevice.
 * Every method holds synchronized("lock"). Java interns string literals, so this monitor is the
 * same object in every DAO shown here, and their database calls run one at a time. Reads return an
 * empty list or null on failure, and updates return 0 or 1; exceptions are only printed.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备表(device)数据操作
 */
public class DeviceDao {

	private DBHelper helper;

	public DeviceDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Inserts the devices in one transaction, without checking for existing rows (backup import).
	 */
	public void insDevices(List<Device> devices) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				db.beginTransaction();
				for (Device device : devices) {
					ContentValues cv = new ContentValues();
					// Columns are named one by one, and getDevice reads the same names back, so a
					// new column has to be added in both places.
					cv.put("deviceIndex", device.getDeviceIndex());
					cv.put("deviceName", device.getName());
					cv.put("deviceType", device.getDeviceType());
					cv.put("RFKey", device.getRfKey());
					cv.put("value", device.getValue());
					cv.put("uid", device.getUid());
					cv.put("rfid", device.getRfid());
					cv.put("model", device.getModel());
					cv.put("standardIRFlag", device.getStandardIRFlag());
					cv.put("filename", device.getFilename());
					cv.put("iconType", device.geticonType());
					// insert returns -1 rather than throwing when a row is rejected, so such a row
					// is skipped and the rest of the batch still commits.
					db.insert("device", null, cv);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
		}
	}

	/**
	 * Every device, in insertion order; an empty list when there is none or the query fails.
	 */
	public List<Device> queryAllDevices() {
		synchronized ("lock") {
			List<Device> devices = new ArrayList<Device>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				cursor = db.rawQuery("select * from device", null);
				// An exception part-way through is only printed, so the list may hold the rows
				// read before it.
				while (cursor.moveToNext()) {
					devices.add(getDevice(cursor));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return devices;
		}
	}

	/** Same as queryAllDevices (backup export). */
	public List<Device> queryDevices() {
		return queryAllDevices();
	}

	/**
	 * The first device with this deviceIndex, or null.
	 */
	public Device queryDeviceByDeviceIndex(int deviceIndex) {
		synchronized ("lock") {
			Device device = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				// The lookup ignores uid, so when gateways reuse a deviceIndex the result is
				// whichever matching row SQLite yields first.
				cursor = db.rawQuery("select * from device where deviceIndex = ?",
						new String[] { String.valueOf(deviceIndex) });
				if (cursor.moveToFirst()) {
					device = getDevice(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return device;
		}
	}

	/**
	 * Sets value (socket on/off) of every device of the uid. Returns 0 on success, 1 on failure.
	 */
	public int updDeviceStatus(String uid, int status) {
		synchronized ("lock") {
			int result = 1;
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// COLLATE NOCASE matches the uid regardless of letter case, so "ABC" and "abc"
				// update the same rows. execSQL reports no row count, so 0 is returned even when
				// no row matched.
				db.execSQL("update device set value = ? where uid = ? COLLATE NOCASE",
						new Object[] { status, uid });
				result = 0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
			return result;
		}
	}

	/**
	 * Reads by column name, which works because each caller selects every column with select *.
	 */
	private Device getDevice(Cursor cursor) {
		Device device = new Device();
		device.setDeviceIndex(cursor.getInt(cursor.getColumnIndex("deviceIndex")));
		device.setName(cursor.getString(cursor.getColumnIndex("deviceName")));
		device.setDeviceType(cursor.getInt(cursor.getColumnIndex("deviceType")));
		device.setRfKey(cursor.getInt(cursor.getColumnIndex("RFKey")));
		device.setValue(cursor.getInt(cursor.getColumnIndex("value")));
		device.setUid(cursor.getString(cursor.getColumnIndex("uid")));
		device.setRfid(cursor.getInt(cursor.getColumnIndex("rfid")));
		device.setModel(cursor.getString(cursor.getColumnIndex("model")));
		device.setStandardIRFlag(cursor.getInt(cursor.getColumnIndex("standardIRFlag")));
		device.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
		device.seticonType(cursor.getInt(cursor.getColumnIndex("iconType")));
		return device;
	}

	/** Marks a device as using a cloud code set stored under filename. */
	public int updStandardIR(String uid, int deviceIndex, int standardIRFlag, String filename) {
		synchronized ("lock") {
			int result = 1;
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// Unlike queryDeviceByDeviceIndex, this filters on both uid and deviceIndex, so
				// only one gateway's device changes. It returns 0 or 1 in the same way as
				// updDeviceStatus.
				db.execSQL("update device set standardIRFlag = ?, filename = ? where uid = ? COLLATE NOCASE and deviceIndex = ?",
						new Object[] { standardIRFlag, filename, uid, deviceIndex });
				result = 0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
			return result;
		}
	}
}
