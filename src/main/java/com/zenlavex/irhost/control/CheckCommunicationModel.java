/*
 * Probes how a gateway with a given uid is reached and caches the answer through SocketModelCahce,
 * where 1 marks a local gateway and 2 a remote one, the values ClControl reads. checkModel saves
 * 1, registers a ModelReceiver for "qg"+uid and starts a thread that broadcasts QG on Wi-Fi ten
 * times at 500 ms; with no reply it saves 2 and switches to sending CL five times at 1000 ms. A
 * reply caught by ModelReceiver, or the final timeout posted to the main-thread handler, saves the
 * model, notifies the uid's listener and tears down that uid's receiver, thread and stored old
 * model. Per-uid state lives in four maps, guarded in places by synchronized(this).
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.HashMap;

/**
 * 检测跟设备的通信方式（通过局域网之间通信还是通过远程地址通信）
 */
public class CheckCommunicationModel {

    /**
     * 当网络连接失败时的状态
     */
    private static final int STATUS_NET_NOT_CONNECT = -1;
    /**
     * 本地类型设备
     */
    private static final int STATUS_LOCAL = 0;
    /**
     * 远程类型设备
     */
    private static final int STATUS_REMOTE = 1;
    /**
     * QG命令重发的时间间隔
     */
    private static final int TIME_INTERVAL_QG = 500;
    /**
     * QG命令重发总共重发次数
     */
    private static final int COUNT_QG = 10;
    /**
     * CL命令重发的时间间隔
     */
    private static final int TIME_INTERVAL_CL = 1000;
    /**
     * CL命令重发次数
     */
    private static final int COUNT_CL = 5;
    /**
     * Handler message code for a CL timeout: arg1 carries error code 10, arg2 the model to cache
     * and obj the uid.
     */
    private static final int WHAT_ERROR = 0;
    /**
     * 接口回调，在用硬件ID通信的情况下，在不知道设备实际是远程连接还是局域网，远程或者局域网都有可能，
     * 通过此接口回调，可实际情况再进行login登录
     */
    private final HashMap<String, OnCheckCommunicationModelListener> mListeners = new HashMap<String, OnCheckCommunicationModelListener>();
    /**
     * UID模式登录检测时的监听器
     */
    private final HashMap<String, ModelReceiver> mReceivers = new HashMap<String, ModelReceiver>();
    /**
     * UID模式登录检测时用的线程任务
     */
    private final HashMap<String, Thread> mTasks = new HashMap<String, Thread>();
    /**
     * 根据前面的检测记录，来修改模式参数的map
     */
    private final HashMap<String, Integer> mDeviceOldModels = new HashMap<String, Integer>();
    private Context mContext;
    private GatewayDao mGatewayDao;
    private Handler mHandler;

    public CheckCommunicationModel(Context context) {
        this.mContext = context;
        initHandler();
        if (mGatewayDao == null) {
            mGatewayDao = new GatewayDao(context);
        }
    }

    /**
     * 检测网关类型.
     *
     * @param uid
     */
    public void checkModel(String uid) {
        // Only a checkNet result of 1 starts a probe. -1 reports onNetworkNotConnect, and any
        // other value reports onRemoteModel at once with no model saved. Nothing is reported
        // unless a listener was set for this uid beforehand.
        int netStatus = NetUtil.checkNet(mContext);
        if (netStatus == STATUS_NET_NOT_CONNECT) {
            callBack(uid, STATUS_NET_NOT_CONNECT, false);
        } else {
            if (netStatus != STATUS_REMOTE) {
                callBack(uid, STATUS_REMOTE, false);
            } else {
                // The model cached before the check is kept so that getModelByFail can restore it
                // if the probe fails.
                int oldSocketModel = SocketModelCahce.getModel(mContext, uid);
                mDeviceOldModels.put(uid, oldSocketModel);
                // Saving 1 here means the cache reads local while QG is in flight.
                SocketModelCahce.saveModel(mContext, uid, STATUS_REMOTE);
                String cmd = "qg";
                resetReceive(uid, cmd);
                doCheck(uid, cmd);
            }
        }
    }

    /**
     * 重设监听
     *
     * @param uid
     * @param cmd
     */
    private void resetReceive(String uid, String cmd) {
        // Drops any earlier receiver for the uid first, so each uid has at most one registered
        // ModelReceiver, listening on cmd+uid.
        synchronized (this) {
            removeReceive(uid);
            ModelReceiver modelReceiver = new ModelReceiver();
            BroadcastUtil
                    .recBroadcast(modelReceiver, mContext, cmd + uid);
            mReceivers.put(uid, modelReceiver);
        }
    }

