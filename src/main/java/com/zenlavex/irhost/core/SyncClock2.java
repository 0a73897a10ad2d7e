/*
 * Runs a clock and time zone sync across every stored gateway and reports one overall result
 * through the abstract finish(int). syncClock() resets the shared state and starts a reconnect for
 * each gateway. A gateway reached locally (cached model 1) then has table 4 read. Older gateways
 * get DST and time zone written into that table, and a successful write triggers a clock sync on
 * the handler thread. Gateways classed as 2.0+ wait for one place lookup shared by the whole run
 * and then receive a time zone set command, falling back to the table write when the lookup or the
 * set fails. Gateways are counted in finishCount as their work ends, and finish() fires when that
 * count equals the number of stored gateways.
 */
package com.zenlavex.irhost.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.control.RtControl;
import com.zenlavex.irhost.control.SyncClockControl;
import com.zenlavex.irhost.control.TimezoneSet;
import com.zenlavex.irhost.control.TmControl;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.DateUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.TableUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Function :同步定位城市至IRDA2.0+版本的网关
 */
public abstract class SyncClock2 {

    private static final String TAG = SyncClock2.class.getSimpleName();
    /**
     * Name of table number 4, the same table that ReadTable reads after a reconnect; every table
     * write below targets it.
     */
    private static final String TABLENAME = TableUtil.getTableNameByTableNo(4);
    /**
     * Gateways taking the place lookup and time zone path; rebuilt from mGateways on each
     * syncClock() call.
     */
    private List<Gateway> mVer21Gateways = new ArrayList<>();
    private Context mContext;
    private GatewayDao mGatewayDao;
    private ObtainPlaceId mObtainPlaceId;
    /**
     * A string literal is interned, so every SyncClock2 instance, and any other code locking on
     * this same literal, shares this one monitor.
     */
    private static final String LOCK_SYNC = "LOCK_SYNC";
    /**
     * DST value from the latest syncClock() call; it is written into gateway tables in each
     * fallback write and stored after each successful write.
     */
    private int dst;

    /**
     * The place lookup is built here, so the context must already be an Activity when the object
     * is constructed, or the cast in initPlaceId() throws.
     */
    public SyncClock2(Context context) {
        mContext = context;
        mGatewayDao = new GatewayDao(context);
        initPlaceId();
    }

