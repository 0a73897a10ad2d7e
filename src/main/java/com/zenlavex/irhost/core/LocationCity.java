/*
 * Resolves the device's country and city: location() starts a LocationManagerProxy request and a
 * platform LocationManager request side by side, and each fix from either goes through
 * processPositioin, which reverse-geocodes it in English and reports to the subclass through
 * onCity. The isCallbacked flag is cleared at each location() call and set by the first report, so
 * only the first outcome of a round, success or failure, reaches onCity. A 5-second Runnable
 * posted with the platform request stops every source and reports errorId 1 if no platform fix has
 * been recorded by then.
 */
package com.zenlavex.irhost.core;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.PermissionUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class LocationCity
{
    private static final String TAG = LocationCity.class.getSimpleName();
    private static final String language = "en";
    
    private Context mContext;

    public LocationClient mLocationClient = null;
    public MyLocationListenner myListener = new MyLocationListenner();
    
    private LocationManager locationManager;
    /**
     * Last fix passed to updateWithNewLocation; the timeout Runnable reads null as no fix arrived.
     */
    private Location mLocation;
    private LocationManagerProxy mLocationManagerProxy;
    
    private Handler mHandler = new Handler();
    /**
     * Volatile so a write made in one callback is seen by callbacks on other threads.
     */
    private volatile boolean isCallbacked = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateWithNewLocation(location);
        }
        @Override
        public void onProviderDisabled(String provider) {
            // A disabled provider clears mLocation without geocoding, so the pending timeout will
            // count the round as having no fix.
            updateWithNewLocation(null);
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    /**
     * Only configures the LocationClient and fetches the proxy; no request starts until location()
     * is called.
     */
    public LocationCity(Activity context)
    {
        mContext = context;
        mLocationClient = new LocationClient(mContext);
        mLocationClient.registerLocationListener(myListener);
        setLocationOption();
        mLocationManagerProxy = LocationManagerProxy.getInstance(context);
    }

    /**
     * Without location permission it reports errorId -31 at once and starts nothing; otherwise it
     * clears the flag so this round can report, then starts both requests.
     */
    public void location()
    {
        if (!PermissionUtil.isAllowPosition(mContext))
        {
            setCallback(false);
            onCity(null, null, -31);
        } else
        {
            setCallback(false);
            amdLocation();
            googleLocation();
        }
    }

    private void bdLocation()
    {
        if (!mLocationClient.isStarted())
        {
            mLocationClient.start();
        }
    }
    
    private void amdLocation()
    {
        mLocationManagerProxy.requestLocationData("lbs", -1, -1f, new AMapLocationListener() {
            
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
                
            }
            
            @Override
            public void onProviderEnabled(String provider)
            {
                
            }
            
            @Override
            public void onProviderDisabled(String provider)
            {
                
            }
            
            @Override
            public void onLocationChanged(Location location)
            {
                // This fix also sets mLocation, which keeps the timeout from reporting, and the
                // proxy is destroyed afterwards.
                updateWithNewLocation(location);
                if (mLocationManagerProxy != null)
                {
                    mLocationManagerProxy.destroy();
                }
            }
            
            @Override
            public void onLocationChanged(AMapLocation location)
            {
                // An AMapLocation fix is geocoded without setting mLocation, so the timeout still
                // calls stop(), but it reports nothing if this fix already reached onCity.
                if (location != null)
                {
                    processPositioin(location.getLatitude(), location.getLongitude());
                }
            }
        });
    }

    private void stopAMapLocation()
    {
        if (mLocationManagerProxy != null)
        {
            mLocationManagerProxy.destroy();
        }
    }

    public void stop()
    {
        if (locationManager != null)
        {
            locationManager.removeUpdates(locationListener);
        }
        if (mLocationClient != null)
        {
            mLocationClient.stop();
        }
        stopAMapLocation();
    }

    private Runnable stop = new Runnable()
    {
        @Override
        public void run()
        {
            // With no platform fix recorded, it stops every source and, if nothing was reported
            // yet, sends null country and city with errorId 1.
            if (mLocation == null)
            {
                stop();
                if (!isCallbacked())
                {
                    setCallback(true);
                    onCity(null, null, 1);
                }
            }
        }
    };

    private void googleLocation()
    {
        Criteria criteria = new Criteria(); // 查询条件
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false); // 是否允许付费
        criteria.setPowerRequirement(Criteria.POWER_LOW);// 对电量要求
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);// 位置的提供者
        // When no provider fits the criteria, the first enabled provider is used; with none
        // enabled at all, nothing is requested and no timeout is posted.
        String provider = locationManager.getBestProvider(criteria, true);
        if (StringUtil.isEmpty(provider))
        {
            List<String> providers = locationManager.getProviders(true);
            if (providers != null && providers.size() > 0)
            {
                provider = providers.get(0);
            }
        }
        if (provider != null)
        {
            // Updates every 2000 ms with no minimum distance, so several fixes can be geocoded
            // inside the 5000 ms window.
            locationManager.requestLocationUpdates(provider, 2000, 0, locationListener);// 监听坐标
            mHandler.postDelayed(stop, 5000L);
        }
    }

    // 设置相关参数
    private void setLocationOption()
    {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
        option.setCoorType("gcj02"); // 返回的定位结果坐标系为gcj02
        option.setScanSpan(0); // 设置发起定位请求的间隔时间为0ms
        option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
        mLocationClient.setLocOption(option);
    }

    /**
     * Takes the first address found; its country code goes through justCountry and its locality is
     * upper-cased. For example, code FR with locality Paris gives FR, PARIS and errorId 0, which
     * stops every source before onCity(FR, PARIS, 0). No address, no locality or an IOException
     * leaves errorId 1 and keeps the sources running, yet still uses up the round's one onCity
     * call.
     */
    private void processPositioin(double latitude, double longitude)
    {
        StringBuffer sb = new StringBuffer(256);
        int errorId = 1;
        String country = null;
        String city = null;
        Geocoder gc = new Geocoder(mContext, new Locale(language));
        try
        {
            List<Address> addresses = gc.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0)
            {
                Address address = addresses.get(0);
                if (address != null)
                {
                    country = address.getCountryCode();
                    country = justCountry(country);
                    if (address.getLocality() != null)
                    {
                        city = address.getLocality().toUpperCase();
                    }

                    sb.append(country).append("\n");
                    sb.append(city).append("\n");
                }
            }
        } catch (IOException e)
        {
        }
        if (StringUtil.isEmpty(country) || StringUtil.isEmpty(city))
        {
            errorId = 1;
        } else
        {
            errorId = 0;
        }
        if (errorId == 0)
        {
            stop();
        }
        // Later fixes of the same round are still geocoded and logged but not reported.
        if (!isCallbacked())
        {
            setCallback(true);
            onCity(country, city, errorId);
        }
        LogUtil.i(TAG, "processPositioin()-" + sb.toString());
    }

    /**
     * 监听函数，有更新位置的时候，解析所在的国家和城市
     */
    protected void updateWithNewLocation(Location location)
    {
        mLocation = location;
        if (mLocation != null)
        {
            processPositioin(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * 实现定位回调监听
     */
    public class MyLocationListenner implements BDLocationListener
    {

        @Override
        public void onReceiveLocation(BDLocation location)
        {
            if (location != null)
                processPositioin(location.getLatitude(), location.getLongitude());
        }

        public void onReceivePoi(BDLocation poiLocation)
        {

        }
    }

    /**
     * Gets errorId 0 with both names set, 1 after a timeout or failed lookup, and -31 without
     * permission.
     */
    public abstract void onCity(String country, String city, int errorId);

    private synchronized void setCallback(boolean b)
    {
        isCallbacked = b;
    }

    private boolean isCallbacked()
    {
        return isCallbacked;
    }
    
    /**
     * Null, empty and "340" all become "cn" and any other code is kept, so an address that was
     * found never leaves country empty.
     */
    private String justCountry(String country)
    {
        if(!StringUtil.isEmpty(country))
        {
            if(country.equals("340"))
            {
                country = "cn";
            }
        }else
        {
            country = "cn";
        }
        return country;
    }

}
