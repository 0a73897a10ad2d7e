/*
 * Reads and writes the SQLite `gateway` table and, for some operations, the rows in `device`,
 * `timing`, `version`, `scenebind`, `irLearn`, `customInfrared` and `customInfraredAction` that
 * carry the same uid. Nearly every method holds the same monitor, opens a handle from the shared
 * DBHelper, runs its statements, and closes the handle in a finally block, so no handle outlives a
 * call. Most lookups match uid with COLLATE NOCASE. The newFlag column tracks new entries: rows
 * inserted through the seven-argument updGateway and through initData get newFlag 1. updNewFlag
 * and updAllNewFlags rewrite it, delNewGateway deletes rows where it is 1, and queryAllNewGateways
 * selects by it. Writers report their result as an int, usually 0 for done and 1 for not done or
 * failed.
 */
package com.zenlavex.irhost.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.UidName;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网关表数据操作
 */
public class GatewayDao {

    /**
     * Log tag; in the code shown, only the warning in initData uses it.
     */
    private final String TAG = GatewayDao.class.getSimpleName();
    /**
     * Supplies the read and write database handles for every method; the constructor sets it once.
     */
    private DBHelper helper;

    /**
     * The Context is used only to reach DBHelper.GetInstance; initData takes its own Context for
     * string resources.
     */
    public GatewayDao(Context context) {
        helper = DBHelper.GetInstance(context);
    }

