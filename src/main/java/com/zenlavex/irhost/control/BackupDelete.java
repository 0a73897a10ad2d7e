/*
 * Deletes one server backup by id and reports onDeleteResult(id, result). The result is the server
 * errorcode, or 1 for missing arguments or a failure without HTTP status, another HTTP status for
 * other failures, 2 when building the request throws, and -28 for an unreadable reply. The post is
 * issued directly from the calling thread. The id is kept in a field so that every callback names
 * the backup it concerns.
 */
package com.zenlavex.irhost.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlavex.irhost.constants.WUrl;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除备份文件
 * 
 */
public abstract class BackupDelete extends BaseBackupAndRecovery{
	private static final String TAG = "BackupDelete";

	/**
	 * Set before the request and read by returnResult; a second delete on the same instance
	 * replaces it.
	 */
	private int id;
	/**
	 * 开始删除
	 * @param context 上下文对象
	 * @param id 备份id
	 * @param name 用户名
	 * @param password 密码
	 * @param sessionId sessionId
	 */
	public void delete(final Context context, final int id, String name, String password,
			int sessionId) {
		if (context != null && name != null && password != null) {
			this.context = context;
			this.id = id;
			RequestParams params = new RequestParams();
			try {
				params.put("Name", name);
				params.put("Password", password);
				params.put("sessionId", Integer.valueOf(sessionId));
				params.put("Id", id+"");
				if (!isCanceled && context != null) {
					client = new AsyncHttpClient();
					client.setURLEncodingEnabled(true);
					client.setTimeout(30000);
					client.post(WUrl.URL_DELETE, params, new AsyncHttpResponseHandler() {
						// Answered on the request's thread, as the other backup requests are (built
						// off the main thread): 1.4.4 holds a main-thread responder only weakly.
						{ setUseSynchronousMode(true); }
						
						@Override
						public void onSuccess(String content) {

							if (!isCanceled) {

								try {
									JSONObject jsonObject = new JSONObject(content);
									JSONObject backup = jsonObject.getJSONObject("Backup");
									int Errorcode = backup.getInt("errorcode");

									if (Errorcode != 0) {
										// A failed reply must also hold "errorMessage"; otherwise
										// the JSONException path reports -28 in place of the
										// server's code.
										backup.getString("errorMessage");
									}
									returnResult(Errorcode);
								} catch (JSONException e) {
									e.printStackTrace();
									returnResult(-28);
								}
							}
						}
						
						@Override
						public void onFailure(int errorcode, Header[] headers, byte[] responseBody, Throwable error) {
							// Status 0 becomes 1; this path and returnResult have no isCanceled
							// check, so a failure is reported even after a cancel.
							returnResult(errorcode == 0?1:errorcode);
						}
					});
				}

			} catch (Exception e) {
				e.printStackTrace();
				returnResult(2);
			}
		} else {
			returnResult(1);
		}

	}

	private void returnResult(int result) {
		onDeleteResult(id, result);
	}
	
	/**
	 * 删除结果回调
	 * @param id
	 * @param result
	 */
	public abstract void onDeleteResult(int id, int result);

}
