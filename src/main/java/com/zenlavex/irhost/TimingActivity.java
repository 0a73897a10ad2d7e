/*
 * Lists the stored timing tasks of one device and opens AddTimingActivity to add more, with a
 * limit of 10 tasks per device uid. TimingDao reads run in AsyncTasks, and the list adapter is
 * built from the results on the UI thread. While the screen is resumed, an RF broadcast reloads
 * the list.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.adapter.TimingAdapter;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.util.List;

/**
 * 定时
 */
public class TimingActivity extends Activity {

    private static final String TAG = TimingActivity.class.getSimpleName();

    // 定时数据
    private List<Timing> timings;
    // 定时列表
    private ListView tinimgList;
    // 定时适配器
    private TimingAdapter timingAdapter;

    private Dialog progDialog;

    // dialog消失
    private static final int DISMISS_DIALOG_WHAT = 1;

    private static final int QUERY_COUNTDOWN_WHAT = 4;
    private Context context;
    private Device device;

    // 刷新定时列表
    public static final String RF = "refush";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timing_layout);
        context = this;
        device = (Device) getIntent().getSerializableExtra("device");
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        tinimgList = (ListView) findViewById(R.id.device_timing_lv);
        progDialog = MyDialog.getMyDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.sendEmptyMessageDelayed(QUERY_COUNTDOWN_WHAT, 500);
        // Registered here and unregistered in onPause, so refresh broadcasts are only handled
        // while the screen is in front.
        BroadcastUtil.recBroadcast(rfReceiver, context, RF);
        // The list is reloaded on every resume, which picks up tasks added in AddTimingActivity.
        refreshTimingList();
    }

    @Override
    public void onPause() {
        super.onPause();
        BroadcastUtil.unregisterBroadcast(rfReceiver, context);
    }

    /**
     * @param v
     * @return void
     * @Title: back
     * @Description: 返回
     */
    public void back(View v) {
        finish();
    }

    /**
     * @param v
     * @return void
     * @Title: add
     * @Description: 添加定时任务
     */
    public void add(View v) {
        new AsyncTask<Void, Void, Integer>() {
            protected Integer doInBackground(Void... v) {
                // The count is looked up by device uid only, without the device index.
                return new TimingDao(context).queryTimingNum(device.getUid());
            }

            ;

            @Override
            protected void onPostExecute(Integer result) {
                // 定时任务最多 10 个
                if (result != null && result >= 10) {
                    // The product type picks which limit message is shown: type 0 gets timingMax
                    // and any other type gets timingMax_allone.
                    int proType = AppTool.obtainProduct(device.getModel());
                    ToastUtil.show(context, proType == 0 ? R.string.timingMax : R.string.timingMax_allone,
                            Toast.LENGTH_LONG);
                } else {
                    Intent intent = new Intent(context, AddTimingActivity.class);
                    intent.putExtra("device", device);
                    startActivity(intent);
                }
            }
        }.execute();
    }

    /**
     * @return void
     * @Title: refreshTimingList
     * @Description: 修改列表数据
     */
    private void refreshTimingList() {
        new AsyncTask<Void, Void, List<Timing>>() {

            @Override
            protected List<Timing> doInBackground(Void... arg0) {
                // The list is filtered by both uid and device index, unlike the count in add.
                timings = new TimingDao(context).queryAllTimings(device.getUid(),
                        device.getDeviceIndex());
                return timings;
            }

            @Override
            protected void onPostExecute(List<Timing> result) {
                LogUtil.d(TAG, "refreshTimingList()-timings:" + result);
                // Skips touching views once the activity is finishing, since the query may end
                // after the screen closes.
                if (!isFinishing()) {
                    // The adapter is created on the first load; later loads only swap its data.
                    if (null == timingAdapter) {
                        timingAdapter = new TimingAdapter(TimingActivity.this, result, device);
                        tinimgList = (ListView) findViewById(R.id.device_timing_lv);
                        tinimgList.setAdapter(timingAdapter);
                    } else {
                        timingAdapter.setData(result);
                    }
                }
            }
        }.execute();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DISMISS_DIALOG_WHAT:
                    MyDialog.dismiss(progDialog);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 刷新列表
     */
    private BroadcastReceiver rfReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refreshTimingList();
        }
    };

}
