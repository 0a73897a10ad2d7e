/*
 * Base for screens sharing one progress dialog. showWiWoDialog creates the dialog on first use and
 * shows it, dismissWiWoDialog hides it, and onDestroy hides it before the activity goes. mContext
 * is set in onCreate, and back() finishes the activity.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenlavex.irhost.view.MyDialog;

/**
 * Base of screens that use the shared progress dialog.
 */
public class BaseActivity extends Activity {
	protected Context mContext;
	private Dialog wiwoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	protected void showWiWoDialog() {
		if (wiwoDialog == null) {
			wiwoDialog = MyDialog.getMyDialog(this);
		}
		MyDialog.show(this, wiwoDialog);
	}

	protected void dismissWiWoDialog() {
		MyDialog.dismiss(wiwoDialog);
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		dismissWiWoDialog();
		super.onDestroy();
	}
}
