package com.zenlavex.irhost.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirinix.irhost.R;

/**
 * Full-screen confirm popup for deleting. The confirm button calls
 * confirm() and leaves the popup up (the caller dismisses it on the result); cancel and the back
 * key only dismiss it.
 */
public abstract class DeletePopup {
	private PopupWindow popup;

	public abstract void confirm();

	public void showPopup(Activity activity, int msgRes, int okRes, int cancelRes) {
		View view = activity.getLayoutInflater().inflate(R.layout.ui_delete_popup, null);
		((TextView) view.findViewById(R.id.ui_delete_msg)).setText(msgRes);
		Button ok = (Button) view.findViewById(R.id.ui_delete_ok);
		Button cancel = (Button) view.findViewById(R.id.ui_delete_cancel);
		ok.setText(okRes);
		cancel.setText(cancelRes);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// a background lets the back key dismiss the popup
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public boolean isShowing() {
		return popup != null && popup.isShowing();
	}

	public void dismiss() {
		if (isShowing()) {
			popup.dismiss();
		}
	}
}
