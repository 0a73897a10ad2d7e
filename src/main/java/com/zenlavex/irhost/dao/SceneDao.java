/*
 * Keeps the scene table (index, name and picture id) for backup import and listing. insScenes
 * writes a batch in one transaction and selAllScene reads every row; both hold the "lock" monitor
 * shared with the other DAOs.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.Scene;
import com.zenlavex.irhost.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 情景表(scene)数据操作
 */
public class SceneDao {

	private DBHelper helper;

	public SceneDao(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Inserts the scenes in one transaction, without checking for existing rows (backup import).
	 */
	public void insScenes(List<Scene> scenes) {
		synchronized ("lock") {
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				db.beginTransaction();
				for (Scene scene : scenes) {
					ContentValues cv = new ContentValues();
					// sceneIndex is copied rather than generated, so imported scenes keep their
					// numbers.
					cv.put("sceneIndex", scene.getSceneIndex());
					cv.put("sceneName", scene.getSceneName());
					cv.put("picId", scene.getPicId());
					db.insert("scene", null, cv);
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
	 * Every scene; an empty list when there is none or the query fails.
	 */
	public List<Scene> selAllScene() {
		synchronized ("lock") {
			List<Scene> scenes = new ArrayList<Scene>();
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = helper.getReadDb();
				cursor = db.rawQuery("select * from scene", null);
				// An exception during the read is only printed, so the returned list may hold just
				// the scenes read before it.
				while (cursor.moveToNext()) {
					Scene scene = new Scene();
					scene.setSceneIndex(cursor.getInt(cursor.getColumnIndex("sceneIndex")));
					scene.setSceneName(cursor.getString(cursor.getColumnIndex("sceneName")));
					scene.setPicId(cursor.getInt(cursor.getColumnIndex("picId")));
					scenes.add(scene);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DBHelper.close(db, cursor);
			}
			return scenes;
		}
	}
}
