/*
 * Turns numeric control results into user-facing toasts and rewrites outgoing messages. The two
 * error helpers choose a string resource from the result code and the network state. The second
 * one, for some codes, also looks at the gateway status stored in the database and its cached
 * connection mode. The other helpers return a random integer in 1..65534 and copy a message with
 * four bytes at offset 18 replaced by the current session id. All methods are static and share no
 * state.
 */
package com.zenlavex.irhost.control;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SessionIdCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.Tools;

public class ControlTools {

    private static final String TAG = "ControlTools";

    /**
     * Shows one long toast for a failed control result and returns silently if context, handler or
     * uid is null. Codes 12 and 8 are checked before the network, so they win even with no
     * connection. Codes -12, -13, -14 and -15 show the timeout text. Any other code shows the
     * generic failure text with the code in brackets, e.g. result 5 gives "<ctrl_fail>[5]".
     */
    public static void dcErrorToastUtil(final Context context, final Handler mHandler, final String uid, final int result) {
        if (context == null || mHandler == null || uid == null) {
            return;
        }
        if (result == 12) {
            ToastUtil.show(context, mHandler, R.string.ctrl_fail_not_login, Toast.LENGTH_LONG);
        } else if (result == 8) {
            ToastUtil.show(context, mHandler, R.string.offline, Toast.LENGTH_LONG);
        } else if (NetUtil.checkNet(context) == -1) {
            ToastUtil.show(context, mHandler, R.string.net_not_connect, Toast.LENGTH_LONG);
        } else {
            String showString = context.getString(R.string.ctrl_fail);
            showString = showString + "[" + result + "]";
            if (result == -14 || result == -12
                    || result == -13 || result == -15
                    || result == 8) {
                // This toast is requested from a new thread and goes through the handler passed
                // in.
                new Thread() {
                    public void run() {
                        if (result == 8) {
                            ToastUtil.show(context, mHandler, R.string.offline, Toast.LENGTH_LONG);
                        } else {
                            ToastUtil.show(context, mHandler, R.string.timeout, Toast.LENGTH_LONG);
                        }
                    }

                    ;
                }.start();
            } else {
                ToastUtil.show(context, mHandler, showString, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Follows the same pattern with the operationFailed text. Here codes -19, -12, -13 and -15
     * choose their text from stored gateway state instead of showing a fixed timeout message.
     */
    public static void tmErrorToastUtil(final Context context, final Handler mHandler, final String uid, final int result) {
        if (context == null || mHandler == null || uid == null) {
            return;
        }
        if (result == 8) {
            ToastUtil.show(context, mHandler, R.string.offline, Toast.LENGTH_LONG);
        } else if (NetUtil.checkNet(context) == -1) {
            ToastUtil.show(context, mHandler, R.string.net_not_connect, Toast.LENGTH_LONG);
        } else {
            final String showString = context.getString(R.string.operationFailed) + "[" + result + "]";

            if (result == -19 || result == -12
                    || result == -13 || result == -15 || result == 8) {
                // The database query runs off the calling thread. Stored status 2 shows the
                // offline text. Otherwise connection mode 1 shows the timeout text, and any other
                // mode shows the not-wifi setting text.
                new Thread() {
                    public void run() {
                        GatewayDao gatewayDao = new GatewayDao(context);
                        int status = gatewayDao.queryStatusByUid(uid);
                        if (status == 2) {
                            ToastUtil.show(context, mHandler, R.string.offline, Toast.LENGTH_LONG);
                        } else {
                            int model = SocketModelCahce.getModel(context, uid);
                            if (model != 1) {
                                ToastUtil.show(context, mHandler, R.string.settingNotWifi, Toast.LENGTH_LONG);
                            } else {
                                ToastUtil.show(context, mHandler, R.string.timeout, Toast.LENGTH_LONG);
                            }
                        }
                    }

                    ;
                }.start();
            } else {
                ToastUtil.show(context, mHandler, showString, Toast.LENGTH_LONG);
            }
        }
    }

    public static int getRandomId() {
        double result = Math.random();
        // Math.random() is in [0, 1), so the product runs from 1.0 up to just under 65535.0 and
        // truncation gives 1 to 65534; for example, 0.5 gives 32767 + 1 = 32768.
        // 产生1～65535之间不包括65535,0的整数
        return (int) (result * 65534 + 1);
    }

    /**
     * 更新报文中的SessionId
     *
     * @param context
     * @param cmd     报文
     * @return 更新后的报文
     */
    public static byte[] updateSessionId(Context context, byte[] cmd) {
        byte[] buf = null;
        // Needs at least 22 bytes so that indices 18..21 exist; null or shorter input returns
        // null.
        if (cmd != null && cmd.length > 0 && cmd.length >= 18 + 4) {
            int cmdLength = cmd.length;
            buf = new byte[cmdLength];
            // The session id from the application instance is used unless it is 0, in which case
            // the cached id is used. A negative id leaves buf as a zero-filled array of cmd's
            // length.
            int newSessionId = IrHostApp.getInstance().getSessionId(context);
            if (newSessionId == 0) {
                newSessionId = SessionIdCache.getSessionId(context);
            }
            if (newSessionId >= 0) {
                // The four bytes from itoReverseb replace cmd[18..21]. Every other byte is copied
                // unchanged into the new array, so cmd itself is never written.
                byte[] sessionIdBuf = Tools.itoReverseb(newSessionId, 4);
                for (int i = 0; i < cmdLength; i++) {
                    if (i >= 18 && i <= 18 + 4 - 1) {// 更新SessionId报文
                        buf[i] = sessionIdBuf[i - 18];
                    } else {
                        buf[i] = cmd[i];
                    }
                }
            }
        }
        return buf;

    }

}
