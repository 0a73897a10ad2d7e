/*
 * Keeps version rows in the SQLite table version, one per uid and tableNo, each with a
 * tableVersion counter and, when seeded that way, an rfid. Every method holds the same lock, opens
 * a database from the shared DBHelper, runs one statement or transaction and closes the database
 * before returning. Errors are caught and printed: writers return 1 or nothing, and readers return
 * null or an empty list.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Version;
import com.zenlavex.irhost.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 *        version管理
 */
public class VersionDao {
	
	private final String TAG = VersionDao.class.getSimpleName();

	private DBHelper helper;

	public VersionDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}


	public void insVersions(String uid) {
		// A string literal is interned, so every method here, and any other code locking on
		// "lock", shares this one monitor.
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getReadDb();
				db.beginTransaction();
				ContentValues values = new ContentValues();
				// The reused ContentValues has the same keys overwritten on each pass, which gives
				// four rows with tableNo 1 to 4 and tableVersion 0.
				for (int i = 0; i < 4; i++) {
					values.put("tableNo", i + 1);
					values.put("tableVersion", 0);
					values.put("uid", uid);
					db.insert("version", null, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(db!=null){
					// Marking success in finally commits the rows inserted before any exception.
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	public void insVersions(List<Version> listVersions) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWritableDatabase();
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for(Version  version:listVersions){
					values.put("tableNo",version.getTableNo());
					values.put("tableVersion", version.getTableVersion());
					values.put("uid", version.getUid());
					db.insert("version", null, values);
				}
				// Reached only when every insert ran, so an exception rolls back the whole list.
				// This overload never writes rfid.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(db!=null){
					db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	public void insVersions(String uid,int rfid) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getReadDb();
				db.beginTransaction();
				ContentValues values = new ContentValues();
				for (int i = 0; i < 4; i++) {
					values.put("tableNo", i + 1);
					values.put("tableVersion", 0);
					values.put("uid", uid);
					// The only difference from insVersions(String) is that each of the four rows
					// also gets rfid.
					values.put("rfid", rfid);
					db.insert("version", null, values);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(db!=null){
					db.setTransactionSuccessful();
					db.endTransaction();
					db.close();
				}
			}
		}
	}
	
	
	public int delVerionByUid(String uid) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			// Starts at 1 so that an exception before the assignment below reports failure, while
			// 0 means the statement ran. Only SQLException is caught, so other exceptions
			// propagate after the database is closed.
			int num = 1;
			try {
				db = helper.getWriteDb();
				db.execSQL("delete from version where uid = ? COLLATE NOCASE",
						new Object[] { uid });
				num = 0;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
			return num;
		}
	}
	
	public int updVersion(String uid, int tableno,int tableVersion) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			int num = 1;
			String sql = null;
			try {
				db = helper.getWriteDb();
				// tableVersion is an int, so concatenating it adds only digits and a sign, while
				// uid and tableno are bound. A run that matches no row still returns 0.
				sql = "update version set tableVersion = " + tableVersion
						+ " where uid = ? COLLATE NOCASE and tableNo = ?";
				db.execSQL(sql, new Object[] { uid, tableno });
				num = 0;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}

			return num;
		}
	}
	
	public Version queryVersion(String uid, int tableno) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			Version version = null;
			Cursor cursor = null;
			try {
				db = helper.getReadableDatabase();
				// COLLATE NOCASE matches uid case-insensitively. Only the first matching row is
				// used, and null is returned when none matches.
				cursor = db.rawQuery("select * from version where uid = ? COLLATE NOCASE and tableNo = " + tableno,
						new String[] { uid });
				if (cursor.moveToFirst()) {
					version = new Version();
					// tableNo and uid are taken from the arguments, not the row, so the uid keeps
					// the caller's letter case.
					version.setTableNo(tableno);
					version.setTableVersion(cursor.getInt(cursor
							.getColumnIndex("tableVersion")));
					version.setRfid(cursor.getInt(cursor
							.getColumnIndex("rfid")));
					version.setUid(uid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			return version;
		}
	}
	
	// 查询的调用必须加同步
	public List<Version> queryVerionByUid(String uid) {
		synchronized ("lock") {
			// Never null: the list is empty when uid has no rows or the query throws.
			List<Version> list = new ArrayList<Version>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				cursor = db.rawQuery("select * from version where uid = ? COLLATE NOCASE", new String[] { uid });
				while (cursor.moveToNext()) {
					Version version = new Version();
					version.setTableNo(cursor.getInt(cursor
							.getColumnIndex("tableNo")));
					version.setTableVersion(cursor.getInt(cursor
							.getColumnIndex("tableVersion")));
					version.setRfid(cursor.getInt(cursor
							.getColumnIndex("rfid")));
					version.setUid(uid);
					list.add(version);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
			return list;
		}
	}

	
	public List<Version> queryAllVerion(){
		synchronized ("lock") {
			List<Version> list = new ArrayList<Version>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				cursor = db.rawQuery("select * from version ", null);
				while (cursor.moveToNext()) {
					Version version = new Version();
					version.setTableNo(cursor.getInt(cursor
							.getColumnIndex("tableNo")));
					version.setTableVersion(cursor.getInt(cursor
							.getColumnIndex("tableVersion")));
					version.setRfid(cursor.getInt(cursor
							.getColumnIndex("rfid")));
					// Unlike queryVerionByUid, uid is read from each row, since rows of every uid
					// are returned.
					version.setUid(cursor.getString(cursor
							.getColumnIndex("uid")));
					list.add(version);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return list;
		}
	}
	
}
