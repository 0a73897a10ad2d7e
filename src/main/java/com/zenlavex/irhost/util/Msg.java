/*
 * Schedules paired delayed messages on an Android Handler for each two-letter command, and lets
 * callers cancel or look them up by command. send first clears any pending messages for that
 * command. It then posts a message that carries the command buffer, plus a later message, usually
 * empty, scheduled with a longer delay. remove clears the same pair, and hasWhat reports whether
 * the later message is still queued. The command strings and message codes must stay the same in
 * all three methods; otherwise a cancel or check will miss what send queued.
 */
package com.zenlavex.irhost.util;

import android.os.Handler;
import android.os.Message;

/**
 * 控制发送消息的队列
 */
public class Msg {

	/**
	 * 移除所有消息
	 * 
	 * @param handler
	 */
	public static void removeAll(Handler handler) {
		// A null handler is ignored, so callers may call this during teardown without checking.
		if (handler != null) {
			// A null token makes the Handler drop every queued message and posted Runnable, not
			// only the ones this class scheduled.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	
	/**
	 * 根据指令移除队列中相关的消息
	 * 
	 * @param handler
	 */
	public static void remove(Handler handler, String cmd) {
		// Each command clears both of its codes, the buffer-carrying one and the later one.
		// Calling this when the reply to a command arrives stops both from firing. Unrecognized
		// commands do nothing.
		if (handler != null && cmd != null) {
			if ("cl".equals(cmd)) {// 标记房间
				handler.removeMessages(5);
				handler.removeMessages(6);
			} else if ("ul".equals(cmd)) {// 修改房间名称
				handler.removeMessages(49);
				handler.removeMessages(48);
			} else if ("up".equals(cmd)) {// 更新密码
				handler.removeMessages(54);
				handler.removeMessages(53);
			} else if ("ur".equals(cmd)) {// 修改空调控制码相关的修改
				handler.removeMessages(51);
				handler.removeMessages(50);
			} else if ("dc".equals(cmd)) {// 删除空调控制码
				handler.removeMessages(23);
				handler.removeMessages(24);
			} else if ("dc-rf".equals(cmd)) {// 删除RF控制码
				handler.removeMessages(43);
				handler.removeMessages(44);
			} else if ("ic".equals(cmd)) {// 获取空调控制码
				handler.removeMessages(31);
				handler.removeMessages(32);
			} else if ("ic2".equals(cmd)) {// 获取空调控制码2
				// "ic2" owns a single code, because send never schedules a second message for it.
				handler.removeMessages(45);
			} else if ("ir".equals(cmd)){//追加空调控制码
				handler.removeMessages(46);
				handler.removeMessages(47);
			}else if ("tm".equals(cmd)) {// 修改定时
				handler.removeMessages(21);
				handler.removeMessages(22);
			} else if ("qa".equals(cmd)) {// 注册账号
				handler.removeMessages(1);
				handler.removeMessages(2);
			} else if ("qg".equals(cmd)) {// 登录账号
				handler.removeMessages(3);
				handler.removeMessages(4);
			} else if ("cd".equals(cmd)) {// 离线控制
				handler.removeMessages(15);
				handler.removeMessages(16);
			} else if ("mp".equals(cmd)) {// 移动指令
				handler.removeMessages(27);
				handler.removeMessages(28);
			} else if ("hb".equals(cmd)) {// 心跳
				handler.removeMessages(33);
				handler.removeMessages(34);
			} else if ("cs".equals(cmd)) {// 设置配置
				handler.removeMessages(17);
				handler.removeMessages(18);
			} else if ("ls".equals(cmd)) {// 查询房间
				handler.removeMessages(41);
				handler.removeMessages(42);
			} else if ("ls-cd".equals(cmd)) {// 本地查询定时
				// "ls-cd" also owns a single code; send only queues an empty message for it.
				handler.removeMessages(35);
			} else if ("ts".equals(cmd)) {// 遥控器
				handler.removeMessages(55);
				handler.removeMessages(52);
			}
		}
	}

	/**
	 * 判断是否含有某个指令
	 * 
	 * @param handler
	 */
	public static boolean hasWhat(Handler handler, String cmd) {
		// Stays false for a null handler, a null command or an unrecognized command.
		boolean ret = false;
		if (handler != null && cmd != null) {
			if ("cl".equals(cmd)) {// 标记房间
				// Each branch checks the code that send schedules with the longer delay, so true
				// means that later message has not yet fired or been removed. For example, after
				// send(h, 1, "cl", buf) this is true until 3000 ms pass or remove(h, "cl") runs.
				ret = handler.hasMessages(6);
			} else if ("dc".equals(cmd)) {// 删除空调控制码
				ret = handler.hasMessages(24);
			} else if ("dc-rf".equals(cmd)) {// 删除RF控制码
				ret = handler.hasMessages(44);
			} else if ("ic".equals(cmd)) {// 获取空调控制码
				ret = handler.hasMessages(32);
			} else if ("ic2".equals(cmd)) {// 获取空调控制码2
				ret = handler.hasMessages(45);
			} else if ("ir".equals(cmd)){//追加空调控制码
				ret = handler.hasMessages(47);
			}else if ("tm".equals(cmd)) {// 修改定时
				ret = handler.hasMessages(22);
			} else if ("qa".equals(cmd)) {// 注册账号
				ret = handler.hasMessages(2);
			} else if ("qg".equals(cmd)) {// 登录账号
				ret = handler.hasMessages(4);
			} else if ("cd".equals(cmd)) {// 离线控制
				ret = handler.hasMessages(16);
			} else if ("mp".equals(cmd)) {// 移动指令
				ret = handler.hasMessages(28);
			} else if ("hb".equals(cmd)) {// 心跳
				ret = handler.hasMessages(34);
			} else if ("ls".equals(cmd)) {// 查询房间
				ret = handler.hasMessages(42);
			} else if ("ls-cd".equals(cmd)) {// 本地查询定时
				ret = handler.hasMessages(35);
			} else if ("cs".equals(cmd)) {// 设置配置
				ret = handler.hasMessages(18);
			} else if ("ul".equals(cmd)) {// 修改房间名称
				ret = handler.hasMessages(48);
			} else if ("ur".equals(cmd)) {// 修改空调控制码相关的修改
				ret = handler.hasMessages(50);
			} else if ("ts".equals(cmd)) {// 遥控器
				ret = handler.hasMessages(52);
			}
		}
		// For "ic2" and "ls-cd", the single code is checked instead, since those commands have no
		// pair.
		return ret;
	}

	/**
	 * 添加消息发送队列
	 * 
	 * @param handler
	 * @param socketModel
	 * @param cmd
	 * @param buf
	 */
	public static void send(Handler handler, int socketModel, String cmd, byte[] buf) {
		// Unrecognized commands fall through every branch and queue nothing.
		if (handler != null) {
			// Each branch first removes both of its codes, so repeated sends keep at most one
			// pending pair per command and restart its delays.
			if ("hb".equals(cmd)) {// 心跳
				// 延迟超时
				if (handler.hasMessages(33)) {
					handler.removeMessages(33);
				}
				if (handler.hasMessages(34)) {
					handler.removeMessages(34);
				}
				// obtainMessage takes a recycled Message already targeted at this handler. The
				// buffer is attached by reference, so the receiver sees any later changes the
				// caller makes to the array.
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 33;
				// The socketModel value 1 selects shorter delays. For example, with socketModel 1
				// the buffer message fires at 1800 ms and code 34 at 3000 ms; with any other value
				// they fire at 2000 ms and 6000 ms.
				handler.sendMessageDelayed(msg, socketModel == 1 ? 1800 : 2000);
				// 删除超时
				handler.sendEmptyMessageDelayed(34, socketModel == 1 ? 3000 : 6000);
			}else if ("cl".equals(cmd)) {// 标记房间
				// 延迟超时
				if (handler.hasMessages(5)) {
					handler.removeMessages(5);
				}
				if (handler.hasMessages(6)) {
					handler.removeMessages(6);
				}
				// Unlike the other branches, "cl" attaches the buffer to both messages, so the
				// code-6 handler can also read it.
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 5;
				handler.sendMessageDelayed(msg, socketModel == 1 ? 1800 : 2000);
				// 删除超时
				Message msgHandler2 = handler.obtainMessage();
				msgHandler2.obj = buf;
				msgHandler2.what = 6;
				handler.sendMessageDelayed(msgHandler2, socketModel == 1 ? 3000 : 6000);
			} else if ("ul".equals(cmd)) {// 修改房间名称
				// 延迟超时
				if (handler.hasMessages(49)) {
					handler.removeMessages(49);
				}
				if (handler.hasMessages(48)) {
					handler.removeMessages(48);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 49;
				// "ul" ignores socketModel and always uses 1800 ms and 3000 ms; "up", "ur", "tm",
				// "cd", "mp", "ls" and "ts" do the same.
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(48, 3000);
			} else if ("up".equals(cmd)) {// 更新密码
				// 延迟超时
				if (handler.hasMessages(54)) {
					handler.removeMessages(54);
				}
				if (handler.hasMessages(53)) {
					handler.removeMessages(53);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 54;
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(53, 3000);
			} else if ("ur".equals(cmd)) {// 修改空调控制码相关的修改
				// 延迟超时
				if (handler.hasMessages(51)) {
					handler.removeMessages(51);
				}
				if (handler.hasMessages(50)) {
					handler.removeMessages(50);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 51;
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(50, 3000);
			} else if ("dc".equals(cmd)) {// 删除空调控制码
				// 延迟超时
				if (handler.hasMessages(23)) {
					handler.removeMessages(23);
				}
				if (handler.hasMessages(24)) {
					handler.removeMessages(24);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 23;
				handler.sendMessageDelayed(msg, socketModel == 1 ? 1800 : 2000);
				// 删除超时
				handler.sendEmptyMessageDelayed(24, socketModel == 1 ? 3000 : 6000);
			} else if ("dc-rf".equals(cmd)) {// 删除RF控制码
				// 延迟超时
				if (handler.hasMessages(43)) {
					handler.removeMessages(43);
				}
				if (handler.hasMessages(44)) {
					handler.removeMessages(44);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 43;
				handler.sendMessageDelayed(msg, socketModel == 1 ? 1800 : 2000);
				// 删除超时
				handler.sendEmptyMessageDelayed(44, socketModel == 1 ? 9000 : 12000);
			} else if ("ic".equals(cmd)) {// 获取空调控制码
				// 延迟超时
				if (handler.hasMessages(31)) {
					handler.removeMessages(31);
				}
				if (handler.hasMessages(32)) {
					handler.removeMessages(32);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 31;
				handler.sendMessageDelayed(msg, socketModel == 1 ? 1800 : 2000);
				// 删除超时
				handler.sendEmptyMessageDelayed(32, socketModel == 1 ? 3000 : 6000);
				
			} else if("ic2".equals(cmd)) {
				//获取空调控制码后代码，没有删除超时指令。
				// 延迟超时
				if(handler.hasMessages(45)) {
					handler.removeMessages(45);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 45;
				// Only one buffer message is queued, with a much shorter delay of 200 ms for
				// socketModel 1 or 500 ms otherwise.
				handler.sendMessageDelayed(msg, socketModel == 1 ? 200 : 500);
			} else if("ir".equals(cmd)) {
				// 延迟超时 
				if(handler.hasMessages(46)) {
					handler.removeMessages(46);
				}
				if(handler.hasMessages(47)) {
					handler.removeMessages(47);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 46;
				handler.sendMessageDelayed(msg, socketModel == 1 ? 1800 : 2000);
				// 删除超时
				handler.sendEmptyMessageDelayed(47, socketModel == 1 ? 3000 : 6000);
			} else if ("cs".equals(cmd)) {// 设置配置
				// 延迟超时
				if (handler.hasMessages(17)) {
					handler.removeMessages(17);
				}
				if (handler.hasMessages(18)) {
					handler.removeMessages(18);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 17;
				handler.sendMessageDelayed(msg, socketModel == 1 ? 1800 : 2000);
				// 删除超时
				handler.sendEmptyMessageDelayed(18, socketModel == 1 ? 3000 : 6000);
			} else if ("tm".equals(cmd)) {// 设置定时
				// 延迟超时
				if (handler.hasMessages(21)) {
					handler.removeMessages(21);
				}
				if (handler.hasMessages(22)) {
					handler.removeMessages(22);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 21;
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(22, 3000);
			} else if ("cd".equals(cmd)) {// 控制网络IR设备
				// 延迟超时
				if (handler.hasMessages(15)) {
					handler.removeMessages(15);
				}
				if (handler.hasMessages(16)) {
					handler.removeMessages(16);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 15;
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(16, 3000);
			} else if ("mp".equals(cmd)) {// 移动停止指令
				// 延迟超时
				if (handler.hasMessages(27)) {
					handler.removeMessages(27);
				}
				if (handler.hasMessages(28)) {
					handler.removeMessages(28);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 27;
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(28, 3000);
			} else if ("ls".equals(cmd)) {// 移动查询房间
				// 延迟超时
				if (handler.hasMessages(41)) {
					handler.removeMessages(41);
				}
				if (handler.hasMessages(42)) {
					handler.removeMessages(42);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 41;
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(42, 3000);
			} else if ("ls-cd".equals(cmd)) {// 本地查询控制设备指令，只有删除超时
				// 延迟超时
				if (handler.hasMessages(35)) {
					// "ls-cd" sends no buffer at all. It only restarts one empty 15000 ms message,
					// so a repeat call pushes the deadline back to a full 15 s from now.
					handler.removeMessages(35);
				}
				// 删除超时
				handler.sendEmptyMessageDelayed(35, 15000);
			} else if("ir".equals(cmd)){//追加空调控制码
				// 延迟超时
				if (handler.hasMessages(15)) {
					handler.removeMessages(15);
				}
				if (handler.hasMessages(16)) {
					handler.removeMessages(16);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 15;
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(16, 3000);
			} else if ("ts".equals(cmd)) {// 遥控器
				// 延迟超时
				if (handler.hasMessages(55)) {
					handler.removeMessages(55);
				}
				if (handler.hasMessages(52)) {
					handler.removeMessages(52);
				}
				Message msg = handler.obtainMessage();
				msg.obj = buf;
				msg.what = 55;
				// "ts" uses code 55 for the buffer and the lower code 52 for the later message,
				// the reverse of the usual order. remove and hasWhat rely on this pairing.
				handler.sendMessageDelayed(msg, 1800);
				// 删除超时
				handler.sendEmptyMessageDelayed(52, 3000);
			}
		}
	}
}
