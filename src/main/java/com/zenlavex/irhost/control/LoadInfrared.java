/*
 * Queries an HTTP endpoint for infrared code files that match a device type, brand, command and
 * captured IR bytes, and can download each listed file to local storage. loadUrl posts the query
 * and parseIrJson fills infraredProducts and urls. The list then goes either to onLoadUrlResult or
 * to one loadIR thread per product. Each thread bumps a success or failure counter under the
 * instance lock, and checkLoadIrFinish reports through onLoadResult once every download has
 * settled. cancleLoad sets a flag that the callbacks and threads check, so they stop reporting.
 */
package com.zenlavex.irhost.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlavex.irhost.bo.InfraredProduct;
import com.zenlavex.irhost.infrared.InfraredHelper;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LoadInfrared {
	/**
	 * Milliseconds; used for the async client and for the connect timeout of each file download.
	 */
	private static final int TIMEOUT = 15000;// 连接超时的判断
	/**
	 * Read once at class initialisation, so the system property must be set before the class is
	 * first used.
	 */
	private static final String URL = System.getProperty("irhost.standardir.url", "http://203.0.113.1:10003/jsp/StandardIR.jsp");
	private static final String TAG = "LoadInfrared";
	private InfraredHelper infraredHelper = new InfraredHelper();
	private List<InfraredProduct> infraredProducts = new ArrayList<InfraredProduct>();
	/**
	 * downCount is the number of downloads expected; checkLoadIrFinish compares it with the sum of
	 * the success and failure counters.
	 */
	private int downCount = 0;
	private int downSuccessCount = 0;
	private int downFailCount = 0;
	private Map<String, String> urls = new HashMap<String, String>();// 记录需要下载的链接，下载失败的会被移除

	private boolean isCanceled = false;// 是否取消下载，取消后不再回调
	private AsyncHttpClient client;
	/** Held here: android-async-http 1.4.4 keeps the handler only weakly until its reply is handled. */
	private AsyncHttpResponseHandler responseHandler;
	/**
	 * Order from the latest loadUrl, with null stored as "", so parseIrJson can call equals on it.
	 */
	private String command;
	private boolean loadIr;// true，获取链接后下载红外码文件，false，只返回获取到的链接

	/**
	 * 根据类型，品牌，编号，下载红外码
	 * 
	 * @param context
	 * @param IrType
	 * @param Brand
	 * @param Order
	 * @param ir
	 */
	public void loadUrl(final Context context, String IrType, String Brand, final String Order, byte[] ir, final boolean loadIr) {
		// Results, counters and the cancel flag are reset so a new query never mixes with the
		// previous one.
		if (infraredProducts == null) {
			infraredProducts = new ArrayList<InfraredProduct>();
		} else if (infraredProducts.size() > 0) {
			infraredProducts.clear();
		}
		if (urls == null) {
			urls = new HashMap<String, String>();
		} else if (urls.size() > 0) {
			urls.clear();
		}
		command = Order == null ? "" : Order;
		downCount = 0;
		downSuccessCount = 0;
		downFailCount = 0;
		isCanceled = false;
		this.loadIr = loadIr;
		RequestParams params = new RequestParams();
		try {
			// Null inputs are sent as empty strings.
			params.put("IrType", URLEncoder.encode(IrType == null ? "" : IrType, "utf-8"));
			params.put("Brand", URLEncoder.encode(Brand == null ? "" : Brand, "utf-8"));
			params.put("Order", URLEncoder.encode(Order == null ? "" : Order, "utf-8"));
			String irStr = StringUtil.bytesToHexString(ir);
			LogUtil.d(TAG, "loadUrl()-ir:" + irStr);
			params.put("IR", URLEncoder.encode(irStr == null ? "" : irStr, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		client = new AsyncHttpClient();
		// 拼接完整URL，仅用于日志
		String url = AsyncHttpClient.getUrlWithQueryString(false, URL, params);
		LogUtil.d(TAG, "loadUrl()-url:" + url);
		client.setTimeout(TIMEOUT);
		// The handler is stored in the field in the same expression, so this object keeps a strong
		// reference while the request runs.
		client.post(URL, params, responseHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				LogUtil.i(TAG, "onSuccess()-content:" + content);
				int result = parseIrJson(context, content);
				// A parse failure (result 1) is not handled here: with no products and loadIr set,
				// it ends up reporting 1 through returnLoadResult.
				if (isCanceled || result == 2) {
					return;
				}
				if (loadIr) {
					if (infraredProducts != null && infraredProducts.size() > 0) {
						// Overwrites the count that parseIrJson accumulated with the final list
						// size, so the finish check waits for exactly one outcome per product.
						downCount = infraredProducts.size();
						downSuccessCount = 0;
						downFailCount = 0;
						for (InfraredProduct infraredProduct : infraredProducts) {
							loadIR(context, infraredProduct.getUrl(), false);
						}
					} else {
						returnLoadResult(1);
					}
				} else {
					onLoadUrlResult(infraredProducts);
				}
			};

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				LogUtil.e(TAG, "onFailure()-statusCode:" + statusCode);
				error.printStackTrace();
				if (isCanceled) {
					return;
				}
				if (!loadIr) {
					// A status of 0 becomes 1, because 0 means success to onLoadResult.
					onLoadResult(infraredProducts, statusCode == 0 ? 1 : statusCode);
				} else {
					returnLoadResult(statusCode == 0 ? 1 : statusCode);
				}
			};

			@Override
			public void onFinish() {
			};
		});
	}

	/**
	 * 下载红外码
	 * 
	 * @param context
	 * @param urlStr
	 * @param loadOneFile 是否只获取一个红外码
	 */
	public void loadIR(final Context context, final String urlStr, final boolean loadOneFile) {
		// An empty link is counted as a success and starts no thread.
		if (urlStr == null || urlStr.length() == 0) {
			downSuccessCount++;
			urls.remove(urlStr);
			return;
		}
		// Clears the cancel flag, so a direct call after cancleLoad reports again.
		isCanceled = false;
		new Thread() {

			@Override
			public void run() {
				String fileName = InfraredHelper.parseFileName(urlStr);
				InputStream is = null;
				InputStream istream = null;
				OutputStream output = null;
				try {
					URL url = new URL(urlStr);
					URLConnection con = null;
					con = url.openConnection();
					con.setConnectTimeout(TIMEOUT);
					con.connect();
					con.getContentLength();
					is = url.openStream();
					istream = con.getInputStream();
					// Checked before any file is touched, so a download cancelled here leaves
					// nothing on disk.
					if (isCanceled) {
						return;
					}
					infraredHelper.initDir(context);
					File dir = new File(infraredHelper.getDir(context));
					if (!dir.exists()) {
						dir.mkdir();
					}
					// The path is derived from the URL; FileOutputStream truncates an existing
					// file, so a repeat download replaces it.
					File file = new File(infraredHelper.getPath(context, urlStr));
					if (!file.exists()) {
						file.createNewFile();
					}
					output = new FileOutputStream(file);
					byte[] buffer = new byte[1024];
					int count = 0;
					while (true) {
						count = is.read(buffer);
						if (count == -1) {
							break;
						}
						output.write(buffer, 0, count);
					}
					output.flush();
					output.close();
					istream.close();
					// If cancelled after writing, the file stays but no callback runs.
					if (isCanceled) {
						return;
					}
					if (loadOneFile) {
						onLoadInfraredResult(urlStr, fileName, 0);
						return;
					} else {
						// Several download threads update the counters and lists concurrently, so
						// the update and finish check run under the instance lock.
						synchronized (LoadInfrared.this) {
							downSuccessCount++;
							checkLoadIrFinish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (isCanceled) {
						return;
					}
					if (loadOneFile) {
						onLoadInfraredResult(urlStr, fileName, 1);
						return;
					}
					synchronized (LoadInfrared.this) {
						downFailCount++;
						// Removing the failed link is how checkLoadIrFinish later drops its
						// product from the reported list.
						urls.remove(urlStr);
						LogUtil.d(TAG, "loadIR()-downFailCount:" + downFailCount);
						checkLoadIrFinish();
					}
				} finally {
					// Closing again here covers the exception path, where the streams were left
					// open.
					try {
						if (output != null) {
							output.close();
						}
						if (is != null) {
							is.close();
						}
						if (istream != null) {
							istream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
	}

	/**
	 * 取消下载
	 * 
	 * @param context
	 */
	public void cancleLoad(Context context) {
		// Set before cancelling, so the response handler and running threads return without any
		// callback.
		isCanceled = true;
		if (client != null) {
			client.cancelRequests(context, true);
		}
	}

	/**
	 * 解析JSON
	 * 
	 * @param context
	 * @param json
	 * @return
	 */
	private int parseIrJson(Context context, String json) {
		// Returns 0 when the list was read and 1 when errorcode is not "0" or the JSON does not
		// have the expected shape.
		int result = 0;
		JSONObject jsObject;
		try {
			jsObject = new JSONObject(json);
			// The expected shape is
			// {"standardIR":{"errorcode":"0","irLists":[{"company","match","order","url"}, ...]}}.
			JSONObject jsonObject = jsObject.getJSONObject("standardIR");
			String errorcode = jsonObject.getString("errorcode");
			if (errorcode != null && errorcode.equals("0")) {
				JSONArray iritemJsonArray = jsonObject.getJSONArray("irLists");
				if (iritemJsonArray != null) {
					int irItemCount = iritemJsonArray.length();
					JSONObject irItemJsonObject = null;
					boolean stop = false;
					for (int i = 0; i < irItemCount; i++) {
						irItemJsonObject = iritemJsonArray.getJSONObject(i);
						String company = irItemJsonObject.getString("company");
						String match = irItemJsonObject.getString("match");// 配中率
						String command = irItemJsonObject.getString("order");
						String url = irItemJsonObject.getString("url");
						// Stops at the first item whose non-empty order differs from the requested
						// command, while items with an empty order are kept. Example: for command
						// "power" with orders power, "", mode, the first two are taken.
						if (!this.command.equals(command) && command != null && command.length() > 0) {
							break;
						}
						if (url != null && url.length() > 0) {
							InfraredProduct infraredProduct = new InfraredProduct();
							infraredProduct.setCommand(command);
							infraredProduct.setCompany(company);
							// The match text is cut at the decimal point before parsing, so "87.5"
							// becomes 87.
							int index = match.indexOf(".");
							if (index >= 0) {
								match = match.substring(0, index);
							}
							infraredProduct.setMatch(Integer.valueOf(match));
							// Spaces are stripped, and the stripped form is both the product URL
							// and the key in urls, which the finish filter relies on.
							url = url.replaceAll(" ", "");
							infraredProduct.setUrl(url);
							infraredProducts.add(infraredProduct);
							downCount++;// 按照总数的下载次数
							urls.put(url, url);
						}
						if (stop) {
							result = 2;
							break;
						}

					}
				}
			} else {
				jsonObject.getString("errorMessage");
				result = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = 1;
		}
		return result;
	}

	/**
	 * 是否下载完成
	 */
	private void checkLoadIrFinish() {
		// Example: downCount 3 with two successes and one failure gives count 3, so the two
		// successful products are reported with result 0.
		int count = downFailCount + downSuccessCount;
		LogUtil.d(TAG, "checkLoadIrFinish()-downFailCount:" + downFailCount + ",downSuccessCount:" + downSuccessCount + ",totalCount:" + downCount + ",loadIr:" + loadIr);
		if (count >= downCount && loadIr) {
			// 只保留链接仍在urls里的产品，即去掉下载失败的
			List<InfraredProduct> products = new ArrayList<InfraredProduct>();
			for (int i = 0; i < infraredProducts.size(); i++) {
				InfraredProduct product = infraredProducts.get(i);
				String url = product.getUrl();
				if (urls.containsKey(url)) {
					products.add(product);
				}
			}
			infraredProducts = products;
			// 0 if at least one file downloaded; 1 if none did.
			returnLoadResult(downSuccessCount > 0 ? 0 : 1);
		}
	}

	/**
	 * 返回下载结果
	 * 
	 * @param result
	 */
	private void returnLoadResult(int result) {
		onLoadResult(infraredProducts, result);
	}

	/**
	 * 下载结果回调
	 * 
	 * @param infraredProducts
	 * @param result 0代表下载成功，非0代表下载失败
	 */
	public abstract void onLoadResult(List<InfraredProduct> infraredProducts, int result);

	/**
	 * 下载url链接文件结果
	 * 
	 * @param url 下载的url
	 * @param fileName 文件名称
	 * @param result result 0代表下载成功，非0代表下载失败
	 */
	public void onLoadInfraredResult(String url, String fileName, int result) {

	};

	/**
	 * 下载Url链接结果
	 * 
	 * @param infraredProducts
	 */
	public void onLoadUrlResult(List<InfraredProduct> infraredProducts) {

	};

}
