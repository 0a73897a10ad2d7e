/*
 * Builds the byte commands that add, modify or delete rows of device tables: getModifyTableCmd
 * picks a builder from the operation type and table name, and each builder returns null for an
 * operation it rejects. Every builder follows one order: it sets the length, the "tm" command and
 * the uid on the inherited request state, allocates a ByteBuffer of getLen() bytes, copies the
 * header from super.getReq() and appends a two-byte table number, a one-byte operation type and a
 * table-specific body. The length given to setLen must equal the header plus every byte appended,
 * because the final get copies exactly getLen() bytes from the flipped buffer.
 */
package com.zenlavex.irhost.core;

import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Power;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.TableUtil;
import com.zenlavex.irhost.util.Tools;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 表管理，包括增删改操作
 */
public class TableManager extends BaseReq {

	private static final long serialVersionUID = 435154952716775872L;

	private String TAG = "TableManagementReq";

	/**
	 * Routes by operation type: 2 deletes a power or timing row, and any other value goes to the
	 * builder for the named table, which accepts only 0 and 1. Unknown names and the outletVersion
	 * table are logged and give null, so callers must handle a null command.
	 */
	public byte[] getModifyTableCmd(int type, Object tableObj, String tableName)
			throws UnsupportedEncodingException {
		byte[] data = null;

		if (type == 2) {
			if (tableName.equals("power") || tableName.equals("timing")) {
				data = getDeleteTableReq(type, tableObj, tableName);
			} else {
				LogUtil.e(TAG, "错误的表名字tableName[" + tableName + "]");
			}
		} else {
			if (tableName.equals("power")) {
				data = getPowerTableReq(type, tableObj);
			} else if (tableName.equals("timing")) {
				data = getTimingTableReq(type, tableObj);
			} else if (tableName.equals("gateway")) {
				data = getGatewayTableReq(type, tableObj);
			} else if (tableName.equals("outletVersion")) {
				LogUtil.e(TAG, "错误：outletVersion表不允许修改");
			} else {
				LogUtil.e(TAG, "错误的表名字tableName[" + tableName + "]");
			}
		}
		return data;
	}

	/**
	 * 删除表的请求（备注： type 为2的时候）
	 * 
	 * @param tableObj
	 *            可能是定时表，或者是电量表,目前只有定时表
	 * @param tableName
	 *            表名字
	 * @return 指令
	 */
	private byte[] getDeleteTableReq(int type, Object tableObj, String tableName) {
		// The object is cast to Timing whatever the table name, and its timing number is the
		// two-byte key of the row to delete.
		Timing timing = (Timing) tableObj;
		int tableNo = TableUtil.getTableNoByTableName(tableName);// 表编号
		int index = timing.getTimingNo();// 定时表编号 两个字节
		int dataLen = 2;
		// The 3 covers the two-byte table number and the one-byte type, and the data is the
		// two-byte timing number, so a delete always appends 5 bytes after the getDefaultLen()
		// header bytes.
		setLen(getDefaultLen() + 3 + dataLen);
		setCmd("tm");

		setUid(timing.getUid());

		ByteBuffer buf = ByteBuffer.allocate(getLen());
		buf.put(super.getReq());
		buf.put(Tools.itoReverseb(tableNo, 2));
		buf.put((byte) type);
		buf.put(Tools.itoReverseb(index, 2));
		((Buffer) buf).flip();
		// After the flip the limit equals the bytes written, so getting getLen() bytes works only
		// when the writes filled the buffer exactly.
		byte[] data = new byte[getLen()];
		buf.get(data);
		return data;
	}

