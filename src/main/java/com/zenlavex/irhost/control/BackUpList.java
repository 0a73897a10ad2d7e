/*
 * Fetches the list of backups stored on the server for an account and hands it to a subclass
 * through onRecoveryResult. getBackUpList records the context and clears the cancel flag. On a new
 * thread it then posts type, version, credentials and session id to the backup-list endpoint, and
 * the response handler parses the "Backup" object into RecoveryInfo items. Results from the
 * response handlers go through returnResult, which drops them once isCanceled is set, so a cancel
 * made after the request started suppresses the callback.
 */
package com.zenlavex.irhost.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlavex.irhost.constants.WUrl;
import com.zenlavex.irhost.data.RecoveryInfo;
import com.zenlavex.irhost.util.LogUtil;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BackUpList extends BaseBackupAndRecovery{
	private static final String TAG = "BackUpList";

	public void getBackUpList(final Context context, final int type,final int Version,
			final int sessionId, final String name, final String password) {
		// A missing context, name or password reports -1 at once on the caller's thread, and no
		// request is made.
		if (context != null && name != null && password != null) {
			this.context = context;
			isCanceled = false;
			new Thread() {
				public void run() {
					RequestParams params = new RequestParams();
					try {
						params.put("Type", Integer.valueOf(type));
						params.put("Version", Integer.valueOf(Version));
						params.put("Name", name);
						params.put("Password", password);
						params.put("sessionId", Integer.valueOf(sessionId));
						// Checked again inside the thread, so a cancel issued between the call and
						// the thread start prevents the request.
						if (!isCanceled && context != null) {
							client = new AsyncHttpClient();
							client.setTimeout(30000);
							client.setURLEncodingEnabled(true);
							LogUtil.d(TAG, "getBackUpList()-url:"+WUrl.URL_OBTAIN_BACKUPS);
							client.post(WUrl.URL_OBTAIN_BACKUPS, params,
									new AsyncHttpResponseHandler() {
										@Override
										public void onFailure(int errorcode, Header[] headers, byte[] responseBody, Throwable error) {
											LogUtil.e(TAG, "onFailure()");
											if (!isCanceled) {
												// An error code of 0, meaning no HTTP status was
												// received, is turned into 1 so that a failure never
												// looks like the success code 0.
												returnResult(errorcode == 0?1:errorcode, null);
											}
										}

										public void onSuccess(String content) {
											LogUtil.e(TAG, "onSuccess()-content:"+content);
											if (!isCanceled) {
												try {
													JSONObject jsonObject = new JSONObject(content);
													JSONObject backup = jsonObject.getJSONObject("Backup");
													int Errorcode = backup.getInt("errorcode");

													// A nonzero server errorcode is passed on unchanged
													// with a null list.
													if (Errorcode == 0) {
														JSONArray array = backup.getJSONArray("backupList");
														if (array!= null) {
															int size = array.length();
															ArrayList<RecoveryInfo> datas = new ArrayList<RecoveryInfo>();
															LogUtil.i(TAG,
																	"onSuccess()-已备份数量，size:"
																			+ size);
															for (int x = 0; x < size; x++) {
																RecoveryInfo Item = new RecoveryInfo();
																JSONObject info = array.getJSONObject(x);

																// Each entry must carry "id", "backupname" and
																// "time"; a missing key throws, and the whole call
																// reports -28 instead of a partial list.
																Item.Id = info.getInt("id");
																Item.Label = info.getString("backupname");
																Item.Time = info.getString("time");
																datas.add(Item);
																LogUtil.i(TAG,
																		"onSuccess()-item:"
																				+ Item);
															}

															if(datas!=null){
																returnResult(0,
																		datas);
															}
														} else {
															returnResult(Errorcode,
																	null);
														}
													} else {
														returnResult(Errorcode,
																null);

													}
												} catch (JSONException e) {
													e.printStackTrace();
													// -28 marks a reply that could not be read as the
													// expected JSON.
													returnResult(-28,
															null);
												} catch (Exception e) {
													e.printStackTrace();
													returnResult(-28,
															null);
												}
											}
										}
									});
						}
					} catch (Exception e) {
						// Errors raised while building the request are only logged, so the
						// subclass gets no callback in that case.
						e.printStackTrace();
					}
				};
			}.start();

		} else {
			returnResult(-1, null);
		}

	}

	/**
	 * Results from the response handlers and the argument check pass through here; the callback
	 * runs on whichever thread produced the result, which is the caller's thread for the -1 case.
	 */
	private void returnResult(int resultCode, ArrayList<RecoveryInfo> dates) {
		if (!isCanceled) {
			onRecoveryResult(resultCode, dates);
		}
	}

	public abstract void onRecoveryResult(int resultCode, ArrayList<RecoveryInfo> dates);

}
