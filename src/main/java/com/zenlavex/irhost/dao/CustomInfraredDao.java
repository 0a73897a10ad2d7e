/*
 * Stores and reads user-defined infrared button records in the customInfrared SQLite table, where
 * a record is found by uid (matched case-insensitively), deviceIndex and cmd. Write paths get a
 * database from the DBHelper singleton, fill a ContentValues with all nine columns and then update
 * or insert. Read paths run a query and turn each cursor row into a CustomInfrared through the
 * private row mapper, which drops rows whose cmd is null. Every public method passes its database
 * and cursor to DBHelper.close in a finally block, and most errors are printed and returned as
 * null, an empty list or -1 rather than thrown.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavex.irhost.bo.CustomInfrared;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class CustomInfraredDao {

    /**
     * Used only by the log line in selCustonName.
     */
    private final String TAG = CustomInfraredDao.class.getSimpleName();
    private DBHelper helper = null;

    public CustomInfraredDao(Context context) {
        helper = DBHelper.GetInstance(context);
    }

    /**
     * 修改自定义红外数据
     */
    public void updCustominfrared(CustomInfrared CustomInfrared) {
        SQLiteDatabase db_w = null;
        // String literals are interned, so this monitor is one object shared by every
        // synchronized("lock") block in the process, not just by this instance; separate
        // CustomInfraredDao instances still serialize against each other.
        synchronized ("lock") {
            try {
                db_w = helper.getWriteDb();
                if (db_w != null && db_w.isOpen()) {
                    ContentValues cv = new ContentValues();
                    cv.put("customInfraredIndex", CustomInfrared.getCustomInfraredIndex());
                    cv.put("uid", CustomInfrared.getUid());
                    cv.put("name", CustomInfrared.getName());
                    cv.put("deviceIndex", CustomInfrared.getDeviceIndex());
                    cv.put("deviceType", CustomInfrared.getDeviceType());
                    cv.put("button", CustomInfrared.getButton());
                    cv.put("rfid", CustomInfrared.getRfid());
                    cv.put("cmd", CustomInfrared.getCmd());
                    cv.put("tag", CustomInfrared.getTag());// 多按键标识,0为普通按键
                    // The row is matched on uid ignoring case, plus deviceIndex and cmd, so the
                    // record's own values pick the row it overwrites.
                    String whereClause = "uid=? COLLATE NOCASE and "
                            + "deviceIndex=? and "
                            + "cmd=?";
                    // deviceIndex is bound as text, e.g. 5 becomes "5", because this whereArgs
                    // array only takes strings.
                    String[] whereArgs = new String[]{CustomInfrared.getUid(),
                            CustomInfrared.getDeviceIndex() + "", CustomInfrared.getCmd()};
                    // Every column is rewritten, including the three key columns, which receive
                    // the values they were matched on; the count of changed rows is discarded.
                    db_w.update("customInfrared", cv, whereClause, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db_w, null);
            }
        }
    }

    public int insCustominfrareds(List<CustomInfrared> customInfrareds) {
        // Starts at 1 and drops to -1 only when an exception is caught; the row ids returned by
        // each insert are not checked.
        int row = 1;
        SQLiteDatabase db_w = null;
        synchronized ("lock") {
            try {
                db_w = helper.getWriteDb();
                if (db_w != null && db_w.isOpen()) {
                    db_w.beginTransaction();
                    // One ContentValues is shared by the loop; insert puts all nine keys every
                    // time, so each row fully overwrites the previous values and no column carries
                    // over.
                    ContentValues cv = new ContentValues();
                    for (CustomInfrared customInfrared : customInfrareds) {
                        insert(db_w, cv, customInfrared);
                    }
                    // endTransaction commits only if this mark was set first, so the whole list is
                    // written in one transaction.
                    db_w.setTransactionSuccessful();
                    db_w.endTransaction();
                    cv.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
                row = -1;
            } finally {
                DBHelper.close(db_w, null);
            }
        }
        return row;
    }

    public int insCustominfrared(CustomInfrared customInfrared) {
        int row = -1;
        SQLiteDatabase db_w = null;
        synchronized ("lock") {
            try {
                db_w = helper.getWriteDb();
                if (db_w != null && db_w.isOpen()) {
                    ContentValues cv = new ContentValues();
                    // Gets the new row id, or -1 when insert's arguments are null or the insert
                    // fails.
                    row = insert(db_w, cv, customInfrared);
                    cv.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db_w, null);
            }
        }
        return row;
    }

    /**
     * 按键方法
     *
     * @param uid         uid
     * @param deviceIndex 设备索引
     * @param cmd         指令
     * @return CustomInfrared
     */
    public CustomInfrared selCustomInfrared(String uid, int deviceIndex, String cmd) {
        SQLiteDatabase db_r = null;
        Cursor c = null;
        CustomInfrared customInfrared = null;
        synchronized ("lock") {
            try {
                db_r = helper.getReadDb();
                if (db_r != null) {
                    // deviceIndex is an int, so it is concatenated as digits, while uid and cmd go
                    // in as bound parameters.
                    String sql = "select * from customInfrared"
                            + " where uid = ? COLLATE NOCASE and deviceIndex = "
                            + deviceIndex + " and cmd = ?";
                    // String.valueOf turns a null uid or cmd into the text "null", so null input
                    // searches for that literal instead of for SQL NULL.
                    c = db_r.rawQuery(sql, new String[]{String.valueOf(uid), String.valueOf(cmd)});
                    // Only the first matching row is read; if its cmd is null the mapper gives
                    // null and so does this method.
                    if (c.moveToFirst()) {
                        customInfrared = selCustomInfrareds(c);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db_r, c);
            }
        }
        return customInfrared;
    }

    /**
     * 按键方法
     *
     * @param uid         uid
     * @param deviceIndex 设备索引
     * @return list
     */
    public List<CustomInfrared> selCustomInfrareds(String uid, int deviceIndex) {
        SQLiteDatabase db_r = null;
        Cursor c = null;
        synchronized ("lock") {
            // The list is created before the query, so any failure returns an empty list rather
            // than null.
            List<CustomInfrared> customInfrareds = new ArrayList<CustomInfrared>();
            try {
                db_r = helper.getReadDb();
                if (db_r != null) {
                    String sql = "select * from customInfrared"
                            + " where uid = ? COLLATE NOCASE and deviceIndex = "
                            + deviceIndex;
                    c = db_r.rawQuery(sql, new String[]{String.valueOf(uid)});
                    // A fresh cursor sits before the first row, so moveToNext walks every row;
                    // rows the mapper rejects are left out.
                    while (c.moveToNext()) {
                        CustomInfrared customInfrared = selCustomInfrareds(c);
                        if (customInfrared != null) {
                            customInfrareds.add(customInfrared);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db_r, c);
            }
            return customInfrareds;
        }
    }

    /**
     * 查询单按键
     *
     * @param uid         uid
     * @param deviceIndex deviceIndex
     * @return list
     */
    public List<CustomInfrared> selCustomSingleInfrareds(String uid, int deviceIndex) {
        SQLiteDatabase db_r = null;
        Cursor c = null;
        synchronized ("lock") {
            List<CustomInfrared> customInfrareds = new ArrayList<CustomInfrared>();
            try {
                db_r = helper.getReadDb();
                if (db_r != null) {
                    String sql = "select * from customInfrared"
                            + " where uid = ? COLLATE NOCASE and deviceIndex = "
                            + deviceIndex + " and tag = " + 0;// 只查单按键
                    c = db_r.rawQuery(sql, new String[]{String.valueOf(uid)});
                    while (c.moveToNext()) {
                        CustomInfrared customInfrared = selCustomInfrareds(c);
                        if (customInfrared != null) {
                            customInfrareds.add(customInfrared);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db_r, c);
            }
            return customInfrareds;
        }
    }

    /**
     * Unlike the other methods here, this query runs without holding the "lock" monitor.
     */
    public String selCustonName(String uid, int deviceIndex, String cmd) {
        SQLiteDatabase db_r = null;
        Cursor c = null;
        String name = null;
        LogUtil.d(TAG, "selCustonName()-uid:" + uid + ",deviceIndex:" + deviceIndex + ",cmd:" + cmd);
        try {
            db_r = helper.getReadDb();
            if (db_r != null) {
                String sql = "select name from customInfrared"
                        + " where uid = ? COLLATE NOCASE and deviceIndex = "
                        + deviceIndex + " and cmd = ?";
                c = db_r.rawQuery(sql, new String[]{String.valueOf(uid), String.valueOf(cmd)});
                if (c.moveToFirst()) {
                    // Reads only the name column; a missing row leaves name null, and so does a
                    // NULL name.
                    name = c.getString(c.getColumnIndex("name"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBHelper.close(db_r, c);
        }
        return name;
    }

    public List<CustomInfrared> selAllCustomInfrareds() {
        synchronized ("lock") {
            SQLiteDatabase db_r = null;
            Cursor c = null;
            List<CustomInfrared> customInfrareds = new ArrayList<CustomInfrared>();
            try {
                db_r = helper.getReadDb();
                if (db_r != null) {
                    String sql = "select * from customInfrared";
                    // No filter or arguments, so every stored record is returned, apart from those
                    // the mapper drops.
                    c = db_r.rawQuery(sql, null);
                    while (c.moveToNext()) {
                        CustomInfrared customInfrared = selCustomInfrareds(c);
                        if (customInfrared != null) {
                            customInfrareds.add(customInfrared);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db_r, c);
            }
            return customInfrareds;
        }
    }

    public void delCustomInfrared(String uid, int deviceIndex, String cmd) {
        SQLiteDatabase db_w = null;
        synchronized ("lock") {
            try {
                db_w = helper.getWriteDb();
                // execSQL binds the Object values, so deviceIndex is passed as a boxed Integer
                // here, not as text.
                db_w.execSQL("delete from customInfrared where "
                        + "uid = ? COLLATE NOCASE and "
                        + "deviceIndex = ? and "
                        + "cmd = ?", new Object[]{uid, deviceIndex, cmd});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db_w, null);
            }
        }
    }

    /**
     * Maps the cursor's current row without moving it, so callers must position the cursor first,
     * with moveToFirst or moveToNext.
     */
    private CustomInfrared selCustomInfrareds(Cursor c) {
        CustomInfrared customInfrared = null;
        if (c != null) {
            int customininfraredIndex = c.getInt(c.getColumnIndex("customInfraredIndex"));
            String name = c.getString(c.getColumnIndex("name"));
            int deviceIndex = c.getInt(c.getColumnIndex("deviceIndex"));
            int deviceType = c.getInt(c.getColumnIndex("deviceType"));
            String uid = c.getString(c.getColumnIndex("uid"));
            int button = c.getInt(c.getColumnIndex("button"));
            int rfid = c.getInt(c.getColumnIndex("rfid"));
            String cmd = c.getString(c.getColumnIndex("cmd"));
            // A row with a null cmd yields null instead of an object, and the list queries skip
            // such results.
            if (cmd != null) {
                int tag = c.getInt(c.getColumnIndex("tag"));
                customInfrared = new CustomInfrared();
                customInfrared.setCustomInfraredIndex(customininfraredIndex);
                customInfrared.setName(name);
                customInfrared.setDeviceType(deviceType);
                customInfrared.setRfid(rfid);
                customInfrared.setButton(button);
                customInfrared.setUid(uid);
                customInfrared.setDeviceIndex(deviceIndex);
                customInfrared.setCmd(cmd);
                customInfrared.setTag(tag);
            }
        }
        return customInfrared;
    }

    /**
     * Returns the new row id cast from long to int, or -1 when the database, values or record is
     * null, or when SQLiteDatabase.insert reports failure by returning -1.
     */
    private int insert(SQLiteDatabase db_w, ContentValues cv, CustomInfrared customInfrared) {
        int row = -1;
        if (null != db_w && null != cv && null != customInfrared) {
            cv.put("customInfraredIndex", customInfrared.getCustomInfraredIndex());
            cv.put("uid", customInfrared.getUid());
            cv.put("name", customInfrared.getName());
            cv.put("deviceIndex", customInfrared.getDeviceIndex());
            cv.put("deviceType", customInfrared.getDeviceType());
            cv.put("button", customInfrared.getButton());
            cv.put("rfid", customInfrared.getRfid());
            cv.put("cmd", customInfrared.getCmd());
            cv.put("tag", customInfrared.getTag());
            // The null argument is the nullColumnHack; since cv always holds nine keys, an empty
            // insert cannot happen here.
            row = (int) db_w.insert("customInfrared", null, cv);
        }
        return row;
    }

}
