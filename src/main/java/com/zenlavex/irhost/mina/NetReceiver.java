/*
 * Reacts to connectivity changes: on each change to a state other than -1 from NetUtil.checkNet,
 * it queues message 252 at once and RECONNECT_WHAT 2.5 s later, unless that second message is
 * still pending. Both messages notify the current screen, chosen by IrHostApp's activity flag, but
 * only 252 reads the SSID on status 1 and reconnects every stored gateway with switchTcp true. The
 * first message handled after construction only clears isFirstReceive.
 */
package com.zenlavex.irhost.mina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.zenlavex.irhost.ApActivity;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.constants.Constant;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;

import java.util.List;

/**
 * 网络改变时的广播接收者
 */
public class NetReceiver extends BroadcastReceiver {

    public static final String TAG = "NetReceiver";

    private Context context;

    private boolean isFirstReceive;

    private static final int RECONNECT_WHAT = 2;

    public NetReceiver(Context context) {
        this.context = context;
        isFirstReceive = true;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        int netStatus = NetUtil.checkNet(context);
        // Example: three broadcasts within 1 s queue one pair, since RECONNECT_WHAT from the first
        // stays pending until 2.5 s pass.
        if (mHandler != null && netStatus != -1 && !mHandler.hasMessages(RECONNECT_WHAT)) {
            mHandler.sendEmptyMessage(252);
            mHandler.sendEmptyMessageDelayed(RECONNECT_WHAT, 2500);
        }
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // On the first pair, 252 is consumed here, so RECONNECT_WHAT 2.5 s later only notifies
            // screens and no reconnect runs.
            if (isFirstReceive) {
                isFirstReceive = false;
            } else if (context != null
                    && NetUtil.checkNet(context) != -1) {
                // Flag 7 gets a local broadcast with flag 254; flag 14 is notified only when
                // checkNet reports 1.
                if (IrHostApp.getInstance().getActivityFlag() == 7) {
                    Intent base_intent = new Intent(
                            Constant.config_action);
                    base_intent.putExtra("flag", 254);
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(base_intent);
                } else if (IrHostApp.getInstance().getActivityFlag() == 14 && NetUtil.checkNet(context) == 1) {
                    BroadcastUtil.sendBroadcast(context, 14, ApActivity.TAG);
                }
                if (msg.what == 252) {
                    int netStatus = NetUtil.checkNet(context);
                    if (netStatus == 1) {
                        NetUtil netUtil = new NetUtil(context);
                        netUtil.getCurrentSSID();
                    }
                    reconnect(true);
                }
            }
        }

    };

    /**
     * Loads gateways off the main thread and starts a Reconnect for each non-null one on the main
     * thread; results are ignored.
     */
    private void reconnect(final boolean switchTcp) {
        LogUtil.w(NetReceiver.TAG, "reconnect()-switchTcp:" + switchTcp);
        new AsyncTask<Void, Void, List<Gateway>>() {
            @Override
            protected List<Gateway> doInBackground(Void... params) {
                return new GatewayDao(context).queryallGateways();
            }

            @Override
            protected void onPostExecute(List<Gateway> gateways) {
                if (gateways.size() > 0) {
                    for (Gateway gateway : gateways) {
                        if (gateway != null) {
                            new Reconnect() {
                                @Override
                                public void reconnectResult(String uid,
                                                            int result) {
                                }
                            }.reconnect(context, gateway.getUid(), switchTcp);
                        }
                    }
                }
            }
        }.execute();
    }

}