    /**
     * 发送检测命令
     *
     * @param uid
     * @param cmd qg或者cl
     */
    private void doCheck(final String uid, final String cmd) {

        Thread task = new Thread() {
            @Override
            public void run() {
                // Runs on its own thread because both send loops sleep between retries.
                if ("qg".equals(cmd)) {
                    byte[] sendData = CmdUtil.getQueryAssignOutletCmd(uid);
                    sendQGRequest(uid, sendData);
                } else if ("cl".equals(cmd)) {
                    // The gateway must exist in the database, since getRemotePassword is called
                    // directly on the query result.
                    Gateway gateway = mGatewayDao.queryGatewayByUid(uid);
                    byte[] sendData = CmdUtil.getTcpLoginCmd(mContext, uid,
                            gateway.getRemotePassword());
                    sendCLRequest(uid, sendData);
                }
            }
        };
        // The thread is stored before it starts, so stopTask and ModelReceiver's mTasks check can
        // see it.
        synchronized (this) {
            mTasks.put(uid, task);
        }
        task.start();
    }

    private void sendQGRequest(String uid, byte[] sendData) {
        WifiManager mWifi = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        // Ten broadcasts 500 ms apart give QG about five seconds. An interrupt from stopTask ends
        // the loop early without moving on to CL.
        for (int i = 0; i < COUNT_QG; i++) {
            MinaService.mSendBroadcast(mWifi, sendData, null);
            try {
                Thread.sleep(TIME_INTERVAL_QG);
            } catch (InterruptedException e) {
                break;
            }
            // After the last QG goes unanswered, this thread removes itself from mTasks, saves
            // model 2 and starts the CL phase on a new thread with a new receiver.
            if (i == COUNT_QG - 1) {
                stopTask(uid);
                removeReceive(uid);
                String cmd = "cl";
                SocketModelCahce.saveModel(mContext, uid, STATUS_REMOTE + 1);
                resetReceive(uid, cmd);
                doCheck(uid, cmd);
            }
        }
    }

    private void sendCLRequest(String uid, byte[] sendData) {
        // CL is sent by uid through MinaService.mSend rather than by Wi-Fi broadcast, five times
        // one second apart.
        for (int i = 0; i < COUNT_CL; i++) {
            MinaService.mSend(mContext, sendData, uid);
            try {
                Thread.sleep(TIME_INTERVAL_CL);
            } catch (InterruptedException e) {
                break;
            }
            // After the fifth unanswered CL the failure is posted to the main looper, so listeners
            // run on the main thread; arg1 10 becomes the onError code.
            if (i == COUNT_CL - 1) {
                stopTask(uid);
                removeReceive(uid);
                int model = getModelByFail(uid);
                Message message = mHandler.obtainMessage(WHAT_ERROR);
                message.arg1 = 10;
                message.arg2 = model;
                message.obj = uid;
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * 超时失败后获取模式
     *
     * @param uid
     * @return
     */
    private int getModelByFail(String uid) {
        // Rolls back the CL phase's model 2 when the cache held 1 before checkModel began. For
        // example, with an old model of 1, QG and CL both time out and the cache goes from 1 to 2
        // and back to 1. Any other old value leaves 2 in place.
        int model = SocketModelCahce.getModel(mContext, uid);
        if (model == STATUS_REMOTE + 1) {// 对于UID模式处理
            if (mDeviceOldModels.containsKey(uid)) {
                int oldModel = mDeviceOldModels.get(uid);
                if (oldModel == STATUS_REMOTE) {
                    model = STATUS_REMOTE;
                    SocketModelCahce.saveModel(mContext, uid, model);
                }
            }
        }
        return model;
    }

    private void initHandler() {
        // Bound to the context's main looper, so callbacks from the CL timeout run on the main
        // thread.
        mHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    case WHAT_ERROR:
                        int errorCode = msg.arg1;
                        String uid = (String) msg.obj;
                        int model = msg.arg2;
                        callBack(uid, model, errorCode, true);
                        break;
                }
            }
        };
    }

    /**
     * 取消检测工作
     *
     * @param uid
     */
    public void cancelCheckModel(String uid) {
        // Clears everything kept for the uid, including its listener, so a later checkModel needs
        // setOnCheckCommunicationModelListener to be called again.
        mListeners.remove(uid);
        removeReceive(uid);
        stopTask(uid);
        mDeviceOldModels.remove(uid);
    }

