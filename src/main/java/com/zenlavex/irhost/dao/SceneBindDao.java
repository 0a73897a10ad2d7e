/*
 * Stores scene bindings in scenebind: each row links a sceneIndex to a device's deviceIndex, uid
 * and rfid, with the command to send, a delay and a copy of the deviceName. insSceneBinds writes a
 * batch in one transaction and selAllSceneBinds reads every row back; both hold the "lock" monitor
 * shared by these DAOs.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.SceneBind;
import com.zenlavex.irhost.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景绑定表(scenebind)数据操作
 */
public class SceneBindDao {

	private DBHelper helper;

	public SceneBindDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Inserts the bindings in one transaction, without checking for existing rows (backup import).
	 */
	public void insSceneBinds(List<SceneBind> sceneBinds) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				db.beginTransaction();
				for (SceneBind sceneBind : sceneBinds) {
					ContentValues cv = new ContentValues();
					// Every index, scenebindIndex included, is copied from the object rather than
					// generated, so imported bindings keep the numbers they had.
					cv.put("scenebindIndex", sceneBind.getScenebindIndex());
					cv.put("sceneIndex", sceneBind.getSceneIndex());
					cv.put("deviceIndex", sceneBind.getDeviceIndex());
					cv.put("command", sceneBind.getCommand());
					cv.put("delay", sceneBind.getDelay());
					cv.put("rfid", sceneBind.getRfid());
					cv.put("uid", sceneBind.getUid());
					// deviceName is stored with the binding, so reading a binding does not need
					// the device table.
					cv.put("deviceName", sceneBind.getDeviceName());
					db.insert("scenebind", null, cv);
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
	 * Every binding; an empty list when there is none or the query fails.
	 */
	public List<SceneBind> selAllSceneBinds() {
		synchronized ("lock") {
			List<SceneBind> sceneBinds = new ArrayList<SceneBind>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				cursor = db.rawQuery("select * from scenebind", null);
				// Rows are built inline, by column name from select *. With no order by, callers
				// get whatever order SQLite returns, and an exception mid-read leaves the rows
				// already added.
				while (cursor.moveToNext()) {
					SceneBind sceneBind = new SceneBind();
					sceneBind.setScenebindIndex(cursor.getInt(cursor.getColumnIndex("scenebindIndex")));
					sceneBind.setSceneIndex(cursor.getInt(cursor.getColumnIndex("sceneIndex")));
					sceneBind.setDeviceIndex(cursor.getInt(cursor.getColumnIndex("deviceIndex")));
					sceneBind.setCommand(cursor.getString(cursor.getColumnIndex("command")));
					sceneBind.setDelay(cursor.getInt(cursor.getColumnIndex("delay")));
					sceneBind.setRfid(cursor.getInt(cursor.getColumnIndex("rfid")));
					sceneBind.setUid(cursor.getString(cursor.getColumnIndex("uid")));
					sceneBind.setDeviceName(cursor.getString(cursor.getColumnIndex("deviceName")));
					sceneBinds.add(sceneBind);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return sceneBinds;
		}
	}
}
