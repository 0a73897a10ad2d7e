package com.zenlavex.irhost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.residemenu.ResideMenu;

/**
 * 主界面：应用名、菜单和每个设备的界面。
 */
public class MainActivity extends Activity {

	private ResideMenu resideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		resideMenu = (ResideMenu) findViewById(R.id.resideMenu);
		resideMenu.addMenuItem(R.string.menu_about, open(AboutActivity.class));
		resideMenu.addMenuItem(R.string.menu_user_guide, open(UserGuideActivity.class));
	}

	private View.OnClickListener open(final Class<?> screen) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		};
	}

	/** 打开或关闭菜单 */
	public void menu(View v) {
		if (resideMenu.isOpened()) {
			resideMenu.closeMenu();
		} else {
			resideMenu.openMenu();
		}
	}
}
