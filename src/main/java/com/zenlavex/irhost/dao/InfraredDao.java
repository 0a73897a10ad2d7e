/*
 * Stores learned IR codes in irLearn, keyed by uid, deviceIndex and command. Inserts go in as one
 * batch, delInfrareds clears one device's codes before a new set is saved, and queryInfrared looks
 * up one code. All of them hold the "lock" monitor that the other DAOs here also use.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 红外码表(irLearn)数据操作
 */
public class InfraredDao {

	private DBHelper helper;

	public InfraredDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Inserts the codes in one transaction, without checking for existing rows.
	 */
	public void insInfrareds(List<Infrared> infrareds) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				db.beginTransaction();
				for (Infrared infrared : infrareds) {
					ContentValues cv = new ContentValues();
					cv.put("irIndex", infrared.getIrIndex());
					cv.put("uid", infrared.getUid());
					cv.put("deviceIndex", infrared.getDeviceIndex());
					cv.put("command", infrared.getCommand());
					// ir holds the raw code bytes as a blob, read back with getBlob, and its
					// length is stored in a separate column.
					cv.put("ir", infrared.getIr());
					cv.put("length", infrared.getLength());
					cv.put("turn", infrared.getTurn());
					cv.put("turnStatus", infrared.getTurnStatus());
					cv.put("previousStatus", infrared.getPreviousStatus());
					cv.put("rfid", infrared.getRfid());
					// A rejected row makes insert return -1 without throwing, so the other codes
					// still commit.
					db.insert("irLearn", null, cv);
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
	 * Deletes every code of one device (before a new code set is saved for it). Returns 0 on
	 * success, 1 on failure.
	 */
	public int delInfrareds(String uid, int deviceIndex) {
		synchronized ("lock") {
			int result = 1;
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// execSQL gives no row count, so 0 is also returned when the device had no codes.
				db.execSQL("delete from irLearn where uid = ? COLLATE NOCASE and deviceIndex = ?",
						new Object[] { uid, deviceIndex });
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
	 * The code stored for (uid, deviceIndex, command), or null when there is none.
	 */
	public Infrared queryInfrared(String uid, int deviceIndex, String command) {
		synchronized ("lock") {
			Infrared infrared = null;
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				// uid matches case-insensitively, but command uses the default collation, so
				// "Power" and "power" are different commands. When several rows match, moveToFirst
				// takes the first one returned.
				cursor = db.rawQuery("select * from irLearn where uid = ? COLLATE NOCASE"
						+ " and deviceIndex = ? and command = ?",
						new String[] { uid, String.valueOf(deviceIndex), command });
				if (cursor.moveToFirst()) {
					infrared = getInfrared(cursor);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return infrared;
		}
	}

	/**
	 * Every stored code; an empty list when there is none or the query fails.
	 */
	public List<Infrared> queryAllInfrared() {
		synchronized ("lock") {
			List<Infrared> infrareds = new ArrayList<Infrared>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				// No uid filter is applied, so the codes of every gateway come back in one list,
				// blobs included.
				cursor = db.rawQuery("select * from irLearn", null);
				while (cursor.moveToNext()) {
					infrareds.add(getInfrared(cursor));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return infrareds;
		}
	}

	/**
	 * Maps one irLearn row by column name; both callers select *, so every column read here is
	 * present.
	 */
	private Infrared getInfrared(Cursor cursor) {
		Infrared infrared = new Infrared();
		infrared.setIrIndex(cursor.getInt(cursor.getColumnIndex("irIndex")));
		infrared.setUid(cursor.getString(cursor.getColumnIndex("uid")));
		infrared.setDeviceIndex(cursor.getInt(cursor.getColumnIndex("deviceIndex")));
		infrared.setCommand(cursor.getString(cursor.getColumnIndex("command")));
		infrared.setIr(cursor.getBlob(cursor.getColumnIndex("ir")));
		infrared.setLength(cursor.getInt(cursor.getColumnIndex("length")));
		infrared.setTurn(cursor.getInt(cursor.getColumnIndex("turn")));
		infrared.setTurnStatus(cursor.getInt(cursor.getColumnIndex("turnStatus")));
		infrared.setPreviousStatus(cursor.getInt(cursor.getColumnIndex("previousStatus")));
		infrared.setRfid(cursor.getInt(cursor.getColumnIndex("rfid")));
		return infrared;
	}
}
