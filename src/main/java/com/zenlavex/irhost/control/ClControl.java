/*
 * Logs in to one gateway with the CL command and reports the outcome through clResult, which
 * subclasses override. Both login methods look up the gateway on a worker thread, build a UDP
 * login when the cached model is 1 and a TCP login otherwise, register the receiver on the uid's
 * cl action and send. The data also goes to sendMsg, and handleMsg resends it on what 5 and
 * reports -13 on what 6. receive parses byte 22 as the login state, stores gateway and device
 * status, and calls both clResult forms. registerLoginBroadcastReceiver instead listens passively,
 * without sending.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

public abstract class ClControl extends BaseControl {
    private  final String TAG = "ClControl";
    private String remoteIp;
    private BroadcastReceiver receiver;
    /**
     * Set to false by registerLoginBroadcastReceiver, which makes receive accept any long enough
     * reply for the uid without checking the command.
     */
    private boolean realLogin = true;

    public ClControl(Context context, String destination) {
        this.context = context;
        receiver = getReceiver();
    }

    /**
     * 注册登录广播
     *
     * @param uid
     */
    public void registerLoginBroadcastReceiver(String uid) {
        // Passive mode listens on "cl"+uid without sending a login; a null or empty uid does
        // nothing.
        if (null != uid && uid.length() > 0) {
            this.uid = uid;
            realLogin = false;
            BroadcastUtil.recBroadcast(receiver, context, "cl" + uid);
        }
    }

    /**
     * 远程登录
     *
     * @param uid
     * @param ip
     * @return
     */
    public int login(final String uid, final String ip) {
        // remoteIp is set even when uid is empty. It enables remote reconnect mode in
        // isRemoteReconnect and is what replies are matched against.
        remoteIp = ip;
        int result = -1;
        if (null != uid && uid.length() > 0) {
            this.uid = uid;
            realLogin = true;
            new Thread() {
                public void run() {
                    GatewayDao gatewayDao = new GatewayDao(context);
                    Gateway gateway = null;
                    byte[] data = null;
                    gateway = gatewayDao.queryGatewayByUid(uid);
                    // An unknown gateway or a null login packet is reported as -2 from this worker
                    // thread, and the receiver is unregistered.
                    if (gateway == null) {
                        clResult(uid, -2);
                        BroadcastUtil.unregisterBroadcast(receiver, context);
                        return;
                    }
                    if (isLocal(uid)) {
                        data = CmdUtil.getUdpLoginCmd(uid,
                                gateway.getLocalPassword());
                    } else {
                        data = CmdUtil.getTcpLoginCmd(context, uid,
                                gateway.getRemotePassword());
                    }
                    if (null == data) {
                        clResult(uid, -2);
                        BroadcastUtil.unregisterBroadcast(receiver, context);
                        return;
                    }

                    String action = BroadcastUtil.getAction(uid, "cl");
                    // Unregistering first keeps the same receiver from being registered twice when
                    // login is repeated.
                    BroadcastUtil.unregisterBroadcast(receiver, context);
                    BroadcastUtil.recBroadcast(receiver, context, action);
                    // Unlike login(uid), this sends to the given ip.
                    MinaService.mSend(context, data, uid, ip);
                    sendMsg(data, "cl", SocketModelCahce.getModel(context, uid));
                }
            }.start();
            // 0 only means the worker thread started; the real outcome arrives later through
            // clResult.
            result = 0;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * 网关登录
     *
     * @param uid 该网关的唯一标识
     * @return
     */
    public int login(final String uid) {
        int result = -1;
        if (null != uid && uid.length() > 0) {
            this.uid = uid;
            realLogin = true;
            new Thread() {
                public void run() {
                    GatewayDao gatewayDao = new GatewayDao(context);
                    Gateway gateway = null;
                    byte[] data = null;
                    gateway = gatewayDao.queryGatewayByUid(uid);
                    if (gateway == null) {
                        clResult(uid, -2);
                        BroadcastUtil.unregisterBroadcast(receiver, context);
                        return;
                    }
                    if (isLocal(uid)) {
                        data = CmdUtil.getUdpLoginCmd(uid, gateway.getLocalPassword());
                    } else {
                        data = CmdUtil
                                .getTcpLoginCmd(context, uid, gateway.getRemotePassword());
                    }
                    if (null == data) {
                        clResult(uid, -2);
                        BroadcastUtil.unregisterBroadcast(receiver, context);
                        return;
                    }
                    doLogin(uid, data);
                }
            }.start();
            result = 0;
        } else {
            result = -1;
        }
        return result;
    }

    private boolean isLocal(String uid) {
        int model = SocketModelCahce.getModel(context, uid);
        return model == 1;
    }

    private void doLogin(final String uid, final byte[] data) {
        new Thread() {
            public void run() {
                String action = BroadcastUtil.getAction(uid, "cl");
                BroadcastUtil.unregisterBroadcast(receiver, context);
                BroadcastUtil.recBroadcast(receiver, context, action);
                if (isLocal(uid)) {
                    MinaService.mSend(context, data, uid);
                } else {
                    MinaService.mSend(context, data, uid);
                }
                sendMsg(data, "cl", SocketModelCahce.getModel(context, uid));
            }
        }.start();
    }

    @Override
    public void receive(byte[] re, String reUid, int flag, int event) {
    }

    @Override
    public void receive(byte[] re, String reUid, int flag, int event, String ip) {
        // Replies of 22 bytes or fewer are ignored, since byte 22 holds the login state.
        if (null != reUid && reUid.equalsIgnoreCase(uid) && re != null && re.length > 22) {
            String cmd = StringUtil.bytesToString(re, 2, 4);
            // With realLogin false, any reply passes. Otherwise it must be a cl reply while a cl
            // message is still pending (hasWhat), and in remote reconnect mode it must also come
            // from remoteIp. remoteIp.equals is reached only after isRemoteReconnect has found
            // remoteIp non-empty.
            if ((isRemoteReconnect(context, reUid) && remoteIp.equals(ip)
                    || !isRemoteReconnect(context, reUid))
                    && "cl".equals(cmd) && realLogin && hasWhat(cmd) || !realLogin) {
                removeMsg(cmd);
                int logState = re[22] & 0xFF;
                int status = 0;
                // In remote reconnect mode the receiver stays registered for later replies.
                if (!isRemoteReconnect(context, uid)) {
                    BroadcastUtil.unregisterBroadcast(receiver, context);
                }
                LogUtil.d(TAG, "receive()-reUid:" + reUid + ",ip:" + ip + ",result:"
                        + logState);
                GatewayDao gatewayDao = new GatewayDao(context);
                Gateway gateway = gatewayDao.queryGatewayByUid(reUid);
                if (gateway != null) {
                    int product = AppTool.obtainProduct(gateway.getModel());
                    // Only product-0 gateways send device status at byte 23; otherwise 0 is
                    // stored.
                    if (product == 0 && re.length > 23) {
                        status = re[23] & 0xFF;
                        new DeviceDao(context).updDeviceStatus(reUid, status);
                    }
                    gatewayDao.updStatus(reUid, status);
                }
                // Both callbacks fire; the four-argument form also gets the device status and the
                // sender ip.
                clResult(uid, logState);
                clResult(uid, logState, status, ip);
            }

        }
    }

    /**
     * True only when the cache holds 2 and login(uid, ip) supplied a non-empty remoteIp.
     */
    private boolean isRemoteReconnect(Context context, String uid) {
        int model = SocketModelCahce.getModel(context, uid);
        boolean isRemoteReconnect = false;
        if (model == 2 && !StringUtil.isEmpty(remoteIp)) {
            isRemoteReconnect = true;
        }
        return isRemoteReconnect;
    }

    /**
     * Empty hooks for subclasses. Results passed here are the byte-22 login state, -2 for a
     * missing gateway or packet, and -13 for a timeout.
     */
    public void clResult(String reUid, int result) {
    }

    public void clResult(String reUid, int result, int deviceStatus, String ip) {
    }

    @Override
    public void handleMsg(byte[] data, int what) {
        // On what 5, resends only while a cl message is still pending, to remoteIp in reconnect
        // mode. On what 6, the login timed out and -13 is reported, through the four-argument
        // clResult with status -1 in reconnect mode.
        if (what == 5) {
            if (hasWhat("cl")) {
                LogUtil.d(TAG, "CL_RESEND_WHAT");
                if (isRemoteReconnect(context, uid)) {
                    MinaService.mSend(context, data, uid, remoteIp);
                } else {
                    MinaService.mSend(context, data, uid);
                }
            }

        } else if (what == 6) {
            LogUtil.d(TAG, "CL_TIMEOUT_WHAT");
            if (!isRemoteReconnect(context, uid)) {
                BroadcastUtil.unregisterBroadcast(receiver, context);
            }
            if (!isRemoteReconnect(context, uid)) {
                clResult(uid, -13);
            } else {
                clResult(uid, -13, -1, remoteIp);
            }
        }
    }

    @Override
    public void mFinish() {
        // Unregisters the login receiver; call this when the control is no longer needed.
        BroadcastUtil.unregisterBroadcast(receiver, context);
    }
}
