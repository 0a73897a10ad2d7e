package com.zenlavex.irhost.bo;

/**
 * Uid, name, rfid and model of a gateway (GatewayDao.queryallUidName).
 */
public class UidName {

	private String uid;
	private String name;
	private int rfid;
	private String model;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
