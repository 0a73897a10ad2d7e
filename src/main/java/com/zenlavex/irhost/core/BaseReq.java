package com.zenlavex.irhost.core;

import com.zenlavex.irhost.util.StringUtil;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Header of a request packet: "hd", total length (big-endian), 2-char cmd, 12-byte uid and a
 * 4-byte session id. The session is left 0 here; senders patch it with
 * ControlTools.updateSessionId.
 */
public class BaseReq implements Serializable {

	private static final long serialVersionUID = -3162087745416215570L;

	/** "hd"2 + len2 + cmd2 + uid12 + session4 */
	private static final int DEFAULT_LEN = 22;

	private int len = DEFAULT_LEN;
	private String cmd;
	private String uid;

	public int getDefaultLen() {
		return DEFAULT_LEN;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return exactly getDefaultLen() bytes: the header of a getLen()-byte packet, session 0
	 */
	public byte[] getReq() {
		return Arrays.copyOf(StringUtil.getCmdBytes("hd", len, cmd, uid), DEFAULT_LEN);
	}
}