    /**
     * 查询网关数据是否存在，存在则更新
     */
    public int updGateway(Gateway gateway) {
        // Java interns string literals, so every GatewayDao instance synchronizes on the same
        // object. Every method that uses this block therefore runs one at a time, even across
        // separate instances.
        synchronized ("lock") {
            int state = 1;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // The lookup and the update share one transaction so the preserved columns are
                // read and written back as a unit.
                db = helper.getWriteDb();
                db.beginTransaction();
                // String.valueOf turns a null uid into the text "null", so a missing uid searches
                // for that literal rather than failing.
                cursor = db.rawQuery("select * from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(gateway.getUid())});
                if (cursor.moveToFirst()) {
                    // These seven columns come from the stored row, not from the argument; the
                    // update writes them back unchanged. They are managed by the other updGateway
                    // overloads and the status and flag updaters, so this call cannot overwrite
                    // them.
                    String udpIp = cursor.getString(cursor.getColumnIndex("udpIp"));
                    int udpPort = cursor.getInt(cursor.getColumnIndex("udpPort"));
                    int status = cursor.getInt(cursor.getColumnIndex("status"));
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    long newFlag = cursor.getLong(cursor.getColumnIndex("newFlag"));
                    String model = cursor.getString(cursor.getColumnIndex("model"));
                    int rfid = cursor.getInt(cursor.getColumnIndex("rfid"));

                    // All other columns come from the passed Gateway. A field left at its default
                    // in the object overwrites the stored value with that default.
                    ContentValues cv = new ContentValues();
                    cv.put("gatewayIndex", gateway.getGatewayIndex());
                    cv.put("versionID", gateway.getVersionID());
                    cv.put("uid", gateway.getUid());
                    cv.put("localPassword", gateway.getLocalPassword());
                    cv.put("remotePassword", gateway.getRemotePassword());
                    cv.put("name", gateway.getName());
                    cv.put("operateType", gateway.getOperateType());
                    cv.put("hardwVersion", gateway.getHardwVersion());
                    cv.put("firmwareVersion", gateway.getFirmwareVersion());
                    cv.put("CC3000FirmwareVersion", gateway.getCC3000FirmwareVersion());
                    cv.put("staticServerPort", gateway.getStaticServerPort());
                    cv.put("staticServerIP", gateway.getStaticServerIP());
                    cv.put("domainServerPort", gateway.getDomainServerPort());
                    cv.put("domainName", gateway.getDomainName());
                    cv.put("localStaticIP", gateway.getLocalStaticIP());
                    cv.put("localGateway", gateway.getLocalGateway());
                    cv.put("localNetMask", gateway.getLocalNetMask());
                    cv.put("DST", gateway.getDST());
                    cv.put("discoverMode", gateway.getDiscoverMode());
                    cv.put("timeZoneSet", gateway.getTimeZoneSet());
                    cv.put("timeZone", gateway.getTimeZone());
                    cv.put("countdownType", gateway.getCountdownType());
                    cv.put("command", gateway.getCommand());
                    cv.put("second", gateway.getSecond());
                    cv.put("model", model);
                    // A null udpIp in the stored row throws here. The catch below turns that into
                    // a return of 1 with nothing updated.
                    cv.put("udpIp", udpIp.trim());
                    cv.put("udpPort", udpPort);
                    cv.put("time", time);
                    cv.put("status", status);
                    cv.put("newFlag", newFlag);
                    cv.put("rfid", rfid);
                    cv.put("placeId", gateway.getPlaceId());
                    cv.put("zoneYear", gateway.getZoneYear());
                    cv.put("zoneOffset", gateway.getZoneOffset());
                    cv.put("dstTotalOffset", gateway.getDstTotalOffset());
                    cv.put("dstStartTime", gateway.getDstStartTime());
                    cv.put("dstEndTime", gateway.getDstEndTime());

                    // db.update returns the number of rows changed, so state becomes 0 only when
                    // at least one row matched. If no row is found, or any exception occurs, state
                    // keeps its initial value of 1.
                    if (db.update("gateway", cv, "uid=?", new String[]{gateway.getUid()}) > 0) {
                        state = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();
                }
            }
            return state;
        }
    }

    /**
     * 网关不存在则插入（返回新分配的rfid），存在则更新（返回其newFlag）
     */
    public int updGateway(String uid, String localPassword, String model, long time, int status, String ip, int port) {
        // Upsert keyed on uid. The return value does double duty: on insert it is the freshly
        // chosen rfid, and on update it is the row's existing newFlag. Callers must know which
        // case applies to read it correctly.
        synchronized ("lock") {
            int newFlag = 0;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();
                // Only the first matching row decides the branch; the update below then applies to
                // every row with that uid.
                cursor = db.rawQuery("select * from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
                // No row for this uid exists, so a new one is inserted with an rfid that no other
                // gateway row holds.
                if (!cursor.moveToFirst()) {
                    int rfid = 0;
                    // Draws up to 100 candidates from Tools.obtainRfid and stops at the first one
                    // that no gateway row uses. If all 100 collide, the loop ends with the last
                    // candidate still in rfid, and that value is inserted.
                    for (int i = 0; i < 100; i++) {
                        rfid = Tools.obtainRfid();
                        // rfid is an int, so concatenating it into the SQL gives a plain numeric
                        // comparison. Each probe cursor is closed in both branches before the next
                        // draw.
                        Cursor rfidCursor = db.rawQuery("select * from gateway  where rfid = " + rfid, null);
                        if (!rfidCursor.moveToFirst()) {
                            rfidCursor.close();
                            break;
                        } else {
                            rfidCursor.close();
                        }
                    }

                    // Only nine columns are set on insert; the rest take the table defaults. name,
                    // passwords other than local, and the time-zone fields stay empty until a
                    // later update fills them.
                    ContentValues cv = new ContentValues();
                    cv.put("uid", uid);
                    cv.put("localPassword", localPassword);
                    cv.put("model", model);
                    cv.put("udpIp", ip.trim());
                    cv.put("udpPort", port);
                    cv.put("time", time);
                    cv.put("status", status);
                    // Marks the row as new. It stays 1 until updNewFlag or updAllNewFlags rewrites
                    // it, and delNewGateway removes rows in that state.
                    cv.put("newFlag", 1);
                    cv.put("rfid", rfid);
                    // The new rfid, not the stored flag value of 1, is what this branch returns.
                    newFlag = rfid;
                    db.insert("gateway", null, cv);
                } else {
                    // Existing row: its newFlag is read first so the update can write the same
                    // value back, leaving the flag untouched.
                    int flag = cursor.getInt(cursor.getColumnIndex("newFlag"));
                    // The numeric values time, status, port and flag are spliced into the text.
                    // The string values are bound as parameters. On this path ip is stored as
                    // passed, without the trim the insert path applies.
                    String sql = "update gateway set localPassword = ? " +
                            ",model = ? " +
                            ",time =  " + time + " " +
                            ",status =  " + status + " " +
                            ",udpIp = ? " +
                            ",udpPort = " + port + " " +
                            ",newFlag = " + flag + " " +
                            "where uid = ?";
                    newFlag = flag;
                    // A null ip or uid here causes a NullPointerException in the code above before
                    // execution on the insert path, not this one. On this path, nulls are bound as
                    // SQL NULL by the binder.
                    db.execSQL(sql, new Object[]{localPassword, model, ip, uid});
                }
                // Reached only when no SQLException was thrown; the transaction is then committed
                // and ended before the handles are closed.
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return newFlag;
        }
    }

    /**
     * 更新密码、model和时间
     */
    public void updGateway(String uid, String localPassword, String model, long time) {
        // Overwrites localPassword, model and time without checking for the row first. An unknown
        // uid matches nothing and changes nothing, and the method has no return value to report
        // it.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                // time is a long concatenated as a decimal literal. The text values are bound
                // through the Object array in the same order as the placeholders.
                String sql = "update gateway set localPassword = ? " +
                        ",model = ? " +
                        ",time =  " + time + " " +
                        "where uid = ? COLLATE NOCASE";
                db.execSQL(sql, new Object[]{localPassword, model, uid});

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
    }

    /**
     * 更新网关名称
     */
    public void updGatewayName(String uid, String name) {
        // Renames the gateway whose uid matches case-insensitively. A missing uid is silently a
        // no-op.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                String sql = "update gateway set name = ? " +
                        "where uid = ? COLLATE NOCASE";
                db.execSQL(sql, new Object[]{name, uid});

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
    }

    /**
     * 更新网关名称
     * 只更新 名称 和配置方式
     */
    public int updGateway(String uid, String name, int discoverMode, int operateType) {
        // This overload does not enter the shared "lock" block, so it can run alongside the
        // synchronized methods. It returns 0 when a row with the uid existed and the update ran,
        // and 1 otherwise, including after a SQLException.
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getWriteDb();
            cursor = db.rawQuery("select * from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
            // getCount reports how many rows matched the case-insensitive lookup. Any positive
            // count counts as existence.
            if (cursor.getCount() > 0) {
                // discoverMode and operateType are ints concatenated into the text; name and uid
                // are bound. The update's own match is on uid = ? without COLLATE NOCASE.
                String sql = "update gateway set name = ? ,discoverMode = " + discoverMode + " ,operateType = " + operateType +
                        " where uid = ?";
                db.execSQL(sql, new Object[]{name, uid});
                return 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 1;
    }

    /**
     * 只写远程密码
     */
    public int updPassword(String uid, String remotePassword) {
        // Writes only remotePassword. It returns 0 when the existence check found a row and the
        // update ran, and 1 when no row matched or a SQLException occurred.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                cursor = db.rawQuery("select * from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
                if (cursor.getCount() > 0) {
                    String sql = "update gateway set remotePassword = ? where uid = ?";
                    db.execSQL(sql, new Object[]{remotePassword, uid});
                    // Returning inside try still runs the finally block, so the cursor and handle
                    // are closed before the 0 reaches the caller.
                    return 0;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return 1;
        }
    }

    /**
     * Sets the gateway's status and copies the same number into the value column of every device
     * row with that uid. Both writes happen in one transaction. It returns -1 when no writable
     * handle is available, 0 after both statements commit, and 1 on a SQLException.
     */
    public int updStatus(String uid, int status) {
        synchronized ("lock") {
            int state = 1;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                // The null check runs before beginTransaction, so the -1 path never opens a
                // transaction. The finally block still runs, with db null.
                if (db == null) {
                    return -1;
                }
                db.beginTransaction();
                String sql1 = "update gateway set status = " + status + " where uid = ? COLLATE NOCASE";
                db.execSQL(sql1, new Object[]{uid});
                // Device rows mirror the gateway's status in their value column. For example,
                // status 0 writes 0 into both tables for that uid.
                String sql2 = "update device set value = " + status + " where uid = ? COLLATE NOCASE";
                db.execSQL(sql2, new Object[]{uid});
                // state is set to 0 before the commit calls. An exception from those calls is
                // caught only if it is a SQLException, and the method then returns 0.
                state = 0;
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return state;
        }

    }

    /**
     * 修改倒计时
     */
    public int updCountdown(String uid, int countdownType, int command, int second) {
        // Stores the three countdown settings for one gateway. It returns -1 with no writable
        // handle, 0 after the statement runs, and 1 on a SQLException. The 0 does not confirm that
        // any row matched.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                if (db == null) {
                    return -1;
                }
                // All three ints are concatenated; only uid is bound. For example, countdownType
                // 1, command 0, second 30 produce "countdownType = 1, command = 0, second = 30".
                String sql1 = "update gateway set countdownType = " + countdownType + ", command = " + command + ", second = " + second + " where uid = ? COLLATE NOCASE";
                db.execSQL(sql1, new Object[]{uid});
                return 0;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return 1;
        }

    }

    /**
     * 更新网关及其设备的在线状态
     */
    public void updOffLine(List<String> uids_list, int status) {
        // Applies one status to every listed gateway and the value column of their devices, using
        // a single transaction for the whole list. A null list throws NullPointerException, which
        // escapes the SQLException catch.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();
                // An empty list runs no statements; the transaction then commits with nothing
                // changed.
                for (String uid : uids_list) {
                    String sql = "update gateway set status = " + status + " where uid = ? COLLATE NOCASE";
                    db.execSQL(sql, new Object[]{uid});

                    String sql2 = "update device set value = " + status + " where uid = ? COLLATE NOCASE";
                    db.execSQL(sql2, new Object[]{uid});
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();
                }
            }
        }

    }

