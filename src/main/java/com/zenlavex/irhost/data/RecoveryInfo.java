package com.zenlavex.irhost.data;

/**
 * One backup in the cloud backup list: server id, name and time.
 */
public class RecoveryInfo {

	public int Id;

	public String Label;

	public String Time;
}