	/**
	 * 封装电量表请求指令
	 * 
	 * @param type
	 * @param tableObj
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getPowerTableReq(int type, Object tableObj) throws UnsupportedEncodingException {
		byte[] data = null;
		// Only types 0 and 1 are built here; getModifyTableCmd sends type 2 to getDeleteTableReq
		// instead.
		if (type != 0 && type != 1) {
			LogUtil.e(TAG, "错误的操作类型 type = " + type);
			return data;
		}
		Power power = (Power) tableObj;
		// Ten data bytes: a two-byte length field holding 8, the count of bytes after itself, then
		// the W value and the time, each cast to int and written in four bytes.
		int dataLen = 10;
		setLen(getDefaultLen() + 3 + dataLen);
		setCmd("tm");
		// Unlike the other builders, the uid comes from the application's current uid, not from
		// the table object.
		setUid(IrHostApp.getInstance().getCurrentUid());
		int tableNo = 2;// 电量表编号

		ByteBuffer buf = ByteBuffer.allocate(getLen());
		buf.put(super.getReq());
		buf.put(Tools.itoReverseb(tableNo, 2));
		buf.put((byte) type);
		buf.put(Tools.itoReverseb(8, 2));
		buf.put(Tools.itoReverseb((int) power.getW(), 4));
		buf.put(Tools.itoReverseb((int) power.getTime(), 4));
		((Buffer) buf).flip();
		data = new byte[getLen()];
		buf.get(data);

		return data;
	}

	/**
	 * 增改定时表
	 * 
	 * <br>
	 * 温馨提示：type 为2是用getDeleteTableReq(type, tableObj, tableName)方法来处理
	 * 
	 * @param type
	 *            添加 更改的时候，才调用此方法
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getTimingTableReq(int type, Object tableObj) throws UnsupportedEncodingException {
		byte[] data = null;
		if (type != 0 && type != 1) {
			LogUtil.e(TAG, "错误的操作类型 type = " + type);
			return data;
		}
		Timing timing = (Timing) tableObj;
		int taskType = timing.getTaskType();// 任务类型
		int dataLen = 30;
		// Sizes match the fields written below: 28 bytes are common (length field 2, timing number
		// 2, name 16, date and time 8); taskType -1 adds a two-byte value for 30, taskType 0 adds
		// 12 bytes for 40, and taskType 1 adds 16 plus the IR code, so a 100-byte code gives 144.
		if (taskType == 0) {
			dataLen = 40;
		} else if (taskType == 1) {
			// 红外码长度可变
			dataLen = timing.getIr().length + 44;
		}
		setLen(getDefaultLen() + 3 + dataLen);
		setCmd("tm");
		setUid(timing.getUid());
		int tableNo = 3;// 定时表编号
		ByteBuffer buf = ByteBuffer.allocate(getLen());
		buf.put(super.getReq());
		buf.put(Tools.itoReverseb(tableNo, 2));
		buf.put((byte) type);
		// The length field excludes its own two bytes, so a dataLen of 144 is written as 142.
		buf.put(Tools.itoReverseb((dataLen - 2), 2));
		buf.put(Tools.itoReverseb(timing.getTimingNo(), 2));
		buf.put(Tools.StringToBytes(timing.getName() + "", 16));
		// The two-byte value exists only for taskType -1 and sits between the name and the date.
		if (taskType == -1) {
			buf.put(Tools.itoReverseb(timing.getValue(), 2));
		}
		buf.put(Tools.itoReverseb(timing.getYear(), 2));
		buf.put((byte) timing.getMonth());
		buf.put((byte) timing.getDay());
		buf.put((byte) timing.getHour());
		buf.put((byte) timing.getMinute());
		buf.put((byte) timing.getSecond());
		buf.put((byte) timing.getWeek());
		if (taskType == 0 || taskType == 1) {

			byte[] deviceIndex = new byte[4];
			// The device index is written by StringUtil.longTobyte into four bytes from offset 0,
			// not by Tools.itoReverseb like the other integers.
			StringUtil.longTobyte(deviceIndex, timing.getDeviceIndex(), 4, 0);
			buf.put(deviceIndex);
			buf.put((byte) timing.getActiveFlag());
			buf.put((byte) timing.getTaskType());
			if (taskType == 0) {
				buf.put((byte) timing.getCmd());
				buf.put((byte) timing.getData());
				// The four RFID bytes from Tools.itoReverseb are written rotated: the last byte
				// first, then the first three in order.
				byte[] rfidBuf = Tools.itoReverseb(timing.getRfid(), 4);
				buf.put(rfidBuf[3]);
				buf.put(rfidBuf[0]);
				buf.put(rfidBuf[1]);
				buf.put(rfidBuf[2]);
			} else if (taskType == 1) {
				String command = timing.getCommand();
				// Commands of 6 or 7 characters are padded with spaces to 8 so the command and its
				// reserved bytes fill the 8-byte field; other lengths reach StringToBytes as they
				// are.
				if (command.length() == 6) {// 命令的长度为6，保留位长度为2
					command += "  ";
				} else if (command.length() == 7) {// 命令的长度为7，保留位长度为1
					command += " ";
				}
				buf.put(Tools.StringToBytes(command + "", 8));// 命令 加 保留位
				buf.put(Tools.itoReverseb(timing.getIr().length, 2));
				buf.put(timing.getIr());
			}
		}
		((Buffer) buf).flip();
		data = new byte[getLen()];
		buf.get(data);

		return data;
	}

	/**
	 * 修改网关信息表
	 * 
	 * @param type
	 *            类型
	 * @param tableObj
	 *            表对象
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private byte[] getGatewayTableReq(int type, Object tableObj) throws UnsupportedEncodingException {
		byte[] data = null;
		// Types other than 0 and 1 give null without a log entry, as do a null remote password and
		// a model that obtainProduct maps to -1.
		if (type != 0 && type != 1) {
			return data;
		}
		Gateway gateway = (Gateway) tableObj;
		int dataLen = 140;
		if (gateway.getRemotePassword() == null) {
			return data;
		}
		// Sizes follow from the fields written below: 136 bytes are common to every model; a
		// type-1 model with an IR number of 13 or more adds 52 bytes of daylight-saving data for
		// 188, and a type-0 model adds 4 countdown bytes for 140 plus, from firmware 21, another
		// 52 for 192.
		int type_model = AppTool.obtainProduct(gateway.getModel());// 返回产品的型号，0表示插座等，1表示多功能主机
		if (type_model == -1) {
			return data;
		} else if (type_model == 1) {
			int irdNumber = AppTool.obtainIrdNumber(gateway.getModel());
			if (irdNumber >= 13) {// 支持夏令时
				dataLen = 188;
			} else {
				dataLen = 136;
			}
		} else if (type_model == 0) {
			if (gateway.getFirmwareVersion() >= 21) {
				// 固件版本大于等于21,插座主机支持夏令时。
				dataLen = 192;
			}
		}
		int tableNo = 4;// 网关信息表编号
		setLen(getDefaultLen() + 3 + dataLen);
		setCmd("tm");
		setUid(gateway.getUid());

		ByteBuffer buf = ByteBuffer.allocate(getLen());
		buf.put(super.getReq());
		buf.put(Tools.itoReverseb(tableNo, 2));
		buf.put((byte) type);
		// As in the timing table the length field excludes itself, so the 192-byte layout writes
		// 190.
		buf.put(Tools.itoReverseb((dataLen - 2), 2));
		buf.put(Tools.itoReverseb(gateway.getGatewayIndex(), 2));
		buf.put(Tools.itoReverseb(gateway.getVersionID(), 2));
		// The UID, local password, static server IP and the three local address fields are hex
		// strings turned into fixed-width bytes, while the remote password, name and domain are
		// text fields.
		buf.put(StringUtil.hexStringToBytes(gateway.getUid() + "", 12));
		buf.put(StringUtil.hexStringToBytes(gateway.getLocalPassword() + "", 12));
		buf.put(Tools.StringToBytes(gateway.getRemotePassword(), 12));
		buf.put(Tools.StringToBytes(gateway.getName() + "", 16));
		buf.put(Tools.itoReverseb(gateway.getOperateType(), 2));
		buf.put(Tools.itoReverseb(gateway.getHardwVersion(), 4));
		buf.put(Tools.itoReverseb(gateway.getFirmwareVersion(), 4));
		buf.put(Tools.itoReverseb(gateway.getCC3000FirmwareVersion(), 4));
		buf.put(Tools.itoReverseb(gateway.getStaticServerPort(), 2));
		buf.put(StringUtil.hexStringToBytes(gateway.getStaticServerIP() + "", 4));
		buf.put(Tools.itoReverseb(gateway.getDomainServerPort(), 2));
		buf.put(Tools.StringToBytes(gateway.getDomainName(), 40));
		buf.put(StringUtil.hexStringToBytes(gateway.getLocalStaticIP(), 4));
		buf.put(StringUtil.hexStringToBytes(gateway.getLocalGateway(), 4));
		buf.put(StringUtil.hexStringToBytes(gateway.getLocalNetMask(), 4));
		buf.put((byte) gateway.getDST());
		buf.put((byte) gateway.getDiscoverMode());
		buf.put((byte) gateway.getTimeZoneSet());
		buf.put((byte) gateway.getTimeZone());
		// The four countdown bytes exist only for type-0 models and come before any
		// daylight-saving block.
		if (type_model == 0) {// 插座
			buf.put((byte) gateway.getCountdownType());
			buf.put((byte) gateway.getCommand());
			buf.put(Tools.itoReverseb(gateway.getSecond(), 2));
			if (gateway.getFirmwareVersion() >= 21) {
				// 插座主机固件支持夏令时
				buf.put(Tools.itoReverseb(gateway.getPlaceId(), 2));
				buf.put(Tools.itoReverseb(gateway.getZoneYear(), 2));
				buf.put(Tools.itoReverseb(gateway.getZoneOffset(), 4));
				buf.put(Tools.itoReverseb(gateway.getDstTotalOffset(), 4));
				String startDst = gateway.getDstStartTime();
				// A null start or end time is written as an empty string into its 20-byte field.
				if (startDst == null) {
					startDst = "";
				}
				buf.put(Tools.StringToBytes(startDst, 20));
				String endDsy = gateway.getDstEndTime();
				if (endDsy == null) {
					endDsy = "";
				}
				buf.put(Tools.StringToBytes(endDsy, 20));
			}
		} else if (type_model == 1 && AppTool.obtainIrdNumber(gateway.getModel()) >= 13) {// 支持夏令时
			buf.put(Tools.itoReverseb(gateway.getPlaceId(), 2));
			buf.put(Tools.itoReverseb(gateway.getZoneYear(), 2));
			buf.put(Tools.itoReverseb(gateway.getZoneOffset(), 4));
			buf.put(Tools.itoReverseb(gateway.getDstTotalOffset(), 4));
			String startDst = gateway.getDstStartTime();
			if (startDst == null) {
				startDst = "";
			}
			buf.put(Tools.StringToBytes(startDst, 20));
			String endDsy = gateway.getDstEndTime();
			if (endDsy == null) {
				endDsy = "";
			}
			buf.put(Tools.StringToBytes(endDsy, 20));
		}
		((Buffer) buf).flip();
		data = new byte[getLen()];
		buf.get(data);
		return data;
	}
}
