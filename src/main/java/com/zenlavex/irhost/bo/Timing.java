/*
 * Plain holder for one timing task: its number and name, and the target device (uid, deviceIndex,
 * rfid). It also holds the run time as separate year, month, day, hour, minute, second and week
 * ints, an active flag and a task type. The payload is a command string, cmd, data and value ints,
 * and IR bytes with irLen. It has only getters and setters, with no validation.
 */
package com.zenlavex.irhost.bo;

/**
 * A timing task of a device: one row of the timing table (device table 3).
 */
public class Timing {

	private int timingNo;
	private String name;
	private String uid;
	private String command;
	/**
	 * Each date and time part is a separate int with no range check. An impossible date such as
	 * month 13 is stored unchanged.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int second;
	/**
	 * Kept apart from the date fields; nothing here ties it to them.
	 */
	private int week;
	private int deviceIndex;
	/**
	 * An int rather than a boolean, so any value is stored as given.
	 */
	private int activeFlag;
	private int taskType;
	/**
	 * Held by reference, as in Infrared: later changes to the passed array show through this
	 * object.
	 */
	private byte[] ir;
	/**
	 * Set on its own: nothing here keeps it equal to ir.length.
	 */
	private int irLen;
	private int cmd;
	private int data;
	private int rfid;
	private int value;

	public int getTimingNo() {
		return timingNo;
	}

	public void setTimingNo(int timingNo) {
		this.timingNo = timingNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public int getActiveFlag() {
		return activeFlag;
	}

	public void setActiveFlag(int activeFlag) {
		this.activeFlag = activeFlag;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public byte[] getIr() {
		return ir;
	}

	public void setIr(byte[] ir) {
		this.ir = ir;
	}

	public int getIrLen() {
		return irLen;
	}

	public void setIrLen(int irLen) {
		this.irLen = irLen;
	}

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public int getData() {
		return data;
	}

	public void setData(int data) {
		this.data = data;
	}

	public int getRfid() {
		return rfid;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
