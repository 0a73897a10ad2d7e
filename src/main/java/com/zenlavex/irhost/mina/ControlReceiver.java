package com.zenlavex.irhost.mina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver MinaService registers for the local action "control". Nothing in the app sends that
 * action, so it does nothing.
 */
public class ControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
