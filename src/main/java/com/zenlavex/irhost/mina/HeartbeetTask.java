/*
 * Keeps a separate 30-second heartbeat schedule for each stored gateway on one Handler. startHb
 * registers a NetReceiver for connectivity changes and an "exit" receiver, then queues message 1.
 * Message 1 runs done(), which loads all gateways in the background and, for each one, either
 * sends a heartbeat through HbControl or queues a message 2 for when its window ends. Message 2
 * repeats that check for one uid and requeues through hbDevice, directly or after a heartbeat
 * reply, so each gateway keeps its own chain of delayed messages. Heartbeat times are whole
 * seconds in MinaService.timeMap keyed by uid, and mFinish stops everything by nulling the Handler
 * and context.
 */
package com.zenlavex.irhost.mina;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.control.HbControl;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;

import java.util.List;

public class HeartbeetTask {
    public static final String LOCK = "HeartbeetTask";

    private Context context;
    private static final String TAG = LOCK;
    /**
     * Heartbeat period in milliseconds; timeMap holds seconds, so comparisons use TIME / 1000,
     * which is 30.
     */
    private static final int TIME = 30 * 1000;
    private NetReceiver netReceiver;

    /**
     * 开启心跳包发送任务
     *
     * @param context         上下文
     */
    public void startHb(Context context, int isDirect) {
        // Everything below is skipped once mFinish has nulled mHandler, so a finished task cannot
        // be restarted.
        LogUtil.d(LOCK, "startHb()-Start heartbeat.");
        this.context = context;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            // On the first call netReceiver is still null and no earlier receiver is registered,
            // so any failure from unregistering is ignored.
            try {
                context.unregisterReceiver(netReceiver);
            } catch (Exception e) {
            }
            netReceiver = new NetReceiver(context);
            IntentFilter netFilter = new IntentFilter();
            netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // 设置优先级，否则优先级低的有序广播将收不到广播
            netFilter.setPriority(1000);
            context.registerReceiver(netReceiver, netFilter);
            BroadcastUtil.unregisterBroadcast(exitReceiver, context);
            BroadcastUtil.recBroadcast(exitReceiver, context,
                    "exit");
            // Clears every pending message and queues message 1 thirty seconds from now; the
            // per-gateway chains start only when done() runs.
            sendHbMsg();
        }
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that creates the task; done() and the HbControl callbacks feed back into it through
     * hbDevice.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mHandler == null || context == null
                    || MinaService.timeMap == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    done();
                    break;
                case 2:
                    String uid0 = (String) msg.obj;
                    if (uid0 != null) {
                        // Screen lock nothing.
                        if (screenLock()) {
                            // While locked no heartbeat is sent: pending message 2 entries
                            // carrying this same uid0 object are removed and one is requeued 30 s
                            // out, so the gateway is polled again later.
                            removeMessages(2, uid0);
                            Message newMsg = obtainMessage();
                            newMsg.obj = uid0;
                            newMsg.what = 2;
                            sendMessageDelayed(newMsg, TIME);
                        } else {
                            int now = (int) (System.currentTimeMillis() / 1000);
                            if (MinaService.timeMap != null) {
                                int lastHeartTime = 0;
                                try {
                                    // A uid with no entry unboxes null and throws; the catch
                                    // returns without requeuing, which ends that gateway's chain.
                                    lastHeartTime = MinaService.timeMap
                                            .get(uid0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // Example: last heartbeat at 1000 s and now 1031 s gives 31 >= 30,
                                // so a heartbeat is sent; at 1020 s the difference is 20 and the
                                // message is only rescheduled.
                                if (now - lastHeartTime >= TIME / 1000) {
                                    new HbControl() {

                                        @Override
                                        public void hbResult(String hbUid,
                                                             int result) {
                                            if (hbUid != null
                                                    && hbUid.equals(uid)) {
                                                int now = (int) (System
                                                        .currentTimeMillis() / 1000);
                                                // Storing the reply time resets the window, so
                                                // hbDevice schedules the next check a full 30 s
                                                // later.
                                                MinaService.timeMap
                                                        .put(hbUid, now);
                                                hbDevice(hbUid);
                                            }
                                        }
                                    }.heartbeat(context, uid0, true);
                                } else {
                                    hbDevice(uid0);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Queues message 2 for uid at the moment its 30 s window since the stored heartbeat ends. Each
     * call site in this class first reads or writes the uid's timeMap entry, which the unboxing
     * below needs.
     */
    private void hbDevice(String uid) {
        if (mHandler == null || MinaService.timeMap == null) {
            return;
        }
        Message msg = mHandler.obtainMessage();
        msg.obj = uid;
        msg.what = 2;
        // 距离心跳包发送的时间
        int now = (int) (System.currentTimeMillis() / 1000);
        int lastHeartTime = MinaService.timeMap.get(uid);
        // Example: a heartbeat stored 12 s ago gives margin 30 - 12 = 18, so the message fires in
        // 18000 ms; just after a reply the margin is 30. An overdue gateway gives a zero or
        // negative delay, which Handler treats as immediate.
        int margin = TIME / 1000 - (now - lastHeartTime);
        mHandler.sendMessageDelayed(msg, margin * 1000);
    }


    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        public void onReceive(Context arg0, Intent arg1) {
            mFinish();
        }
    };

    /**
     * 开始发送心跳检测包
     */
    private void done() {
        if (context != null) {
            new AsyncTask<Void, Void, List<Gateway>>() {
                @Override
                protected List<Gateway> doInBackground(Void... params) {
                    return new GatewayDao(context).queryallGateways();
                }

                @Override
                protected void onPostExecute(List<Gateway> gateways) {
                    if (MinaService.timeMap != null && context != null) {
                        for (Gateway gateway : gateways) {
                            final String uid = gateway.getUid();
                            int now = (int) (System.currentTimeMillis() / 1000);
                            // When NetUtil.checkNet returns -1 the gateway's time is set to now,
                            // so the check below finds 0 elapsed seconds and only schedules
                            // message 2 for 30 s later.
                            if (NetUtil.checkNet(context) == -1) {
                                MinaService.timeMap.put(uid, now);
                            }
                            int lastHeartTime = 0;
                            try {
                                // A uid seen for the first time is stored with now while
                                // lastHeartTime stays 0, so now - 0 exceeds 30 and a heartbeat
                                // goes out at once.
                                if (MinaService.timeMap.containsKey(uid)) {
                                    lastHeartTime = MinaService.timeMap.get(uid);
                                } else {
                                    MinaService.timeMap.put(uid, now);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                continue;
                            }
                            if (now - lastHeartTime >= TIME / 1000) {
                                new HbControl() {
                                    @Override
                                    public void hbResult(String hbUid, int result) {
                                        if (hbUid != null && hbUid.equals(uid)) {
                                            int now = (int) (System
                                                    .currentTimeMillis() / 1000);
                                            MinaService.timeMap.put(hbUid, now);
                                            hbDevice(uid);
                                        }
                                    }
                                }.heartbeat(context, uid, true);
                            } else {
                                hbDevice(uid);
                            }
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * 发送手机端心跳检测包
     */
    private void sendHbMsg() {
        // Only startHb calls this; it cancels all messages, including every per-gateway message 2,
        // before queuing the single message 1.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.sendEmptyMessageDelayed(1, TIME);
        }
    }

    /**
     * 根据KeyguardManager判断屏幕是否锁屏了
     *
     * @return true：屏幕锁屏了，false：屏幕亮着。
     */
    private boolean screenLock() {
        // True while the keyguard restricts input, which message 2 treats as locked and uses to
        // defer heartbeats.
        KeyguardManager mKeyguardManager = (KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * 回收HeartbeatTask
     */
    public void mFinish() {
        // Clearing mHandler first makes later HbControl callbacks stop in hbDevice and later
        // startHb calls do nothing; done() results stop once context is null.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (context != null) {
            if (netReceiver != null) {
                try {
                    context.unregisterReceiver(netReceiver);
                } catch (Exception e) {
                }
                netReceiver = null;
            }
            BroadcastUtil.unregisterBroadcast(exitReceiver, context);
            exitReceiver = null;
            context = null;
        }
    }
}
