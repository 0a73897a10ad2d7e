/*
 * Receives UDP datagrams on a DatagramChannel through an NIO selector and hands each one to a
 * separate looper thread that decodes it as an "hd" packet. run() blocks in the selector, copies
 * each datagram and its sender IP into a Message, and posts it to proHandler. PorgressThread
 * creates that handler on its own Looper, and progress() branches on the two-character command: it
 * refreshes per-device heartbeat times in MinaService.timeMap, updates gateway records and
 * re-broadcasts the packet. The two threads share proHandler, so packets that arrive before it
 * exists are dropped, and both the end of run() and the flag-258 broadcast quit its Looper to stop
 * the worker.
 */
package com.zenlavex.irhost.mina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

/**
 * 描述:udp接收线程
 */
public class NioReceiveThread extends Thread {
	/**
	 * Action under which the constructor registers mReceiver, so broadcasts sent to it reach this
	 * thread.
	 */
	public static final String ME = "ReceiveThread";
	private String TAG = "NioReceiveThread";
	private IrHostApp app;
	private Context context;
	/**
	 * Set by PorgressThread once its Looper is prepared; it is null before that and after
	 * shutdown, and run() skips datagrams while it is null.
	 */
	private Handler proHandler;
	private static DatagramSocket server = null;
	/**
	 * Static, so each new instance's constructor replaces the channel seen by every instance.
	 */
	private static DatagramChannel receiveChannel = null;

	public NioReceiveThread(Context context,DatagramChannel receiveChannel) {
		super();
		this.context = context;
		this.receiveChannel=receiveChannel;
		app = IrHostApp.getInstance();
		BroadcastUtil.recBroadcast(mReceiver, context, ME);
		// Until this thread has created proHandler, received datagrams are read and then
		// discarded.
		new PorgressThread().start();
	}

