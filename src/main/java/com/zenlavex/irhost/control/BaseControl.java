/*
 * Base for device controls that queue byte commands on a Handler and receive device data by
 * broadcast. Each message queued through sendMsg is handed to handleMsg on its own new thread. The
 * exception is what 29, which runs the reconnect on the Handler's thread; reconnect(boolean)
 * queues that message. The receiver unpacks "receData", "flag", "event", "uid" and "ip" and calls
 * receive on a background thread. Reconnect results reach onReconnectResult only for this
 * control's uid, and context and uid must be set for a reconnect to be tried.
 */
package com.zenlavex.irhost.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.Msg;
import com.zenlavex.irhost.util.StringUtil;

/**
 * 描述：基础control，子类通过sendMsg发送msg，在handleMsg中处理msg，
 * 在receive中接收广播过来的数据
 *
 */
public abstract class BaseControl{
	/**Msg.what*/
	protected int WHAT_SWITCH_TCP = 1;
	
	protected int randomId;
	
	protected String uid;
	
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that constructs
	 * the control; that thread must have one.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (mHandler != null) {
				final byte[] cmd = (byte[]) msg.obj;
				final int what = msg.what;
				// 29：重连，arg1为1时切换为tcp
				if(what == 29){
					reconnect.reconnect(context, uid,msg.arg1 == 1);
				}else{
					// A new thread per message means handleMsg calls can overlap and finish in any
					// order.
					new Thread() {
						public void run() {
							handleMsg(cmd, what);
						};
					}.start();
				}				
			}
		};
	};
	
	public synchronized boolean hasWhat(String what){
		return Msg.hasWhat(mHandler, what);
	}
	
	public void removeMsg(String what){
		Msg.remove(mHandler, what);
	}
	
	public void sendMsg(byte[] cmd, String what, int socketModel){
		Msg.send(mHandler, socketModel, what, cmd);
	}
	
	/**
	 * Passing null matches every message and callback, so queued commands and a pending reconnect
	 * are both dropped.
	 */
	public void removeAllMsg(){
		if(mHandler!=null){
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	protected boolean isReconnect;
	protected Context context;
	
	public BroadcastReceiver getReceiver(){
		return receiver;
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	/**带ip的数据接收，子类按需覆盖
	 */
	protected void receive(final byte[] cmd,String reUid,int flag,int event,String ip){}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, Intent intent) {
			final byte[] cmd = intent.getByteArrayExtra("receData");
			final int flag = intent.getIntExtra("flag", -1);
			final int event = intent.getIntExtra("event", -1);
			final String uid = intent.getStringExtra("uid");
			final String ip = intent.getStringExtra("ip");
			new Thread(){
				public void run(){
					int model = SocketModelCahce.getModel(context, uid);
					// For model 1, or model 2 with a nonempty ip, the ip-aware receive runs first;
					// the four-argument receive is called in every case, so a subclass overriding
					// both gets such data twice.
					if(model == 1 || (model == 2 && !StringUtil.isEmpty(ip))){
						receive(cmd, uid, flag, event, ip);
					}
					receive(cmd, uid, flag, event);
				}
			}.start();			
		}
	};
	
	public abstract void receive(final byte[] cmd,String reUid,int flag,int event);
	
	protected void reconnect(boolean switchTCP){
		// If any prerequisite is missing, -2 goes straight to onReconnectResult and no message 29
		// is queued.
		if(reconnect != null && context != null && uid != null && mHandler != null){
			Message msg = mHandler.obtainMessage(29);
			msg.arg1 = switchTCP?1:0;
			mHandler.sendMessage(msg);
		}else{
			onReconnectResult(uid, -2);
		}
	}
	
	protected void onReconnectResult(String uid , int result){}
	
	/**重连处理*/
	private Reconnect reconnect = new Reconnect() {
		
		@Override
		public void reconnectResult(String reconnectUid,int result) {
			LogUtil.d("BaseControl", "reconnectUid "+reconnectUid+"uid "+uid);
			// Results for any other uid, or for a null uid, are dropped.
			if(reconnectUid != null && reconnectUid.equals(uid)){
				onReconnectResult(reconnectUid, result);
			}
		}

	};		
	
	
	/**
	 * 处理handler中的msg，在子线程中执行
	 * @param cmd byte[]
	 * @param what msg.what
	 */
	public abstract void handleMsg(byte[] cmd,int what);
	
	/**
	 * 子类必须实现这个方法
	 */
	public abstract void mFinish();
	
}
