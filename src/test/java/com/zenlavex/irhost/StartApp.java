package com.zenlavex.irhost;

import android.app.Activity;

import com.mirinix.irhost.R;
import com.zenlavex.standin.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not a test): starts the stand-ins, puts the phone on Wi-Fi, opens the
 * launcher, runs the main looper for -Dstart.seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIn standIn = StandIn.start();
		try {
			AppEnv.wifiOn();
			Activity home = AppEnv.launch();
			long ms = 1000L * Integer.getInteger("start.seconds", 10);
			System.out.println("=== screen ===\n" + AppEnv.screen(home));
			if (home.findViewById(R.id.enter_btn) != null) {
				home.findViewById(R.id.enter_btn).performClick();
			}
			AppEnv.idle(ms);
			System.out.println("=== screen after " + ms / 1000 + " s ===\n" + AppEnv.screen(home));
		} finally {
			standIn.stop();
		}
	}
}
