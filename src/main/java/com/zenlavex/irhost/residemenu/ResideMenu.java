/*
 * Side menu of the main screen, built as a vertical LinearLayout of Buttons. Its open state is
 * nothing but its visibility: openMenu and closeMenu switch between VISIBLE and GONE, and isOpened
 * reads it back.
 */
package com.zenlavex.irhost.residemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * 主界面的侧边菜单：一列菜单项，可打开和关闭。
 */
public class ResideMenu extends LinearLayout {

	public ResideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Starts hidden, so isOpened is false until openMenu is called.
		setVisibility(GONE);
	}

	/** Adds an item that closes the menu and then runs the listener. */
	public void addMenuItem(int titleRes, final OnClickListener listener) {
		Button item = new Button(getContext());
		item.setText(titleRes);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes first, so the listener runs with the menu already hidden.
				closeMenu();
				listener.onClick(v);
			}
		});
		addView(item);
	}

	public boolean isOpened() {
		return getVisibility() == VISIBLE;
	}

	public void openMenu() {
		setVisibility(VISIBLE);
	}

	public void closeMenu() {
		setVisibility(GONE);
	}
}
