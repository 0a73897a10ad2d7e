/*
 * Plain holder for one action of a custom IR key, read and written only through its accessors with
 * no checks; unset ints read 0 and strings null.
 */
package com.zenlavex.irhost.bo;

/**
 * An action of a custom IR key: one row of the customInfraredAction table.
 */
public class CustomInfraredAction {

	private int customInfraredActionIndex;
	/**
	 * Holds the owning CustomInfrared's customInfraredIndex; its accessors are
	 * getCustomInfraedIndex and setCustomInfraedIndex, so code that looks them up by name must use
	 * those spellings.
	 */
	private int customInfraredIndex;
	private int deviceIndex;
	private String uid;
	private int button;
	/**
	 * command and cmd are two separate strings, each set on its own; neither is derived from the
	 * other.
	 */
	private String command;
	private String cmd;
	private int relay;

	public int getCustomInfraredActionIndex() {
		return customInfraredActionIndex;
	}

	public void setCustomInfraredActionIndex(int customInfraredActionIndex) {
		this.customInfraredActionIndex = customInfraredActionIndex;
	}

	public int getCustomInfraedIndex() {
		return customInfraredIndex;
	}

	public void setCustomInfraedIndex(int customInfraredIndex) {
		this.customInfraredIndex = customInfraredIndex;
	}

	public int getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public int getRelay() {
		return relay;
	}

	public void setRelay(int relay) {
		this.relay = relay;
	}
}
