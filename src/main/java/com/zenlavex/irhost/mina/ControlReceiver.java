package com.zenlavex.irhost.mina;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local "control" action: sends the packet in "receData" to the gateway named by "uid".
 */
public class ControlReceiver extends BroadcastReceiver {

	public ControlReceiver() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		final byte[] data = intent.getByteArrayExtra("receData");
		final String uid = intent.getStringExtra("uid");
		new Thread() {
			public void run() {
				MinaService.mSend(context, data, uid);
			}
		}.start();
	}
}
