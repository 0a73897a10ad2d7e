/*
 * Collects static helpers for app-wide tasks: reading this package's metadata, classifying devices
 * by the first three letters of their model string, telling TCP hosts apart, and restarting or
 * shutting down the app. Restart and exit both work through MinaService. reStart starts the
 * service, resets the stored restart flag, starts a heartbeat and then has MinaService switch to a
 * direct TCP link on a worker thread. exitApp sends a logout command for each stored gateway,
 * sends exit broadcasts, stops the service and ends the process. The TCP host set is the one piece
 * of shared mutable state and is filled under the class lock.
 */
package com.zenlavex.irhost.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.mina.HeartbeetTask;
import com.zenlavex.irhost.mina.MinaService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * 提供关于app的工具
 *
 */

public class AppTool {
    private static String TAG = AppTool.class.getSimpleName();

    /**
     * Nothing in this class assigns these two fields; callers store the screen size here.
     */
    public static int phoneWidth;// 手机的宽度
    public static int phoneHeight;// 手机的高度

    /**
     * Fixed set of host IPs treated as TCP hosts. It is filled lazily by initTcpIp and not changed
     * after that.
     */
    private static HashSet<String> sTcpIps = new HashSet<String>();

    /**
     * 是否tcp host
     *
     * @param ip
     * @return
     */
    public static boolean isTcpHost(Context context, String ip) {
        // An empty ip gives false without filling the set. Otherwise the ip matches if it is one
        // of the fixed hosts or equals the server host cached for this context, so the cached host
        // gives true even when it is not in the fixed set.
        boolean ret = false;
        if (!StringUtil.isEmpty(ip)) {
            // Fill the set on first use. The check runs under initTcpIp's class lock, so no caller
            // reads the set while another fills it.
            synchronized (AppTool.class) {
                if (sTcpIps.isEmpty()) {
                    AppTool.initTcpIp();
                }
            }
            // Matching is exact string equality, so a host written with spaces or in another
            // notation does not match.
            if (sTcpIps.contains(ip) || ip.equals(ServerHostCache.getServerHost(context))) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Both this method and the block in isTcpHost lock on AppTool.class, so the inner empty check
     * stops a second fill when the method is called on its own.
     */
    private synchronized static void initTcpIp() {
        if (sTcpIps.isEmpty()) {
            sTcpIps.add("203.0.113.1");
            sTcpIps.add("203.0.113.2");
            sTcpIps.add("203.0.113.3");
            sTcpIps.add("203.0.113.4");
            sTcpIps.add("203.0.113.5");
            sTcpIps.add("203.0.113.6");
        }

    }


    /**
     * 获取当前应用程序的版本号
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        // Reads versionName from the PackageInfo of the calling app's own package. The null checks
        // on the fresh locals are always true, so both lookups run on every call.
        PackageManager pkManager = null;
        if (null == pkManager) {
            pkManager = context.getPackageManager();
        }
        PackageInfo pkInfo = null;

        if (null == pkInfo) {
            try {
                pkInfo = pkManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pkInfo.versionName;
    }

    /**
     * 获取当前应用程序的版本号
     *
     * @param context
     * @return
     */
    public static String getAppVersionCode(Context context) {
        PackageManager pkManager = null;
        if (null == pkManager) {
            pkManager = context.getPackageManager();
        }
        PackageInfo pkInfo = null;

        if (null == pkInfo) {
            try {
                pkInfo = pkManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The integer versionCode is turned into text by concatenation, e.g. 12 becomes "12".
        return pkInfo.versionCode + "";
    }

    /**
     * 获取当前应用程序的版本号
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        PackageManager pkManager = null;
        if (null == pkManager) {
            pkManager = context.getPackageManager();
        }
        PackageInfo pkInfo = null;
        if (null == pkInfo) {
            try {
                pkInfo = pkManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Unlike getVersionName, this returns "0" when the lookup failed and left pkInfo null.
        return pkInfo == null ? "0" : pkInfo.versionName;
    }

    /**
     * 获取应用程序的名称
     *
     * @param context
     * @return
     */
    public static String getAppName(Context context) {
        PackageManager pkManager = null;
        if (null == pkManager) {
            pkManager = context.getPackageManager();
        }
        ApplicationInfo appInfo = null;

        if (null == appInfo) {
            try {
                appInfo = pkManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // loadLabel returns a CharSequence, which is cast to String here.
        return (String) appInfo.loadLabel(pkManager);
    }

    /**
     * 获取应用程序的包名
     *
     * @param context
     * @return
     */
    public static String getAppPackageName(Context context) {
        // Any exception from the context lookup is swallowed, and null is returned instead.
        String packageName = null;
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
        }
        return packageName;
    }

    /**
     * 获取当前最上面的activity
     *
     * @param context
     * @return
     */
    public static String obtainTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Takes the first entry of a list of at most one running task, so that list must not be
        // empty.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        return cn.getClassName();
    }


    /**
     * 通过型号返回产品类型
     *
     * @param model
     * @return -1 为未知设备，0为socket,1为红外转发器,2为RFG
     */
    public static int obtainProduct(String model) {
        // The model is trimmed and must then be longer than three characters; its first three
        // letters choose the type, case-sensitively. Example: " IRD01 " trims to "IRD01" with
        // prefix "IRD", giving 1; "SOC" alone has length 3 and gives -1, as does an unknown prefix
        // such as "ird".
        int type = -1;

        if (model != null && model.length() > 0) {
            model = model.trim();
            if (model.length() > 3) {
                String productModel = model.substring(0, 3);
                if ("SOC".equals(productModel)) {
                    type = 0;
                } else if ("IRD".equals(productModel)) {
                    type = 1;
                } else if ("RFG".equals(productModel)) {
                    type = 2;
                }
            }
            return type;
        } else {
            return -1;
        }
    }

    /**
     * 通过型号返回红外转发器的编号
     *
     * @param model
     * @return IRD型号后面的编号，否则为-1
     */
    public static int obtainIrdNumber(String model) {
        // After trimming, the text after an "IRD" prefix is parsed as a decimal int, e.g. "IRD12"
        // gives 12 and "IRD007" gives 7. A tail such as "IRDx" raises NumberFormatException, which
        // is caught and printed, leaving -1; other prefixes also give -1.
        int num = -1;

        if (model != null && model.length() > 0) {
            model = model.trim();
            if (model.length() > 3) {
                try {
                    String productModel = model.substring(0, 3);
                    String irdNumber = model.substring(3);
                    if ("IRD".equals(productModel)) {
                        num = Integer.parseInt(irdNumber);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return num;
    }

    /**
     * get device version. if the model length is at least 6
     *
     * @param model
     * @return
     */
    public static int getDeviceVersion(String model) {
        // Trimmed models shorter than six characters give 0. Longer ones have everything after the
        // first three characters parsed, e.g. "SOC123" gives 123. Unlike obtainIrdNumber, a
        // non-numeric tail throws NumberFormatException to the caller.
        int result = 0;
        if (model != null) {
            model = model.trim();
            if (model.length() >= 6) {
                result = Integer.valueOf(model.substring(3));
            }
        }
        return result;
    }

    /**
     * 重新启动应用程序。
     *
     * @param activity
     */
    public static void reStartApp(Activity activity) {
        // Starts the package's launch intent with CLEAR_TOP, so a launch activity already in the
        // task comes back with the activities above it closed; then the calling activity is
        // finished.
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(i);

        activity.finish();
    }

    /**
     * 重新启动MinaService。
     *
     * @param context
     */
    public static void reStart(Context context) {
        LogUtil.e(TAG, "reStart()");
        // A null context does nothing.
        if (context != null) {
            context.startService(new Intent(context, MinaService.class));
            // 再次启动的时候应该把这个标志位置回0,便于判断之后获取数据还需不需要再次尝试重连
            Global.saveRestart(context, 0);
            new HeartbeetTask().startHb(context, 1);

            // Passing true makes reconnect switch to direct TCP whatever the network state is.
            reconnect(context, true);
        }
    }

    /**
     * Checks the network on an AsyncTask background thread and, if switchTcp is true or checkNet
     * returns 1, starts another thread to run MinaService.changeTcpDirect; the AsyncTask does not
     * wait for it. reStart is the only caller in this class and passes true, so there the network
     * check does not change the outcome.
     */
    private static void reconnect(final Context context, final boolean switchTcp) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                int netStatus = NetUtil.checkNet(context);
                if (switchTcp || netStatus == 1) {
                    new Thread() {
                        @Override
                        public void run() {
                            MinaService.changeTcpDirect(context);
                        }
                    }.start();
                }
                return null;
            }
        }.execute();

    }

    /**
     * 判断MinaService是否启动
     *
     * @param context
     * @return true--启动 false--没启动
     */
    public static boolean isMinaServiceRunning(Context context) {
        // Scans every running service the ActivityManager reports, with Integer.MAX_VALUE as the
        // limit, and compares each class name with MinaService's full class name; the loop does
        // not stop at the first match.
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MinaService.class.getName().equals(service.service.getClassName())) {
                isServiceRunning = true;
            }
        }
        return isServiceRunning;
    }

    /**
     * 退出应用
     *
     * @param context
     */
    public static void exitApp(final Context context) {
        // A null context does nothing. UserInfoCache.exit runs first; the logout thread is started
        // only when checkNet does not return -1.
        if (context != null) {
            UserInfoCache.exit(context);
            // 发退出指令;
            final int netStatus = NetUtil.checkNet(context);
            Thread logout = null;
            if (netStatus != -1) {
                logout = new Thread() {
                    public void run() {
                        // Inside the thread, each gateway stored in the database gets its own
                        // logout command, sent through MinaService under that gateway's uid.
                        final int sessionId = IrHostApp.getInstance().getSessionId(context);
                        GatewayDao dao = new GatewayDao(context);
                        List<Gateway> gateways = dao.queryallGateways();
                        byte[] logoutCmd;
                        for (Gateway gateway : gateways) {
                            String uid = gateway.getUid();
                            // A UDP logout keyed by uid is used when checkNet returned 1 and the
                            // socket model cached for this uid is not 2; any other case sends a
                            // TCP logout carrying the session id, so netStatus 1 with model 2
                            // takes the TCP branch.
                            if (netStatus == 1 && SocketModelCahce.getModel(context, uid) != 2) {
                                logoutCmd = CmdUtil.getUdpLogoutCmd(uid);
                            } else {
                                logoutCmd = CmdUtil.getTcpLogoutCmd(sessionId);
                            }
                            MinaService.mSend(context, logoutCmd, uid);
                        }

                    }

                };
                logout.start();
            }
            // The exit flag is set before the exit broadcasts so anything reacting to them can see
            // it.
            IrHostApp.getInstance().setExitApp(true);
            // Each broadcast carries its number as the "flag" extra, built by
            // BroadcastUtil.sendBroadcast.
            BroadcastUtil.sendBroadcast(context, 0, "exit");
            BroadcastUtil.sendBroadcast(context, 258, "Load");
            BroadcastUtil.sendBroadcast(context, 258, "ReceiveThread");
            context.stopService(new Intent(context, MinaService.class));
            // Ends the process once the logouts are sent.
            if (logout != null) {
                try {
                    logout.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The process exits whether the join finished or was interrupted.
            System.exit(0);
        }
    }

    /**
     * 大写
     * @param str
     * @return
     */
    public static String toUpper(String str) {
        // Uses the English locale so case mapping does not depend on the device locale, for
        // example the Turkish dotless i; input that StringUtil.isEmpty rejects is returned as is.
        if (!StringUtil.isEmpty(str)) {
            try {
                str = str.toUpperCase(new Locale("en"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return str;
    }


    /**
     * 小写
     *
     * @param str
     * @return
     */
    public static String toLower(String str) {
        // Works like toUpper but lowercases, e.g. "ABC" becomes "abc".
        if (!StringUtil.isEmpty(str)) {
            try {
                str = str.toLowerCase(new Locale("en"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return str;
    }


}
