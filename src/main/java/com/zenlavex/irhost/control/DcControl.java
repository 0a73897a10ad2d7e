/*
 * Runs one device-control exchange with a gateway and reports the outcome through the abstract
 * dcResult. control stores the request, re-registers the receiver for "dc"+uid and sends on a
 * background thread. It then arms a delayed check through sendMsg, whose events come back through
 * handleMsg to cause a resend or a timeout. Gateway replies arrive in receive. Replies or timeouts
 * that call for a reconnect go through the Handler into reconnect, and onReconnectResult resends
 * the stored command. The flags below are shared across these paths and reset by control and
 * dismissDialog.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

public abstract class DcControl extends BaseControl {

    private static final String TAG = "DcControl";
    private Handler handler;
    private int randomId;
    /**
     * Counts sends on the RF path since control or a successful reconnect, including the first
     * send made in sendDelayMessage. handleMsg compares it with the retry limit.
     */
    private int ctrlCount = 0;
    /**
     * True once this object has unregistered its receiver; onReconnectResult registers again only
     * in that case.
     */
    private boolean unReceive = false;
    private final static int LOGIN_WHAT = 3;
    private final static int RECONNECT_TCP_WHAT = 4;
    /**
     * Cleared by dismissDialog; while false, events 43 and 44 and all reconnect results are
     * ignored.
     */
    private boolean dialogIsShowing = true;
    private BroadcastReceiver receiver;
    private byte[] dcCmd;
    private boolean isReconnecting = false;
    /**
     * Set when a reply carries 0 at byte 22. Together with isReconnecting it lets a late "dc"
     * reply through after the pending checks are gone, and it stops onReconnectResult from sending
     * again.
     */
    private boolean isDcSuccess = false;
    private int deviceType;


    public DcControl() {
        super();
        // The no-argument Handler binds to the Looper of the thread that builds this object, so
        // the reconnects and dcResult calls below run there. Message 1 comes from timeout and also
        // records reconnect status -1. Message 2 carries a reply code in arg1.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        LogUtil.d(TAG, "reconnect");
                        isReconnecting = true;
                        isDcSuccess = false;
                        ReconnectCache.setReconnectStatus(context, uid, -1);
                        reconnect(true);
                    }
                    break;
                    case 2: {
                        int lockResult = msg.arg1;
                        dcResult(uid, lockResult);
                    }
                    break;
                    case LOGIN_WHAT: {
                        isReconnecting = true;
                        isDcSuccess = false;
                        reconnect(false);
                    }
                    break;
                    case RECONNECT_TCP_WHAT: {
                        isReconnecting = true;
                        isDcSuccess = false;
                        reconnect(true);
                    }
                    break;
                }
            }
        };
        receiver = getReceiver();//获取广播接收者
    }

    /**
     * 控制
     *
     * @param context
     * @param uid
     * @param cmd
     */
    public int control(Context context, String uid, byte[] cmd, boolean isNeedReconnect, int deviceType) {
        int result = 0;
        if (uid == null || uid.length() <= 0 || cmd == null) {
            result = -1;
        } else {
            this.context = context;
            this.uid = uid;
            this.dcCmd = cmd;
            this.isReconnect = isNeedReconnect;
            this.deviceType = deviceType;
            ctrlCount = 0;
            removeAllMsg();
            // Unregistering first keeps a single registration when control is called again on the
            // same object.
            BroadcastUtil.unregisterBroadcast(receiver, context);
            BroadcastUtil.recBroadcast(receiver, context, "dc" + uid);
            unReceive = false;
            dialogIsShowing = true;
            // The send happens on a new thread, so control returns before anything is sent.
            dcControl();
        }

        return result;
    }

    /**
     * 取消dialog
     */
    public void dismissDialog() {
        LogUtil.d(TAG, "dismissDialog()-dismissDialog.");
        // Drops pending checks and stops listening, so later events and reconnect results for this
        // uid are ignored.
        removeAllMsg();
        BroadcastUtil.unregisterBroadcast(receiver, context);
        unReceive = true;
        dialogIsShowing = false;
    }

    /**
     * 根据广播所接收到的不同what，处理不同Msg类型
     *
     * @param cmd
     * @param what
     */
    @Override
    public void handleMsg(byte[] cmd, int what) {
        // Event 23 resends while a "dc" check is pending. Event 24 times out. Event 43 retries on
        // the RF path. Event 44 times out only while the dialog is showing.
        switch (what) {
            case 23:
                if (hasWhat("dc")) {
                    MinaService.mSend(context, cmd, uid);
                }
                break;
            case 24:
                timeout();
                break;
            case 43:
                if (hasWhat("dc-rf") && dialogIsShowing) {
                    // The limit includes the first send. In mode 2, ctrlCount is 1 after that
                    // send, so the first event 43 resends (1<2, count becomes 2) and the next one
                    // times out. In mode 1 up to four resends happen, five sends in total.
                    int retryNo = 2;
                    if (SocketModelCahce.getModel(context, uid) == 1) {
                        retryNo = 5;
                    }
                    if (ctrlCount < retryNo) {
                        // The next check is armed before the command goes out, so a reply can find
                        // it pending.
                        sendMsg(cmd, "dc-rf", SocketModelCahce.getModel(context, uid));// 发送启动线程去检测延时广播是否收到
                        MinaService.mSend(context, cmd, uid);// 发送控制指令
                        ctrlCount++;
                    } else {
                        timeout();
                    }
                }
                break;
            case 44:
                if (dialogIsShowing) {
                    timeout();
                }
                break;
        }
    }

    /**
     * 广播接收时的具体操作
     *
     * @param buf
     * @param reUid 当前广播所携带的uid
     * @param flag  完成情况判断依据
     */
    @Override
    public void receive(byte[] buf, String reUid, int flag, int event) {
        LogUtil.d(TAG, "receive()-reUid:" + reUid
                + ",uid:" + uid);
        // Replies for other uids are ignored. Bytes 2..5 read as a string give the command name,
        // and byte 22 gives the result code.
        if (reUid != null && reUid.equals(uid)) {
            String CMD = StringUtil.bytesToString(buf,
                    2,
                    4);
            int result = buf[22] & 0xff;
            if (result == 0) {
                isDcSuccess = true;
                LogUtil.d(TAG, "isDcSuccess = " + isDcSuccess);
            }
            boolean shouldReceive = isReconnecting && isDcSuccess;
            if (shouldReceive) {
                LogUtil.d(TAG, "shouldReceive");
            }
            // A reply is handled only for command "dc" and only when a check is pending or a
            // success arrives during a reconnect.
            if ("dc".equals(CMD)
                    && (hasWhat(CMD) || hasWhat("dc-rf") || shouldReceive)) {
                removeAllMsg();
                LogUtil.d(TAG, "receive()-reUid:" + reUid
                        + ",dismissDialog.");
                BroadcastUtil.unregisterBroadcast(receiver, context);
                unReceive = true;
                if (isRfDevice(deviceType)) {
                    try {
                        StringUtil.byte2Int2(buf, 23);
                    } catch (Exception e) {
                    }
                }

                // A code of 1 in mode 2 queues a login reconnect. A code of 2 reconnects at once,
                // switching to TCP only in mode 2. A code of 8 stores gateway status 2 before
                // reporting, and 3 is reported as 0. Example: a reply with byte 22 equal to 3
                // becomes dcResult(uid, 0) about 50 ms later.
                int lockResult = buf[22] & 0xff;
                if (lockResult == 1
                        && SocketModelCahce.getModel(context, reUid) == 2) {
                    handler.sendEmptyMessage(LOGIN_WHAT);
                } else if (lockResult == 2) {
                    boolean switchTCP = SocketModelCahce.getModel(context, reUid) == 2;
                    LogUtil.e(TAG, "receive()-" + reUid + " not login yet,do reconnect(switchTCP:" + switchTCP + ").");
                    isReconnecting = true;
                    isDcSuccess = false;
                    reconnect(switchTCP);
                } else {
                    if (lockResult == 8) {
                        GatewayDao gatewayDao = new GatewayDao(context);
                        gatewayDao.updStatus(reUid,
                                2);
                    } else if (lockResult == 3) {
                        lockResult = 0;
                    }
                    if (handler == null) {
                        dcResult(uid, lockResult);
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        msg.arg1 = lockResult;
                        // The result is delivered through the handler after 50 ms rather than
                        // directly on the receiving thread.
                        handler.sendMessageDelayed(msg, 50L);
                    }
                }
            }

        }
    }

    /**
     * Receives reply codes, -14 on a timeout without reconnect, or the reconnect result code when
     * a reconnect fails.
     */
    public abstract void dcResult(String uid, int result);

    @Override
    public void mFinish() {
        BroadcastUtil.unregisterBroadcast(receiver, context);
        unReceive = true;
    }

    /**
     * 重连结果
     *
     * @param reconnectUid 重连的网关的uid
     * @param result       网关重连的结果
     */
    @Override
    public void onReconnectResult(final String reconnectUid,
                                  int result) {
        LogUtil.d(TAG, "onReconnectResult-isDcSuccess = " + isDcSuccess);
        if (reconnectUid != null && reconnectUid.equals(uid)
                && dialogIsShowing && !isDcSuccess) {
            if (result == 0 && dcCmd != null) {
                this.isReconnect = false;
                ctrlCount = 0;
                if (unReceive) {
                    BroadcastUtil.unregisterBroadcast(receiver, context);
                    BroadcastUtil.recBroadcast(receiver, context, "dc"
                            + uid);
                }
                int model = SocketModelCahce.getModel(context, reconnectUid);
                if (model == 2) {
                    dcCmd = ControlTools.updateSessionId(context, dcCmd);
                }
                new Thread() {
                    public void run() {
                        LogUtil.d(TAG, "onReconnectResult MinaService.mSend");
                        MinaService.mSend(context, dcCmd, reconnectUid);
                    }
                    ;
                }.start();
                sendDelayMessage();
            } else {
                LogUtil.d(TAG, "onReconnectResult()-reconnectUid:" + reconnectUid
                        + ",result:" + result + ",unregisterBroadcast.");
                dcResult(reconnectUid, result);
                BroadcastUtil.unregisterBroadcast(receiver, context);
                unReceive = true;
            }
        }

    }

    /**
     * 判断网关是否在局域网内
     *
     * @param uid
     * @return
     */
    private boolean isLocal(final String uid) {
        return SocketModelCahce.getModel(context, uid) == 1;
    }

    /**
     * 发送指令；本地模式下获取不到本地ip时先重连
     */
    private void dcControl() {
        // In mode 1 with no local IP known for the uid, a reconnect with the TCP flag is queued
        // instead of sending.
        new Thread() {
            public void run() {
                if (SocketModelCahce.getModel(context, uid) == 1
                        && !MinaService.isObtainLocalIp(uid)) {
                    LogUtil.w(TAG, "dcControl()-" + uid + "处于本地模式，但获取不到s20本地ip，重连");
                    handler.sendEmptyMessage(RECONNECT_TCP_WHAT);
                } else {
                    MinaService.mSend(context, dcCmd, uid);
                    sendDelayMessage();
                }
            }
        }.start();
    }

    /**
     * 是否为rf设备
     */
    private boolean isRfDevice(int deviceType) {
        // Device types 0, 1 and 4 take the "dc-rf" retry path; all others use the single "dc"
        // check.
        return deviceType == 0
                || deviceType == 1 || deviceType == 4;
    }

    /**
     * 超时
     */
    private void timeout() {
        // Both check kinds are removed so no further events count toward this attempt. A reconnect
        // is then queued if isReconnect is set; otherwise -14 is reported and listening stops.
        removeMsg("dc");
        removeMsg("dc-rf");
        if (isReconnect) {
            handler.sendEmptyMessage(1);
        } else {
            LogUtil.d(TAG, "timeout()-unregisterBroadcast.");
            dcResult(uid, -14);
            BroadcastUtil.unregisterBroadcast(receiver, context);
            unReceive = true;
        }
    }

    private int parseRandomId(byte[] buf) {
        // Reads the value at offset 22 of the command bytes through byte2Int2.
        return StringUtil.byte2Int2(buf, 22);
    }

    /**
     * 发送延时消息，用于检测是否超时
     */
    private void sendDelayMessage() {
        // On the RF path the first send counts in ctrlCount, which is why the retry limits in
        // handleMsg include it.
        if (isRfDevice(deviceType)) {
            randomId = parseRandomId(dcCmd);
            ctrlCount++;
            sendMsg(dcCmd, "dc-rf", SocketModelCahce.getModel(context, uid));
        } else {
            sendMsg(dcCmd, "dc", SocketModelCahce.getModel(context, uid));
        }
    }

}
