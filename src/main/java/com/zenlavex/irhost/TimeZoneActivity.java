/*
 * Shows a time-zone list read from a language-specific XML resource and preselects the stored zone
 * or the device default. The user can pick a zone and toggle daylight saving. Picking a row or
 * pressing confirm turns the daylight flag and the zone's half-hour digit into a DST code from 0
 * to 3. When the network check passes, confirm shows a full-screen progress popup, stores the zone
 * id, DST code, list position and offset parts through TimeZoneUtil, and asks SyncClock2 to set
 * the clock. Its finish callback reports the result and removes the popup on the handler's thread.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.adapter.TimeZoneAdapter;
import com.zenlavex.irhost.bo.MyTimeZone;
import com.zenlavex.irhost.core.SyncClock2;
import com.zenlavex.irhost.util.DateUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.PopupWindowUtil;
import com.zenlavex.irhost.util.TimeZoneUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.WifiUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 时区列表
 */
public class TimeZoneActivity extends Activity implements AdapterView.OnItemClickListener {
    private String TAG = "TimeZoneActivity";
    private static final String XMLTAG_TIMEZONE = "timezone";
    /**
     * It follows the checkbox, and onItemClick also sets it from the zone data.
     */
    private int daylight = 0; // 是否开启夏令时，0未使用，1使用
    /**
     * Static, so shared by all instances; reset to false in onCreate and at the start of confirm.
     */
    public static boolean isFinish = false; // 是否设置完成
    private Handler handler;
    /**
     * DST code: 0 is daylight on with a whole-hour offset, 1 is off and whole-hour, 2 is on with
     * decimal 5, and 3 is off with decimal 5.
     */
    private int DST = 1;
    private Context context;
    private int position;
    private CheckBox daylight_cb;
    ListView timezone_lView;
    private List<MyTimeZone> timezone_list;
    private TimeZoneAdapter timezoneAdapter;
    private PopupWindow popupWindow;// 带进度条的PopupWindow
    /**
     * Static like timeZoneInt, so a new instance holds the last values until initTimeZoneList sets
     * them.
     */
    private static int timeZonedecimal = 0;// 时区里面的小数点后一位
    private static int timeZoneInt = 0;
    private String tzId;
    private MyTimeZone selectedTimeZone;
    private SyncClock2 mSyncClock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_timezone);
        System.gc();
        handler = new Handler();
        context = this;
        daylight_cb = (CheckBox) findViewById(R.id.daylight_cb);
        // Only records the flag; confirm recomputes the DST code from it.
        daylight_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    daylight = 1;
                } else {
                    daylight = 0;
                }
            }
        });

        // Runs after the checkbox listener is set, so its setChecked call also updates daylight
        // when the box state changes.
        initTimeZoneList();
        isFinish = false;
        mSyncClock = new SyncClock2(this) {

            @Override
            public void finish(int result) {
                // 0 means success and -30 a socket error, per the messages shown; any other result
                // is reported as a failed sync.
                if (result == 0) {
                    showFinishToast();
                } else if (result == -30) {
                    ToastUtil.showToast(TimeZoneActivity.this.context, TimeZoneActivity.this.handler, R.string.no_socket_error);
                } else {
                    ToastUtil.showToast(TimeZoneActivity.this.context, TimeZoneActivity.this.handler, R.string.timeZone_synchronization_fail);
                }

                // The dismissal goes through handler, which was created in onCreate on the UI
                // thread, so it runs there whatever thread calls finish.
                TimeZoneActivity.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        PopupWindowUtil.disPopup(TimeZoneActivity.this.popupWindow);
                    }
                });
            }
        };
    }

    private void initTimeZoneList() {

        timezone_list = getZones();
        tzId = TimeZoneUtil.getTzId(context);
        if (tzId==null||tzId.equals(""))
            tzId =DateUtil.getTimeZoneIdDefault();
        // Keeps the last matching index. With no match, position keeps its prior value, 0 on the
        // first run, so the first zone is chosen.
        for (int i = 0; i < timezone_list.size(); i++) {
            if (timezone_list.get(i).getId().equals(tzId))
                position = i;
        }

        timezoneAdapter = new TimeZoneAdapter(this, timezone_list, tzId);
        // Null on the first call; this branch only frees an earlier list view if the method runs
        // again.
        if (timezone_lView != null) {
            timezone_lView.destroyDrawingCache();
            timezone_lView = null;
        }
        timezone_lView = (ListView) findViewById(R.id.timezoneList_lv);
        timezone_lView.setVisibility(View.VISIBLE);
        timezone_lView.setAdapter(timezoneAdapter);
        timezone_lView.setOnItemClickListener(this);
        timezone_lView.setSelection(position);

        // Requires a non-empty list: a failed parse returns an empty one, and get(position) would
        // then throw.
        selectedTimeZone = timezone_list.get(position);
        timeZonedecimal = selectedTimeZone.getTimeZonedecimal();
        timeZoneInt = selectedTimeZone.getTimeZoneInt();

        DST = TimeZoneUtil.getDST(context);
        // This sees tzId after the default fallback, so it only forces DST 1 when that default is
        // empty too.
        if (tzId==null||tzId.equals(""))
            DST = 1;
        // Codes 1 and 3 mean no daylight saving, so the box is unchecked.
        if (DST == 1 || DST == 3) {
            daylight_cb.setChecked(false);
        } else {
            daylight_cb.setChecked(true);
        }

    }

    /**
     * 读取时区列表
     */
    private List<MyTimeZone> getZones() {
        List<MyTimeZone> myData = new ArrayList<MyTimeZone>();
        XmlResourceParser xrp = null;
        try {
            // The value of the en string resource picks the file: cn and ru get their own lists,
            // and anything else gets the English one.
            String language = getResources().getString(R.string.en);
            if (language.equals("en")) {
                xrp = this.getResources().getXml(R.xml.timezones);
            } else if (language.equals("cn")) {
                xrp = this.getResources().getXml(R.xml.timezones_zh);
            } else if (language.equals("ru")) {
                xrp = this.getResources().getXml(R.xml.timezones_ru);
            } else {
                xrp = this.getResources().getXml(R.xml.timezones);
            }


            // Advances to the first start tag, the root, then one step into its contents.
            while (xrp.next() != XmlResourceParser.START_TAG) {
                continue;
            }
            xrp.next();

            // Each pass skips to the next start tag, returning the zones so far at end of
            // document, and the loop stops at the root's end tag.
            while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                while (xrp.getEventType() != XmlResourceParser.START_TAG) {
                    if (xrp.getEventType() == XmlResourceParser.END_DOCUMENT) {
                        return myData;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals(XMLTAG_TIMEZONE)) {
                    MyTimeZone cTimeZone = new MyTimeZone();
                    // The first attribute is taken as the id, and nextText leaves the parser on
                    // the element's end tag.
                    String id = xrp.getAttributeValue(0);
                    String displayName = xrp.nextText();

                    String timezone = DateUtil.getTimeZoneById(id);
					// The map must hold tzInteger, tzdecimal and daylight, since unboxing a
					// missing key throws.
					Map<String, Integer> timeZoneMap = DateUtil.getTimeZoneMapById(id);
					
					int timeZoneInt = timeZoneMap.get("tzInteger");
					int timeZonedecimal = timeZoneMap.get("tzdecimal");
					int daylight = timeZoneMap.get("daylight");
                    cTimeZone.setId(id);
                    cTimeZone.setDisplayName(displayName);
                    cTimeZone.setDaylight(daylight);
                    cTimeZone.setTimezone(timezone);
                    cTimeZone.setTimeZoneInt(timeZoneInt);
                    cTimeZone.setTimeZonedecimal(timeZonedecimal);
                    myData.add(cTimeZone);
                }
                // After nextText this loop does nothing; next then moves past the end tag toward
                // the following element.
                while (xrp.getEventType() != XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                xrp.next();
            }
        } catch (XmlPullParserException e) {
            LogUtil.e(TAG, ("Ill-formatted timezones.xml file"));
        } catch (IOException e) {
            LogUtil.e(TAG, ("Unable to read timezones.xml file"));
        } finally {
            if (xrp != null) {
                xrp.close();
            }
        }
        return myData;
    }

    public void confirm(View v) {
        isFinish = false;
        // Drops any popup left from an earlier confirm before a new one is made.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // -1 and 2 stop here with a toast; any other value goes on to the sync.
        int wifiFlag = WifiUtil.checkNet(context);
        if (wifiFlag == -1) {
            ToastUtil.showToast(context, R.string.net_not_connect);
        } else if (wifiFlag == 2) {
            ToastUtil.showToast(context, R.string.settingNotWifi);
        } else {
            // Same mapping as onItemClick but using the checkbox flag, so checked with decimal 5
            // gives 2. A decimal other than 0 or 5 leaves DST unchanged.
            if ((daylight == 1) && (timeZonedecimal == 0))
                DST = 0;
            else if ((daylight == 0) && (timeZonedecimal == 0))
                DST = 1;
            else if ((daylight == 1) && (timeZonedecimal == 5))
                DST = 2;
            else if ((daylight == 0) && (timeZonedecimal == 5))
                DST = 3;

            View progress_view = LayoutInflater.from(this).inflate(R.layout.progress_popup, null);
            popupWindow = new PopupWindow(progress_view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            PopupWindowUtil.initPopup(popupWindow, context);
            popupWindow.showAtLocation(progress_view, Gravity.CENTER, 0, 0);

            // Settings are stored before the sync runs, so they stay saved even if it fails.
            TimeZoneUtil.saveTzId(context, tzId);
            TimeZoneUtil.saveDST(context, DST);
            TimeZoneUtil.savePosition(context, position);
            TimeZoneUtil.saveTimeZoneDecimal(context, timeZonedecimal);
            TimeZoneUtil.saveTimeZoneInt(context, timeZoneInt);
            // Only the whole-hour part goes to syncClock; a half-hour zone is told apart by DST 2
            // or 3.
            mSyncClock.syncClock(timeZoneInt, DST);
        }
    }

    private void showFinishToast() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                PopupWindowUtil.disPopup(popupWindow);
                ToastUtil.show(context, R.string.timeZone_synchronization_completed, Toast.LENGTH_LONG);
            }
        });
    }

    public void back(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parameter shadows the field, hence this.position.
        this.position = position;
        selectedTimeZone = timezone_list.get(position);
        tzId = selectedTimeZone.getId();
        timeZonedecimal = selectedTimeZone.getTimeZonedecimal();
        timeZoneInt = selectedTimeZone.getTimeZoneInt();
        // Rows 19 and 47 always get daylight 1 whatever their data says, so these indices depend
        // on the XML order.
        if (position == 19 || position == 47) {
            daylight = 1;
        } else {
            daylight = selectedTimeZone.getDaylight();
        }
        if ((daylight == 1) && (timeZonedecimal == 0))
            DST = 0;
        else if ((daylight == 0) && (timeZonedecimal == 0))
            DST = 1;
        else if ((daylight == 1) && (timeZonedecimal == 5))
            DST = 2;
        else if ((daylight == 0) && (timeZonedecimal == 5))
            DST = 3;

        timezoneAdapter.refresh(tzId);

        // setChecked fires the listener when the state changes, which keeps daylight equal to what
        // the box shows.
        if (DST == 1 || DST == 3) {
            daylight_cb.setChecked(false);
        } else {
            daylight_cb.setChecked(true);
        }

    }
}
