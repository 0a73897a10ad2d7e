/*
 * Plain holder for every stored setting of one gateway, set and read through a getter and setter
 * per field with no checks or conversions. Unlike Device it does not implement Serializable, so it
 * cannot go where a Serializable value is required. Unset ints and time read 0 and strings read
 * null.
 */
package com.zenlavex.irhost.bo;

/**
 * A stored gateway (socket, IR host or RF gateway): one row of the gateway table.
 */
public class Gateway {

	private int gatewayIndex;
	private int versionID;
	private String uid;
	/**
	 * Both passwords are kept as Strings exactly as set.
	 */
	private String localPassword;
	private String remotePassword;
	private String name;
	private int operateType;
	private int hardwVersion;
	private int firmwareVersion;
	/**
	 * Reached through getCC3000FirmwareVersion and setCC3000FirmwareVersion, whose parameter has
	 * the same name, so the setter needs this. to reach the field.
	 */
	private int CC3000FirmwareVersion;
	/**
	 * Each server endpoint is an address string plus an int port, set by separate calls; a caller
	 * changing an endpoint sets both, or the holder keeps the old half.
	 */
	private int staticServerPort;
	private String staticServerIP;
	private int domainServerPort;
	private String domainName;
	/**
	 * Local network addresses are Strings stored as given; nothing here checks their form.
	 */
	private String localStaticIP;
	private String localGateway;
	private String localNetMask;
	/**
	 * Upper-case name, so the accessors are getDST and setDST, and setDST's parameter shadows the
	 * field.
	 */
	private int DST;
	private int discoverMode;
	private int timeZoneSet;
	private int timeZone;
	private int countdownType;
	private int command;
	private int second;
	private String model;
	/**
	 * udpIp and udpPort pair the same way as the server endpoints.
	 */
	private String udpIp;
	private int udpPort;
	/**
	 * The only long field, so it holds values past the int range.
	 */
	private long time;
	private int status;
	private int newFlag;
	private int rfid;
	private int placeId;
	/**
	 * These five zone and DST values are stored apart, with no check that they agree with each
	 * other or with timeZone and DST.
	 */
	private int zoneYear;
	private int zoneOffset;
	private int dstTotalOffset;
	private String dstStartTime;
	private String dstEndTime;

	public int getGatewayIndex() {
		return gatewayIndex;
	}

	public void setGatewayIndex(int gatewayIndex) {
		this.gatewayIndex = gatewayIndex;
	}

	public int getVersionID() {
		return versionID;
	}

	public void setVersionID(int versionID) {
		this.versionID = versionID;
	}

	/**
	 * Getters return the stored reference; Strings cannot change, so callers cannot alter the
	 * holder through a returned value.
	 */
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLocalPassword() {
		return localPassword;
	}

	public void setLocalPassword(String localPassword) {
		this.localPassword = localPassword;
	}

	public String getRemotePassword() {
		return remotePassword;
	}

	public void setRemotePassword(String remotePassword) {
		this.remotePassword = remotePassword;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOperateType() {
		return operateType;
	}

	public void setOperateType(int operateType) {
		this.operateType = operateType;
	}

	public int getHardwVersion() {
		return hardwVersion;
	}

	public void setHardwVersion(int hardwVersion) {
		this.hardwVersion = hardwVersion;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(int firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public int getCC3000FirmwareVersion() {
		return CC3000FirmwareVersion;
	}

	public void setCC3000FirmwareVersion(int CC3000FirmwareVersion) {
		this.CC3000FirmwareVersion = CC3000FirmwareVersion;
	}

	public int getStaticServerPort() {
		return staticServerPort;
	}

	public void setStaticServerPort(int staticServerPort) {
		this.staticServerPort = staticServerPort;
	}

	public String getStaticServerIP() {
		return staticServerIP;
	}

	public void setStaticServerIP(String staticServerIP) {
		this.staticServerIP = staticServerIP;
	}

	public int getDomainServerPort() {
		return domainServerPort;
	}

	public void setDomainServerPort(int domainServerPort) {
		this.domainServerPort = domainServerPort;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getLocalStaticIP() {
		return localStaticIP;
	}

	public void setLocalStaticIP(String localStaticIP) {
		this.localStaticIP = localStaticIP;
	}

	public String getLocalGateway() {
		return localGateway;
	}

	public void setLocalGateway(String localGateway) {
		this.localGateway = localGateway;
	}

	public String getLocalNetMask() {
		return localNetMask;
	}

	public void setLocalNetMask(String localNetMask) {
		this.localNetMask = localNetMask;
	}

	public int getDST() {
		return DST;
	}

	public void setDST(int DST) {
		this.DST = DST;
	}

	public int getDiscoverMode() {
		return discoverMode;
	}

	public void setDiscoverMode(int discoverMode) {
		this.discoverMode = discoverMode;
	}

	public int getTimeZoneSet() {
		return timeZoneSet;
	}

	public void setTimeZoneSet(int timeZoneSet) {
		this.timeZoneSet = timeZoneSet;
	}

	public int getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
	}

	public int getCountdownType() {
		return countdownType;
	}

	public void setCountdownType(int countdownType) {
		this.countdownType = countdownType;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getSecond() {
		return second;
	}

	public void setSecond(int second) {
		this.second = second;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getUdpIp() {
		return udpIp;
	}

	public void setUdpIp(String udpIp) {
		this.udpIp = udpIp;
	}

	public int getUdpPort() {
		return udpPort;
	}

	public void setUdpPort(int udpPort) {
		this.udpPort = udpPort;
	}

	public long getTime() {
		return time;
	}

	/**
	 * Takes a long; an int argument widens without loss.
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getNewFlag() {
		return newFlag;
	}

	public void setNewFlag(int newFlag) {
		this.newFlag = newFlag;
	}

	public int getRfid() {
		return rfid;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public int getZoneYear() {
		return zoneYear;
	}

	public void setZoneYear(int zoneYear) {
		this.zoneYear = zoneYear;
	}

	public int getZoneOffset() {
		return zoneOffset;
	}

	public void setZoneOffset(int zoneOffset) {
		this.zoneOffset = zoneOffset;
	}

	public int getDstTotalOffset() {
		return dstTotalOffset;
	}

	public void setDstTotalOffset(int dstTotalOffset) {
		this.dstTotalOffset = dstTotalOffset;
	}

	public String getDstStartTime() {
		return dstStartTime;
	}

	public void setDstStartTime(String dstStartTime) {
		this.dstStartTime = dstStartTime;
	}

	public String getDstEndTime() {
		return dstEndTime;
	}

	public void setDstEndTime(String dstEndTime) {
		this.dstEndTime = dstEndTime;
	}
}
