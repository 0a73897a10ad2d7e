/*
 * Shows short text popups styled with a shared background, black text and a fixed size, and can
 * cancel them. Every display path builds a fresh TextView and hands it to one shared Toast, which
 * is created on first use. Because of this, a new message replaces the view of the toast already
 * showing. Overloads that take a Handler post the work to that handler's thread, and do nothing if
 * the handler is null.
 */
package com.zenlavex.irhost.util;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;

/**
 * 简单工具类
 */
public class ToastUtil {

	private  static final int BG_ID = R.drawable.toast_bg;
	private static final int FONT_SIZE = 18; // 字体大小

	/**
	 * This single instance is shared by every caller and thread, and the cancel methods act on
	 * whatever it is currently showing.
	 */
	private static Toast toast;

	public static void showToast(final Context context, final String text) {
		TextView tView = getTextView(context);
		tView.setText(text);
		show(context, tView, Toast.LENGTH_SHORT);
	}

	public static void showToast(final Context context, final int textId) {
		if (context != null) {
			TextView tView = getTextView(context);
			tView.setText(textId);
			show(context, tView, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * toast.
	 * @param context
	 * @param mHandler
	 * @param textId
	 */
	public static void showToast(final Context context, Handler mHandler, final int textId) {
		// The view is built inside the posted Runnable, so it is created on the handler's thread.
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					TextView tView = getTextView(context);
					tView.setText(textId);
					show(context, tView, Toast.LENGTH_SHORT);
				}
			});
		}
	}

	/**
	 * toast.
	 * @param context
	 * @param mHandler
	 * @param text
	 */
	public static void showToast(final Context context, Handler mHandler, final String text) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					TextView tView = getTextView(context);
					tView.setText(text);
					show(context, tView, Toast.LENGTH_SHORT);
				}
			});
		}
	}

	/**
	 * Behaves the same as cancle(); does nothing before the first toast exists.
	 */
	public static void dismissToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * cancel toast.
	 * @param mHandler
	 */
	public static void dismiss(Handler mHandler) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					// toast is read when the Runnable runs, so a toast created after this call is
					// still cancelled.
					if (toast != null) {
						toast.cancel();
					}
				}
			});
		}
	}
	
	/**
	 * Show toast.
	 * @param context 
	 * @param textId 
	 * @param duration 
	 */
	public static void show(final Context context, int textId, int duration) {
		if (context != null) {
			String text = context.getResources().getString(textId);
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView, duration);
		}
	}
	
	/**
	 * Show toast.
	 * @param context 
	 * @param text 
	 * @param duration 
	 */
	public static void show(final Context context, String text, int duration) {
		if (context != null) {
			TextView tView = getTextView(context);
			tView.setText(text);
			show(context, tView, duration);
		}
	}

	/**
	 * Show toast.
	 * @param context 
	 * @param mHandler 
	 * @param textId 
	 * @param duration 
	 */
	public static void show(final Context context, Handler mHandler, final int textId, final int duration) {
		if (mHandler != null && context != null) {
			// The string and TextView are created on the calling thread; only setText and showing
			// run on the handler's thread.
			final String text = context.getResources().getString(textId);
			final TextView tView = getTextView(context);
			mHandler.post(new Runnable() {
				public void run() {
					tView.setText(text);
					show(context, tView, duration);
				}
			});
		}
	}
	
	/**
	 * Show toast.
	 * @param context 
	 * @param mHandler 
	 * @param text 
	 * @param duration 
	 */
	public static void show(final Context context, Handler mHandler, final String text, final int duration) {
		if (mHandler != null && context != null) {
			final TextView tView = getTextView(context);
			mHandler.post(new Runnable() {
				public void run() {
					tView.setText(text);
					show(context, tView, duration);
				}
			});
		}
	}

	/**
	 * Format a string resource with the given content.
	 * @param context 
	 * @param id 
	 * @param content 
	 * @return String
	 */
	public static String getToastStr(Context context, int id, String content) {
		// The resource is used as a format pattern with content as its single argument. For
		// example, a pattern "Saved %s" with "Kitchen" gives "Saved Kitchen".
		return String.format(context.getResources().getString(id), content);
	}

	private static TextView getTextView(Context context) {

		// A new view is made for each message, because the shared Toast's view is replaced on
		// every show.
		TextView tView = new TextView(context);
		tView.setTextColor(context.getResources().getColor(R.color.black));
		tView.setBackgroundResource(BG_ID);
		tView.setTextSize(FONT_SIZE);
		tView.setGravity(Gravity.CENTER);
		tView.setPadding(15, 8, 15, 8);
		return tView;
	}

	private static void show(Context context, TextView textView, int duration) {
		// Created lazily on the first show, then reused for the life of the process.
		if (toast == null) {
			// The shared toast holds the application context, not the first caller's.
			toast = new Toast(context.getApplicationContext());
		}
		toast.setView(textView);
		// Any value other than LENGTH_SHORT maps to LENGTH_LONG. For example, 5000 gives a long
		// toast rather than a 5-second one.
		toast.setDuration(duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		toast.show();
	}

	public static void cancle() {
		if (toast != null) {
			toast.cancel();
		}
	}

	//取消的时候注意线程问题
	public static void cancle(Handler mHandler) {
		// toast is checked for null at call time, and the cancel runs later on the handler's
		// thread.
		if (mHandler != null && toast != null) {
			mHandler.post(new Runnable() {
				public void run() {
					toast.cancel();
				}
			});
		}
	}

}
