/*
 * Plain holder for one stored IR code: the identifiers irIndex, uid, deviceIndex and command, the
 * code bytes with a length, the turn fields and rfid. It has only getters and setters. IcControl
 * looks one up by (uid, deviceIndex, command) and sends it.
 */
package com.zenlavex.irhost.bo;

/**
 * An IR code of a device: one row of the irLearn table.
 */
public class Infrared {

	private int irIndex;
	private String uid;
	private int deviceIndex;
	private String command;
	/**
	 * When ir is null, IcControl finishes with -23 instead of sending. The array is kept by
	 * reference, so later changes to it show through this object.
	 */
	private byte[] ir;
	/**
	 * Set on its own: nothing here keeps it equal to ir.length.
	 */
	private int length;
	private int turn;
	private int turnStatus;
	private int previousStatus;
	private int rfid;

	public int getIrIndex() {
		return irIndex;
	}

	public void setIrIndex(int irIndex) {
		this.irIndex = irIndex;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public byte[] getIr() {
		return ir;
	}

	public void setIr(byte[] ir) {
		this.ir = ir;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getTurn() {
		return turn;
	}

	public void setTurn(int turn) {
		this.turn = turn;
	}

	public int getTurnStatus() {
		return turnStatus;
	}

	public void setTurnStatus(int turnStatus) {
		this.turnStatus = turnStatus;
	}

	public int getPreviousStatus() {
		return previousStatus;
	}

	public void setPreviousStatus(int previousStatus) {
		this.previousStatus = previousStatus;
	}

	public int getRfid() {
		return rfid;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}
}
