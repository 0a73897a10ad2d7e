package com.zenlavex.irhost.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. The DAOs close the db after every operation, so each database handed out
 * carries its own reference: a caller's close() releases only that reference, and the connection
 * stays open for the other callers (SQLiteOpenHelper reopens it if it was closed for good).
 */
public class DBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "irhost.db";

	private static DBHelper instance;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static synchronized DBHelper GetInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table gateway (gatewayIndex INTEGER, versionID INTEGER, uid TEXT,"
				+ " localPassword TEXT, remotePassword TEXT, name TEXT, operateType INTEGER,"
				+ " hardwVersion INTEGER, firmwareVersion INTEGER, CC3000FirmwareVersion INTEGER,"
				+ " staticServerPort INTEGER, staticServerIP TEXT, domainServerPort INTEGER,"
				+ " domainName TEXT, localStaticIP TEXT, localGateway TEXT, localNetMask TEXT,"
				+ " DST INTEGER, discoverMode INTEGER, timeZoneSet INTEGER, timeZone INTEGER,"
				+ " countdownType INTEGER, command INTEGER, second INTEGER, model TEXT, udpIp TEXT,"
				+ " udpPort INTEGER, time INTEGER, status INTEGER, newFlag INTEGER, rfid INTEGER,"
				+ " placeId INTEGER, zoneYear INTEGER, zoneOffset INTEGER, dstTotalOffset INTEGER,"
				+ " dstStartTime TEXT, dstEndTime TEXT)");
		db.execSQL("create table version (tableNo INTEGER, tableVersion INTEGER, uid TEXT, rfid INTEGER)");
		db.execSQL("create table device (deviceIndex INTEGER, deviceName TEXT, deviceType INTEGER,"
				+ " RFKey INTEGER, value INTEGER, uid TEXT, rfid INTEGER, model TEXT,"
				+ " standardIRFlag INTEGER, filename TEXT, iconType INTEGER)");
		db.execSQL("create table customInfrared (customInfraredIndex INTEGER, uid TEXT, name TEXT,"
				+ " deviceIndex INTEGER, deviceType INTEGER, button INTEGER, rfid INTEGER, cmd TEXT,"
				+ " tag INTEGER)");
		db.execSQL("create table customInfraredAction (customInfraredActionIndex INTEGER,"
				+ " customInfraredIndex INTEGER, deviceIndex INTEGER, uid TEXT, button INTEGER,"
				+ " command TEXT, cmd TEXT, relay INTEGER)");
		db.execSQL("create table timing (timingNo INTEGER, name TEXT, uid TEXT, command TEXT,"
				+ " year INTEGER, month INTEGER, day INTEGER, hour INTEGER, minute INTEGER,"
				+ " second INTEGER, week INTEGER, deviceIndex INTEGER, activeFlag INTEGER,"
				+ " taskType INTEGER, ir BLOB, irLen INTEGER, cmd INTEGER, data INTEGER,"
				+ " rfid INTEGER, value INTEGER)");
		db.execSQL("create table irLearn (irIndex INTEGER, uid TEXT, deviceIndex INTEGER,"
				+ " command TEXT, ir BLOB, length INTEGER, turn INTEGER, turnStatus INTEGER,"
				+ " previousStatus INTEGER, rfid INTEGER)");
		db.execSQL("create table scene (sceneIndex INTEGER, sceneName TEXT, picId INTEGER)");
		db.execSQL("create table scenebind (scenebindIndex INTEGER, sceneIndex INTEGER,"
				+ " deviceIndex INTEGER, command TEXT, delay INTEGER, rfid INTEGER, uid TEXT,"
				+ " deviceName TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		db.acquireReference();
		return db;
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		db.acquireReference();
		return db;
	}

	public SQLiteDatabase getWriteDb() {
		return getWritableDatabase();
	}

	/** Writable as well: some DAOs insert through it. */
	public SQLiteDatabase getReadDb() {
		return getWritableDatabase();
	}

	/**
	 * Closes the cursor, then releases the db. A transaction the caller left open (an exception
	 * path) is ended without success, so it is rolled back.
	 */
	public static void close(SQLiteDatabase db, Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			if (db.isOpen() && db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
		}
	}
}
