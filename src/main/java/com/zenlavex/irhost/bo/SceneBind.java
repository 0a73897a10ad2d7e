/*
 * Plain holder for one device action in a scene: its own index and the scene's, the target device
 * given as deviceIndex, uid, rfid and deviceName, a command string and a delay. It has only
 * getters and setters.
 */
package com.zenlavex.irhost.bo;

/**
 * A device action of a scene: one row of the scenebind table.
 */
public class SceneBind {

	private int scenebindIndex;
	private int sceneIndex;
	private int deviceIndex;
	private String command;
	/**
	 * Stored as given: no unit or range is enforced here.
	 */
	private int delay;
	private int rfid;
	private String uid;
	/**
	 * Stored next to deviceIndex and uid. Nothing here keeps the name in step with the device they
	 * identify.
	 */
	private String deviceName;

	public int getScenebindIndex() {
		return scenebindIndex;
	}

	public void setScenebindIndex(int scenebindIndex) {
		this.scenebindIndex = scenebindIndex;
	}

	public int getSceneIndex() {
		return sceneIndex;
	}

	public void setSceneIndex(int sceneIndex) {
		this.sceneIndex = sceneIndex;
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

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getRfid() {
		return rfid;
	}

	public void setRfid(int rfid) {
		this.rfid = rfid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
