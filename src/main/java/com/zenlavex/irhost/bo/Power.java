package com.zenlavex.irhost.bo;

/**
 * A power reading of a socket's power table (device table 2).
 */
public class Power {

	private long w;
	private long time;

	public long getW() {
		return w;
	}

	public long getTime() {
		return time;
	}
}