    /**
     * 更新网关时区
     */
    public void updTimeZones(List<Gateway> tzSockets, int timeZone) {
        // Gives every gateway in the list the same timeZone. Only each element's uid is used; its
        // own timeZone field is ignored.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();
                for (Gateway gateway : tzSockets) {
                    String uid = gateway.getUid();
                    // The statement text is the same on every pass because only uid changes.
                    // Building it inside the loop does not change the result.
                    String sql = "update gateway set timeZone = " + timeZone + " where uid = ? COLLATE NOCASE";
                    db.execSQL(sql, new Object[]{uid});
                }

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * 更新网关时区
     */
    public void updTimeZone(String uid, int timeZone) {
        // Single-gateway form of updTimeZones without a transaction. An unknown uid changes
        // nothing and nothing is reported.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                String sql = "update gateway set timeZone = " + timeZone + " where uid = ? COLLATE NOCASE";
                db.execSQL(sql, new Object[]{uid});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 更新网关时间
     */
    public void updTime(String uid, long time) {
        // Writes only the time column. time is concatenated as a long literal, and uid is bound.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                String sql = "update gateway set time = " + time + " where uid = ? COLLATE NOCASE";
                db.execSQL(sql, new Object[]{uid});
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 更新所有网关状态
     */
    public int updAllStatus(int status) {
        // Updates status on every gateway row but leaves device values alone, unlike updStatus and
        // updOffLine. It returns 0 once the statement runs and 1 on a SQLException.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                String sql = "update gateway set status = " + status;
                db.execSQL(sql);
                return 0;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return 1;
        }
    }

    /**
     * 更新网关的newflag
     */
    public int updNewFlag(String uid, int newFlag) {
        // Sets newFlag for one gateway after confirming the row exists. It returns 0 when a row
        // matched and 1 when none did or a SQLException was thrown.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                cursor = db.rawQuery("select * from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
                // The existence check and the update both use COLLATE NOCASE, so they match the
                // same set of rows.
                if (cursor.getCount() > 0) {
                    String sql = "update gateway set newFlag = " + newFlag + " where uid = ? COLLATE NOCASE";
                    db.execSQL(sql, new Object[]{uid});
                    return 0;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return 1;
        }
    }

    /**
     * Clears newFlag on every gateway row, ending the new state that inserts set. It returns 0 on
     * success and 1 on any exception, since both SQLException and Exception are caught.
     */
    public int updAllNewFlags() {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getWriteDb();
                String sql = "update gateway set newFlag = 0";
                db.execSQL(sql);
                return 0;
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return 1;
        }
    }

    /**
     * 删除网关及其所有关联数据
     */
    public int delGatewayByUid(String uid) {
        // Removes the gateway row and every row with the same uid in seven related tables. It
        // returns 0 once the transaction commits and 1 on a SQLException.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                // The eight deletes share one transaction, so a SQLException before
                // setTransactionSuccessful leaves the commit unmarked.
                db.beginTransaction();
                // The argument arrays are String[]; execSQL takes Object[], and a String[] is
                // accepted since arrays are covariant in Java.
                db.execSQL("delete from gateway where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from device where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from timing where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from version where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from scenebind where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from irLearn where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from customInfrared where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from customInfraredAction where uid = ? COLLATE NOCASE", new String[]{uid});
                db.setTransactionSuccessful();
                db.endTransaction();
                // The return value is computed before finally runs, so the handle is closed after
                // the transaction ends and before the caller gets 0.
                return 0;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return 1;
        }
    }

