/*
 * Uploads the data of an account as a named backup and reports the outcome through
 * onBackupResult(id, result). startBackup checks the arguments and builds the form fields with
 * getParams. If that succeeds, doBackupOld serializes the data with JsonTool on a new thread and
 * posts it to the backup endpoint. Results are 1 for missing arguments or a failure without HTTP
 * status, 3 when serialization yields "-1", 4 when the JSON fails the SQL character check, -28 for
 * an unreadable reply, otherwise the server errorcode. The id is the server's id on success and 0
 * otherwise, and after cancel no result is delivered.
 */
package com.zenlavex.irhost.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlavex.irhost.constants.WUrl;
import com.zenlavex.irhost.json.JsonTool;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：备份数据到服务器
 *
 */
public abstract class Backup extends BaseBackupAndRecovery{

	private static final String TAG = "Backup";

    /**
	 * post的数据
	 */
	ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
	
	/**
	 * 开始备份
	 * @param context 
	 * @param name 用户名
	 * @param password 密码
	 * @param sessionId sessionId
	 * @param backupName 备份名称
	 * @throws Exception
	 */
	public void startBackup(final Context context, String name, final String password, final int sessionId,
			String backupName
			) throws Exception {
		// A missing context, name or password reports (0, 1) immediately on the caller's thread.
		if (context != null && name != null && password != null) {
			this.context = context;
			// Reset so that an earlier cancel does not silence this run.
			isCanceled = false;
			Map<String, String> params = getParams(name, password, sessionId, backupName);
			// getParams has reported why there is nothing to send
			if (params != null) {
				doBackupOld(name, password, sessionId, backupName);
			}
		} else {
			returnResult(0, 1);
		}
	}

	public void cancel() {
		// Set before the abort so that any response already arriving is discarded by returnResult;
		// if no client has been created yet, only the flag changes.
		isCanceled = true;
		if (client != null && context != null) {
			new Thread() {
				public void run() {// 不要在主线程中调用cancelRequests
					client.cancelRequests(context, true);
				};
			}.start();
		}
	}

