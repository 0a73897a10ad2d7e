package com.zenlavex.irhost.constants;

/**
 * App-wide constants.
 */
public class Constant {

	/** Local broadcast to the configuration screen (activity flag 7) when the network returns; extra "flag" 254 */
	public static final String config_action = "com.zenlavex.irhost.config_action";
}
