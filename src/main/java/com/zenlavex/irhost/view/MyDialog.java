package com.zenlavex.irhost.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * The app's modal "loading" dialog (a spinner). The back key cancels
 * it; touches outside do not.
 */
public class MyDialog {

	public static Dialog getMyDialog(Context context) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(new ProgressBar(context));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/** Shows the dialog unless its activity is finishing. */
	public static void show(Context context, Dialog dialog) {
		if (!(context instanceof Activity && ((Activity) context).isFinishing())) {
			dialog.show();
		}
	}

	public static void dismiss(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
