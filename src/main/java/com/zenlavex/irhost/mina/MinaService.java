/*
 * Runs an Android Service that owns one static, non-blocking UDP DatagramChannel bound to udpPort.
 * onCreate binds it, starts NioReceiveThread on it, and registers receivers for the service's own
 * action and for "control". The static mSend variants pick a destination (a gateway's LAN address
 * from ipsMap, a routed address from rIpsMap, or a cached server host) and hand off to udpSend2,
 * which sends through that same channel, so replies come back to the bound port. A broadcast with
 * flag 1 starts a HeartbeetTask, and flag 2 exits the app and stops the service; onDestroy empties
 * the static maps.
 */
package com.zenlavex.irhost.mina;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenlavex.irhost.ap.NetChangeReceiver;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MinaService extends Service {
    public static final String ME = "MinaService";
    public static final String TAG = MinaService.ME;


    public static String Name;
    public static String Pwd;

    /**
     * Values of the int extra "flag" that mReceiver dispatches on.
     */
    public static final int START_HEARTBEET_FLAG = 1;
    public static final int EXIT_APP_FLAG = 2;
    public static final int Type = 1;

    public Context context = MinaService.this;

    // 应用版本号
    public static int Version;

    public static String SessionId = null;

    // tcp ip
    public static String tcpHost = "203.0.113.10";

    // tcp端口
    public static int tcpPort = 10000;

    // udp 主机
    public static String udpHost = "";

    // udp端口
    public static int udpPort = 10000;

    // 存放得到的网关的心跳时间
    public static Map<String, Integer> timeMap = new HashMap<String, Integer>();
    // 网关的局域网ip
    public static ConcurrentHashMap<String, String> ipsMap = new ConcurrentHashMap<String, String>();

    // 路由模式下使用的ip
    public static ConcurrentHashMap<String, String> rIpsMap = new ConcurrentHashMap<String, String>();

    // UDP连接需要的通道对象
    private static DatagramChannel receiveChannel = null;

    // 接收UDP数据包需要的线程
    private NioReceiveThread nioReceiveThread;

    /**
     * Only changed through setSocketType; changeTcpDirect switches it to TCP.
     */
    private static SocketType socketType = SocketType.UDP;

    private ControlReceiver controlReceiver = new ControlReceiver();

    /**
     * Listens on this service's own action name (ME); a missing flag reads as -1 and, like any
     * unknown value, matches no case.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int flag = intent.getIntExtra("flag", -1);
            switch (flag) {
                case START_HEARTBEET_FLAG:
                    // Each flag-1 broadcast builds a separate HeartbeetTask on this service's
                    // context; earlier tasks are not stopped here and end through their own "exit"
                    // receiver.
                    HeartbeetTask hbTask = new HeartbeetTask();
                    hbTask.startHb(MinaService.this, 0);
                    break;
                case EXIT_APP_FLAG:
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // The app exit runs on a background thread while stopSelf is requested
                            // right away, without waiting for it.
                            AppTool.exitApp(MinaService.this);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {

                        }
                    }.execute();
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Service启动时注册网络变化监听器
        NetChangeReceiver.getInstance(this);
        try {
            // If the package lookup throws, Version keeps its old value, which is zero on first
            // load of the class.
            Version = getVersionCode();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        IrHostApp.getInstance().setExitApp(false);
        Global.saveRestart(context, 0);
        // receiveChannel is static and outlives a destroyed instance, so a channel left open by an
        // earlier instance is closed before udpPort is bound again.
        closeSocket();
        try {
            bindSocket();
        } catch (IOException e) {
            closeSocket();
            // One retry after closing again; if it also fails, the receive thread below still
            // starts with whatever channel receiveChannel then holds.
            try {
                bindSocket();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
        nioReceiveThread = new NioReceiveThread(context, receiveChannel);
        nioReceiveThread.start();

        // Dropping any earlier registration first keeps a repeated onCreate from registering the
        // same receivers twice.
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        BroadcastUtil.unregisterBroadcast(controlReceiver, context);
        BroadcastUtil.recBroadcast(mReceiver, context, ME);
        BroadcastUtil.recBroadcast(controlReceiver, context,
                "control");
    }

    /**
     * Disconnect and close are tried separately so a failure in one does not skip the other; the
     * field keeps pointing at the closed channel until bindSocket replaces it.
     */
    private void closeSocket() {
        if (receiveChannel != null) {
            try {
                receiveChannel.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                receiveChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private void bindSocket() throws IOException {
        // 打开通道，及设置广播模式，等待数据发送
        receiveChannel = DatagramChannel.open();
        // Non-blocking mode also applies to every send through udpSend2 and mSendBroadcast, which
        // return without waiting for buffer space.
        receiveChannel.configureBlocking(false);
        DatagramSocket datagramSocket = receiveChannel.socket();
        if (datagramSocket != null) {
            // Address reuse must be set before bind to take effect, and broadcast permission is
            // what lets mSendBroadcast reach the subnet; the same port serves as the local port
            // and as every destination port.
            datagramSocket.setReuseAddress(true);
            datagramSocket.setBroadcast(true);
            datagramSocket.bind(new InetSocketAddress(udpPort));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sets the standard java.net preference for IPv4 results on each start command, then
        // defers to Service's default return value.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 有没有获取到网关局域网IP
     *
     * @param masterId 网关的masterId
     * @return 如果有获取IP返回true，否则返回false
     */
    public static boolean isObtainLocalIp(String masterId) {
        // True only when a LAN address is stored for masterId.
        return ipsMap != null && ipsMap.get(masterId) != null;
    }

    /**
     * 根据uid发送数据
     *
     * @param context
     * @param out
     * @param uid
     * @return
     */
    public static int mSend(Context context, byte[] out, String uid) {
        int result = -1;
        // Return codes: -2 for null data or an empty uid, -3 when no address is found, otherwise
        // udpSend2's 0 or -1. uid is checked before the lookup because ConcurrentHashMap rejects
        // null keys.
        if (out != null && uid != null && uid.length() > 0) {
            String ip = ipsMap.get(uid);
            int model = SocketModelCahce.getModel(context, uid);
            // Model 2 sends to the uid's routed address, falling back to the cached server host.
            if (model == 2) {
                ip = rIpsMap.get(uid);
                LogUtil.d(MinaService.TAG, "rIpsMap.get(uid) = " + ip);
                if (StringUtil.isEmpty(ip)) {
                    ip = ServerHostCache.getServerHost(context);
                    LogUtil.e(MinaService.TAG, "mSend()-ServerHost ip:" + ip);
                } else {
                    LogUtil.e(MinaService.TAG, "mSend()-assigned ip:" + ip);
                }
            } else {
                // Without a LAN address the gateway is saved as model 2, so later calls for this
                // uid take the branch above until its saved model changes; this call already uses
                // the same fallback order, routed address then server host.
                if (StringUtil.isEmpty(ip)) {
                    LogUtil.e(MinaService.TAG, "mSend()-uid:" + uid + "'s ip is null,use server host");
                    ip = rIpsMap.get(uid);
                    if (StringUtil.isEmpty(ip)) {
                        ip = ServerHostCache.getServerHost(context);
                    }
                    SocketModelCahce.saveModel(context, uid, 2);
                }
            }
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                LogUtil.e(MinaService.TAG, "mSend()-uid:" + uid + "'s ip is null");
                result = -3;
            }
        } else {
            LogUtil.e(MinaService.TAG, "mSend()-uid:" + uid + ",out:" + out);
            result = -2;
        }
        return result;
    }

    /**
     * login时,发送到服务器
     *
     * @param context
     * @param out
     * @return 如果out为null，返回-2
     * 获取服务器主机ip后，调用udpSend2返回的值
     */
    public static int mSend(Context context, byte[] out, String uid, int ipNum) {
        LogUtil.d(MinaService.TAG, "mSend() login ipNum = " + ipNum);
        int result = -1;
        if (out == null) {
            result = -2;
        } else {
            // ipNum selects which entry of the cached server host list to try; -3 when that entry
            // is empty.
            String ip = ServerHostListCache.getServerHost(context, ipNum);
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                result = -3;
            }
        }
        return result;
    }

    public static int mSend(Context context, byte[] out, String uid, String ip) {
        LogUtil.d(MinaService.TAG, "mSend() assigned login ip = " + ip);
        int result = -1;
        if (out == null) {
            result = -2;
        } else {
            // Sends to the caller's address as given; -3 for a null or empty address.
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                result = -3;
            }
        }
        return result;
    }

    /**
     * 发送到服务器
     *
     * @param context
     * @param out
     * @return 如果out为null，返回-2
     * 获取服务器主机ip后，调用udpSend2返回的值
     */
    public static int mSend(Context context, byte[] out) {
        int result = -1;
        if (out == null) {
            result = -2;
        } else {
            // Always targets the cached server host, whatever gateway the data is for.
            String ip = ServerHostCache.getServerHost(context);
            if (ip != null && ip.length() > 0) {
                result = udpSend2(out, ip);
            } else {
                result = -3;
            }
        }
        return result;
    }

    /**
     * 区域内广播包发送
     *
     * @param mWifi WifiManager
     * @param buf   待发送的byte[]数据源数组
     * @param uid   所属id
     * @return 成功发送时，返回0；发送异常时，返回-1
     */
    public static int mSendBroadcast(WifiManager mWifi, byte[] buf, String uid) {
        int result = -1;
        try {
            // Returns -1 without sending when receiveChannel is null.
            if (receiveChannel != null) {
                String ip = "255.255.255.255";
                try {
                    // getBroadcastAddress returns null without DHCP info; the resulting
                    // NullPointerException is caught and the limited broadcast address stays in
                    // use.
                    InetAddress local = getBroadcastAddress(mWifi);
                    ip = local.getHostAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.i(MinaService.TAG, "udpSend()-"
                        + StringUtil.bytes2HexString(buf) + ",udpHost=" + ip.trim()
                        + ",udpPort=" + udpPort);
                SocketAddress socketAddress = new InetSocketAddress(ip,
                        udpPort);
                receiveChannel.send(ByteBuffer.wrap(buf), socketAddress);
                result = 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * UDP发送
     *
     * @param buf   待发送的数据
     * @param hosts 主机ip
     * @return 返回0表示发送成功,返回-1表示发送失败
     */
    public static int udpSend2(byte[] buf, String hosts) {
        int result = -1;
        try {
            // 0 means send returned without throwing; the byte count it returns is not examined.
            if (receiveChannel != null) {
                LogUtil.i(MinaService.TAG, "udpSend()-"
                        + StringUtil.bytes2HexString(buf) + ",udpHost=" + hosts.trim()
                        + ",udpPort=" + udpPort);
                // A host name is resolved on the calling thread. An unresolvable name fails the send
                // with -1.
                SocketAddress socketAddress = new InetSocketAddress(hosts, udpPort);
                receiveChannel.send(ByteBuffer.wrap(buf), socketAddress);
                result = 0;
            } else {
                LogUtil.e(MinaService.TAG, "udpSend()-receiveChannel is null.");
            }
        } catch (IOException | UnresolvedAddressException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static InetAddress getBroadcastAddress(WifiManager mWifi)
            throws IOException {
        DhcpInfo dhcp = mWifi.getDhcpInfo();
        if (dhcp != null) {
            // Example: with a 24-bit mask the AND keeps the network octets and the complement of
            // the mask sets the host octet to 255.
            int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            // DhcpInfo packs the address with the first octet in the lowest byte, so shifting by k
            // * 8 yields the octets in order.
            for (int k = 0; k < 4; k++)
                quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
            return InetAddress.getByAddress(quads);
        } else {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(MinaService.TAG, "onDestroy()");
        // Logs the user out in the cache; the loaded user is marked not logged in, and saved with
        // login status -1 only when its name or password is empty.
        UserInfoCache.exit(this);
        NetChangeReceiver.getInstance(this).unRegister();
        UserInfo userInfo = UserInfoCache.getUser(context);
        if (userInfo != null) {
            String name = userInfo.getName();
            String pwd = userInfo.getMd5Password();
            userInfo.setLogined(false);
            if (name == null || name.length() <= 0 || pwd == null
                    || pwd.length() <= 0) {
                userInfo.setLoginStatus(-1);
                UserInfoCache.saveUser(context, userInfo);
            }
        }
        // The maps are static and survive the service, so they are emptied to keep stale addresses
        // and heartbeat times from reaching a later instance.
        if (ipsMap != null) {
            ipsMap.clear();
        }
        if (rIpsMap != null) {
            rIpsMap.clear();
        }
        if (timeMap != null) {
            timeMap.clear();
        }
        // 关闭接收数据线程
        if (nioReceiveThread != null) {
            try {
                // Only interrupts the thread; the static channel stays open here and is closed by
                // the next onCreate.
                nioReceiveThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
            nioReceiveThread = null;
        }
        BroadcastUtil.unregisterBroadcast(controlReceiver, context);
        BroadcastUtil.unregisterBroadcast(mReceiver, context);
        // Cleared last because the unregister calls above use it.
        context = null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public static SocketType getSocketType() {
        return socketType;
    }

    public static void setSocketType(SocketType type, Context context) {
        socketType = type;
    }

    /**
     * Logs every stored gateway in remotely (model 2, cl through the server) without the UDP
     * probe. Reconnect builds Handlers, so the logins start on the main looper.
     */
    public static void changeTcpDirect(final Context context) {
        // The gateway query runs on the caller's thread, and socketType is switched to TCP before
        // any posted login runs.
        final List<Gateway> gateways = new GatewayDao(context).queryallGateways();
        setSocketType(SocketType.TCP, context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Gateway gateway : gateways) {
                    new Reconnect() {
                        @Override
                        public void reconnectResult(String uid, int result) {
                            LogUtil.d(MinaService.TAG, "changeTcpDirect()-uid:" + uid + ",result:" + result);
                        }
                    }.connectTcp(context, gateway.getUid());
                }
            }
        });
    }

    /**
     * Reads versionCode of this app's own package; onCreate catches the exception the lookup may
     * throw.
     */
    private int getVersionCode() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息

        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                0);
        return packInfo.versionCode;
    }
}
