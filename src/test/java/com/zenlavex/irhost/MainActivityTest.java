package com.zenlavex.irhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsNameAndMenu() {
		Activity home = AppEnv.launch();
		assertEquals(MainActivity.class, home.getClass());
		home.findViewById(com.mirinix.irhost.R.id.enter_btn).performClick();
		home.findViewById(com.mirinix.irhost.R.id.menu_btn).performClick();
		String screen = AppEnv.screen(home);
		assertTrue(screen, screen.contains(home.getString(com.mirinix.irhost.R.string.app_name)));
		assertTrue(screen, screen.contains(home.getString(com.mirinix.irhost.R.string.menu_about)));
	}
}
