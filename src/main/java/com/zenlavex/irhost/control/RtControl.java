package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Version;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.VersionDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.Tools;

import java.util.Arrays;

/**
 * 读表 ("rt"): reads each table newer than the stored version, one after another. Reply: [22]
 * result, 255 = nothing newer; 0 = [23..24] tableNo, [25..26] version, [27..28] packetNo LE, then
 * the record as TableManager writes it. The gateway table (4) is stored into the gateway row and
 * its version into VersionDao. rtResult gets 0 if any table had data, 255 if none, or the first
 * failure code (-18 on timeout).
 */
public abstract class RtControl extends BaseControl {
	private static final String TAG = "RtControl";
	/** 读表超时 */
	private static final int RT_TIMEOUT = -18;
	/** Msg has no "rt" key, so the resend/timeout timer is this own code. */
	private static final int WHAT_RT = 60;
	private static final int MAX_SEND = 2;
	private BroadcastReceiver receiver;
	private int[] tableNos;
	private int tableIndex;
	private volatile byte[] rtCmd;
	private int sendCount;
	private int readResult;
	private boolean isFinish;

	public RtControl() {
		super();
		receiver = getReceiver();
	}

	/**
	 * @param extra unused
	 */
	public int read(Context context, int[] tableNos, String uid, String extra) {
		if (uid == null || uid.length() <= 0) {
			return -1;
		}
		this.context = context;
		this.uid = uid;
		this.tableNos = tableNos;
		tableIndex = 0;
		readResult = 255;
		isFinish = false;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, "rt" + uid);
		readNext();
		return 0;
	}

	/** Reads tableNos[tableIndex] (full data, packet 0), or reports once all are read. */
	private void readNext() {
		if (tableIndex >= tableNos.length) {
			finish(readResult);
			return;
		}
		final int tableNo = tableNos[tableIndex];
		new Thread() {
			public void run() {
				Version version = new VersionDao(context).queryVersion(uid, tableNo);
				int tableVer = version == null ? 0 : version.getTableVersion();
				byte[] cmd = CmdUtil.getReadTableCmd(uid,
						IrHostApp.getInstance().getSessionId(context), tableNo, tableVer, 1, 0);
				rtCmd = cmd;
				sendCount = 0;
				send(cmd);
			}
		}.start();
	}

	private void send(byte[] cmd) {
		sendCount++;
		Handler handler = getHandler();
		handler.removeMessages(WHAT_RT);
		handler.sendMessageDelayed(handler.obtainMessage(WHAT_RT, cmd),
				SocketModelCahce.getModel(context, uid) == 1 ? 1800L : 2000L);
		MinaService.mSend(context, cmd, uid);
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		// A timer left from an earlier table is ignored.
		if (what != WHAT_RT || cmd != rtCmd) {
			return;
		}
		if (sendCount < MAX_SEND) {
			send(cmd);
		} else {
			finish(RT_TIMEOUT);
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		if (reUid != null && reUid.equals(uid)
				&& "rt".equals(StringUtil.bytesToString(buf, 2, 4)) && take()) {
			int result = buf[22] & 0xff;
			LogUtil.d(TAG, "receive()-uid:" + uid + ",result:" + result);
			if (result == 0) {
				readResult = 0;
				int tableNo = StringUtil.byte2Int2(buf, 23);
				int tableVer = StringUtil.byte2Int2(buf, 25);
				// Only the gateway table's record layout is known.
				if (tableNo == 4 && saveGateway(buf)) {
					new VersionDao(context).updVersion(uid, tableNo, tableVer);
				}
			} else if (result != 255) {
				finish(result);
				return;
			}
			tableIndex++;
			readNext();
		}
	}

	/** Claims a pending reply once, so a duplicate reply to the resend is dropped. */
	private synchronized boolean take() {
		Handler handler = getHandler();
		if (handler.hasMessages(WHAT_RT)) {
			handler.removeMessages(WHAT_RT);
			return true;
		}
		return false;
	}

	/**
	 * Gateway record from [29]: the inverse of TableManager.getGatewayTableReq (offsets relative
	 * to gatewayIndex). The stored uid, model and address fields are kept.
	 */
	private boolean saveGateway(byte[] buf) {
		GatewayDao gatewayDao = new GatewayDao(context);
		Gateway g = gatewayDao.queryGatewayByUid(uid);
		if (g == null) {
			return false;
		}
		try {
			int i = 29;
			g.setGatewayIndex(StringUtil.byte2Int2(buf, i));
			g.setVersionID(StringUtil.byte2Int2(buf, i + 2));
			// [i+4..i+15] uid
			g.setLocalPassword(StringUtil.bytesToHexString(buf, i + 16, 12));
			g.setRemotePassword(text(buf, i + 28, 12));
			g.setName(text(buf, i + 40, 16));
			g.setOperateType(StringUtil.byte2Int2(buf, i + 56));
			g.setHardwVersion(StringUtil.bytes2Int2(buf, i + 58));
			g.setFirmwareVersion(StringUtil.bytes2Int2(buf, i + 62));
			g.setCC3000FirmwareVersion(StringUtil.bytes2Int2(buf, i + 66));
			g.setStaticServerPort(StringUtil.byte2Int2(buf, i + 70));
			g.setStaticServerIP(StringUtil.bytesToHexString(buf, i + 72, 4));
			g.setDomainServerPort(StringUtil.byte2Int2(buf, i + 76));
			g.setDomainName(text(buf, i + 78, 40));
			g.setLocalStaticIP(StringUtil.bytesToHexString(buf, i + 118, 4));
			g.setLocalGateway(StringUtil.bytesToHexString(buf, i + 122, 4));
			g.setLocalNetMask(StringUtil.bytesToHexString(buf, i + 126, 4));
			g.setDST(buf[i + 130] & 0xff);
			g.setDiscoverMode(buf[i + 131] & 0xff);
			g.setTimeZoneSet(buf[i + 132] & 0xff);
			// signed: time zones west of UTC are negative
			g.setTimeZone(buf[i + 133]);
			i += 134;
			int product = AppTool.obtainProduct(g.getModel());
			if (product == 0) {// 插座倒计时
				g.setCountdownType(buf[i]);
				g.setCommand(buf[i + 1] & 0xff);
				g.setSecond(StringUtil.byte2Int2(buf, i + 2));
				i += 4;
			}
			if ((product == 0 && g.getFirmwareVersion() >= 21)
					|| (product == 1 && AppTool.obtainIrdNumber(g.getModel()) >= 13)) {// 夏令时
				g.setPlaceId(StringUtil.byte2Int2(buf, i));
				g.setZoneYear(StringUtil.byte2Int2(buf, i + 2));
				g.setZoneOffset(StringUtil.bytes2Int2(buf, i + 4));
				g.setDstTotalOffset(StringUtil.bytes2Int2(buf, i + 8));
				g.setDstStartTime(text(buf, i + 12, 20));
				g.setDstEndTime(text(buf, i + 32, 20));
			}
		} catch (IndexOutOfBoundsException e) {
			LogUtil.e(TAG, "saveGateway()-short record of " + uid);
			return false;
		}
		return gatewayDao.updGateway(g) == 0;
	}

	/** A zero-padded text field, decoded as Tools.StringToBytes encodes it. */
	private static String text(byte[] buf, int offset, int n) {
		if (offset + n > buf.length) {
			throw new IndexOutOfBoundsException();
		}
		return Tools.bytesToString(Arrays.copyOfRange(buf, offset, offset + n));
	}

	private void finish(int result) {
		synchronized (this) {
			if (isFinish) {
				return;
			}
			isFinish = true;
		}
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
		rtResult(uid, result);
	}

	/**
	 * @param result 0 data stored, 255 nothing newer, otherwise a failure
	 */
	public abstract void rtResult(String uid, int result);

	@Override
	public void mFinish() {
		isFinish = true;
		removeAllMsg();
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}
}
