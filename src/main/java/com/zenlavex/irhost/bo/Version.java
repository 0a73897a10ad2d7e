package com.zenlavex.irhost.bo;

/**
 * Version of one device table (tableNo) for a uid: one row of the version table.
 */
public class Version {

	private String uid;
	private int tableNo;
	private int tableVersion;
	private int rfid;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getTableNo() {
		return tableNo;
	}

	public void setTableNo(int tableNo) {
		this.tableNo = tableNo;
	}

	public int getTableVersion() {
		return tableVersion;
	}

	public void setTableVersion(int tableVersion) {
		this.tableVersion = tableVersion;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
}
