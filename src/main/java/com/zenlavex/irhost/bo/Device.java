/*
 * Plain holder for one device's values that implements Serializable, so a whole Device can be
 * written with Java serialization; every field is a String or primitive, so nothing else needs to
 * be serializable.
 */
package com.zenlavex.irhost.bo;

import java.io.Serializable;

/**
 * A device behind a gateway (socket, RF switch, IR appliance): one row of the device table.
 */
public class Device implements Serializable {

	/**
	 * Fixed so that serialized Devices still read back after compatible field changes; a changed
	 * value makes reading old data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String uid;
	private String name;
	private int deviceIndex;
	private int deviceType;
	private int rfKey;
	private int standardIRFlag;
	private String model;
	private int rfid;
	/**
	 * Reached through geticonType and seticonType, spelled with a lowercase i.
	 */
	private int iconType;
	private String filename;
	/**
	 * Unset ints such as this one read 0 and strings read null.
	 */
	private int value;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getRfKey() {
		return rfKey;
	}

	public void setRfKey(int rfKey) {
		this.rfKey = rfKey;
	}

	public int getStandardIRFlag() {
		return standardIRFlag;
	}

	public void setStandardIRFlag(int standardIRFlag) {
		this.standardIRFlag = standardIRFlag;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public int getRfid() {
		return rfid;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int geticonType() {
		return iconType;
	}

	public void seticonType(int iconType) {
		this.iconType = iconType;
	}
}
