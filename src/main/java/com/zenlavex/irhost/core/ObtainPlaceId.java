/*
 * Turns the device location into a server place id: start() runs a LocationCity round, and a
 * successful country and city are sent in a POST to the place-id URL from WUrl, whose JSON reply
 * supplies Errorcode and placeId. Every outcome goes through callback(), which posts a Message to
 * a main-looper Handler, so onPlaceId runs on the main thread, with placeId -1 on any failure.
 */
package com.zenlavex.irhost.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zenlavex.irhost.constants.WUrl;
import com.zenlavex.irhost.util.LogUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ObtainPlaceId
{
    private static final String TAG = ObtainPlaceId.class.getSimpleName();

    private static final int TIMEOUT = 5000;
    private Handler mHandler;
    private LocationCity mLocationCity;
    private AsyncHttpClient client = new AsyncHttpClient();
    // The library holds a responder only weakly until its answer is handled; this keeps it.
    private AsyncHttpResponseHandler responseHandler;

    public ObtainPlaceId(Activity context)
    {
        mLocationCity = new LocationCity(context) {
            @Override
            public void onCity(String country, String city, int errorId)
            {
                if (errorId == 0)
                {
                    getPlaceId(country, city);
                } else
                {
                    // Location error codes are passed on unchanged.
                    callback(-1, errorId);
                }
            }
        };
        initHandler(context);
    }

    public void start()
    {
        mLocationCity.location();
    }

    private void initHandler(Activity context)
    {
        mHandler = new Handler(context.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // arg1 carries the place id and arg2 the error code, matching callback().
                int placeid = msg.arg1;
                int result = msg.arg2;
                onPlaceId(placeid, result);
            }
        };
    }

    private void callback(int placeid, int errorId)
    {
        Message message = mHandler.obtainMessage();
        message.arg1 = placeid;
        message.arg2 = errorId;
        mHandler.sendMessage(message);
    }

    private void getPlaceId(String country, String city)
    {
        String url = AsyncHttpClient.getUrlWithQueryString(false, WUrl.getCityPlaceIdURL(country, city),
                null);
        LogUtil.d(TAG, "getPlaceId()-country:" + country + ",city:" + city + ",url:" + url);
        client.setTimeout(TIMEOUT);
        client.post(url, responseHandler = new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(String content)
            {
                LogUtil.d(TAG, "onSuccess()-content:" + content);
                try
                {
                    JSONObject jsObject = new JSONObject(content);
                    // A reply with Errorcode 0 and placeId "42" gives onPlaceId(42, 0); a non-zero
                    // Errorcode is passed on with placeId -1.
                    int errorId = jsObject.getInt("Errorcode");
                    if (errorId == 0)
                    {
                        String placeId = jsObject.getString("placeId");
                        callback(Integer.valueOf(placeId), errorId);
                    } else
                    {
                        callback(-1, errorId);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // Unparsable JSON and HTTP failures both report error code 1.
                    callback(-1, 1);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
                callback(-1, 1);
            }
        });
    }

    /**
     * placeId is -1 whenever ErrorCode is not 0.
     */
    public abstract void onPlaceId(int placeId, int ErrorCode);
}
