/*
 * Plain holder for a custom IR key's values, filled and read through its getters and setters with
 * no checks; unset ints read 0 and strings null.
 */
package com.zenlavex.irhost.bo;

/**
 * A custom IR key of a device: one row of the customInfrared table.
 */
public class CustomInfrared {

	/**
	 * The same number appears in CustomInfraredAction's customInfraredIndex field, which links
	 * each action to its key.
	 */
	private int customInfraredIndex;
	private String uid;
	private String name;
	private int deviceIndex;
	private int deviceType;
	private int button;
	private int rfid;
	/**
	 * Stored as a String exactly as set; nothing here parses or checks it.
	 */
	private String cmd;
	private int tag;

	public int getCustomInfraredIndex() {
		return customInfraredIndex;
	}

	public void setCustomInfraredIndex(int customInfraredIndex) {
		this.customInfraredIndex = customInfraredIndex;
	}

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

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

	public int getRfid() {
		return rfid;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}
}