    /**
     * 删除switch和关联表内的数据
     */
    public int delOldData(String uid) {
        // Runs the same eight deletes for one uid as delGatewayByUid, with the same return codes.
        // Changing the set of related tables in one method does not change the other.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();
                db.execSQL("delete from gateway where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from device where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from timing where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from version where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from scenebind where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from irLearn where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from customInfrared where uid = ? COLLATE NOCASE", new String[]{uid});
                db.execSQL("delete from customInfraredAction where uid = ? COLLATE NOCASE", new String[]{uid});
                db.setTransactionSuccessful();
                db.endTransaction();
                return 0;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return 1;
        }
    }

    /**
     * Deletes several gateways in one transaction but touches only the gateway, device, timing and
     * version tables. Rows in scenebind, irLearn and the custom infrared tables for those uids
     * stay in place.
     */
    public void delGateways(List<String> uids) {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();
                for (String uid : uids) {
                    // Each uid is matched case-insensitively; a uid with no rows is simply skipped
                    // by the deletes.
                    db.execSQL("delete from gateway where uid = ? COLLATE NOCASE", new Object[]{uid});
                    db.execSQL("delete from device where uid = ? COLLATE NOCASE", new Object[]{uid});
                    db.execSQL("delete from timing where uid = ? COLLATE NOCASE", new Object[]{uid});
                    db.execSQL("delete from version where uid = ? COLLATE NOCASE", new Object[]{uid});
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    db.close();
                }
            }
        }

    }

    /**
     * 删除newFlag为1的网关
     */
    public void delNewGateway() {
        // Removes every gateway whose newFlag is 1 and nothing from the related tables. Rows whose
        // flag was reset by updNewFlag or updAllNewFlags survive.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                if (db != null) {
                    // The 1 is bound as a parameter. SQLite compares it numerically against the
                    // integer column.
                    db.execSQL("delete from gateway where newFlag = ?", new Object[]{1});
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Builds one Gateway per row of the whole table in cursor order. It fills udpIp and udpPort
     * from MinaService rather than purely from the stored row. On any exception, the gateways read
     * so far are still returned.
     */
    public List<Gateway> queryallGateways() {
        synchronized ("lock") {
            List<Gateway> outlets = new ArrayList<Gateway>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select * from gateway", null);

                // moveToNext starts before the first row, so an empty table gives an empty list,
                // not null.
                while (cursor.moveToNext()) {
                    Gateway gateway = new Gateway();
                    gateway.setGatewayIndex(cursor.getInt(cursor.getColumnIndex("gatewayIndex")));
                    gateway.setVersionID(cursor.getInt(cursor.getColumnIndex("versionID")));
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    gateway.setUid(uid);
                    gateway.setLocalPassword(cursor.getString(cursor.getColumnIndex("localPassword")));
                    gateway.setRemotePassword(cursor.getString(cursor.getColumnIndex("remotePassword")));
                    gateway.setName(cursor.getString(cursor.getColumnIndex("name")));
                    gateway.setOperateType(cursor.getInt(cursor.getColumnIndex("operateType")));
                    gateway.setHardwVersion(cursor.getInt(cursor.getColumnIndex("hardwVersion")));
                    gateway.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("firmwareVersion")));
                    gateway.setCC3000FirmwareVersion(cursor.getInt(cursor.getColumnIndex("CC3000FirmwareVersion")));
                    gateway.setStaticServerPort(cursor.getInt(cursor.getColumnIndex("staticServerPort")));
                    gateway.setStaticServerIP(cursor.getString(cursor.getColumnIndex("staticServerIP")));
                    gateway.setDomainServerPort(cursor.getInt(cursor.getColumnIndex("domainServerPort")));
                    gateway.setDomainName(cursor.getString(cursor.getColumnIndex("domainName")));
                    gateway.setLocalStaticIP(cursor.getString(cursor.getColumnIndex("localStaticIP")));
                    gateway.setLocalGateway(cursor.getString(cursor.getColumnIndex("localGateway")));
                    gateway.setLocalNetMask(cursor.getString(cursor.getColumnIndex("localNetMask")));
                    gateway.setDST(cursor.getInt(cursor.getColumnIndex("DST")));
                    gateway.setDiscoverMode(cursor.getInt(cursor.getColumnIndex("discoverMode")));
                    gateway.setTimeZoneSet(cursor.getInt(cursor.getColumnIndex("timeZoneSet")));
                    gateway.setTimeZone(cursor.getInt(cursor.getColumnIndex("timeZone")));
                    gateway.setCountdownType(cursor.getInt(cursor.getColumnIndex("countdownType")));
                    gateway.setCommand(cursor.getInt(cursor.getColumnIndex("command")));
                    gateway.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                    gateway.setModel(cursor.getString(cursor.getColumnIndex("model")));
                    String udpIp = cursor.getString(cursor.getColumnIndex("udpIp"));
                    // An empty or null stored address falls back to the entry MinaService.ipsMap
                    // holds for this uid. Any exception from that lookup is printed and the stored
                    // value is kept.
                    if (udpIp == null || udpIp.length() <= 0) {
                        try {
                            udpIp = MinaService.ipsMap.get(uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    int rfid = cursor.getInt(cursor.getColumnIndex("rfid"));
                    gateway.setRfid(rfid);

                    gateway.setUdpIp(udpIp);
                    // The port always comes from MinaService.udpPort; the row's udpPort column is
                    // not read in this method.
                    gateway.setUdpPort(MinaService.udpPort);
                    gateway.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    gateway.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    gateway.setNewFlag(cursor.getInt(cursor.getColumnIndex("newFlag")));
                    gateway.setPlaceId(cursor.getInt(cursor.getColumnIndex("placeId")));
                    gateway.setZoneYear(cursor.getInt(cursor.getColumnIndex("zoneYear")));
                    gateway.setZoneOffset(cursor.getInt(cursor.getColumnIndex("zoneOffset")));
                    gateway.setDstTotalOffset(cursor.getInt(cursor.getColumnIndex("dstTotalOffset")));
                    gateway.setDstStartTime(cursor.getString(cursor.getColumnIndex("dstStartTime")));
                    gateway.setDstEndTime(cursor.getString(cursor.getColumnIndex("dstEndTime")));
                    outlets.add(gateway);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return outlets;
        }
    }

    /**
     * Returns uid, name, rfid and model for the gateways whose product code from
     * AppTool.obtainProduct(model) fits the type filter. Type 0 accepts every row, 1 takes product
     * 0, 2 and 4 both take product 1, and 3 takes product 2. Any other type yields an empty list.
     */
    public List<UidName> queryallUidName(int type) {
        synchronized ("lock") {
            List<UidName> uidNames = new ArrayList<UidName>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select uid,name,model,rfid from gateway", null);
                while (cursor.moveToNext()) {
                    String model = cursor.getString(cursor.getColumnIndex("model"));
                    int pro = AppTool.obtainProduct(model);
                    // Example: with type 4 and a model for which obtainProduct returns 1, the row
                    // is included. With type 3 and the same model, it is skipped.
                    if (type == 0 ||
                            (type == 1 && pro == 0) || (type == 2 && pro == 1) || (type == 3 && pro == 2) || (type == 4 && pro == 1)) {
                        UidName uidName = new UidName();
                        uidName.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                        uidName.setName(cursor.getString(cursor.getColumnIndex("name")));
                        uidName.setRfid(cursor.getInt(cursor.getColumnIndex("rfid")));
                        uidName.setModel(model);
                        uidNames.add(uidName);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return uidNames;
        }
    }

    /**
     * Maps each uid to its model. Because uid is the HashMap key, rows repeating a uid with the
     * same case keep only the last model read.
     */
    public Map<String, String> queryAllUidAndModel() {
        synchronized ("lock") {
            Map<String, String> map = new HashMap<String, String>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select uid,model from gateway", null);
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    String model = cursor.getString(cursor.getColumnIndex("model"));
                    map.put(uid, model);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return map;
        }
    }

    /**
     * Maps uid to gateway name, with the same last-row-wins rule for repeated uids.
     */
    public Map<String, String> queryAllSocketNameAndUid() {
        synchronized ("lock") {
            Map<String, String> map = new HashMap<String, String>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select uid,name from gateway", null);
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    map.put(uid, name);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return map;
        }
    }

    /**
     * Stores each uid as both key and value, so the map works as a uid set that callers can probe
     * with containsKey.
     */
    public Map<String, String> queryAllUids() {
        synchronized ("lock") {
            Map<String, String> map = new HashMap<String, String>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select uid from gateway", null);
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    map.put(uid, uid);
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
            return map;
        }
    }

    /**
     * 读取每个网关的uid、时间和时区
     */
    public void queryTimes() {
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select uid,timeZone,time from gateway", null);
                while (cursor.moveToNext()) {
                    String uid = cursor.getString(cursor.getColumnIndex("uid"));
                    long readTime = cursor.getLong(cursor.getColumnIndex("time"));
                    long timeZone = cursor.getInt(cursor.getColumnIndex("timeZone"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
        }
    }

    /**
     * Returns every gateway whose newFlag equals the argument exactly. For example, 1 lists rows
     * not yet acknowledged and 0 lists rows that were reset. Unlike queryallGateways, udpIp and
     * udpPort come straight from the stored row.
     */
    public List<Gateway> queryAllNewGateways(int newFlag) {
        synchronized ("lock") {
            List<Gateway> outlets = new ArrayList<Gateway>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // Uses getReadableDatabase on the helper rather than getReadDb, which every other
                // reader here uses.
                db = helper.getReadableDatabase();
                // newFlag is an int concatenated into the text, so no quoting or binding is
                // involved.
                cursor = db.rawQuery("select * from gateway where newFlag = " + newFlag, null);
                while (cursor.moveToNext()) {
                    Gateway gateway = new Gateway();
                    gateway.setGatewayIndex(cursor.getInt(cursor.getColumnIndex("gatewayIndex")));
                    gateway.setVersionID(cursor.getInt(cursor.getColumnIndex("versionID")));
                    gateway.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                    gateway.setLocalPassword(cursor.getString(cursor.getColumnIndex("localPassword")));
                    gateway.setRemotePassword(cursor.getString(cursor.getColumnIndex("remotePassword")));
                    gateway.setName(cursor.getString(cursor.getColumnIndex("name")));
                    gateway.setOperateType(cursor.getInt(cursor.getColumnIndex("operateType")));
                    gateway.setHardwVersion(cursor.getInt(cursor.getColumnIndex("hardwVersion")));
                    gateway.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("firmwareVersion")));
                    gateway.setCC3000FirmwareVersion(cursor.getInt(cursor.getColumnIndex("CC3000FirmwareVersion")));
                    gateway.setStaticServerPort(cursor.getInt(cursor.getColumnIndex("staticServerPort")));
                    gateway.setStaticServerIP(cursor.getString(cursor.getColumnIndex("staticServerIP")));
                    gateway.setDomainServerPort(cursor.getInt(cursor.getColumnIndex("domainServerPort")));
                    gateway.setDomainName(cursor.getString(cursor.getColumnIndex("domainName")));
                    gateway.setLocalStaticIP(cursor.getString(cursor.getColumnIndex("localStaticIP")));
                    gateway.setLocalGateway(cursor.getString(cursor.getColumnIndex("localGateway")));
                    gateway.setLocalNetMask(cursor.getString(cursor.getColumnIndex("localNetMask")));
                    gateway.setDST(cursor.getInt(cursor.getColumnIndex("DST")));
                    gateway.setDiscoverMode(cursor.getInt(cursor.getColumnIndex("discoverMode")));
                    gateway.setTimeZoneSet(cursor.getInt(cursor.getColumnIndex("timeZoneSet")));
                    gateway.setTimeZone(cursor.getInt(cursor.getColumnIndex("timeZone")));
                    gateway.setCountdownType(cursor.getInt(cursor.getColumnIndex("countdownType")));
                    gateway.setCommand(cursor.getInt(cursor.getColumnIndex("command")));
                    gateway.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                    gateway.setModel(cursor.getString(cursor.getColumnIndex("model")));
                    gateway.setUdpIp(cursor.getString(cursor.getColumnIndex("udpIp")));
                    gateway.setUdpPort(cursor.getInt(cursor.getColumnIndex("udpPort")));
                    gateway.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    gateway.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    gateway.setNewFlag(cursor.getInt(cursor.getColumnIndex("newFlag")));
                    gateway.setRfid(cursor.getInt(cursor.getColumnIndex("rfid")));
                    gateway.setPlaceId(cursor.getInt(cursor.getColumnIndex("placeId")));
                    gateway.setZoneYear(cursor.getInt(cursor.getColumnIndex("zoneYear")));
                    gateway.setZoneOffset(cursor.getInt(cursor.getColumnIndex("zoneOffset")));
                    gateway.setDstTotalOffset(cursor.getInt(cursor.getColumnIndex("dstTotalOffset")));
                    gateway.setDstStartTime(cursor.getString(cursor.getColumnIndex("dstStartTime")));
                    gateway.setDstEndTime(cursor.getString(cursor.getColumnIndex("dstEndTime")));
                    outlets.add(gateway);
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
            return outlets;
        }
    }


    /**
     * 查找单一网关数据
     */
    public Gateway queryGatewayByUid(String uid) {
        // Returns the first gateway whose uid matches case-insensitively, with every column copied
        // from the row. It returns null when no row matches or any exception is thrown.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select * from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
                if (cursor.moveToFirst()) {
                    Gateway gateway = new Gateway();
                    gateway.setGatewayIndex(cursor.getInt(cursor.getColumnIndex("gatewayIndex")));
                    gateway.setVersionID(cursor.getInt(cursor.getColumnIndex("versionID")));
                    gateway.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                    gateway.setLocalPassword(cursor.getString(cursor.getColumnIndex("localPassword")));
                    gateway.setRemotePassword(cursor.getString(cursor.getColumnIndex("remotePassword")));
                    gateway.setName(cursor.getString(cursor.getColumnIndex("name")));
                    gateway.setOperateType(cursor.getInt(cursor.getColumnIndex("operateType")));
                    gateway.setHardwVersion(cursor.getInt(cursor.getColumnIndex("hardwVersion")));
                    gateway.setFirmwareVersion(cursor.getInt(cursor.getColumnIndex("firmwareVersion")));
                    gateway.setCC3000FirmwareVersion(cursor.getInt(cursor.getColumnIndex("CC3000FirmwareVersion")));
                    gateway.setStaticServerPort(cursor.getInt(cursor.getColumnIndex("staticServerPort")));
                    gateway.setStaticServerIP(cursor.getString(cursor.getColumnIndex("staticServerIP")));
                    gateway.setDomainServerPort(cursor.getInt(cursor.getColumnIndex("domainServerPort")));
                    gateway.setDomainName(cursor.getString(cursor.getColumnIndex("domainName")));
                    gateway.setLocalStaticIP(cursor.getString(cursor.getColumnIndex("localStaticIP")));
                    gateway.setLocalGateway(cursor.getString(cursor.getColumnIndex("localGateway")));
                    gateway.setLocalNetMask(cursor.getString(cursor.getColumnIndex("localNetMask")));
                    gateway.setDST(cursor.getInt(cursor.getColumnIndex("DST")));
                    gateway.setDiscoverMode(cursor.getInt(cursor.getColumnIndex("discoverMode")));
                    gateway.setTimeZoneSet(cursor.getInt(cursor.getColumnIndex("timeZoneSet")));
                    gateway.setTimeZone(cursor.getInt(cursor.getColumnIndex("timeZone")));
                    gateway.setCountdownType(cursor.getInt(cursor.getColumnIndex("countdownType")));
                    gateway.setCommand(cursor.getInt(cursor.getColumnIndex("command")));
                    gateway.setSecond(cursor.getInt(cursor.getColumnIndex("second")));
                    gateway.setModel(cursor.getString(cursor.getColumnIndex("model")));
                    gateway.setUdpIp(cursor.getString(cursor.getColumnIndex("udpIp")));
                    gateway.setUdpPort(cursor.getInt(cursor.getColumnIndex("udpPort")));
                    gateway.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                    gateway.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    gateway.setNewFlag(cursor.getInt(cursor.getColumnIndex("newFlag")));
                    gateway.setRfid(cursor.getInt(cursor.getColumnIndex("rfid")));
                    gateway.setPlaceId(cursor.getInt(cursor.getColumnIndex("placeId")));
                    gateway.setZoneYear(cursor.getInt(cursor.getColumnIndex("zoneYear")));
                    gateway.setZoneOffset(cursor.getInt(cursor.getColumnIndex("zoneOffset")));
                    gateway.setDstTotalOffset(cursor.getInt(cursor.getColumnIndex("dstTotalOffset")));
                    gateway.setDstStartTime(cursor.getString(cursor.getColumnIndex("dstStartTime")));
                    gateway.setDstEndTime(cursor.getString(cursor.getColumnIndex("dstEndTime")));

                    // Returning from inside try still runs the finally block, so the cursor and
                    // handle are closed before the object reaches the caller.
                    return gateway;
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
            return null;
        }
    }

    /**
     * 查询新旧状态
     */
    public int queryNewFlagByUid(String uid) {
        // Returns the stored newFlag, or 0 when the uid is absent or the read fails. 0 is also a
        // real stored value, so callers cannot tell a missing gateway from a reset one by this
        // result.
        synchronized ("lock") {
            int newFlag = 0;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select newFlag from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
                if (cursor.moveToFirst()) {
                    newFlag = cursor.getInt(cursor.getColumnIndex("newFlag"));
                    return newFlag;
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
            return newFlag;
        }
    }

    /**
     * 查询状态
     */
    public int queryStatusByUid(String uid) {
        // Returns the stored status, or 0 when no row matches or the read throws.
        synchronized ("lock") {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                int status = 0;
                db = helper.getReadDb();
                cursor = db.rawQuery("select status from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndex("status"));
                    return status;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, cursor);
            }
            return 0;
        }
    }

    /**
     * 查询网关配置方式
     */
    public int queryDiscoverModeByUid(String uid) {
        // Returns the stored discoverMode, or 0 when the uid is absent or the read fails.
        synchronized ("lock") {
            int discoverMode = 0;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = helper.getReadDb();
                cursor = db.rawQuery("select discoverMode from gateway where uid = ? COLLATE NOCASE", new String[]{String.valueOf(uid)});
                if (cursor.moveToFirst()) {
                    discoverMode = cursor.getInt(cursor.getColumnIndex("discoverMode"));
                    return discoverMode;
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
            return discoverMode;
        }
    }

    /**
     * 初始化数据
     */
    public void initData(Context context, List<Gateway> gateways) {
        // Inserts each given gateway as a new row and creates four version rows for it when none
        // exist. For product codes 1 and 2 it also seeds three default device rows. Everything
        // runs in one transaction that is committed only after the whole list is processed.
        synchronized ("lock") {
            // A null or empty list returns at once without opening a handle or taking further
            // action.
            if (gateways == null || gateways.size() <= 0) {
                return;
            }
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();
                // deviceIndex starts from the current time in whole seconds, cast to int, and
                // grows by one per device inserted across all gateways in this call. For example,
                // starting at N, the first seeded gateway gets N, N+1 and N+2, and the next gets
                // N+3 through N+5.
                int deviceIndex = (int) (System.currentTimeMillis() / 1000);

                for (Gateway gateway : gateways) {
                    String uid = gateway.getUid();
                    int rfid = 0;
                    String model = gateway.getModel();
                    // Same search as the seven-argument updGateway: up to 100 draws, stopping at
                    // the first rfid no gateway row holds; after 100 collisions the last draw is
                    // used. Rows inserted earlier in this loop are visible to the probe because
                    // the transaction is shared.
                    for (int i = 0; i < 100; i++) {
                        rfid = Tools.obtainRfid();
                        Cursor rfidCursor = db.rawQuery("select * from gateway  where rfid = " + rfid, null);
                        if (rfidCursor.moveToFirst()) {
                            rfidCursor.close();
                        }else{
                            rfidCursor.close();
                            break;
                        }
                    }

                    // Each gateway is inserted with newFlag 1 and MinaService.udpPort, not the
                    // Gateway's own udpPort. The insert is made without checking for an existing
                    // row with this uid. getUdpIp() must be non-null, since a null ends the loop
                    // through the catch below and nothing of this call is stored.
                    ContentValues gCv = new ContentValues();
                    gCv.put("uid", uid);
                    gCv.put("localPassword", gateway.getLocalPassword());
                    gCv.put("model", model);
                    gCv.put("udpIp", gateway.getUdpIp().trim());
                    gCv.put("udpPort", MinaService.udpPort);
                    gCv.put("time", gateway.getTime());
                    gCv.put("status", gateway.getStatus());
                    gCv.put("newFlag", 1);
                    gCv.put("rfid", rfid);

                    db.insert("gateway", null, gCv);

                    // Only the existence of a tableNo 1 row for this uid is checked; if it exists,
                    // no version rows are added for the gateway.
                    String versionSql = "select * from version where uid = ? COLLATE NOCASE and tableNo = " + 1;
                    Cursor verCursor = db.rawQuery(versionSql, new String[]{String.valueOf(uid)});
                    if (!verCursor.moveToFirst()) {
                        // One ContentValues is reused; each put replaces the previous value for
                        // that key. The four inserts therefore carry tableNo 1, 2, 3 and 4, each
                        // with tableVersion 0 and the same uid and rfid.
                        ContentValues cv = new ContentValues();
                        for (int i = 0; i < 4; i++) {
                            cv.put("tableNo", i + 1);
                            cv.put("tableVersion", 0);
                            cv.put("uid", uid);
                            cv.put("rfid", rfid);
                            db.insert("version", null, cv);
                        }
                    }
                    verCursor.close();

                    // Devices are seeded only when AppTool.obtainProduct maps the model to 1 or 2;
                    // other product codes get a gateway row and version rows only.
                    int product = AppTool.obtainProduct(model);
                    if (product == 1 || product == 2) {
                        String deviceSql = "select * from device where uid = ? COLLATE NOCASE";
                        Cursor UidCursor = db.rawQuery(deviceSql, new String[]{String.valueOf(uid)});
                        // Any existing device row for the uid suppresses all three default
                        // inserts, and a warning is logged instead.
                        boolean hasDevices = UidCursor.moveToFirst();
                        UidCursor.close();
                        if (hasDevices) {
                            LogUtil.w(TAG, "initData()-Device table has exist ir devices.");
                        } else {
                            // The three defaults are named from the string resources new_tv,
                            // new_air and new_stb, with deviceType 6, 5 and 18. All start with
                            // RFKey 0 and value 0. The same ContentValues is reused, and only
                            // deviceIndex, deviceName and deviceType differ between them.
                            ContentValues cv = new ContentValues();
                            cv.put("deviceIndex", deviceIndex);
                            cv.put("deviceName", context.getString(R.string.new_tv));
                            cv.put("deviceType", 6);
                            cv.put("RFKey", 0);
                            cv.put("value", 0);
                            cv.put("uid", uid);
                            cv.put("rfid", rfid);
                            cv.put("model", model);
                            db.insert("device", null, cv);
                            deviceIndex = deviceIndex + 1;

                            cv.put("deviceIndex", deviceIndex);
                            cv.put("deviceName", context.getString(R.string.new_air));
                            cv.put("deviceType", 5);
                            cv.put("RFKey", 0);
                            cv.put("value", 0);
                            cv.put("uid", uid);
                            cv.put("rfid", rfid);
                            cv.put("model", model);
                            db.insert("device", null, cv);
                            deviceIndex = deviceIndex + 1;

                            cv.put("deviceIndex", deviceIndex);
                            cv.put("deviceName", context.getString(R.string.new_stb));
                            cv.put("deviceType", 18);
                            cv.put("RFKey", 0);
                            cv.put("value", 0);
                            cv.put("uid", uid);
                            cv.put("rfid", rfid);
                            cv.put("model", model);
                            db.insert("device", null, cv);
                            deviceIndex = deviceIndex + 1;
                        }
                    }
                }
                // Marking success only after the loop means any exception skips this line.
                // endTransaction in finally then rolls back every insert from this call.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }


    /**
     * Inserts one fully populated row from the Gateway without checking for an existing uid. It
     * returns 0 when db.insert yields a row id and 1 when insert reports -1 or any exception
     * occurs, including a null udpIp at the trim.
     */
    public int insGateway(Gateway gateway) {
        synchronized ("lock") {
            int state = 1;
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                ContentValues cv = new ContentValues();
                cv.put("gatewayIndex", gateway.getGatewayIndex());
                cv.put("versionID", gateway.getVersionID());
                cv.put("uid", gateway.getUid());
                cv.put("localPassword", gateway.getLocalPassword());
                cv.put("remotePassword", gateway.getRemotePassword());
                cv.put("name", gateway.getName());
                cv.put("operateType", gateway.getOperateType());
                cv.put("hardwVersion", gateway.getHardwVersion());
                cv.put("firmwareVersion", gateway.getFirmwareVersion());
                cv.put("CC3000FirmwareVersion", gateway.getCC3000FirmwareVersion());
                cv.put("staticServerPort", gateway.getStaticServerPort());
                cv.put("staticServerIP", gateway.getStaticServerIP());
                cv.put("domainServerPort", gateway.getDomainServerPort());
                cv.put("domainName", gateway.getDomainName());
                cv.put("localStaticIP", gateway.getLocalStaticIP());
                cv.put("localGateway", gateway.getLocalGateway());
                cv.put("localNetMask", gateway.getLocalNetMask());
                cv.put("DST", gateway.getDST());
                cv.put("discoverMode", gateway.getDiscoverMode());
                cv.put("timeZoneSet", gateway.getTimeZoneSet());
                cv.put("timeZone", gateway.getTimeZone());
                cv.put("countdownType", gateway.getCountdownType());
                cv.put("command", gateway.getCommand());
                cv.put("second", gateway.getSecond());
                cv.put("model", gateway.getModel());
                cv.put("udpIp", gateway.getUdpIp().trim());
                cv.put("udpPort", gateway.getUdpPort());
                cv.put("time", gateway.getTime());
                cv.put("status", gateway.getStatus());
                cv.put("newFlag", gateway.getNewFlag());
                cv.put("rfid", gateway.getRfid());
                cv.put("placeId", gateway.getPlaceId());
                cv.put("zoneYear", gateway.getZoneYear());
                cv.put("zoneOffset", gateway.getZoneOffset());
                cv.put("dstTotalOffset", gateway.getDstTotalOffset());
                cv.put("dstStartTime", gateway.getDstStartTime());
                cv.put("dstEndTime", gateway.getDstEndTime());

                // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, so a
                // negative result maps to 1.
                if ((int) db.insert("gateway", null, cv) < 0) {
                    state = 1;
                } else {
                    state = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return state;
        }
    }

    /**
     * 批量插入网关
     */
    public int insGateways(List<Gateway> gateways) {
        // Inserts every gateway in the list inside one transaction, with each row built from all
        // columns of its Gateway. A null udpIp in any element throws at its trim and skips the
        // commit, so no row from the call is kept.
        synchronized ("lock") {
            int state = 1;
            SQLiteDatabase db = null;
            try {
                db = helper.getWriteDb();
                db.beginTransaction();

                // A single ContentValues is shared by all iterations. Every key is put again on
                // each pass, so no value carries over from the previous gateway.
                ContentValues cv = new ContentValues();
                for (Gateway gateway : gateways) {
                    cv.put("gatewayIndex", gateway.getGatewayIndex());
                    cv.put("versionID", gateway.getVersionID());
                    cv.put("uid", gateway.getUid());
                    cv.put("localPassword", gateway.getLocalPassword());
                    cv.put("remotePassword", gateway.getRemotePassword());
                    cv.put("name", gateway.getName());
                    cv.put("operateType", gateway.getOperateType());
                    cv.put("hardwVersion", gateway.getHardwVersion());
                    cv.put("firmwareVersion", gateway.getFirmwareVersion());
                    cv.put("CC3000FirmwareVersion", gateway.getCC3000FirmwareVersion());
                    cv.put("staticServerPort", gateway.getStaticServerPort());
                    cv.put("staticServerIP", gateway.getStaticServerIP());
                    cv.put("domainServerPort", gateway.getDomainServerPort());
                    cv.put("domainName", gateway.getDomainName());
                    cv.put("localStaticIP", gateway.getLocalStaticIP());
                    cv.put("localGateway", gateway.getLocalGateway());
                    cv.put("localNetMask", gateway.getLocalNetMask());
                    cv.put("DST", gateway.getDST());
                    cv.put("discoverMode", gateway.getDiscoverMode());
                    cv.put("timeZoneSet", gateway.getTimeZoneSet());
                    cv.put("timeZone", gateway.getTimeZone());
                    cv.put("countdownType", gateway.getCountdownType());
                    cv.put("command", gateway.getCommand());
                    cv.put("second", gateway.getSecond());
                    cv.put("model", gateway.getModel());
                    cv.put("udpIp", gateway.getUdpIp().trim());
                    cv.put("udpPort", gateway.getUdpPort());
                    cv.put("time", gateway.getTime());
                    cv.put("status", gateway.getStatus());
                    cv.put("newFlag", gateway.getNewFlag());
                    cv.put("rfid", gateway.getRfid());
                    cv.put("placeId", gateway.getPlaceId());
                    cv.put("zoneYear", gateway.getZoneYear());
                    cv.put("zoneOffset", gateway.getZoneOffset());
                    cv.put("dstTotalOffset", gateway.getDstTotalOffset());
                    cv.put("dstStartTime", gateway.getDstStartTime());
                    cv.put("dstEndTime", gateway.getDstEndTime());

                    db.insert("gateway", null, cv);
                }
                // The commit is marked only after all inserts ran. A failure before this line
                // leaves the transaction unmarked when DBHelper.close handles the database.
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DBHelper.close(db, null);
            }
            return state;
        }
    }
}
