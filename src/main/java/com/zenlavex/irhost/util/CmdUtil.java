/*
 * Builds the byte packets of the module command protocol. Each packet starts with ASCII 'hd', a
 * two-byte total length and a two-letter command code. Most then carry a 12-byte uid slot and a
 * 4-byte session id from Tools.itoReverseb, followed by fields specific to the command. All
 * methods are static and share no state. The infrared and time-zone builders read the session id
 * from the IrHostApp singleton rather than a parameter, and the RF and infrared control packets
 * take a random id from ControlTools. Fixed-size commands size the array to the value in the
 * length field, so adding a field means changing both.
 */
package com.zenlavex.irhost.util;

import android.content.Context;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.bo.Table;
import com.zenlavex.irhost.control.ControlTools;

public class CmdUtil {

	/**
	 * 获取udp所有插座广播命令
	 * @return 数据字节
	 */
	public static byte[] getQueryAllOutletBrodcastCmd(){
		// Six bytes: 'hd', length 0x0006 (the whole packet), then "qa". No uid follows, so the one
		// packet is not tied to any outlet.
		byte[] buf = {'h','d',0,0x6,'q', 'a'};
		return buf;
	}

	/**
	 * 获取udp指定插座命令
	 * @param uid 插座唯一标示
	 * @return 数据字节
	 */
	public static byte[] getQueryAssignOutletCmd(String uid){
		// 18 is the 6 header bytes plus the 12 uid bytes.
		int len = 18;
		byte[] buf =new byte[ len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		buf[i++] = (byte) head_char[0];
		buf[i++] = (byte) head_char[1];
		// For a length below 128 the high byte is 0, so bytes 2-3 here read 0x00 0x12.
		buf[i++] = (byte)((byte)len>>8);
		buf[i++] = (byte)len;
		char[] cmd_char = "qg".toCharArray();
		buf[i++] = (byte) cmd_char[0];
		buf[i++] = (byte) cmd_char[1];
		byte[] buff =  StringUtil.hexStringToBytes(uid);
		int uidLen = 12;
		// Exactly 12 bytes are read from the decoded uid, so the uid must decode to at least 12
		// bytes (24 hex characters). A shorter one makes buff[j] throw
		// ArrayIndexOutOfBoundsException.
		for(int j = 0;j<uidLen;j++){
			buf[i++] = buff[j];
		}

		return buf;
	}
	/**
	 * 构造UDP登录命令（手机客户端）
	 * @param uid
	 * @param localPassword
	 * @return
	 */
	public static byte[] getUdpLoginCmd(String uid, String localPassword) {
		// Returns null when either argument is null, so callers must check before sending.
		byte[] send_arr = null;
		if (uid != null && localPassword != null) {
			// getCmdBytes receives the total length 30 and fills the first 18 bytes (header and
			// uid). The password goes right after that.
			send_arr = StringUtil.getCmdBytes("hd", 30, "cl", uid);
			byte[] password_arr_temp = StringUtil.hexStringToBytes(localPassword);
			int password_arr_temp_len = password_arr_temp.length;
			// The decoded password is copied at its own length. A 24-character hex password fills
			// offsets 18-29 exactly.
			for (int i = 0, j = 18; i < password_arr_temp_len; i++, j++) {
				send_arr[j] = password_arr_temp[i];
			}
		}
		return send_arr;
	}


	/**
	 * 构造UDP登录命令（手机客户端）
	 * name 最长12 byte
	 * Password 最长32byte
	 * @return
	 */
	public static byte[] getUdpUserLoginCmd(String name, String Password) {
		byte[] buf = null;
		if (name != null && Password != null) {
			// The packet is 50 bytes: header, a 12-byte name slot at 6-17 and a 32-byte password
			// slot at 18-49. Byte 3 holds the same 50.
			buf = new byte[6+12+32];
			buf[0] = 'h';
			buf[1] = 'd';
			buf[2] = 0;
			buf[3] = 50;
			buf[4] = 'u';
			buf[5] = 'l';
			byte[]   name_arr_temp = Tools.StringToBytes(name, 12);
			int name_arr_temp_len = name_arr_temp.length;

			// The copy length follows the array returned by StringToBytes, not the slot size.
			for (int i = 0, j = 6; i < name_arr_temp_len; i++, j++) {
			buf[j] = name_arr_temp[i];
			}
			byte[] password_arr_temp = Tools.StringToBytes(Password, 32);
			int password_arr_temp_len = password_arr_temp.length;
			for (int i = 0, j = 18; i < password_arr_temp_len; i++, j++) {
				buf[j] = password_arr_temp[i];
			}
		}
		return buf;
	}

	/**
	 * 构造UDP修改密码命令（手机客户端）
	 * name 最长12 byte
	 * Password 最长32byte
	 * @return
	 */
	public static byte[] getUdpUserPWDCmd(String name, String oldpwd, String newpwd) {
		byte[] buf = null;
		if (name != null && oldpwd != null && newpwd != null) {
			// The packet is 82 bytes: header, name at 6-17, old password at 18-49 and new password
			// at 50-81. Byte 3 is 52+30 = 82, which matches the array size.
			buf = new byte[6+12+32+32];
			buf[0] = 'h';
			buf[1] = 'd';
			buf[2] = 0;
			buf[3] = (byte) (52+30);
			buf[4] = 'u';
			buf[5] = 'p';
			byte[]   name_arr_temp = Tools.StringToBytes(name, 12);
			int name_arr_temp_len = name_arr_temp.length;

			for (int i = 0, j = 6; i < name_arr_temp_len; i++, j++) {
				buf[j] = name_arr_temp[i];
			}
			byte[] oldpwd_arr_temp = Tools.StringToBytes(oldpwd, 32);
			int oldpwd_arr_temp_len = oldpwd_arr_temp.length;
			for (int i = 0, j = 18; i < oldpwd_arr_temp_len; i++, j++) {
				buf[j] = oldpwd_arr_temp[i];
			}
			byte[] newpwd_arr_temp = Tools.StringToBytes(newpwd, 32);
			int newpwd_arr_temp_len = newpwd_arr_temp.length;
			for (int i = 0, j = 50; i < newpwd_arr_temp_len; i++, j++) {
				buf[j] = newpwd_arr_temp[i];
			}
		}
		return buf;
	}

	/**
	 * 构造UDP注册命令（手机客户端）
	 * name 最长12 byte
	 * Password 最长32byte
	 * @return
	 */
	public static byte[] getUdpUserRegisterCmd(String name, String Password, String email, String phone) {
		byte[] buf = null;
		if (name != null && Password != null) {
			// The packet is 125 bytes: header, name 6-17, password 18-49, email 50-99 and phone
			// 100-124. Byte 3 holds 125, which still fits in one signed byte.
			buf = new byte[6+12+32+50+25];
			buf[0] = 'h';
			buf[1] = 'd';
			buf[2] = 0;
			buf[3] = (byte) (125);
			buf[4] = 'u';
			buf[5] = 'r';
			byte[]   name_arr_temp = Tools.StringToBytes(name, 12);
			LogUtil.i("youga", "urname = " + Tools.bytesToString(name_arr_temp));
			int name_arr_temp_len = name_arr_temp.length;

			for (int i = 0, j = 6; i < name_arr_temp_len; i++, j++) {
				buf[j] = name_arr_temp[i];
			}
			byte[] password_arr_temp = Tools.StringToBytes(Password, 32);
			int password_arr_temp_len = password_arr_temp.length;
			for (int i = 0, j = 18; i < password_arr_temp_len; i++, j++) {
				buf[j] = password_arr_temp[i];
			}
			LogUtil.i("youga", "buf.leng = " + buf.length);
			byte[] email_arr_temp = Tools.StringToBytes(email, 50);
			int email_arr_temp_len = email_arr_temp.length;
			for (int i = 0, j = 50; i < email_arr_temp_len; i++, j++) {
				buf[j] = email_arr_temp[i];
			}
			LogUtil.i("youga", "buf.leng = " + buf.length);
			byte[] phone_arr_temp = Tools.StringToBytes(phone, 25);
			int phone_arr_temp_len = phone_arr_temp.length;
			for (int i = 0, j = 100; i < phone_arr_temp_len; i++, j++) {
				buf[j] = phone_arr_temp[i];
			}
		}
		return buf;
	}

	/**
	 * 获取TCP登录包
	 * @param uidAndRemotePassword_arr
	 * @return
	 */
	public static byte[] getTcpLoginCmd(String[] uidAndRemotePassword_arr) {
		// A null or empty array yields null and no packet.
		if(uidAndRemotePassword_arr == null || uidAndRemotePassword_arr.length == 0)
			return null;
		final int uidAndPwdNum = uidAndRemotePassword_arr.length;
		// Each entry, uid or password, takes one 12-byte slot. For example, {uid, pwd} gives 6 +
		// 24 = 30 bytes.
		final int byteLen = 6 + 12*uidAndPwdNum;
		byte[] send_arr = new byte[byteLen];
		int count = 0;
		String uidOrPwd;
		char[] head_char = "hd".toCharArray();
		send_arr[0] = (byte) head_char[0];
		send_arr[1] = (byte) head_char[1];
		StringUtil.intTobyte(send_arr, byteLen, 2);
		char[] cmd_char = "cl".toCharArray();
		send_arr[4] = (byte) cmd_char[0];
		send_arr[5] = (byte) cmd_char[1];
		for(int i = 0; i < uidAndPwdNum; i++){
			uidOrPwd = uidAndRemotePassword_arr[i];
			byte[] buf;
			// Even positions are hex uids decoded to 12 bytes and odd positions are text
			// passwords. The array is therefore read as uid/password pairs in order.
			if(i%2 == 0){
				buf = StringUtil.hexStringToBytes(uidOrPwd, 12);
			}else{
				buf = Tools.StringToBytes(uidOrPwd, 12);
			}
			int len = buf.length;
			// Slot i always starts at 6 + 12*i, whatever length buf has.
			for (int m = 6+i*12, n = 0; n < len; m++, n++) {
				send_arr[m] = buf[n];
			}
			count += 1;
		}
		// After the loop, count equals the number of entries, so this writes the same length that
		// was stored before the loop.
		StringUtil.intTobyte(send_arr, 6+count*12, 2);
		return send_arr;
	}

	/**
	 * 构造TCPlogin命令（手机客户端）
	 * @param uid
	 * @param remotePassword
	 * @return
	 */
	public static byte[] getTcpLoginCmd(Context context, String uid, String remotePassword) {
		byte[] send_arr = null;
		if (uid != null && remotePassword != null) {
			// The packet is 70 bytes: header and uid from getCmdBytes, remote password at 18-29,
			// and the app package name from 30 for up to 40 bytes, ending at 69.
			send_arr = StringUtil.getCmdBytes("hd", 70, "cl", uid);
			byte[] buf = Tools.StringToBytes(remotePassword, 12);
			int len = buf.length;
			for (int i = 0, j = 18; i < len; i++, j++) {
				send_arr[j] = buf[i];
			}
			byte[] appPackageNameBuf = Tools.StringToBytes(AppTool.getAppPackageName(context), 40);
			int appPackageNameLen = appPackageNameBuf.length;
			// 28+2 is 30, the first byte after the 12-byte password slot that starts at 18.
			for (int m = 28+2, n = 0; n < appPackageNameLen; m++, n++) {
				send_arr[m] = appPackageNameBuf[n];
			}
		}
		return send_arr;
	}

	/**
	 * 获取插座控制命令
	 * 
	 * @param uid
	 *            插座uid
	 * @param onOffFlag
	 *            开关标志，0表示关，1表示开
	 * @param sessionId
	 *            会话id
	 * @return 数据字节流
	 */
	public static byte[] getSocketCtrlCmd(String uid, int onOffFlag, int sessionId) {
		// 23 is 6 header bytes, 12 uid bytes, 4 session bytes and 1 on/off byte.
		int len = 23;
		byte[] dcCmd = new byte[len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		dcCmd[i++] = (byte) head_char[0];
		dcCmd[i++] = (byte) head_char[1];
		dcCmd[i++] = (byte)((byte)len>>8);
		dcCmd[i++] = (byte)len;
		char[] cmd_char = "dc".toCharArray();
		dcCmd[i++] = (byte) cmd_char[0];
		dcCmd[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = buff.length;
		// A uid that decodes to fewer than 12 bytes is padded with ASCII spaces (0x20). A longer
		// one is cut at 12.
		for(int j = 0;j<12;j++){
			if(uidLen <= j){
				dcCmd[i] = 0x20;
			}
			else{
				dcCmd[i] = buff[j];
			}
			i++;
		}
		//sessionId按字节反转后写入
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		dcCmd[i++] = sessionIdBuf[0];
		dcCmd[i++] = sessionIdBuf[1];
		dcCmd[i++] = sessionIdBuf[2];
		dcCmd[i++] = sessionIdBuf[3];
		// Only the low 8 bits of onOffFlag are sent.
		dcCmd[i++] = (byte) onOffFlag;
		return dcCmd;
	}
	/**
	 * 获取RF设备的控制命令
	 * 
	 * @param uid
	 *            RF的插座uid
	 * @param sessionId
	 *            会话id
	 * @param onOffFlag
	 *            开关标志，0表示关，1表示开
	 * @param data
	 *            实际数据
	 * @param rfid
	 *            RF设备id
	 * @return 数据字节流
	 */
	public static byte[] getRfCtrlCmd(String uid, int sessionId, int onOffFlag,int data,int rfid) {
		// 30 is 6 header, 12 uid, 4 session, 2 random id, 1 state, 1 data and 4 rfid bytes.
		int len = 30;
		byte[] dcCmd = new byte[len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		dcCmd[i++] = (byte) head_char[0];
		dcCmd[i++] = (byte) head_char[1];
		dcCmd[i++] = (byte)((byte)len>>8);
		dcCmd[i++] = (byte)len;
		char[] cmd_char = "dc".toCharArray();
		dcCmd[i++] = (byte) cmd_char[0];
		dcCmd[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = buff.length;
		for(int j = 0;j<12;j++){
			if(uidLen <= j){
				dcCmd[i] = 0x20;
			}
			else{
				dcCmd[i] = buff[j];
			}
			i++;
		}
		//sessionId按字节反转后写入
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
	
		dcCmd[i++] = sessionIdBuf[0];
		dcCmd[i++] = sessionIdBuf[1];
		dcCmd[i++] = sessionIdBuf[2];
		dcCmd[i++] = sessionIdBuf[3];
		// ControlTools.getRandomId supplies the id. Of the two bytes from itob, index 1 is written
		// first, then index 0.
		byte[] randomIdByte = Tools.itob(ControlTools.getRandomId(), 2);
		//randomId需要反转
		dcCmd[i++] = randomIdByte[1];
		dcCmd[i++] = randomIdByte[0];
		//状态
		dcCmd[i++] = (byte) onOffFlag;
		//实际数据
		dcCmd[i++] = (byte) data;
		//rfid
		byte[] rfIdBuf = Tools.itoReverseb(rfid,4);
		//rfid需要调转
		dcCmd[i++] = rfIdBuf[3];
		dcCmd[i++] = rfIdBuf[0];
		dcCmd[i++] = rfIdBuf[1];
		dcCmd[i++] = rfIdBuf[2];
		// The rfid bytes above go out in itoReverseb order 3, 0, 1, 2: the last byte of that
		// output leads and the first three follow.
		return dcCmd;
	}
	/**
	 * Builds the 26-byte "cd" packet: header, uid, session id, one operation byte, one command
	 * byte and two bytes of seconds. The arguments are also printed to standard output.
	 */
	public static byte[] getCoutdownCmd(String uid, int operation, int command, int second,int sessionId) {
		System.out.println("获取倒计时指令：uid="+uid+",operation="+operation+",command="+command+",second="+second);
		int len = 26;
		byte[] buf = new byte[len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		buf[i++] = (byte) head_char[0];
		buf[i++] = (byte) head_char[1];
		buf[i++] = (byte)((byte)len>>8);
		buf[i++] = (byte)len;
		char[] cmd_char = "cd".toCharArray();
		buf[i++] = (byte) cmd_char[0];
		buf[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = 12;
		// As in the other fixed-copy builders, the uid must decode to at least 12 bytes or buff[j]
		// throws.
		for(int j = 0;j<uidLen;j++){
			buf[i++] = buff[j];
		}
		//sessionId按字节反转后写入
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);

		buf[i++] = sessionIdBuf[0];
		buf[i++] = sessionIdBuf[1];
		buf[i++] = sessionIdBuf[2];
		buf[i++] = sessionIdBuf[3];

		buf[i++] = (byte) operation;
		buf[i++] = (byte) command;

		//秒
		byte[] secBuf = Tools.itoReverseb(second,2);
		// Only the two bytes from itoReverseb(second, 2) are kept. Values above 65535 cannot be
		// carried in this field.
		buf[i++] = secBuf[0];
		buf[i++] = secBuf[1];

		return buf;
	}


	/**
	 * 构造RESET命令
	 * @return 
	 */
	public static byte[] getResetCmd(String uid){
		// 22 bytes are allocated but only the header and uid (18 bytes) are filled. The last 4
		// keep Java's zero default.
		int len = 22;
		byte[] buf =new byte[ len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		buf[i++] = (byte) head_char[0];
		buf[i++] = (byte) head_char[1];
		buf[i++] = (byte)((byte)len>>8);
		buf[i++] = (byte)len;
		char[] cmd_char = "rs".toCharArray();
		buf[i++] = (byte) cmd_char[0];
		buf[i++] = (byte) cmd_char[1];
		byte[] buff =  StringUtil.hexStringToBytes(uid);
		int uidLen = 12;
		for(int j = 0;j<uidLen;j++){
			buf[i++] = buff[j];
		}
		for(; i < 4; i++){
			buf[i] = 0;
		}
		return buf;

	}

	/**
	 * Builds the 22-byte "hb" packet: header, 12-byte uid and 4-byte session id. The uid must
	 * decode to at least 12 bytes, as the loop reads buff[0..11] directly.
	 */
	public static byte[] getHeartBeetCmd(String uid,int sessionId) {
		int len = 22;
		byte[] buf = new byte[len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		buf[i++] = (byte) head_char[0];
		buf[i++] = (byte) head_char[1];
		buf[i++] = (byte) ((byte) len >> 8);
		buf[i++] = (byte) len;
		char[] cmd_char = "hb".toCharArray();
		buf[i++] = (byte) cmd_char[0];
		buf[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = 12;
		for (int j = 0; j < uidLen; j++) {

			buf[i++] = buff[j];

		}
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[i++] = sessionIdBuf[0];
		buf[i++] = sessionIdBuf[1];
		buf[i++] = sessionIdBuf[2];
		buf[i++] = sessionIdBuf[3];
		return buf;


	}

	/**
	 * 读取表数据
	 * @param uid 模块uid
	 * @param sessionId 会话id
	 * @param tableNo 表编号
	 * @param tableVer 表版本号
	 * @param operateType 数据类型，0-简要信息，1-完整信息
	 * @param packetNum 分包号
	 * @return 数据字节流
	 */
	public static byte[] getReadTableCmd(String uid, int sessionId, int tableNo, int tableVer,
			int operateType, int packetNum){
		// 29 is 18 (header and uid) plus 4 session, 2 table number, 2 table version, 1 operate
		// type and 2 packet number bytes.
		byte[] buf = StringUtil.getCmdBytes("hd", 29, "rt", uid);
		int index = 18;
		//sessionId按字节反转后写入
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[index++] = sessionIdBuf[0];
		buf[index++] = sessionIdBuf[1];
		buf[index++] = sessionIdBuf[2];
		buf[index++] = sessionIdBuf[3];
		// intTobyte2 fills two bytes at index, which is why index advances by 2 after each call.
		StringUtil.intTobyte2(buf, tableNo, index);
		index += 2;
		StringUtil.intTobyte2(buf, tableVer, index);
		index += 2;
		// operateType is masked to its low byte.
		buf[index++] = (byte) (operateType&0xFF);
		StringUtil.intTobyte2(buf, packetNum, index);
		index += 2;
		return buf;
	}

	/**
	 * 读取表数据
	 * @param table 表对象
	 * @param sessionId 会话id
	 * @return 数据字节流
	 */
	public static byte[] getReadTableCmd(Table table, int sessionId){
		// Uses the same 29-byte layout as the overload above, with each field taken from the
		// Table. A null table throws at getUid().
		byte[] buf = StringUtil.getCmdBytes("hd", 29, "rt", table.getUid());
		int index = 18;
		//sessionId按字节反转后写入
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[index++] = sessionIdBuf[0];
		buf[index++] = sessionIdBuf[1];
		buf[index++] = sessionIdBuf[2];
		buf[index++] = sessionIdBuf[3];
		StringUtil.intTobyte2(buf, table.getTableNo(), index);
		index += 2;
		StringUtil.intTobyte2(buf, table.getTableVersion(), index);
		index += 2;
		buf[index++] = (byte) (table.getOperateType()&0xFF);
		StringUtil.intTobyte2(buf, table.getPacketNo(), index);
		index += 2;
		return buf;
	}

	/**
	 * Builds the 26-byte "cs" packet: header, uid slot, session id and the low 32 bits of
	 * phoneTime.
	 */
	public static byte[] getClockSynchronizationCmd(String moduleUId, int sessionId, long phoneTime){
		int len = 26;
		byte[] buf = new byte[len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		buf[i++] = (byte) head_char[0];
		buf[i++] = (byte) head_char[1];
		buf[i++] = (byte)((byte)len>>8);
		buf[i++] = (byte)len;
		char[] cmd_char = "cs".toCharArray();
		buf[i++] = (byte) cmd_char[0];
		buf[i++] = (byte) cmd_char[1];
		byte[] uidBuf =  StringUtil.hexStringToBytes(moduleUId);
		int uidLen = uidBuf.length;
		// The uid is copied at its decoded length with no padding. A shorter uid leaves zero bytes
		// (the array default) instead of the spaces used elsewhere, and i then moves 12 bytes on
		// regardless.
		for(int j = 0,index = i; j < uidLen; j++,index++){
			buf[index] = uidBuf[j];
		}
		//uid固定占12字节
		i += 12;
		//sessionId按字节反转后写入
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[i++] = sessionIdBuf[0];
		buf[i++] = sessionIdBuf[1];
		buf[i++] = sessionIdBuf[2];
		buf[i++] = sessionIdBuf[3];
		// The time is written least significant byte first. For example, 0x12345678 becomes 78 56
		// 34 12, and bits above 32 are dropped.
		buf[i++] = (byte) (phoneTime  & 0xFF);
		buf[i++] = (byte) (phoneTime >> 8 & 0xFF);
		buf[i++] = (byte) (phoneTime >> 16 & 0xFF);
		buf[i++] = (byte) (phoneTime >> 24 & 0xFF);
		return buf;
	}

	/**
	 * 修改远程密码
	 * @param uid 模块uid
	 * @param oldPassword 旧密码 长度上限12个字符
	 * @param newPassword 新密码 长度上限12个字符
	 * @param sessionId 会话id
	 * @return 数据字节流
	 */
	public static byte[] getModifyRemotePasswordCmd(String uid, String oldPassword, String newPassword, int sessionId) {
		// 46 is 18 (header and uid) plus 4 session, 12 old password and 12 new password bytes.
		byte[] buf = StringUtil.getCmdBytes("hd", 46, "mp", uid);
		int index = 18;
		//sessionId按字节反转后写入
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		buf[index++] = sessionIdBuf[0];
		buf[index++] = sessionIdBuf[1];
		buf[index++] = sessionIdBuf[2];
		buf[index++] = sessionIdBuf[3];
		byte[] temp = Tools.StringToBytes(oldPassword, 12);
		// Exactly 12 bytes of each StringToBytes result are copied: the old password into 22-33
		// and the new one into 34-45.
		for(int j = 0; j<12; j++){
			buf[22 + j] = temp[j];
		}
		temp = Tools.StringToBytes(newPassword, 12);
		for(int j = 0; j<12; j++){
			buf[34 + j] = temp[j];
		}
		return buf;
	}

	/**
	 * 获取TCP注销命令
	 * @param sessionId 会话id
	 * @return 数据字节
	 */
	public static byte[] getTcpLogoutCmd(int sessionId){
		// The packet is 10 bytes, and byte 3 is 0x0A: header, "lt" and the session id, with no
		// uid. The UDP logout instead carries the uid and no session.
		byte[] cs = new byte[10];
		char[] head_char = "hd".toCharArray();
		cs[0] = (byte) head_char[0];
		cs[1] = (byte) head_char[1];
		cs[2] = 0;
		cs[3] = 0xA;
		char[] cmd_char = "lt".toCharArray();
		cs[4] = (byte) cmd_char[0];
		cs[5] = (byte) cmd_char[1];
		byte[] sessionIdBuf = Tools.itoReverseb(sessionId, 4);
		cs[6] = sessionIdBuf[0];
		cs[7] = sessionIdBuf[1];
		cs[8] = sessionIdBuf[2];
		cs[9] = sessionIdBuf[3];
		return cs;
	}

	/**
	 * 断开UDP连接，不再接收插座广播包
	 * @param outletUid 插座唯一标示
	 * @return 数据字节
	 */
	public static byte[] getUdpLogoutCmd(String outletUid){
		// The packet is 18 bytes, header and uid only. It uses the same "lt" code as the TCP
		// logout and is told apart only by its size.
		return StringUtil.getCmdBytes("hd", 18, "lt", outletUid);
	}

	/** 获取红外学习命令 */
	public static byte[] getIrLearnCmd(Context context, String uid, int type){
		// The packet is 23 bytes, with 0x17 in byte 3: header, space-padded uid, session id and a
		// 1-byte learn type.
		byte[] isCmd = new byte[23];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		isCmd[i++] = (byte) head_char[0];
		isCmd[i++] = (byte) head_char[1];
		//命令字节长度
		isCmd[i++] = (byte)(0x0);
		isCmd[i++] = (byte)0x17;
		char[] cmd_char = "ls".toCharArray();
		isCmd[i++] = (byte) cmd_char[0];
		isCmd[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = buff.length;
		for(int j = 0;j<12;j++){
			//不满12位的话补空格
			if(uidLen <= j){
				isCmd[i] = 0x20;
			}
			else{
				isCmd[i] = buff[j];
			}
			i++;
		}
		//模块sessionId
		byte[] sessionIdBuf = Tools.itoReverseb(IrHostApp.getInstance().getSessionId(context),4);
		isCmd[i++] = sessionIdBuf[0];
		isCmd[i++] = sessionIdBuf[1];
		isCmd[i++] = sessionIdBuf[2];
		isCmd[i++] = sessionIdBuf[3];
		//学习类型
		isCmd[i++] = (byte) type;
		return isCmd;
	}
	/** 获取红外设备控制命令 */
	public static byte[] getIrCtrlCmd(Context context, Infrared infrared){
		// infrared.getIr() must not be null, since its length sets the packet size.
		int irLen = infrared.getIr().length;
		// 26 is 6 header, 12 uid, 4 session, 2 random and 2 code-length bytes. For example, a
		// 100-byte code gives a 126-byte packet.
		int len = 26 + irLen;
		byte[] icCmd = new byte[len];
		int i = 0;
		char[] head_char = "hd".toCharArray();
		icCmd[i++] = (byte) head_char[0];
		icCmd[i++] = (byte) head_char[1];
		//命令字节长度
		StringUtil.intTobyte(icCmd, len, i);
		i += 2;
		char[] cmd_char = "ic".toCharArray();
		icCmd[i++] = (byte) cmd_char[0];
		icCmd[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(infrared.getUid());
		int uidLen = buff.length;
		for(int j = 0;j<12;j++){
			//不足12位的补上空格
			if(uidLen <= j){
				icCmd[i] = 0x20;
			}
			else{
				icCmd[i] = buff[j];
			}
			i++;
		}
		//红外组sessionId
		byte[] sessionIdBuf = Tools.itoReverseb(IrHostApp.getInstance().getSessionId(context),4);
		icCmd[i++] = sessionIdBuf[0];
		icCmd[i++] = sessionIdBuf[1];
		icCmd[i++] = sessionIdBuf[2];
		icCmd[i++] = sessionIdBuf[3];
		/** 随机数（两字节） */
		StringUtil.intTobyte2(icCmd, ControlTools.getRandomId(), i);
		i += 2;
		/** 遥控内容数据长度 */
		byte[] irCmd = infrared.getIr();
		StringUtil.intTobyte2(icCmd, irCmd.length, i);
		i += 2;
		/** 遥控内容数据 */
		for(int j = 0; j<irLen; j++, i++){
			icCmd[i] = irCmd[j];
		}
		return icCmd;
	}
	/**
	 * 对学习到的遥控指令进行测试
	 * @param context 上下文
	 * @param uid 模块uid
	 * @param irLen 遥控指令长度
	 * @param ir 待检测的遥控指令
	 * @param irType 红外指令类型
	 * @param brand 红外遥控器品牌
	 * @return 组包后的数据字节流
	 */
	public static byte[] getCheckIrCmd(Context context,String uid, int irLen, byte[] ir,
									   int irType, String brand){
		// 45 is 22 (header, uid, session), 1 type, 20 brand and 2 length bytes, so irLen 200 gives
		// 245. ir must hold at least irLen bytes.
		int len = 45 + irLen;
		byte[] icCmd = new byte[len];
		int i = 0;

		char[] head_char = "hd".toCharArray();
		icCmd[i++] = (byte) head_char[0];
		icCmd[i++] = (byte) head_char[1];
		//命令字节长度
		StringUtil.intTobyte(icCmd, len, i);
		i += 2;
		//command
		char[] cmd_char = "ir".toCharArray();
		icCmd[i++] = (byte) cmd_char[0];
		icCmd[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = buff.length;
		for(int j = 0;j<12;j++){
			//不满12位的话补空格
			if(uidLen <= j){
				icCmd[i] = 0x20;
			}
			else{
				icCmd[i] = buff[j];
			}
			i++;
		}
		//模块sessionId
		byte[] sessionIdBuf = Tools.itoReverseb(IrHostApp.getInstance().getSessionId(context),4);
		icCmd[i++] = sessionIdBuf[0];
		icCmd[i++] = sessionIdBuf[1];
		icCmd[i++] = sessionIdBuf[2];
		icCmd[i++] = sessionIdBuf[3];
		//红外指令类型
		icCmd[22] = (byte) (irType&0xFF);
		//强制长度为20字节，不足20字节的地方补0
		byte[] brandArr = Tools.StringToBytes(brand + "", 20);
		for(int j = 0;j<20;j++){
			icCmd[23+j] = brandArr[j];
		}
		//发送的遥控指令长度
		StringUtil.intTobyte2(icCmd, irLen, 43);
		//遥控指令数据
		for(int j = 0; j<irLen; j++){
			icCmd[j+45] = ir[j];
		}
		return icCmd;
	}

	public static byte[] getTimezoneSet(Context context, String uid, int placeId,int zoneYear,
										int zoneOffset, int dstTotalOffset){
		// 34 is 6 header, 12 uid, 4 session, 2 place, 2 year, 4 zone offset and 4 DST offset
		// bytes.
		int len = 34;
		byte[] timezoneBuf = new byte[len];
		int i = 0;

		char[] head_char = "hd".toCharArray();
		timezoneBuf[i++] = (byte) head_char[0];
		timezoneBuf[i++] = (byte) head_char[1];
		//命令字节长度
		StringUtil.intTobyte(timezoneBuf, len, i);
		i += 2;
		//command
		char[] cmd_char = "ts".toCharArray();
		timezoneBuf[i++] = (byte) cmd_char[0];
		timezoneBuf[i++] = (byte) cmd_char[1];
		byte[] buff = StringUtil.hexStringToBytes(uid);
		int uidLen = buff.length;
		for(int j = 0;j<12;j++){
			//不满12位的话补空格
			if(uidLen <= j){
				timezoneBuf[i] = 0x20;
			}
			else{
				timezoneBuf[i] = buff[j];
			}
			i++;
		}
		//模块sessionId
		byte[] sessionIdBuf = Tools.itoReverseb(IrHostApp.getInstance().getSessionId(context),4);
		timezoneBuf[i++] = sessionIdBuf[0];
		timezoneBuf[i++] = sessionIdBuf[1];
		timezoneBuf[i++] = sessionIdBuf[2];
		timezoneBuf[i++] = sessionIdBuf[3];
		//时区索引
		StringUtil.intTobyte2(timezoneBuf, placeId, i);
		i += 2;
		//时区年份
		StringUtil.intTobyte2(timezoneBuf, zoneYear, i);
		i += 2;
		//时区偏移
		byte[] zoneOffSetBuf = Tools.itoReverseb(zoneOffset, 4);
		timezoneBuf[i++] = zoneOffSetBuf[0];
		timezoneBuf[i++] = zoneOffSetBuf[1];
		timezoneBuf[i++] = zoneOffSetBuf[2];
		timezoneBuf[i++] = zoneOffSetBuf[3];
		//夏令时总偏移
		byte[] dstTotalOffsetBuf = Tools.itoReverseb(dstTotalOffset, 4);
		timezoneBuf[i++] = dstTotalOffsetBuf[0];
		timezoneBuf[i++] = dstTotalOffsetBuf[1];
		timezoneBuf[i++] = dstTotalOffsetBuf[2];
		timezoneBuf[i++] = dstTotalOffsetBuf[3];
		return timezoneBuf;
	}
}
