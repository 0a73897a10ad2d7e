package com.zenlavex.irhost.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Whole-database operations.
 */
public class DBTool {

	private static final String[] TABLES = { "gateway", "device", "customInfrared",
			"customInfraredAction", "irLearn", "version", "timing", "scene", "scenebind" };

	private DBHelper helper;

	public DBTool(Context context) {
		helper = DBHelper.GetInstance(context);
	}

	/**
	 * Empties every table, in one transaction (before a backup is imported). Returns 0 on success
	 * and 1 on failure, when nothing is deleted.
	 */
	public int clearDB() {
		synchronized ("lock") {
			int result = 1;
			SQLiteDatabase db = null;
			try {
				db = helper.getWriteDb();
				db.beginTransaction();
				for (String table : TABLES) {
					db.delete(table, null, null);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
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
