/*
 * Stores timers in the timing table, one row per timingNo of a uid, holding the schedule fields, a
 * task type and the IR or command data to send. Writes build their values with getValues and reads
 * map rows in query, so both use the same twenty columns. queryTimingNum counts a uid's rows and
 * delTiming removes one. Every method holds the "lock" monitor that the other DAOs here also use.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 定时表(timing)数据操作
 */
public class TimingDao {

	private DBHelper helper;

	public TimingDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Inserts the timings in one transaction, without checking for existing rows (backup import).
	 */
	public void insTimings(List<Timing> timings) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				db.beginTransaction();
				for (Timing timing : timings) {
					db.insert("timing", null, getValues(timing));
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
	 * Stores one timing. Returns 0 on success, 1 on failure.
	 */
	public int insTiming(Timing timing) {
		synchronized ("lock") {
			int result = 1;
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// insert returns -1 instead of throwing when a row is rejected, for example by a
				// constraint, so this check is what makes the method return 1 in that case.
				if (db.insert("timing", null, getValues(timing)) != -1) {
					result = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
			return result;
		}
	}

	/**
	 * Deletes the timing timingNo of the uid. Returns 0 on success, 1 on failure.
	 */
	public int delTiming(String uid, int timingNo) {
		synchronized ("lock") {
			int result = 1;
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// execSQL gives no row count, so 0 is returned even when no timing had that
				// number.
				db.execSQL("delete from timing where uid = ? COLLATE NOCASE and timingNo = ?",
						new Object[] { uid, timingNo });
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
	 * Every timing; an empty list when there is none or the query fails.
	 */
	public List<Timing> queryAllTiming() {
		return query("select * from timing", null);
	}

	/**
	 * The timings of one device, by timingNo; an empty list when there is none.
	 */
	public List<Timing> queryAllTimings(String uid, int deviceIndex) {
		// Narrower than queryTimingNum, which counts across all devices of the uid. order by
		// timingNo returns the timers in number order.
		return query("select * from timing where uid = ? COLLATE NOCASE and deviceIndex = ?"
				+ " order by timingNo", new String[] { uid, String.valueOf(deviceIndex) });
	}

	/**
	 * Number of timings stored for the uid (a device holds at most 10).
	 */
	public int queryTimingNum(String uid) {
		synchronized ("lock") {
			int num = 0;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				// count(*) always yields one row, so num stays 0 only when the uid has no timings
				// or the query fails.
				cursor = db.rawQuery("select count(*) from timing where uid = ? COLLATE NOCASE",
						new String[] { uid });
				if (cursor.moveToFirst()) {
					num = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return num;
		}
	}

	/**
	 * Shared row mapper for both list queries. Both use select *, so every column read by name
	 * exists, and a failure mid-read returns the rows already added.
	 */
	private List<Timing> query(String sql, String[] args) {
		synchronized ("lock") {
			List<Timing> timings = new ArrayList<Timing>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				cursor = db.rawQuery(sql, args);
				while (cursor.moveToNext()) {
					Timing timing = new Timing();
					timing.setTimingNo(cursor.getInt(cursor.getColumnIndex("timingNo")));
					timing.setName(cursor.getString(cursor.getColumnIndex("name")));
					timing.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					timing.setCommand(cursor.getString(cursor.getColumnIndex("command")));
					timing.setYear(cursor.getInt(cursor.getColumnIndex("year")));
					timing.setMonth(cursor.getInt(cursor.getColumnIndex("month")));
					timing.setDay(cursor.getInt(cursor.getColumnIndex("day")));
					timing.setHour(cursor.getInt(cursor.getColumnIndex("hour")));
					timing.setMinute(cursor.getInt(cursor.getColumnIndex("minute")));
					timing.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
					timing.setWeek(cursor.getInt(cursor.getColumnIndex("week")));
					timing.setDeviceIndex(cursor.getInt(cursor.getColumnIndex("deviceIndex")));
					timing.setActiveFlag(cursor.getInt(cursor.getColumnIndex("activeFlag")));
					timing.setTaskType(cursor.getInt(cursor.getColumnIndex("taskType")));
					// ir is read as a blob and irLen from its own column, as getValues stored
					// them.
					timing.setIr(cursor.getBlob(cursor.getColumnIndex("ir")));
					timing.setIrLen(cursor.getInt(cursor.getColumnIndex("irLen")));
					timing.setCmd(cursor.getInt(cursor.getColumnIndex("cmd")));
					timing.setData(cursor.getInt(cursor.getColumnIndex("data")));
					timing.setRfid(cursor.getInt(cursor.getColumnIndex("rfid")));
					timing.setValue(cursor.getInt(cursor.getColumnIndex("value")));
					timings.add(timing);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return timings;
		}
	}

	/**
	 * Writes every column, timingNo included, so the caller chooses the number; the same values
	 * serve both insTiming and insTimings.
	 */
	private ContentValues getValues(Timing timing) {
		ContentValues cv = new ContentValues();
		cv.put("timingNo", timing.getTimingNo());
		cv.put("name", timing.getName());
		cv.put("uid", timing.getUid());
		cv.put("command", timing.getCommand());
		cv.put("year", timing.getYear());
		cv.put("month", timing.getMonth());
		cv.put("day", timing.getDay());
		cv.put("hour", timing.getHour());
		cv.put("minute", timing.getMinute());
		cv.put("second", timing.getSecond());
		cv.put("week", timing.getWeek());
		cv.put("deviceIndex", timing.getDeviceIndex());
		cv.put("activeFlag", timing.getActiveFlag());
		cv.put("taskType", timing.getTaskType());
		cv.put("ir", timing.getIr());
		cv.put("irLen", timing.getIrLen());
		cv.put("cmd", timing.getCmd());
		cv.put("data", timing.getData());
		cv.put("rfid", timing.getRfid());
		cv.put("value", timing.getValue());
		return cv;
	}
}
