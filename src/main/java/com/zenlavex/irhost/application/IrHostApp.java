/*
 * Holds app-wide state on the single Application object, reached statically through getInstance;
 * instance is set in onCreate, so getInstance returns null before the Application is created.
 */
package com.zenlavex.irhost.application;

import android.app.Application;
import android.content.Context;

import com.zenlavex.irhost.data.SessionIdCache;

/**
 * 应用程序：保存会话id、退出标志、当前界面标志和当前设备uid。
 */
public class IrHostApp extends Application {

	private static IrHostApp instance;

	/**
	 * Volatile, as is exitApp, so other threads see the latest write; activityFlag and currentUid
	 * are not volatile.
	 */
	private volatile int sessionId;
	private volatile boolean exitApp;
	private int activityFlag;
	private String currentUid;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static IrHostApp getInstance() {
		return instance;
	}

	public int getSessionId(Context context) {
		// Only the in-memory value: 0 until setSessionId runs in this process.
		return sessionId;
	}

	/** The session also goes to SessionIdCache, which ControlTools reads when this one is 0. */
	public void setSessionId(Context context, int sessionId) {
		this.sessionId = sessionId;
		SessionIdCache.saveSessionId(context, sessionId);
	}

	public boolean isExitApp() {
		return exitApp;
	}

	public void setExitApp(boolean exitApp) {
		this.exitApp = exitApp;
	}

	public int getActivityFlag() {
		return activityFlag;
	}

	public void setActivityFlag(int activityFlag) {
		this.activityFlag = activityFlag;
	}

	public String getCurrentUid() {
		return currentUid;
	}
}
