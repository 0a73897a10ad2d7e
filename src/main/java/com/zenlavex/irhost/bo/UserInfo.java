/*
 * Serializable holder for the signed-in cloud user: a name, a password string, an int login status
 * and a boolean logined flag.
 */
package com.zenlavex.irhost.bo;

import java.io.Serializable;

/**
 * The signed-in cloud user.
 */
public class UserInfo implements Serializable {

	/**
	 * Fixed at 1. An incompatible change to the field set makes earlier serialized forms fail to
	 * read unless this is changed too.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String md5Password;
	/**
	 * Set apart from logined; nothing here keeps the two consistent.
	 */
	private int loginStatus;
	private boolean logined;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMd5Password() {
		return md5Password;
	}

	public void setMd5Password(String md5Password) {
		this.md5Password = md5Password;
	}

	public int getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(int loginStatus) {
		this.loginStatus = loginStatus;
	}

	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	public boolean isLogined() {
		return logined;
	}
}
