/*
 * Wraps LocalBroadcastManager so parts of this app can send and receive in-process broadcasts
 * keyed by action strings. The send overloads each build an Intent for the action and attach
 * extras under fixed keys such as "flag", "event", "uid", "receData", "ip" and "result", which
 * receivers must read back by the same names. getAction forms per-device action names by appending
 * the upper-cased uid to a command, and sendFinishBroadcast uses it, so a receiver must register
 * with getAction(uid, "finish") to get finish results for that uid.
 */
package com.zenlavex.irhost.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * broadcast.
 *
 */
public class BroadcastUtil {

    /**
     * The command comes first, then the uid upper-cased in the English locale, e.g. uid "ab12" and
     * cmd "finish" give "finishAB12". A null cmd becomes the text "null" through String.valueOf,
     * while a null uid throws NullPointerException.
     */
    public static String getAction(String uid, String cmd) {
        return new StringBuilder(String.valueOf(cmd)).append((uid.toUpperCase(new Locale("en")))).toString();
    }

    /**
     * 接收广播
     *
     * @param broadcastReceiver
     * @param context
     * @param action
     */
    public static void recBroadcast(BroadcastReceiver broadcastReceiver,
                                    Context context, String action) {
        // Receivers registered here only hear broadcasts sent through LocalBroadcastManager in
        // this process, such as those from this class's send methods.
        IntentFilter filter = new IntentFilter(action);
        filter.addAction(action);
        LocalBroadcastManager.getInstance(context).registerReceiver(
                broadcastReceiver, filter);
    }

    /**
     * 注销广播
     *
     * @param broadcastReceiver
     * @param context
     */
    public static void unregisterBroadcast(BroadcastReceiver broadcastReceiver,
                                           Context context) {
        // Any exception thrown while unregistering is ignored.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                    broadcastReceiver);
        } catch (Exception e) {
        }
    }


    /**
     * 广播
     *
     * @param context
     * @param flag
     * @param action
     */
    public static void sendBroadcast(Context context, int flag, String action) {
        // Sends only the "flag" extra; the "exit", "Load" and "ReceiveThread" broadcasts from
        // AppTool.exitApp are built this way.
        Intent toService_intent = new Intent(action);
        toService_intent.putExtra("flag", flag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                toService_intent);
    }

    /**
     * 广播
     *
     * @param context
     * @param flag
     * @param action
     * @param receData
     */
    public static void sendBroadcast(Context context, int flag, String action,
                                     byte[] receData) {
        // receData is attached as a byte array extra, which receivers read with
        // getByteArrayExtra("receData").
        Intent intent = new Intent(action);
        intent.putExtra("flag", flag);
        intent.putExtra("receData", receData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                intent);
    }

    /**
     * 广播
     *
     * @param context
     * @param flag
     * @param action
     * @param reUid
     * @param receData
     */
    public static void sendBroadcast(Context context, int flag, String action,
                                     String reUid, byte[] receData) {
        // Adds the sender uid under "uid" next to the flag and data.
        Intent intent = new Intent(action);
        intent.putExtra("uid", reUid);
        intent.putExtra("flag", flag);
        intent.putExtra("receData", receData);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                intent);
    }

    public static void sendBroadcast(Context context, int flag, String action,
                                     String reUid, byte[] receData, String ip) {
        // Builds the same intent as the uid overload and adds the source ip under "ip".
        Intent intent = new Intent(action);
        intent.putExtra("uid", reUid);
        intent.putExtra("flag", flag);
        intent.putExtra("receData", receData);
        intent.putExtra("ip", ip);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                intent);
    }

    /**
     * 广播
     *
     * @param context
     * @param intent
     */
    public static void sendBroadcast(Context context, Intent intent) {
        // Sends a caller-built intent as it is, for extras the other overloads do not set.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 广播
     *
     * @param context
     * @param event
     * @param flag
     * @param action
     */
    public static void sendBroadcast(Context context, int event, int flag,
                                     String action) {
        // Carries both "event" and "flag", while mBroadcast sends "event" alone.
        Intent toService_intent = new Intent(action);
        toService_intent.putExtra("event", event);
        toService_intent.putExtra("flag", flag);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                toService_intent);
    }

    /**
     * 发广播
     *
     * @param context
     * @param uid
     */
    public static void sendFinishBroadcast(Context context, String uid, int result) {
        // The action uses the upper-cased uid from getAction, while the "uid" extra keeps the uid
        // as passed, so their case may differ.
        Intent toService_intent = new Intent(getAction(uid, "finish"));
        toService_intent.putExtra("uid", uid);
        toService_intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                toService_intent);
    }


    /**
     * 发广播
     *
     * @param context
     */
    public static void mBroadcast(Context context, int Event, String action) {

        // Only the "event" extra is set, so a receiver reading "flag" gets the default it
        // supplies.
        Intent toService_intent = new Intent(action);

        toService_intent.putExtra("event", Event);

        LocalBroadcastManager.getInstance(context).sendBroadcast(
                toService_intent);

    }

}
