package com.zenlavex.irhost.ui;

/**
 * The backup-name popup as BackUpListActivity holds it. The name is
 * asked on BackUpActivity, so nothing shows this popup and close() has nothing to take down.
 */
public abstract class BackupPopup {

	public abstract void onConfirm(String backupName);

	public void close() {
	}
}
