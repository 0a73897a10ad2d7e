package com.zenlavex.irhost.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirinix.irhost.R;

/**
 * A confirm dialog with an icon, a message and two buttons. The
 * confirm button calls onConfirm() and leaves the dialog open (the caller closes it when its work
 * ends); the cancel button closes it. An object (e.g. the chosen id) can ride along.
 */
public abstract class CommonDialog {
	private Dialog dialog;
	private Object object;

	public abstract void onConfirm();

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
	}

	/** cancelable: whether the back key closes the dialog. */
	public void show(Context context, int iconRes, String message, int okTextRes, int cancelTextRes,
			boolean cancelable) {
		close();
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.ui_common_dialog);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		((ImageView) dialog.findViewById(R.id.ui_common_icon)).setImageResource(iconRes);
		((TextView) dialog.findViewById(R.id.ui_common_msg)).setText(message);
		Button ok = (Button) dialog.findViewById(R.id.ui_common_ok);
		Button cancel = (Button) dialog.findViewById(R.id.ui_common_cancel);
		ok.setText(okTextRes);
		cancel.setText(cancelTextRes);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		dialog.show();
	}

	public void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
