package com.zenlavex.irhost.core;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.ServerHostListCache;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ObtainServerHost {

    private static final String TAG = ObtainServerHost.class.getSimpleName();

    private ArrayList<String> ipLists = new ArrayList<String>();
    // The library holds a responder only weakly until its answer is handled; these keep them.
    private AsyncHttpResponseHandler hostHandler, listHandler;

    public void obtain(final Context context) {
        ipLists.clear();
        LogUtil.d(TAG, "obtain()-Start to obtain server ip.");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(5000);
        client.post("http://hostserver.example/getHost", hostHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String content) {
                try {
                    JSONObject jsObject = new JSONObject(content);
                    LogUtil.i(TAG, "onSuccess()-jsObject:" + jsObject + "http://hostserver.example/getHost");
                    int errorCode = jsObject.getInt("Errorcode");
                    if (errorCode == 0) {
                        String ip = jsObject.getString("ip");
                        LogUtil.d(TAG, "ip = " + ip);
                        if (!StringUtil.isEmpty(ip)) {
                            ServerHostCache.saveServerHost(context, ip);
                        }
                    } else {
                        LogUtil.e(TAG, "obtain()-content:" + content + "http://hostserver.example/getHost");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    client.post("http://hostserver.example/getHostList?source=WiWo", listHandler = new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            try {

                                JSONObject jsObject = new JSONObject(content);
                                LogUtil.i(TAG, "onSuccess()-jsObject:" + jsObject
                                        + "http://hostserver.example/getHostList?source=WiWo");
                                int errorCode = jsObject.getInt("Errorcode");
                                if (errorCode == 0) {
                                    String ip = jsObject.getString("ip");
                                    if (!StringUtil.isEmpty(ip)) {
                                        StringTokenizer st = new StringTokenizer(ip, ";");
                                        while (st.hasMoreElements()) {
                                            String ipString = st.nextToken();
                                            LogUtil.d(TAG, "Token:" + ipString);
                                            if (!ipLists.contains(ipString)) {
                                                if (ipString.equals(ServerHostCache.getServerHost(context))) {
                                                    ipLists.add(0, ipString);
                                                } else {
                                                    ipLists.add(ipString);
                                                }
                                            }
                                        }
                                        LogUtil.d(TAG, "ipLists = " + ipLists);
                                        if (ipLists.size() != 0) {
                                            ServerHostListCache.saveServerHostList(context, ipLists);
                                        }
                                    }
                                } else {
                                    LogUtil.e(TAG, "obtain()-content:" + content
                                            + "http://hostserver.example/getHostList?source=WiWo");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int errorCode, Header[] headers, byte[] body, Throwable e) {
                            LogUtil.e(TAG, "onFailure()-errorCode:" + errorCode
                                    + "http://hostserver.example/getHostList?source=WiWo");
                        }
                    });
                    onServerHost(ServerHostCache.getServerHost(context));
                }
            }

            @Override
            public void onFailure(int errorCode, Header[] headers, byte[] body, Throwable e) {
                LogUtil.e(TAG, "onFailure()-errorCode:" + errorCode + "http://hostserver.example/getHost");
                onServerHost(ServerHostCache.getServerHost(context));
            }

        });
    }

    public abstract void onServerHost(String ip);
}