    private void stopTask(String uid) {
        Thread task = null;
        synchronized (this) {
            // Because the thread is removed under the lock, only one caller gets it and interrupts
            // it.
            task = mTasks.remove(uid);
        }
        if (task != null) {
            try {
                task.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void removeReceive(String uid) {
        if (mReceivers.containsKey(uid)) {
            ModelReceiver preReceiver = mReceivers.remove(uid);
            BroadcastUtil.unregisterBroadcast(preReceiver, mContext);
        }
    }

    /**
     * 回调监听器
     *
     * @param uid       网关的uid
     * @param status    -1：网络未连接；0：局域网内；1：远程连接；isError为true时为错误码
     * @param isError
     */
    private void callBack(String uid, int status, boolean isError) {
        synchronized (this) {
            // Without isError, values other than -1, 0 and 1 reach no listener method.
            if (mListeners.containsKey(uid)) {
                OnCheckCommunicationModelListener listener = mListeners.get(uid);
                if (listener != null) {
                    if (isError) {
                        listener.onError(status);
                    } else {
                        switch (status) {
                            case STATUS_NET_NOT_CONNECT:
                                listener.onNetworkNotConnect();
                                break;
                            case STATUS_LOCAL:
                                listener.onLocalModel(uid);
                                break;
                            case STATUS_REMOTE:
                                listener.onRemoteModel(uid);
                                break;

                        }
                    }
                }
            }
        }
    }

    /**
     * 在UID登录模式下
     * 设置监听器
     *
     * @param checkCommunicationModelListener
     */
    public void setOnCheckCommunicationModelListener(String uid,
            OnCheckCommunicationModelListener checkCommunicationModelListener) {
        synchronized (this) {
            // Empty uids and null listeners are ignored, and a new listener replaces the old one
            // for that uid.
            if (!StringUtil.isEmpty(uid) && checkCommunicationModelListener != null) {
                mListeners.put(uid, checkCommunicationModelListener);
            }
        }
    }

    private void callBack(String uid, int model, int error, boolean isError) {
        // The model is saved before the listener runs, so a listener that logs in next reads the
        // new cache value; cancelCheckModel then removes the listener after it has been called.
        SocketModelCahce.saveModel(mContext, uid, model);
        callBack(uid, error, isError);
        cancelCheckModel(uid);
    }

    private class ModelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String uid = data.getStringExtra("uid");
            byte[] buf = data.getByteArrayExtra("receData");
            // Replies are acted on only while a probe thread for the uid is registered, so replies
            // that arrive after cancelCheckModel or a finished check are ignored.
            if (!StringUtil.isEmpty(uid) && mTasks.containsKey(uid) && buf != null) {
                String cmd = StringUtil.bytesToString(buf, 2, 4);
                if ("qg".equals(cmd)) {
                    // A QG reply means the gateway answered locally: the cache is set to 1 and
                    // onLocalModel is called, while the payload is stored on a background thread.
                    callBack(uid, STATUS_REMOTE, STATUS_LOCAL, false);
                    new Thread() {
                        public void run() {
                            proQG(uid, buf);
                        }
                    }.start();
                } else if ("cl".equals(cmd) && buf.length > 22) {
                    // Byte 22 of a CL reply holds the login state. 0 caches model 2 and calls
                    // onRemoteModel; any other value goes to onError, with the model taken from
                    // getModelByFail.
                    int logState = buf[22] & 0xFF;
                    if (logState == 0) {
                        callBack(uid, STATUS_REMOTE + 1, STATUS_REMOTE, false);
                    } else {
                        callBack(uid, getModelByFail(uid), logState, true);
                        cancelCheckModel(uid);
                    }
                    new Thread() {
                        public void run() {
                            proCL(uid, buf);
                        }
                    }.start();

                }

            }
        }

    }

    /**
     * UID模式登录检测时的回调接口
     *
     */
    public interface OnCheckCommunicationModelListener {

        void onNetworkNotConnect();

        void onRemoteModel(String uid);

        void onLocalModel(String uid);

        void onError(int errorCode);
    }

    private void proQG(String uid, byte[] buf) {
        String localPassword;
        String model;
        long lastTime;
        try {
            // Reads the local password, model and time from fixed offsets of the QG reply; a reply
            // too short for them is dropped before anything is written.
            localPassword = StringUtil.bytesToHexString(buf, 19, 12);
            model = StringUtil.bytesToString(buf, 6, 31);
            lastTime = StringUtil.bytes2Long(buf, 37);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        mGatewayDao.updGateway(uid, localPassword, model, lastTime);
        int status = 0;
        // Only product 0 carries a status byte at offset 41. For other products, or when that byte
        // is absent, status stays 0 for the gateway.
        if (AppTool.obtainProduct(model) == 0) {
            try {
                status = buf[41] & 0xFF;
                new DeviceDao(mContext).updDeviceStatus(uid, status);
            } catch (Exception e) {
                // 忽略状态解析异常
            }
        }
        mGatewayDao.updStatus(uid, status);
    }

    private void proCL(String uid, byte[] buf) {
        if (buf.length <= 22) {
            return;
        }
        int logState = buf[22] & 0xFF;
        // A successful CL reply for a product-0 gateway carries device status at byte 23; other
        // cases store 0. Nothing is written if login failed or the gateway is unknown.
        if (logState == 0) {
            Gateway gateway = mGatewayDao.queryGatewayByUid(uid);
            if (gateway != null) {
                int status = 0;
                String model = gateway.getModel();
                int product = AppTool.obtainProduct(model);
                if (product == 0 && buf.length > 23) {
                    status = buf[23] & 0xFF;
                    new DeviceDao(mContext).updDeviceStatus(uid, status);
                }
                mGatewayDao.updStatus(uid, status);
            }
        }
    }

}
