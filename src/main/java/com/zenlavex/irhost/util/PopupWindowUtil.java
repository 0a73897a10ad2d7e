package com.zenlavex.irhost.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.PopupWindow;

/**
 * Set-up and dismissal of the app's full-screen popups.
 */
public class PopupWindowUtil {

	/** Dismisses p if it exists and is showing. */
	public static void disPopup(PopupWindow p) {
		if (p != null && p.isShowing()) {
			p.dismiss();
		}
	}

	/** Progress popup: transparent background, focusable, so back or a touch outside closes it. */
	public static void initPopup(PopupWindow p, Context context) {
		initPopup(p, new ColorDrawable(Color.TRANSPARENT), 1);
	}

	/**
	 * Popup with the given background, focusable (back closes it). mode 1: a touch outside also
	 * closes it; mode 2: only its own buttons and back do.
	 */
	public static void initPopup(PopupWindow p, Drawable bg, int mode) {
		p.setBackgroundDrawable(bg);
		p.setFocusable(true);
		p.setOutsideTouchable(mode == 1);
	}
}