	@Override
	public void run() {
		LogUtil.d(TAG, "run()-start receive thread");
		Selector selector=null;
		try {
			// Failures here are only printed; with a null channel nothing is registered and select
			// never reports a key.
			selector = Selector.open();
			if(receiveChannel!=null){
				receiveChannel.register(selector, SelectionKey.OP_READ);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		StringBuffer stringBuffer = new StringBuffer();
		// One 5 KB buffer is reused for every datagram; DatagramChannel.receive silently drops the
		// bytes of a larger datagram that do not fit.
		final int PACKET_SIZE = 5*1024;
		byte[] buf = new byte[PACKET_SIZE];
		ByteBuffer receiveBuffer = ByteBuffer.wrap(buf);
		while (app != null && !app.isExitApp()) {
			try {
				// A timeout of 0 blocks until a key is ready or the thread is interrupted, which
				// is how mReceiver makes the loop re-check isExitApp.
				int readys=selector.select(0);
				if(readys==0){
					continue;
				}else if(readys>0){
					Set<SelectionKey> keys=selector.selectedKeys();
					Iterator<SelectionKey> keyIter=keys.iterator();
					while(keyIter.hasNext()){
						SelectionKey key=keyIter.next();
						// The key must leave the selected set here, or the selector keeps
						// reporting it in later rounds.
						keyIter.remove();
						if(key.isReadable()){
							DatagramChannel datagramChannel=(DatagramChannel) key.channel();
							String ip=null;
							int port=0;
							try {
								// If receive or the address lookup throws, ip stays null and port
								// 0, yet the buffer is still flipped and processed.
								InetSocketAddress client=(InetSocketAddress)datagramChannel.receive(receiveBuffer);
								ip=client.getAddress().getHostAddress().trim();
								port=client.getPort();
							} catch (Exception e) {}
							((Buffer) receiveBuffer).flip();
							int length = receiveBuffer.limit();
							byte[] tempByte=new byte[length];
							// Copies the datagram out of the shared array, because buf is
							// overwritten by the next receive while the message may still be
							// queued.
							receiveBuffer.get(tempByte, receiveBuffer.position(), receiveBuffer.limit());
							if (proHandler != null&&length>0) {
								stringBuffer.setLength(0);
								for (int i = 0; i < length; i++) {
									stringBuffer.append(new StringBuilder(
											Integer.toHexString(buf[i] & 0xFF)).append(",")
											.toString());
								}
								String cmd=null;
								// Same two-byte slice that progress reads as the command; packets
								// of four bytes or fewer log cmd as null.
								if(length>4){
									cmd=StringUtil.bytesToString(tempByte, 2, 4);
								}
								LogUtil.i(TAG, new StringBuilder("receive:")
										.append(stringBuffer.toString()
												.toUpperCase()).append(" cmd:")
										.append(cmd).append(" ip:")
										.append(ip).append(",port:")
										.append(port).append(" length:")
										.append(length).toString());
								Message msg = proHandler.obtainMessage();
								Bundle bundle = msg.getData();
								bundle.putString("ip", ip);
								bundle.putByteArray("buf", tempByte);
								msg.setData(bundle);
								proHandler.sendMessage(msg);
							}
							((Buffer) receiveBuffer).clear();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in select or in dispatch ends the loop for good instead of retrying.
				break;
			}
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Quitting this Looper makes Looper.loop return in PorgressThread, so the worker ends
		// along with the receiver.
		Handler handler = proHandler;
		if (handler != null) {
			handler.getLooper().quit();
			proHandler = null;
		}
	}

	private  class PorgressThread extends Thread {

		@Override
		public void run() {
			// Must run before the no-argument Handler constructor, which binds to the calling
			// thread's Looper.
			Looper.prepare();
			proHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle bundle = msg.getData();
					byte[] buf = bundle.getByteArray("buf");
					String ip = bundle.getString("ip");
					try {
						progress(buf, ip);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * 描述:收到的UDP包进行解析处理
	 * 
	 * @param buf
	 * @param ip
	 */
	private void progress(byte[] buf, String ip) {
		// Packets under six bytes are dropped before any header byte is read; the qa/qg branch
		// reads up to index 5 before its own length check.
		if (buf == null || buf.length < 6) {
			return;
		}
		String HD = StringUtil.bytesToString(buf, 2, 0);
		// Only packets whose first two bytes decode to "hd" are handled; anything else is ignored
		// without a log.
		if ("hd".equals(HD)) {
			String CMD = StringUtil.bytesToString(buf, 2, 4);
			int len = StringUtil.byte2Int(buf, 2);
			if ("qa".equals(CMD) || "qg".equals(CMD)) {
				// 收到设备型号广播
				char type = (char) (buf[5] & 0xFF);
				// Short announcements, and gateway ones whose length field is 18, return here
				// without touching heartbeat time, ipsMap or broadcasts.
				if (len <= 6 || (type == 'g' && len == 18)) {
					return;
				}
				String mac = StringUtil.bytesToHexString(buf, 7, 12).trim();
				mac = AppTool.toUpper(mac);
				// The heartbeat time is refreshed even when the product check below rejects the
				// device.
				saveSocketTime(mac);
				String name = StringUtil.bytesToString(buf, 6, 31);
				int module=AppTool.obtainProduct(name);
				if(module==0||module==1){
					// 保存为该设备的IP
					if(ip!=null){
						ip=ip.trim();
						// The sender IP is recorded for the MAC only when isTcpHost rejects that
						// address.
						if (!AppTool.isTcpHost(context, ip)) {
							MinaService.ipsMap.put(mac, ip);
						}
					}
					// Gateways get a per-device action "qg"+mac, type 'a' uses the shared "qa"
					// action, and other types are not broadcast.
					if (type == 'g') {
						// 网关的特殊处理
						BroadcastUtil.sendBroadcast(context, 255, "qg"
								+ mac, mac, buf);
					} else if (type == 'a') {
						BroadcastUtil.sendBroadcast(context, 255, "qa", mac, buf);
					}
				}
			} else if (CMD.equals("cl")) {
				String sessionmac = StringUtil.bytesToHexString(buf, 6, 12).trim();
				sessionmac = AppTool.toUpper(sessionmac);
				saveSocketTime(sessionmac);
				// The session id is stored only when the packet came from the TCP host, is longer
				// than 22 bytes, and has 0 at byte 22.
				if (ip != null && AppTool.isTcpHost(context, ip) && buf.length > 22) {
					int session = StringUtil.bytes2Int2(buf, 18);
					int type=buf[22] & 0xFF;
					if (type == 0) {
						IrHostApp.getInstance().setSessionId(context, session);
					}
				}
				String action = BroadcastUtil.getAction(sessionmac, "cl");
				BroadcastUtil.sendBroadcast(context, 255, action, sessionmac,
						buf, ip);
			} else if (CMD.equals("ul")) {
				// These three commands carry no device id, so the bare command is the action and
				// the uid is empty.
				BroadcastUtil.sendBroadcast(context, 255, "ul", "", buf);
			} else if (CMD.equals("up")) {
				BroadcastUtil.sendBroadcast(context, 255, "up", "", buf);
			} else if (CMD.equals("ur")) {
				BroadcastUtil.sendBroadcast(context, 255, "ur", "", buf);
			}else if (CMD.equals("tm")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				// Most device commands broadcast under command plus uppercase id, e.g. "tm" with
				// id "0011AA" gives action "tm0011AA".
				CMD=CMD+uid;
				BroadcastUtil.sendBroadcast(context, 255, CMD, uid, buf);
			}else if (CMD.equals("rt")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				CMD=CMD+uid;
				BroadcastUtil.sendBroadcast(context, 255, CMD, uid, buf);
			} else if (CMD.equals("dc") || CMD.equals("sf")) {
				String remoteUid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				remoteUid = AppTool.toUpper(remoteUid);
				if (CMD.equals("sf")) {
					// sf needs byte 22; shorter packets return without any update.
					if (buf.length <= 22) {
						return;
					}
					int status=buf[22]&0xff;
					// sf stores the status byte on the gateway record and sends a plain "sf"
					// intent carrying uid and status; it does not refresh the heartbeat time.
					GatewayDao gatewayDao = new GatewayDao(context);
					gatewayDao.updStatus(remoteUid, status);
					Intent intent=new Intent("sf");
					intent.putExtra("uid", remoteUid);
					intent.putExtra("status", status);
					BroadcastUtil.sendBroadcast(context, intent);
				} else {
					// For dc the broadcast goes out before the heartbeat time is refreshed.
					CMD = CMD + remoteUid;
					BroadcastUtil.sendBroadcast(context, 255, CMD, remoteUid, buf);
					saveSocketTime(remoteUid);
				}
			} else if (CMD.equals("ic")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				CMD=CMD+uid;
				BroadcastUtil.sendBroadcast(context, 255, CMD, uid, buf);
			} else if (CMD.equals("ls")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				CMD=CMD+uid;
				BroadcastUtil.sendBroadcast(context, 255, CMD, uid, buf);
			} else if (CMD.equals("hb")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				BroadcastUtil.sendBroadcast(context, 255, CMD+uid, uid, buf);
			} else if (CMD.equals("ir")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				BroadcastUtil.sendBroadcast(context, 255, CMD+uid, uid, buf);
			}else if(CMD.equals("dn")){
				String gateway=StringUtil.bytesToHexString(buf, 6, 12).trim();
				gateway=AppTool.toUpper(gateway);
				// dn only touches the database: a status byte 0 at index 18 sets gateway status 2,
				// while other values and short packets change nothing and nothing is broadcast.
				if (buf.length <= 18) {
					return;
				}
				int status=buf[18] & 0xFF;
				if(status==0){
					GatewayDao gatewayDao=new GatewayDao(context);
					gatewayDao.updStatus(gateway, 2);
				}
			}else if (CMD.equals("cs")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				// String literals are interned, so this block shares one lock with saveSocketTime
				// and with any other block synchronizing on the same literal in the process.
				synchronized ("HeartbeetTask") {
					try {
						MinaService.timeMap.put(uid, (int) (System.currentTimeMillis() / 1000));
					} catch (Exception e) {
						e.printStackTrace();
						// If the update throws, the cs packet is not broadcast, unlike
						// saveSocketTime, which only prints.
						return;
					}
				}
				BroadcastUtil.sendBroadcast(context, 255, CMD+uid, uid, buf);
			} else if (CMD.equals("cd")) {
				StringBuffer s = new StringBuffer();
				// The log is bounded by both the length field and the array, e.g. len 40 on a
				// 30-byte packet logs 30 bytes.
				int end = Math.min(len, buf.length);
				for (int i = 0; i < end; i++) {
					s.append(new StringBuilder(Integer.toHexString(buf[i] & 0xFF))
							.append(",").toString());
				}
				LogUtil.i(TAG, "接收到十六进制字符串:" + s.toString());
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				CMD=CMD+uid;
				BroadcastUtil.sendBroadcast(context, 255, CMD, uid, buf);
			} else if (CMD.equals("mp")) {
				String uid = StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid = AppTool.toUpper(uid);
				saveSocketTime(uid);
				CMD=CMD+uid;
				BroadcastUtil.sendBroadcast(context, 255, CMD, uid, buf);
			}else if(CMD.equals("di")){
				String uid=StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid=AppTool.toUpper(uid);
				// The model is stored as 1 just before being read back, and the heartbeat time is
				// written only when getModel returns 1.
				SocketModelCahce.saveModel(context, uid, 1);
				synchronized ("HeartbeetTask") {
					try {
						if (SocketModelCahce.getModel(context, uid) == 1) {
							MinaService.timeMap.put(uid, (int) (System.currentTimeMillis() / 1000));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// di is broadcast under the plain "di" action, with no id suffix.
				BroadcastUtil.sendBroadcast(context, 255, "di", uid, buf);
			} else if(CMD.equals("ts")){
				String uid=StringUtil.bytesToHexString(buf, 6, 12).trim();
				uid=AppTool.toUpper(uid);
				LogUtil.d(TAG, "progress("+CMD+")-uid:"+uid);
				saveSocketTime(uid);
				CMD=CMD+uid;
				BroadcastUtil.sendBroadcast(context, 255, CMD, uid, buf);
			}
		}
	}

	/**
	 * 描述:更新最新的心跳时间
	 * 
	 * @param uid
	 */
	private void saveSocketTime(String uid) {
		// Stores the current time in whole seconds since the epoch, cast to int, under the shared
		// literal lock; a failure is only printed.
		synchronized ("HeartbeetTask") {
			try {
				// 更新时间
				MinaService.timeMap.put(uid, (int) (System.currentTimeMillis() / 1000));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int flag = intent.getIntExtra("flag", -1);
			// Only flag 258 acts; the receiver unregisters itself first, so it handles shutdown
			// once.
			if (flag == 258) {
				BroadcastUtil.unregisterBroadcast(mReceiver, context);
				try {
					// Interrupts this receive thread, making a blocked select return so the loop
					// re-checks isExitApp.
					interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (server != null) {
					try {
						server.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						server.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
					server = null;
				}
				try {
					if (proHandler != null) {
						// Looper.quit discards messages still queued, so packets not yet decoded
						// are lost and PorgressThread ends.
						proHandler.getLooper().quit();
						proHandler = null;
					}
				} catch (Exception e) {
				}
			}
		}
	};
}
