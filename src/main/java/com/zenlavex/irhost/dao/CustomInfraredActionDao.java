/*
 * Reads and writes rows of the customInfraredAction SQLite table through the shared DBHelper.
 * Every public method takes a database from the helper, works inside synchronized on the literal
 * "lock", which Java interns, so these calls are serialized with any other code locking on the
 * same literal, and hands the database to DBHelper.close in a finally block. Failures are printed
 * and swallowed, so callers learn of them only through a return code where one exists. Two private
 * helpers, insert and selCustomInfraredAction, map between rows and CustomInfraredAction objects,
 * and both restore overloads replace a set of rows by deleting and reinserting inside one
 * transaction.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.CustomInfraredAction;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomInfraredActionDao {
	private final String TAG = "CustomInfraredActionDao";
	/**
	 * Taken from DBHelper.GetInstance in the constructor; each method asks it for a read or write
	 * database and passes that to DBHelper.close when done.
	 */
	private DBHelper helper;

	public CustomInfraredActionDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * 修改继电器
	 * 
	 * @param customInfraredIndex
	 *            自定义红外编号
	 * @param customInfraredActionIndex
	 *            自定义红外动作编号
	 * @param relay
	 *            继电器
	 * @return 0更新继电器成功 1表示没有更新
	 */
	public int updRelay(int customInfraredIndex, int customInfraredActionIndex, int relay) {
		// Starts at 1 and becomes 0 once execSQL returns; execSQL reports no row count, so 0 also
		// results when no row matches both indexes.
		int result = 1;
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// The three integers are concatenated into the SQL text rather than bound, and
				// only an SQLException is caught here.
				String sql = "update customInfraredAction set relay = " + relay + " where customInfraredIndex = "
						+ customInfraredIndex + " and customInfraredActionIndex = " + customInfraredActionIndex;
				db.execSQL(sql);
				result = 0;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
		}
		return result;
	}

	/**
	 * 修改自定义红外，
	 * 
	 * @param customInfraredAction
	 */
	public void updCustominfraredAction(CustomInfraredAction customInfraredAction) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				if (db == null || !db.isOpen()) {
					return;
				}
				ContentValues cv = new ContentValues();
				cv.put("deviceIndex", customInfraredAction.getDeviceIndex());
				cv.put("customInfraredIndex", customInfraredAction.getCustomInfraedIndex());
				cv.put("customInfraredActionIndex", customInfraredAction.getCustomInfraredActionIndex());
				cv.put("uid", customInfraredAction.getUid());
				cv.put("command", customInfraredAction.getCommand());
				cv.put("cmd", customInfraredAction.getCmd());
				cv.put("relay", customInfraredAction.getRelay());
				cv.put("button", customInfraredAction.getButton());
				// Rows are matched by customInfraredActionIndex alone, so every row with that
				// index, whatever its uid or device, receives all eight values, key columns
				// included.
				String whereClause = "customInfraredActionIndex =?";
				String[] whereArgs = { customInfraredAction.getCustomInfraredActionIndex() + "" };
				db.update("customInfraredAction", cv, whereClause, whereArgs);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
		}
	}

	/**
	 * 删除自定义红外动作
	 * 
	 * @param uid
	 *            uid
	 * @param deviceIndex
	 *            短id
	 * @param customInfraredActionIndex
	 *            自定义红外Index
	 */
	public void delCustomInfraredAction(String uid, int deviceIndex, int customInfraredActionIndex) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// COLLATE NOCASE applies to the uid comparison, so uids that differ only in letter
				// case match, while the device and action indexes must match exactly.
				String sql = "delete from customInfraredAction where uid = ?  COLLATE NOCASE"
						+ " and deviceIndex = ? and customInfraredActionIndex = ?";
				db.execSQL(sql, new Object[] { uid, deviceIndex, customInfraredActionIndex });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
		}
	}

	/**
	 * 删除匹配的数据
	 * 
	 * @param uid
	 * @param deviceIndex
	 * @param cmd
	 */
	public void delCustomInfraredActions(String uid, int deviceIndex, String cmd) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				String sql = "delete from customInfraredAction where uid = ? COLLATE NOCASE"
						+ " and deviceIndex = ? and cmd = ?";
				// Removes every action of one device whose cmd equals the given value, the same
				// key that the String restore overload replaces.
				db.execSQL(sql, new Object[] { uid, deviceIndex, cmd });
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
		}
	}

	/**
	 * 还原数据
	 * 
	 * @param uid
	 * @param deviceIndex
	 * @param customInfraredIndex
	 * @param customInfraredActions
	 */
	public void restore(String uid, int deviceIndex, int customInfraredIndex,
			List<CustomInfraredAction> customInfraredActions) {
		// A null uid or list, or a device or custom infrared index of zero or less, returns
		// without touching the database.
		if (uid == null || deviceIndex <= 0 || customInfraredIndex <= 0 || customInfraredIndex <= 0
				|| customInfraredActions == null) {
			return;
		}
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				// The delete and the inserts share one transaction, committed by
				// setTransactionSuccessful before endTransaction, so old rows are replaced
				// together with the new ones. A row that db.insert rejects makes insert return -1
				// without throwing, and that result is not checked, so the rest still commits.
				db.beginTransaction();
				String sql = "delete from customInfraredAction where uid = ? COLLATE NOCASE"
						+ " and deviceIndex = ? and customInfraredIndex = ?";
				db.execSQL(sql, new Object[] { uid, deviceIndex, customInfraredIndex });

				// One ContentValues is reused for every row; insert sets all eight columns each
				// time, so no value carries over from the previous action.
				ContentValues cv = new ContentValues();
				// Each action is inserted with its own uid, device and index values, which are not
				// checked against the key used for the delete.
				for (CustomInfraredAction action : customInfraredActions) {
					insert(db, cv, action);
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
	 * 还原数据
	 * 
	 * @param uid
	 * @param deviceIndex
	 * @param cmd
	 * @param customInfraredActions
	 */
	public void restore(String uid, int deviceIndex, String cmd, List<CustomInfraredAction> customInfraredActions) {
		// Works like the index overload but keyed on cmd; a cmd that StringUtil.isEmpty reports as
		// empty also returns early.
		if (uid == null || deviceIndex <= 0 || StringUtil.isEmpty(cmd) || customInfraredActions == null) {
			return;
		}
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				db.beginTransaction();
				String sql = "delete from customInfraredAction where uid = ? COLLATE NOCASE"
						+ " and deviceIndex = ? and cmd = ?";
				db.execSQL(sql, new Object[] { uid, deviceIndex, cmd });

				ContentValues cv = new ContentValues();
				for (CustomInfraredAction action : customInfraredActions) {
					insert(db, cv, action);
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
	 * 批量添加自定义红外动作
	 * 
	 * @param customInfraredActions
	 * @return -1 插入失败 1插入成功
	 */
	public int insCustominfraredActions(List<CustomInfraredAction> customInfraredActions) {
		// A closed or null database and any exception, including a null list, yield -1.
		int result = 1;
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				if (db == null || !db.isOpen()) {
					return -1;
				}
				db.beginTransaction();
				ContentValues cv = new ContentValues();
				// The result stays 1 even when single rows fail inside insert, since its -1
				// results are ignored; only a thrown exception turns it into -1.
				for (CustomInfraredAction customInfraredAction : customInfraredActions) {
					insert(db, cv, customInfraredAction);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				cv.clear();
			} catch (Exception e) {
				e.printStackTrace();
				result = -1;
			} finally {
				DBHelper.close(db, null);
			}
		}
		return result;
	}

	/**
	 * 添加一条数据
	 * 
	 * @param customInfraredAction
	 */
	public int insCustominfraredAction(CustomInfraredAction customInfraredAction) {
		// Ends as the new row id narrowed to int, or -1 when the database is unavailable, the
		// action is null, SQLite rejects the row or an exception is thrown.
		int result = -1;
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				if (db == null || !db.isOpen()) {
					return -1;
				}
				ContentValues cv = new ContentValues();
				result = insert(db, cv, customInfraredAction);
				cv.clear();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, null);
			}
		}
		return result;
	}

	/**
	 * 查询自定义红外动作
	 * 
	 * @param uid
	 * @param deviceIndex
	 * @param cmd
	 * @return
	 */
	public List<CustomInfraredAction> selCustomInfrareds(String uid, int deviceIndex, String cmd) {
		List<CustomInfraredAction> list = new ArrayList<CustomInfraredAction>();
		synchronized ("lock") {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = helper.getReadDb();
				// Only a null database is checked here; an empty list is returned both for it and
				// for a query with no matches.
				if (db == null) {
					return list;
				}
				String sql = "select * from customInfraredAction where uid = ? COLLATE NOCASE"
						+ " and deviceIndex = " + deviceIndex + " and cmd = ?";
				c = db.rawQuery(sql, new String[] { uid, cmd });
				while (c.moveToNext()) {
					CustomInfraredAction customInfraredAction = selCustomInfraredAction(db, c);
					if (customInfraredAction != null) {
						list.add(customInfraredAction);
					}
				}
			} catch (Exception e) {
				// An exception during the scan is printed, and the rows already mapped are still
				// returned.
				e.printStackTrace();
			} finally {
				DBHelper.close(db, c);
			}
		}
		return list;
	}

	/**
	 * 插入
	 * 
	 * @param db
	 * @param cv
	 * @param customInfraredAction
	 * @return
	 */
	private int insert(SQLiteDatabase db, ContentValues cv, CustomInfraredAction customInfraredAction) {
		// Callers pass an open database and a ContentValues they may reuse; every column is
		// overwritten before the insert, so stale values never reach the row.
		int result = -1;
		if (db == null || cv == null || customInfraredAction == null) {
			return result;
		}
		cv.put("deviceIndex", customInfraredAction.getDeviceIndex());
		cv.put("customInfraredIndex", customInfraredAction.getCustomInfraedIndex());
		cv.put("customInfraredActionIndex", customInfraredAction.getCustomInfraredActionIndex());
		cv.put("uid", customInfraredAction.getUid());
		cv.put("cmd", customInfraredAction.getCmd());
		cv.put("command", customInfraredAction.getCommand());
		cv.put("relay", customInfraredAction.getRelay());
		cv.put("button", customInfraredAction.getButton());
		result = (int) db.insert("customInfraredAction", null, cv);
		return result;
	}

	/**
	 * 从游标读取一条自定义红外动作
	 * 
	 * @param db
	 * @param c
	 * @return
	 */
	private CustomInfraredAction selCustomInfraredAction(SQLiteDatabase db, Cursor c) {
		CustomInfraredAction customInfraredAction = null;
		// The database is checked only to refuse a closed connection; the cursor must already sit
		// on a row, which the callers' moveToNext loops ensure.
		if (db == null || !db.isOpen() || c == null) {
			return customInfraredAction;
		}
		// Columns are located by name through getColumnIndex, so the mapping does not depend on
		// the column order that select * returns.
		int customInfraredActionIndex = c.getInt(c.getColumnIndex("customInfraredActionIndex"));
		String uid = c.getString(c.getColumnIndex("uid"));
		int deviceIndex = c.getInt(c.getColumnIndex("deviceIndex"));
		int customInfraredIndex = c.getInt(c.getColumnIndex("customInfraredIndex"));
		int button = c.getInt(c.getColumnIndex("button"));
		String command = c.getString(c.getColumnIndex("command"));
		String cmd = c.getString(c.getColumnIndex("cmd"));
		int relay = c.getInt(c.getColumnIndex("relay"));
		customInfraredAction = new CustomInfraredAction();
		customInfraredAction.setCustomInfraredActionIndex(customInfraredActionIndex);
		customInfraredAction.setDeviceIndex(deviceIndex);
		customInfraredAction.setCustomInfraedIndex(customInfraredIndex);
		customInfraredAction.setCommand(command);
		customInfraredAction.setRelay(relay);
		customInfraredAction.setUid(uid);
		customInfraredAction.setCmd(cmd);
		customInfraredAction.setButton(button);
		return customInfraredAction;
	}

	/**
	 * 查询全部的信息，
	 * 
	 * @return
	 */
	public List<CustomInfraredAction> selAllCustomInfraredActions() {
		List<CustomInfraredAction> list = new ArrayList<CustomInfraredAction>();
		synchronized ("lock") {
			SQLiteDatabase db = null;
			Cursor c = null;
			try {
				db = helper.getReadDb();
				if (db == null) {
					return list;
				}
				// Reads every row regardless of uid or device; an empty table gives an empty list.
				c = db.rawQuery("select * from customInfraredAction ", null);
				while (c.moveToNext()) {
					CustomInfraredAction customInfraredAction = selCustomInfraredAction(db, c);
					if (customInfraredAction != null) {
						list.add(customInfraredAction);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, c);
			}
		}
		return list;
	}
}
