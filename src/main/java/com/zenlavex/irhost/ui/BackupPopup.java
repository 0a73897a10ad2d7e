package com.zenlavex.irhost.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.mirinix.irhost.R;

/**
 * Missing class written anew: full-screen popup asking for a backup name. Confirm passes the
 * typed name to onConfirm(String) and leaves the popup up (the caller closes it on the result);
 * cancel and the back key close it.
 */
public abstract class BackupPopup {
	private PopupWindow popup;

	public abstract void onConfirm(String backupName);

	public void showPopup(Activity activity) {
		close();
		View view = activity.getLayoutInflater().inflate(R.layout.ui_backup_popup, null);
		final EditText name = (EditText) view.findViewById(R.id.ui_backup_name_et);
		Button ok = (Button) view.findViewById(R.id.ui_backup_ok);
		Button cancel = (Button) view.findViewById(R.id.ui_backup_cancel);
		ok.setText(R.string.confirm);
		cancel.setText(R.string.cancle);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm(name.getText().toString());
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void close() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}
}
