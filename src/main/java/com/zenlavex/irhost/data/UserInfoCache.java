package com.zenlavex.irhost.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlavex.irhost.bo.UserInfo;

/**
 * The cloud user (name, md5 of the password, login status, logged-in flag).
 */
public class UserInfoCache {

	private static final String USER_NAME = "userName";
	private static final String USER_PASSWORD = "userMd5Password";
	private static final String LOGIN_STATUS = "loginStatus";
	private static final String LOGINED = "logined";

	/** The saved user, or null when none was saved (or context is null). */
	public static UserInfo getUser(Context context) {
		UserInfo user = null;
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			if (sp.contains(USER_NAME)) {
				user = new UserInfo();
				user.setName(sp.getString(USER_NAME, null));
				user.setMd5Password(sp.getString(USER_PASSWORD, null));
				user.setLoginStatus(sp.getInt(LOGIN_STATUS, 0));
				user.setLogined(sp.getBoolean(LOGINED, false));
			}
		}
		return user;
	}

	public static void saveUser(Context context, UserInfo user) {
		if (context != null && user != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sp.edit().putString(USER_NAME, user.getName())
					.putString(USER_PASSWORD, user.getMd5Password())
					.putInt(LOGIN_STATUS, user.getLoginStatus())
					.putBoolean(LOGINED, user.isLogined()).commit();
		}
	}

	/** Marks the user logged out; name and password stay. */
	public static void exit(Context context) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences("WiWo", Context.MODE_PRIVATE);
			sp.edit().putBoolean(LOGINED, false).commit();
		}
	}
}
