package com.zenlavex.irhost.bo;

/**
 * A device table read request (rt): uid, table number, version, operate type, packet.
 */
public class Table {

	private String uid;
	private int tableNo;
	private int tableVersion;
	private int operateType;
	private int packetNo;

	public String getUid() {
		return uid;
	}

	public int getTableNo() {
		return tableNo;
	}

	public int getTableVersion() {
		return tableVersion;
	}

	public int getOperateType() {
		return operateType;
	}

	public int getPacketNo() {
		return packetNo;
	}
}
