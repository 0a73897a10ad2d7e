/*
 * Fetches the server's version JSON over HTTP in checkVersion and compares its versionCode with
 * the installed one; that call blocks, so it belongs off the UI thread. checkVersion also stores
 * versionName and url in fields that checkVersionUpdae's dialog reads later. The prompt should
 * therefore follow a checkVersion that returned true, since before any successful check both
 * fields are null.
 */
package com.zenlavex.irhost.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the server for a newer app version and offers its download.
 */
public class UpdateApkManager {

	private static final String TAG = "UpdateApkManager";
	/** Answers {"versionCode":int,"versionName":string,"url":string} */
	private static final String VERSION_URL = "http://irhost.example/jsp/version.jsp";
	/**
	 * Applied separately to connecting and to each read, in milliseconds.
	 */
	private static final int TIMEOUT = 10 * 1000;

	private Context context;
	private String versionName;
	private String url;

	public UpdateApkManager(Context context) {
		this.context = context;
	}

	/**
	 * Blocking: asks the server for the latest version. true when its versionCode is greater than
	 * the installed one.
	 */
	public boolean checkVersion() throws IOException, JSONException {
		HttpURLConnection con = (HttpURLConnection) new URL(VERSION_URL).openConnection();
		con.setConnectTimeout(TIMEOUT);
		con.setReadTimeout(TIMEOUT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = con.getInputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
		} finally {
			// Runs even when reading fails, so the connection is released before the exception
			// propagates.
			con.disconnect();
		}
		// Decoded only once the whole body is buffered, so a UTF-8 character split across two
		// 1024-byte reads stays whole.
		String content = out.toString("UTF-8");
		LogUtil.d(TAG, "checkVersion()-content:" + content);
		JSONObject json = new JSONObject(content);
		int serverCode = json.getInt("versionCode");
		// versionName is optional and becomes "" when absent; a missing versionCode or url throws
		// JSONException, so no update is offered.
		versionName = json.optString("versionName");
		url = json.getString("url");
		// Strictly greater: server 12 against installed "11" gives true, while an equal code gives
		// false.
		return serverCode > Integer.parseInt(AppTool.getAppVersionCode(context));
	}

	/** Shows the update prompt for the version found by checkVersion; OK opens its URL. */
	public void checkVersionUpdae() {
		new AlertDialog.Builder(context)
				.setTitle(R.string.update_title)
				.setMessage(context.getString(R.string.update_message, versionName))
				.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton(R.string.cancle, null)
				.show();
	}
}
