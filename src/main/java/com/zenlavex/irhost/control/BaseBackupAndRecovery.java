package com.zenlavex.irhost.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Shared state of the cloud backup requests (Backup, BackUpList, BackupDelete, RecoveryData).
 */
public abstract class BaseBackupAndRecovery {

	protected Context context;

	protected AsyncHttpClient client;

	/** Set by cancel paths and read from the HTTP callback threads. */
	protected volatile boolean isCanceled;
}