    /**
     * Results arrive later through callbacks, so every counter, set and the lookup state are reset
     * first so that a new run counts from zero. Both early exits call finish() synchronously, with
     * -3 when NetUtil reports -1 and -30 when no gateways are stored.
     */
    public void syncClock(int timezone, int dst) {
        this.timezone = timezone;
        this.dst = dst;
        mVer21Gateways.clear();
        finishCount = 0;
        mSuccessCount = 0;
        positionCityStatus = POSITION_NOT_START;
        mVer21ReadFinishGateways.clear();
        mVer21ReadSuccessGateways.clear();
        mGateways = mGatewayDao.queryallGateways();
        int result = NetUtil.checkNet(mContext);
        if (result == -1) {
            callBackFinish(-3);
            return;
        }
        if (mGateways == null || mGateways.isEmpty()) {
            callBackFinish(-30);
            return;
        }
        for (Gateway g : mGateways) {
            // For example, product 0 with firmware 20 joins the 2.0+ list only if
            // obtainIrdNumber() gives 13 or more; otherwise it stays on the older table path.
            if ((AppTool.obtainProduct(g.getModel()) == 0 && g.getFirmwareVersion() >= 21) || AppTool.obtainIrdNumber(g.getModel()) >= 13) {// 产品类型0且固件版本21以上，或者13路以上网关
                mVer21Gateways.add(g);
            }
        }
        // Every gateway, 2.0+ or not, is reconnected; all later steps start from ReconnectAction's
        // callback.
        for (Gateway gateway : mGateways) {
            String uid = gateway.getUid();
            ReconnectCache.setReconnectStatus(mContext, uid, -1);//开始重连
            new ReconnectAction().reconnect(mContext, uid, false);
            // Starts are spaced 50 ms apart; an interrupt only ends the current pause early and
            // the loop goes on.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {

            }
        }

    }

    /**
     * Message codes for this handler: 4 runs a clock sync for the uid in msg.obj, 5 starts the
     * place lookup.
     */
    private static final int WHAT_SYNC_CLOCK = 4;
    private static final int WHAT_PLACEID = 5;
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that
     * constructed SyncClock2; callbacks post reads, table writes, clock syncs and time zone steps
     * onto it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (handler == null) {
                return;
            }
            if (what == WHAT_SYNC_CLOCK) {
                String uid = (String) msg.obj;
                if (uid != null) {
                    LogUtil.d(TAG, "CsAction- uid = " + uid);
                    // Reached after a successful table write; the new CsAction counts this gateway
                    // once its result comes back.
                    new CsAction(uid).syncClock(mContext, uid, false);
                }
            } else if (what == WHAT_PLACEID) {
                mObtainPlaceId.start();
            }
        }
    };
    /**
     * Stays -1 until a lookup succeeds; its value is sent in every time zone set command.
     */
    private volatile int mPlaceId;
    private static final int POSITION_NOT_START = 0;// 未开始定位
    private static final int POSITION_LOADING = 1;// 等待定位回调
    private static final int POSITION_SUCCESS = 2;// 定位成功
    private static final int POSITION_FAIL = 3;// 定位失败

    /**
     * Moves from NOT_START to LOADING on the first successful 2.0+ table read, then to SUCCESS or
     * FAIL in onPlaceId(); syncClock() resets it.
     */
    private volatile int positionCityStatus = POSITION_NOT_START;// 定位状态
    private List<Gateway> mGateways;// 所有网关
    /**
     * Also receives 2.0+ gateways whose reconnect or read failed, so its size shows when every
     * 2.0+ gateway is done with reading.
     */
    private Set<String> mVer21ReadFinishGateways = new HashSet<>();// 已读取完数据的2.0+版本网关
    private Set<String> mVer21ReadSuccessGateways = new HashSet<>();// 已经成功读取完数据的2.0+版本网关
    /**
     * Number of gateways whose work has ended by any route; isFinishLoad() compares it with
     * mGateways.size().
     */
    private volatile int finishCount = 0;
    private volatile int mSuccessCount = 0;// 校准成功

    private void initPlaceId() {

        mPlaceId = -1;
        // The lookup's one result serves all 2.0+ gateways in the run.
        mObtainPlaceId = new ObtainPlaceId((Activity) mContext) {

            @Override
            public void onPlaceId(int placeId, int result) {
                LogUtil.d(TAG, "onPlaceId()-placeId:" + placeId);
                if (result == 0) {
                    positionCityStatus = POSITION_SUCCESS;
                    mPlaceId = placeId;
                    LogUtil.d(TAG, "onPlaceId()-mVer21ReadSuccessGateways:"
                            + mVer21ReadSuccessGateways);
                    // If some 2.0+ reads are still outstanding, the last one to finish posts
                    // setTimezones() instead.
                    if (isVer21ReadTableFinish()) {
                        setTimezones();
                    }
                } else {
                    // When the place lookup fails, every 2.0+ gateway that read its table falls
                    // back to writing DST and time zone into the table, as older gateways do. The
                    // rest were counted already or write their table once their read succeeds.
                    positionCityStatus = POSITION_FAIL;
                    // Copied before posting, so the loop covers the gateways read so far; reads
                    // that succeed after the status change see POSITION_FAIL and write their own
                    // tables.
                    final Set<String> readGateways = new HashSet<>(mVer21ReadSuccessGateways);
                    handler.post(new Runnable() {
                        public void run() {
                            for (Gateway gateway : mVer21Gateways) {
                                if (!readGateways.contains(gateway.getUid())) {
                                    continue;
                                }
                                // These are the in-memory objects from the query in syncClock(),
                                // while the other fallbacks reload the gateway from the DAO by
                                // uid.
                                gateway.setDST(dst);
                                gateway.setTimeZone(timezone);
                                LogUtil.d(TAG, "rtResult()-gateway:" + gateway);
                                byte[] cmd;
                                try {
                                    // Type 1 modify command for table 4 carrying the new DST and
                                    // time zone; its result arrives in TableModify.tmResult(),
                                    // which handles counting.
                                    cmd = new TableManager().getModifyTableCmd(1, gateway, TABLENAME);
                                    new TableModify().modify(mContext, gateway.getUid(), cmd,
                                            true);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Receives -3 or -30 from the early exits; otherwise 0 if any gateway succeeded, else the
     * failure code from the call that completed the count.
     */
    public abstract void finish(int result);

    /**
     * Only gateways whose read succeeded are sent a time zone; 2.0+ gateways whose reconnect or
     * read failed were counted already.
     */
    private void setTimezones() {
        for (Gateway gateway : mVer21Gateways) {
            String uid = gateway.getUid();
            if (mVer21ReadSuccessGateways.contains(uid)) {// 在已经成功读取数据的网关集合中
                setTimezone(uid);
            }
        }
    }

    /**
     * 设置时区
     */
    private void setTimezone(String uid) {
        // The same device offset is passed as both offset values, so the timezone argument of
        // syncClock() reaches gateways only through the fallback table writes.
        final int timezoneOffset = DateUtil.getOffsetTime(mContext);
        byte[] cmd = CmdUtil.getTimezoneSet(mContext, uid, mPlaceId, 0, timezoneOffset, timezoneOffset);

        new TimezoneSet((Activity) mContext) {
            @Override
            public void onTSResult(final String uid, int result) {
                // On success the gateway is counted here, and its place id and both offsets are
                // stored on the matching 2.0+ gateway and saved to the DAO.
                if (result == 0) {
                    LogUtil.i(TAG, "onTSResult()-uid:" + uid + ",result:" + result);
                    addSuccess();
                    addOne(uid);
                    synchronized (LOCK_SYNC) {
                        for (Gateway gateway : mVer21Gateways) {
                            if (gateway.getUid().equals(uid)) {
                                gateway.setPlaceId(mPlaceId);
                                gateway.setZoneOffset(timezoneOffset);
                                gateway.setDstTotalOffset(timezoneOffset);
                                mGatewayDao.updGateway(gateway);
                                break;
                            }
                        }
                    }
                    // The result is 0 because this gateway itself just succeeded.
                    if (isFinishLoad()) {
                        callBackFinish(0);
                    }
                } else {
                    // A failed set falls back to the older table write; counting then happens in
                    // TableModify or in the clock sync that follows it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Gateway gateway = mGatewayDao.queryGatewayByUid(uid);
                            gateway.setDST(dst);
                            gateway.setTimeZone(timezone);
                            byte[] cmd;
                            try {
                                cmd = new TableManager().getModifyTableCmd(1, gateway, TABLENAME);
                                new TableModify().modify(mContext, uid, cmd,
                                        true);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }.setTimezone(uid, cmd);
    }

    /**
     * 是否同步时钟处理完成
     */
    private boolean isFinishLoad() {
        // True with no gateways loaded, or when finishCount equals the total of all stored
        // gateways, 2.0+ and older alike; e.g. with 3 gateways, a count of 3 gives true and 2
        // gives false.
        synchronized (LOCK_SYNC) {
            int gatewayCount = 0;
            if (mGateways != null) {
                gatewayCount = mGateways.size();
            }
            return gatewayCount == 0 || mGateways.size() == finishCount;
        }
    }

    private boolean isVer21Gateway(String uid) {
        synchronized (LOCK_SYNC) {
            boolean result = false;
            for (Gateway gateway : mVer21Gateways) {
                if (gateway.getUid().equals(uid)) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * True once every 2.0+ gateway has a read or reconnect outcome; with no 2.0+ gateways 0 >= 0
     * holds at once.
     */
    private boolean isVer21ReadTableFinish() {
        synchronized (LOCK_SYNC) {
            int finishSize = mVer21ReadFinishGateways.size();
            int gatewaySize = mVer21Gateways.size();
            return finishSize >= gatewaySize;
        }
    }

    /**
     * 添加已完成的网关
     */
    private synchronized void addOne(String uid) {
        // Each call ends one gateway's work, so a gateway must reach here only once per run for
        // isFinishLoad() to match the gateway count.
        finishCount++;
    }

    private void addSuccess() {
        synchronized (LOCK_SYNC) {
            mSuccessCount++;
        }
    }

    private int getSuccessCount() {
        synchronized (LOCK_SYNC) {
            return mSuccessCount;
        }
    }

    /**
     * 回调接口
     */
    private void callBackFinish(int result) {
        // Runs on the thread that delivered the triggering callback, or synchronously inside
        // syncClock() for the early exits.
        finish(result);
    }

    /**
     * 校准时钟
     */
    private class CsAction extends SyncClockControl {
        private String uid;

        public CsAction(String uid) {
            this.uid = uid;
        }

        @Override
        public void csResult(String csUid, int csResult) {
            // Results with a null or different uid are dropped and not counted.
            if (csUid != null && csUid.equals(uid)) {
                if (csResult == 0) {
                    addSuccess();
                }
                addOne(csUid);
                if (isFinishLoad()) {
                    // Example: two gateways, the first failed, this sync returns 0, so the success
                    // count is 1 and finish(0) runs; if both failed, finish receives this
                    // csResult.
                    callBackFinish(getSuccessCount() > 0 ? 0 : csResult);
                }
            }
        }
    }

    /**
     * 读表
     */
    private class ReadTable extends RtControl {

        @Override
        public void rtResult(final String uid, int rtResult) {
            // A uid that can't name a gateway is dropped without being counted.
            if (uid == null || uid.length() <= 0) {
                // uid为null或者length<=0, 不处理
                return;
            }
            // 只要返回255或者0，就当作读取成功
            if (rtResult == 0 || rtResult == 255) {
                if (isVer21Gateway(uid)) {
                    synchronized (LOCK_SYNC) {
                        mVer21ReadFinishGateways.add(uid);
                        // 2.0+的版本网关，设置时区前先获取placeId
                        mVer21ReadSuccessGateways.add(uid);
                        LogUtil.d(TAG, "rtResult()-uid:" + uid + ",mVer21ReadSuccessGateways:"
                                + mVer21ReadSuccessGateways);
                        // Only the first successful 2.0+ read starts the place lookup. Once the
                        // place is known, the read that finishes the 2.0+ set posts setTimezones().
                        // While the lookup is pending, onPlaceId() sets time zones once every 2.0+
                        // gateway has finished reading. After a failed lookup the gateway writes
                        // its table.
                        if (positionCityStatus == POSITION_NOT_START) {// 未开始定位
                            positionCityStatus = POSITION_LOADING;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mObtainPlaceId.start();
                                }
                            });
                        } else if (positionCityStatus == POSITION_SUCCESS && isVer21ReadTableFinish()) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTimezones();
                                }
                            });
                        } else if (positionCityStatus == POSITION_FAIL) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Gateway gateway = mGatewayDao.queryGatewayByUid(uid);
                                    gateway.setDST(dst);
                                    gateway.setTimeZone(timezone);
                                    try {
                                        byte[] cmd = new TableManager().getModifyTableCmd(1, gateway, TABLENAME);
                                        new TableModify().modify(mContext, uid, cmd, true);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // A 2.0+ gateway that read its table is not counted here. It is counted
                        // when its time zone is set, or through the table write that follows a
                        // failed set or a failed place lookup.
                        return;
                    }
                } else {// 低版本的网关
                    // The status map gets 4 for this uid and the table write is posted; when
                    // statusMap is null neither happens.
                    if (Global.statusMap != null) {
                        Global.statusMap.put(uid, 4);
                        handler.post(new Runnable() {
                            public void run() {
                                Gateway gateway = mGatewayDao.queryGatewayByUid(uid);
                                gateway.setDST(dst);
                                gateway.setTimeZone(timezone);
                                LogUtil.d(TAG, "rtResult()-gateway:" + gateway);
                                byte[] cmd;
                                try {
                                    cmd = new TableManager().getModifyTableCmd(1, gateway, TABLENAME);
                                    new TableModify().modify(mContext, uid, cmd,
                                            true);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // An older gateway is counted later, in TableModify on a failed write or in
                    // CsAction after the clock sync.
                    return;
                }
            }
            // 读取失败
            if (isVer21Gateway(uid)) {
                synchronized (LOCK_SYNC) {
                    // Recorded as finished even though the read failed, so the 2.0+ set can still
                    // fill up.
                    mVer21ReadFinishGateways.add(uid);
                    // A failed read that completes the 2.0+ set, with the place known and some
                    // reads successful, is counted and starts the time zone step.
                    if (isVer21ReadTableFinish() && mVer21ReadSuccessGateways.size() > 0
                            && positionCityStatus == POSITION_SUCCESS) {
                        addOne(uid);
                        setTimezones();
                        return;
                    }
                }
            }
            // Example: two gateways, one counted already; this failed read makes finishCount 2, so
            // finish gets rtResult unless some gateway succeeded.
            addOne(uid);
            if (isFinishLoad()) {
                callBackFinish(getSuccessCount() > 0 ? 0 : rtResult);
            }
        }
    }

    /**
     * 重连
     */
    private class ReconnectAction extends Reconnect {
        @Override
        public void reconnectResult(String reconnectUid, int reResult) {
            LogUtil.d(TAG, "reconnectResult()-reconnectUid:" + reconnectUid + ",result:"
                    + reResult);
            // Only a successful reconnect with cached model 1 goes on to the table read.
            boolean isLocalModel = SocketModelCahce.getModel(mContext, reconnectUid) == 1;
            // Gateways that failed or aren't local end here and are counted at once.
            if (reResult != 0 || !isLocalModel) {
                addOne(reconnectUid);
            }
            // 2.0网关重连失败或不在本地时
            if (isVer21Gateway(reconnectUid) && (reResult != 0 || !isLocalModel)) {
                synchronized (LOCK_SYNC) {
                    mVer21ReadFinishGateways.add(reconnectUid);
                }
                if (isVer21ReadTableFinish()) {
                    synchronized (LOCK_SYNC) {
                        // Returning skips the finish check below, because the posted time zone
                        // sets are still pending and will count their gateways.
                        if (mVer21ReadSuccessGateways.size() > 0 && positionCityStatus == POSITION_SUCCESS) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTimezones();
                                }
                            });
                            return;
                        }
                    }
                }
            }
            // For these three codes, a gateway cached as model 2 gets DAO status 2 and cached
            // model 1 before the finish check.
            if (reResult == -12 || reResult == -13 || reResult == 8) {
                if (SocketModelCahce.getModel(mContext, reconnectUid) == 2) {// 之前是远程的网关
                    mGatewayDao.updStatus(reconnectUid, 2);
                    SocketModelCahce.saveModel(mContext, reconnectUid, 1);
                }
                if (isFinishLoad()) {
                    callBackFinish(getSuccessCount() > 0 ? 0 : reResult);
                }
            } else if (reResult == 0 && isLocalModel) {// 网关在同一局域网内
                if (Global.statusMap != null) {
                    Global.statusMap.put(reconnectUid, 3);
                }
                // Reads table 4 on the handler thread; the outcome continues in
                // ReadTable.rtResult().
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int[] tableNos = {4};
                        new ReadTable().read(mContext, tableNos, reconnectUid, "");
                    }
                });
            } else {
                // Reached by a success on a non-local gateway or any other failure code; both were
                // counted above.
                if (reResult == 0 && Global.statusMap != null) {
                    Global.statusMap.put(reconnectUid, 3);
                }
                if (isFinishLoad()) {
                    callBackFinish(getSuccessCount() > 0 ? 0 : reResult);
                }
            }
        }
    }

    /**
     * Time zone from the latest syncClock() call, used only in table writes and in the stored
     * gateway.
     */
    private int timezone;

    /**
     * 写表(同步时区时用到)
     */
    private class TableModify extends TmControl {

        @Override
        public void tmResult(String tmUid, int tmResult) {
            // A successful write is saved to the DAO, then the clock sync goes through the handler
            // and CsAction counts the gateway; a failed write is counted here instead.
            if (tmResult == 0) {
                Gateway gateway = mGatewayDao.queryGatewayByUid(tmUid);
                gateway.setDST(dst);
                gateway.setTimeZone(timezone);
                mGatewayDao.updGateway(gateway);
                Message msg = handler.obtainMessage();
                msg.obj = tmUid;
                msg.what = WHAT_SYNC_CLOCK;
                handler.sendMessage(msg);
            } else {
                addOne(tmUid);
                if (isFinishLoad()) {
                    callBackFinish(getSuccessCount() > 0 ? 0 : tmResult);
                }
            }
        }
    }
}