	/**
	 * 开始备份
	 * @param name 用户名
	 * @param password 密码
	 * @param sessionId sessionId
	 * @param backupName 备份名称
	 * @throws Exception
	 */
	private void doBackupOld(final String name, final String password, final int sessionId,
			final String backupName
			) throws Exception {
		new Thread() {
			public void run() {
				RequestParams params = new RequestParams();
				try {
					params.put("Name", name);
					params.put("Password", password);
					params.put("sessionId", Integer.valueOf(sessionId));
					params.put("backupname", backupName);
					
					// Serialization uses the context stored by startBackup, so this.context must
					// be set before this thread starts.
					String json = JsonTool.toJson(context, name, password, sessionId, backupName);
					if ("-1".equals(json)) {
						// A serialization result of "-1" is reported as code 3 and nothing is
						// sent.
						returnResult(0, 3);
					} else {
						if (StringUtil.checkInvalidCharsSQL(json) == 1) {
							// A return of 1 from the SQL character check stops the upload with
							// code 4.
							returnResult(0, 4);
						} else {
							params.put("Data", json);
							if (!isCanceled && context != null) {
								client = new AsyncHttpClient();
								// Sixty seconds, twice the 30 seconds used by the list and delete
								// requests.
								client.setTimeout(60000);
								LogUtil.d(TAG, "startBackup()-json's length is " + json.getBytes().length);
								client.post(WUrl.URL_BACKUP, params, new AsyncHttpResponseHandler() {
									
									@Override
									public void onFailure(int errorcode, Header[] headers, byte[] responseBody, Throwable error) {
										if (!isCanceled) {
											// Status 0 is mapped to 1 so that a failure cannot be
											// read as the success code 0.
											returnResult(0, errorcode == 0?1:errorcode);
										}
									}

									@Override
									public void onSuccess(String content) {
										LogUtil.i(TAG, "onSuccess()-content:" + content);
										if (!isCanceled) {
											try {
												JSONObject jsonObject = new JSONObject(content);
												JSONObject backup = jsonObject.getJSONObject("Backup");
												int Errorcode = backup.getInt("errorcode");
												
												// 备份成功
												if (Errorcode == 0) {
													// A successful reply must carry "id"; if it is
													// missing, the JSONException path reports -28.
													int id = backup.getInt("id");

													returnResult(id,Errorcode);
												} else {

													returnResult(0, Errorcode);
												}
											} catch (JSONException e) {
												e.printStackTrace();
												returnResult(0,-28);
											}
										}
									}
								});
							} else {
								// Canceled or no context: only logged, and no callback follows.
								LogUtil.e(TAG, "startBackup()-isCalcled["+isCanceled+"] or context is null");
							}

						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					// Any failure while building the request, including one from JsonTool, is only
					// logged and produces no callback.
					e.printStackTrace();
				}
			};
		}.start();

	}

	/**
	 * 提交数据
	 * @param params
	 * @param encode
	 */
	private String submitPostData(Map<String, String> params, String encode) {
		System.setProperty("http.keepAlive", "false");
		byte[] data = getRequestData(params, encode).toString().getBytes();  
		try {
			URL url = new URL(WUrl.URL_BACKUP);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();    		
			httpURLConnection.setConnectTimeout(60000);	    //设置连接超时时间
			httpURLConnection.setReadTimeout(60000);          //设置读取超时时间
			httpURLConnection.setDoInput(true);                 //打开输入流，以便从服务器获取数据
			httpURLConnection.setDoOutput(true);                //打开输出流，以便向服务器提交数据
			httpURLConnection.setRequestMethod("POST");         //设置以Post方式提交数据
			httpURLConnection.setUseCaches(false);              //使用Post方式不能使用缓存
			//设置请求体的类型是文本类型
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			//设置请求体的长度  
			httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
			//获得输出流，向服务器写入数据  
			OutputStream outputStream = httpURLConnection.getOutputStream();
			outputStream.write(data);
			outputStream.flush();
			LogUtil.i(TAG, "submitPostData()-write finish");
			int response = httpURLConnection.getResponseCode();            //获得服务器的响应码
			if(response == HttpURLConnection.HTTP_OK) {
				InputStream inptStream = httpURLConnection.getInputStream(); 
				String result = dealResponseResult(inptStream);
				int[] results = parseJsonResult(result);
				returnResult(results[1], results[0]);
			} else {
				returnResult(0, 1);
			}
		} catch (IOException e) {
			e.printStackTrace();
			returnResult(0, 1);
		} 
		return "";
	}

	/**
	 * 封装参数
	 * @param name
	 * @param password
	 * @param sessionId
	 * @param backupName
	 * @return
	 * @throws Exception
	 */
	private ConcurrentHashMap<String, String> getParams(String name, String password, 
			int sessionId, String backupName)throws Exception {
		map. put("Name", name);
		map.put("Password", password);
		// Every map value is a String, so sessionId 12 is stored as "12".
		map.put("sessionId", sessionId+"");
		map.put("backupname", backupName);
		String json = JsonTool.toJson(context, name, password, sessionId, backupName);
		// When this returns null, the code 3 or 4 has already been reported from here, and
		// startBackup sends nothing.
		if ("-1".equals(json)) {
			returnResult(0, 3);
			return null;
		} else {
			if (StringUtil.checkInvalidCharsSQL(json) == 1) {
				returnResult(0, 4);
				return null;
			} else {
				map.put("Data", json);
				return map;
            }
		}
	}

	/**
	 * 封装
	 * @param params
	 * @param encoding
	 * @return
	 */
	private StringBuffer getRequestData(Map<String, String> params, String encoding) {   
		StringBuffer stringBuffer = new StringBuffer();        //存储封装好的请求体信息
		try {   
			for(Map.Entry<String, String> entry : params.entrySet()) {   
				stringBuffer.append(entry.getKey())
				.append("=")
				.append(URLEncoder.encode(entry.getValue(), encoding))
				.append("&");
			}   
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);    //删除最后一个"&"
		} catch (Exception e) {   
			e.printStackTrace();   
		}   
		
		return stringBuffer;   
	}   

	/**
	 * 处理服务器返回数据
	 * @param inputStream
	 * @return
	 */
	private String dealResponseResult(InputStream inputStream) {   
		String resultData = null;      //存储处理结果
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		try {
			int len;
			while((len = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}   
		resultData = new String(byteArrayOutputStream.toByteArray());    
		return resultData;   
	} 
	
	/**
	 * Shared gate for every result; once isCanceled is set, the callback no longer fires.
	 */
	private void returnResult(int id,int result) {
		if (!isCanceled) {
			onBackupResult(id, result);
		}
	}
	
	/**
	 * 解析返回的数据
	 * @param response
	 * @return
	 */
	private int[] parseJsonResult(String response) {
		int[] results = new int[2];
		int result = 0;
		int id = 0;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response);
			JSONObject backup = jsonObject.getJSONObject("Backup");
			result = backup.getInt("errorcode");
			if (!backup.isNull("id")) {
				id = backup.getInt("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = -28;
		}
		results[0] = result;
		results[1] = id;
		return results;
	}
	
	/**
	 * 备份结果回调
	 * @param id
	 * @param result
	 */
	public abstract void onBackupResult(int id, int result);
	
	

}
