/*
 * Shows the app name and version and runs an update check when the user asks for one. checkUpdate
 * needs a network connection. It opens a full-screen progress popup, arms a 10-second timeout
 * message and starts UpdateThread, which calls UpdateApkManager.checkVersion off the UI thread.
 * The thread answers through the shared handler with one of three message codes. The handler
 * closes the popup and either hands over to checkVersionUpdae, reports that no update is needed,
 * or reports failure.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.update.UpdateApkManager;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.PopupWindowUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.VibratorUtil;

public class AboutActivity extends Activity {
	private static final String TAG = "AboutActivity";

	/**
	 * Created on the first check, then reused by later checks and by the handler's new-version
	 * branch.
	 */
	private UpdateApkManager apkManager;

	/**
	 * A new popup is built on every checkUpdate, and the handler dismisses it when any of the
	 * three result codes arrives.
	 */
	private PopupWindow progress_popup;

	/** 需要更新 */
	private final int needUpdatemsg = 1;
	/** 不需要更新 */
	private final int notNeedUpdatemsg = 2;
	/** 检查版本超时 */
	private final int checkUpdateTimeOutMsg = 3;
	/** 检查版本超时超过 */
	private final int checkUpdateTimeOut = 10 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView app_name_tv = (TextView) findViewById(R.id.app_name_tv);
		String name = getString(R.string.app_name);
		app_name_tv.setText(name);

		TextView version_tv = (TextView) findViewById(R.id.version_tv);
		String version = getString(R.string.soft_version)
				+ AppTool.getAppVersionName(this);
		version_tv.setText(version);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change delivered here restarts the app through AppTool instead of
		// keeping the current screen.
		AppTool.reStartApp(this);
	}

	/**
	 * 网络服务
	 */
	public void wiwoService(View v) {
		System.out.println("wiwoService()");
	}

	/**
	 * 检查版本升级
	 */
	public void checkUpdate(View v) {
		System.out.println("checkUpdate()");

		// A checkNet result of -1 is treated as no connection, and then no popup, timeout or
		// thread is started.
		if (NetUtil.checkNet(this) == -1) {
			ToastUtil.showToast(AboutActivity.this, R.string.net_not_connect);
		} else {
			VibratorUtil.setVirbrator(this);

			View progress_view = LayoutInflater.from(this).inflate(
					R.layout.progress_popup, null);

			progress_popup = null;
			// MATCH_PARENT in both directions, so the progress popup covers the full window.
			progress_popup = new PopupWindow(progress_view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			PopupWindowUtil.initPopup(progress_popup, this);
			progress_popup.showAtLocation(progress_view, Gravity.CENTER, 0, 0);
			progress_popup
					.setOnDismissListener(new PopupWindow.OnDismissListener() {

						@Override
						public void onDismiss() {
							// Dismissing the popup, for any reason, clears whichever of the three
							// result messages are still queued.
							handler.removeMessages(needUpdatemsg);
							handler.removeMessages(notNeedUpdatemsg);
							handler.removeMessages(checkUpdateTimeOutMsg);
						}
					});

			// The manager is built lazily and kept, so repeated checks share one instance.
			if (apkManager == null) {
				apkManager = new UpdateApkManager(this);
			}
			// Any earlier timeout is removed first, so each press gets a fresh window of
			// checkUpdateTimeOut = 10 * 1000 = 10000 ms.
			handler.removeMessages(checkUpdateTimeOutMsg);
			handler.sendEmptyMessageDelayed(checkUpdateTimeOutMsg,
					checkUpdateTimeOut);

			// The version check runs on a worker thread, and its answer comes back only through
			// handler messages.
			new UpdateThread().start();
		}
	}

	public void mDebug(View v) {
	}

	/***
	 * 回退
	 */
	public void back(View v) {
		this.finish();
	}

	/**
	 * Built with the no-argument constructor while the activity is being constructed, so it is
	 * bound to the main looper, and handleMessage may touch the popup and show toasts.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int msgWhat = msg.what;

			if (msgWhat == needUpdatemsg) {
				LogUtil.i(TAG, "有新版本，需要升级");
				handler.removeMessages(checkUpdateTimeOutMsg);
				handler.removeMessages(needUpdatemsg);
				apkManager.checkVersionUpdae();
				PopupWindowUtil.disPopup(progress_popup);
			} else if (msgWhat == notNeedUpdatemsg) {
				handler.removeMessages(notNeedUpdatemsg);
				handler.removeMessages(checkUpdateTimeOutMsg);
				PopupWindowUtil.disPopup(progress_popup);

				LogUtil.w(TAG, "不需要升级，消失对话框");
				ToastUtil.showToast(AboutActivity.this, R.string.notNeedUpdate);
			} else if (msgWhat == checkUpdateTimeOutMsg) {
				handler.removeMessages(checkUpdateTimeOutMsg);
				PopupWindowUtil.disPopup(progress_popup);

				LogUtil.w(TAG, "检查版本超时，消失对话框");
				ToastUtil.showToast(AboutActivity.this, R.string.check_update_fail);
			}
		}

	};

	/**
	 * UpdateThread
	 */
	private final class UpdateThread extends Thread {
		public UpdateThread() {
		}

		@Override
		public void run() {
			// Gives this worker thread its own Looper, which Android requires before a Handler can
			// be created on that thread.
			Looper.prepare();
			try {

				LogUtil.d("DEBUG", "检查更新的线程");
				// An exception here ends the check at once, as the timeout does.
				if (apkManager.checkVersion()) {
					// 有新版本，需要升级
					handler.removeMessages(needUpdatemsg);
					handler.removeMessages(checkUpdateTimeOutMsg);
					handler.sendEmptyMessage(needUpdatemsg);
				} else {
					// 不需要升级
					handler.removeMessages(checkUpdateTimeOutMsg);
					handler.removeMessages(notNeedUpdatemsg);
					handler.sendEmptyMessage(notNeedUpdatemsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Failures reuse the timeout code, so the user sees the same check_update_fail
				// toast as after 10 seconds without an answer.
				handler.sendEmptyMessage(checkUpdateTimeOutMsg);
			}
			// The answer is posted, so the loop below returns at once and the thread ends.
			Looper.myLooper().quit();
			Looper.loop();
		}
	}
}
