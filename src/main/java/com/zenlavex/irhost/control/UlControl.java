/*
 * Logs a user in with a name and an md5 password. login checks the network, hashes the password,
 * registers a receiver for "ul" and sends the login packet on a worker thread while queuing a
 * pending "ul" message. handleMsg resends or times out from that message, and receive takes the
 * first "ul" reply and stores the user on result 0.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.security.MessageDigest;

/**
 * 用户登录(ul)：把用户名和md5密码发给服务器，成功时保存用户。
 * ulResult: 0 成功，1 用户名或密码错误，-3 无网络，-21 超时。
 */
public abstract class UlControl extends BaseControl {

	private static final int UL_TIMEOUT = -21;

	private BroadcastReceiver receiver = getReceiver();
	private UserInfo user;

	public void login(Context context, String name, String password) {
		this.context = context;
		if (NetUtil.checkNet(context) == -1) {
			ulResult(-3);
			return;
		}
		user = new UserInfo();
		user.setName(name);
		user.setMd5Password(md5(password));
		BroadcastUtil.unregisterBroadcast(receiver, context);
		BroadcastUtil.recBroadcast(receiver, context, "ul");
		final byte[] cmd = CmdUtil.getUdpUserLoginCmd(name, user.getMd5Password());
		new Thread() {
			public void run() {
				sendMsg(cmd, "ul", 0);
				MinaService.mSend(UlControl.this.context, cmd);
			}
		}.start();
	}

	@Override
	public void handleMsg(byte[] cmd, int what) {
		// 49 resends while the request is pending, 48 is the timeout
		if (what == 49 && hasWhat("ul")) {
			MinaService.mSend(context, cmd);
		} else if (what == 48) {
			mFinish();
			ulResult(UL_TIMEOUT);
		}
	}

	@Override
	public void receive(byte[] buf, String reUid, int flag, int event) {
		// The reply is not matched by uid: any "ul" packet that arrives while the request is
		// pending is taken, and removing the pending "ul" makes later 49 messages send nothing.
		if ("ul".equals(StringUtil.bytesToString(buf, 2, 4)) && hasWhat("ul")) {
			removeMsg("ul");
			mFinish();
			// The result is the byte right after the 22-byte header, read unsigned, so 0..255;
			// user was set by login before any reply can match.
			int result = buf[22] & 0xff;
			if (result == 0) {
				user.setLogined(true);
				UserInfoCache.saveUser(context, user);
			}
			ulResult(result);
		}
	}

	@Override
	public void mFinish() {
		BroadcastUtil.unregisterBroadcast(receiver, context);
	}

	/** lower-case hex md5 of the UTF-8 text */
	private static String md5(String s) {
		// The 16-byte digest becomes 32 hex characters, lower-cased so the same password always
		// yields the same text.
		try {
			byte[] b = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return StringUtil.bytesToHexString(b).toLowerCase();
		} catch (Exception e) {
			return s;
		}
	}

	/** Called once per login: on a worker thread, or at once (on the caller's) for -3. */
	public abstract void ulResult(int result);
}
