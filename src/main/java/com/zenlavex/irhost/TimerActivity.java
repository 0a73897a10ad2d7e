/*
 * Lets the user view, set and cancel one countdown for the device passed in the "device" extra. On
 * open it asks for the current countdown through cdControl. Start and cancel send new requests
 * only when the network status is 1 and the cached socket model is 1. Every reply arrives in
 * cdResult, which reads the pending operation code, updates TIMER, countdownType and command,
 * saves changes through GatewayDao and posts to mHandler so setTimerView redraws on the UI thread.
 * While a type 0 countdown runs, TimerThread lowers TIMER once a second and posts a redraw on each
 * tick.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.lee.wheel.widget.TosGallery;
import com.lee.wheel.widget.WheelView;
import com.zenlavex.irhost.adapter.WheelTextAdapter;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.control.CdControl;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.VibratorUtil;
import com.zenlavex.irhost.view.MyDialog;

/**
 * 设置定时开关
 */
public class TimerActivity extends Activity {

    // 操作
    private int operation;

    // 定时类型
    private int countdownType = 0;

    //定时时间
    private volatile int TIMER = 0;

    // 开关动作
    protected int command = 0;
    // 定时开关
    private CheckBox trigger_open;
    //定时关闭
    private CheckBox trigger_create;
    // 动作
    private ImageView action_iv;
    private TextView timer_action_tv;
    // 小时选择器
    private WheelView mHourWheel;
    // 分钟选择器
    private WheelView mMinuteWheel;
    // 秒选择器
    private WheelView mSecondWheel;

    private Button button;

    //设备的uid
    private String uid;

    //设备的model
    private String model;

    //设备的
    private Device device;

    // 数据适配器
    private WheelTextAdapter hourAdapter;

    private WheelTextAdapter minuteAdapter;

    private WheelTextAdapter secondAdapter;

    private Context context;

    private LinearLayout action_ll;

    private Dialog progDialog;

    /**
     * Ticking thread started after a successful type 0 start or query, and interrupted in
     * onDestroy.
     */
    private TimerThread updateThread;

    //更新秒表
    private static final int UPDATE_WHAT = 7;
    private static final int DISMISS_WHAT = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init must run before queryCountdown, because the query shows progDialog, which init
        // creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_layout);
        context = this;
        device = (Device) getIntent().getSerializableExtra("device");
        // uid is also used to filter cdResult replies, so replies for other devices are ignored.
        uid = device.getUid();
        model = device.getModel();
        init();
        queryCountdown();
    }

    /**
     * 定时器初始化
     */
    private void init() {
        progDialog = MyDialog.getMyDialog(context);
        action_ll = (LinearLayout) this.findViewById(R.id.action_ll);
        action_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                action(v);
            }

        });
        timer_action_tv = (TextView) this.findViewById(R.id.timer_action_tv);
        action_iv = (ImageView) this.findViewById(R.id.action_iv);
        mHourWheel = (WheelView) findViewById(R.id.wheel_hour);
        mMinuteWheel = (WheelView) findViewById(R.id.wheel_minute);
        mSecondWheel = (WheelView) findViewById(R.id.wheel_second);
        trigger_create = (CheckBox) this.findViewById(R.id.trigger_create);
        trigger_open = (CheckBox) this.findViewById(R.id.trigger_open);
        mHourWheel.setOnEndFlingListener(mListener);
        mMinuteWheel.setOnEndFlingListener(mListener);
        mSecondWheel.setOnEndFlingListener(mListener);
        mHourWheel.setScrollCycle(true);
        mMinuteWheel.setScrollCycle(true);
        mSecondWheel.setScrollCycle(true);
        hourAdapter = new WheelTextAdapter(this, 3);
        minuteAdapter = new WheelTextAdapter(this, 1);
        secondAdapter = new WheelTextAdapter(this, 2);
        mHourWheel.setAdapter(hourAdapter);
        mMinuteWheel.setAdapter(minuteAdapter);
        mSecondWheel.setAdapter(secondAdapter);
        button = (Button) this.findViewById(R.id.timer_start);
    }

    /**
     * 获取定时任务
     */
    private void queryCountdown() {
        int netStatus = NetUtil.checkNet(context);
        if (netStatus == -1) {
            ToastUtil.showToast(context, R.string.net_not_connect);
        } else {
            // While the dialog is already showing, a request is pending, so no second query is
            // sent.
            if (progDialog == null || !progDialog.isShowing()) {
                MyDialog.show(context, progDialog);
                // Operation 1 makes cdResult load TIMER, command and countdownType from the reply
                // instead of saving anything.
                operation = 1;
                // 查询倒计时
                cdControl.configCd(context, uid, AppTool.getDeviceVersion(model), 1, 0,
                        -1, 0, false, true);
            }
        }
    }

    /**
     * @Title: action
     * @Description: 点击灯泡开关
     * @param v
     * @return void 返回类型
     * @throws
     */
    public void action(View v) {
        // Flips between 1 and 0; the icon and text follow through setAction.
        if (command == 0) {
            command = 1;
        } else {
            command = 0;
        }
        this.setAction(command == 1 ? true : false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs here as well as from mHandler, so returning to the screen redraws from the current
        // TIMER.
        setTimerView();
    }

    @Override
    protected void onDestroy() {
        if (updateThread != null) {
            // Interrupting the thread wakes Thread.sleep with InterruptedException, which ends its
            // loop.
            updateThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * @Title: setTimerView
     * @Description: 根据状态显示定时条件及动作
     * @return void 返回类型
     * @throws
     */
    private void setTimerView() {
        // With an active countdown only the cancel button shows; otherwise only the start button
        // shows.
        if (!isTheCountdown()) {
            button.setVisibility(View.VISIBLE);
            this.findViewById(R.id.timer_cancel).setVisibility(View.GONE);
        } else {
            button.setVisibility(View.GONE);
            this.findViewById(R.id.timer_cancel).setVisibility(View.VISIBLE);
        }
        // Splits the remaining seconds into wheel positions, for example 3725 gives 1 hour, 125
        // left, then 2 minutes and 5 seconds. The selections are also written to HOUR, MINUTE and
        // SECOND, so start reuses them unless the user flings a wheel.
        HOUR = TIMER / 3600;
        int remainingSeconds = TIMER % 3600;
        MINUTE = remainingSeconds / 60;
        SECOND = remainingSeconds % 60;
        mHourWheel.setSelection(HOUR);
        mMinuteWheel.setSelection(MINUTE);
        mSecondWheel.setSelection(SECOND);
        // Type 0 keeps the on/off action editable. Any other type, including -1 from a query, is
        // forced to type 1 with command 0 and the action locked to off.
        if (countdownType == 0) {
            trigger_create.setChecked(true);
            trigger_open.setChecked(false);
            countdownType = 0;
            action_ll.setClickable(true);
            setAction(command == 1 ? true : false);
            if (!isTheCountdown())
                button.setText(R.string.cd_start_create);
        } else {
            trigger_create.setChecked(false);
            trigger_open.setChecked(true);
            countdownType = 1;
            command = 0;
            action_ll.setClickable(false);
            setAction(false);
            if (!isTheCountdown())
                button.setText(R.string.cd_start_on);
        }
    }

    /**
     * @param isOpen
     * @Title: setAction
     * @Description: 条形开关转换
     * @return void 返回类型
     * @throws
     */
    private void setAction(boolean isOpen) {
        if (isOpen) {
            timer_action_tv.setText(R.string.on);
            action_iv.setImageResource(R.drawable.icon_light_on_normal);
        } else {
            timer_action_tv.setText(R.string.off);
            action_iv.setImageResource(R.drawable.icon_light_off_normal);
        }
    }

    /**
     * @param v
     * @Title: back
     * @Description: 返回
     * @return void 返回类型
     * @throws
     */
    public void back(View v) {
        finish();
    }

    /**
     * @param v
     * @Title: cancel
     * @Description: 取消
     * @return void 返回类型
     * @throws
     */
    public void cancel(View v) {
        int netStatus = NetUtil.checkNet(context);
        if (netStatus == -1) {
            ToastUtil.showToast(context, R.string.net_not_connect);
        } else if (netStatus == 1) {
            // Both this and start require network status 1 and socket model 1. Every other
            // non-error combination shows the modifyCountdownNotWifi toast.
            int socketModel = SocketModelCahce.getModel(this, uid);
            if (socketModel == 1) {
                VibratorUtil.setVirbrator(context);
                MyDialog.show(context, progDialog);
                // The cancel request sends -1 for the command and 0 seconds; cdResult later clears
                // TIMER on success.
                operation = 2;
                cdControl.configCd(context, uid, AppTool.getDeviceVersion(model),
                        operation, countdownType, -1, 0, true, true);
            } else {
                ToastUtil.showToast(context, R.string.modifyCountdownNotWifi);
            }
        } else {
            ToastUtil.showToast(context, R.string.modifyCountdownNotWifi);
        }

    }

    /**
     * @param view
     * @Title: start
     * @Description: 添加定时任务
     * @return void 返回类型
     * @throws
     */
    public void start(View view) {
        int netStatus = NetUtil.checkNet(context);
        if (netStatus == -1) {
            ToastUtil.showToast(context, R.string.net_not_connect);
        } else if (netStatus == 1) {
            int socketModel = SocketModelCahce.getModel(this, uid);
            if (socketModel == 1) {
                // Total seconds from the wheels, for example 0 hours, 1 minute and 30 seconds
                // gives 90. TIMER is set before the device replies, so the start and cancel
                // buttons switch on the next redraw.
                TIMER = HOUR * 3600 + MINUTE * 60 + SECOND;
                // cdControl.mFinish() is called before the new request is sent.
                cdControl.mFinish();
                VibratorUtil.setVirbrator(context);
                MyDialog.show(context, progDialog);
                operation = 0;
                cdControl.configCd(context, uid, AppTool.getDeviceVersion(model),
                        operation, countdownType, command, TIMER, true, true);
            } else {
                ToastUtil.showToast(context, R.string.modifyCountdownNotWifi);
            }
        } else {
            ToastUtil.showToast(context, R.string.modifyCountdownNotWifi);
        }
    }

    /**
     * @param v
     * @Title: selCondition
     * @Description: 选择定时条件
     * @return void 返回类型
     * @throws
     */
    public void selCondition(View v) {
        // Same switching as in setTimerView, but the action icon is left alone when switching back
        // to type 0.
        if (v.getId() == R.id.trigger_create) {
            trigger_create.setChecked(true);
            trigger_open.setChecked(false);
            countdownType = 0;
            action_ll.setClickable(true);
            if (!isTheCountdown())
                button.setText(R.string.cd_start_create);
        } else {
            trigger_create.setChecked(false);
            trigger_open.setChecked(true);
            countdownType = 1;
            command = 0;
            action_ll.setClickable(false);
            setAction(false);
            if (!isTheCountdown())
                button.setText(R.string.cd_start_on);
        }
    }

    // 小时
    private int HOUR = 0;

    // 分钟
    private int MINUTE = 0;

    // 秒
    private int SECOND = 0;

    // 滚轮选择监听
    private TosGallery.OnEndFlingListener mListener = new TosGallery.OnEndFlingListener() {
        @Override
        public void onEndFling(TosGallery v) {
            int pos = v.getSelectedItemPosition();
            if (v == mHourWheel) {
                HOUR = pos;
            } else if (v == mMinuteWheel) {
                MINUTE = pos;
            } else if (v == mSecondWheel) {
                SECOND = pos;
            }
        }
    };

    /**
     * Created on the main thread, so handleMessage runs there. cdResult and TimerThread post here
     * instead of touching views from their own threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DISMISS_WHAT:
                    MyDialog.dismiss(progDialog);
                    break;
                case UPDATE_WHAT:
                    setTimerView();
                    break;
                default:
                    break;
            }
        }

        ;
    };

    private CdControl cdControl = new CdControl() {
        @Override
        public void cdResult(String cdUid, int cdOperation, int cmd,
                             int countdown) {
            // The dialog is dismissed for every reply, before the uid check, so a reply for
            // another device also closes it.
            mHandler.sendEmptyMessage(DISMISS_WHAT);
            if (null != cdUid && cdUid.length() > 0 && cdUid.equals(uid)) {
                if (cdOperation == 0) {
                    // Successful start: the new countdown is saved. A type 0 countdown then ticks
                    // locally; a type 1 countdown only redraws.
                    if (operation == 0) {
                        new GatewayDao(context).updCountdown(cdUid, countdownType, cmd, countdown);
                        ToastUtil.show(context, mHandler, R.string.successfullySet, Toast.LENGTH_SHORT);
                        if (countdownType == 0) {
                            updateThread = new TimerThread();
                            updateThread.start();
                        } else
                            mHandler.sendEmptyMessage(UPDATE_WHAT);
                    } else if (operation == 1) {
                        // For a device version above 0, the countdown type comes from the stored
                        // gateway record, not from the reply.
                        if (AppTool.getDeviceVersion(model) > 0) {
                            Gateway gateway = new GatewayDao(context).queryGatewayByUid(uid);
                            if (gateway != null) {
                                countdownType = gateway.getCountdownType();
                            }
                        }
                        TIMER = countdown;
                        // A cmd of 255 or -1 is treated as no countdown: type -1, command 0 and
                        // TIMER 0, which setTimerView shows as type 1 with the start button.
                        if (cmd == 255 || cmd == -1) {
                            countdownType = -1;
                            cmd = 0;
                            TIMER = 0;
                        }
                        command = cmd;
                        mHandler.sendEmptyMessage(UPDATE_WHAT);
                        if (countdownType == 0) {
                            updateThread = new TimerThread();
                            updateThread.start();
                        }
                    } else if (operation == 2) {
                        // Successful cancel: the reply's values are saved and TIMER is cleared so
                        // the start button returns.
                        new GatewayDao(context).updCountdown(cdUid, countdownType, cmd, countdown);
                        ToastUtil.show(context, mHandler, R.string.cancleCountdownSuccess, Toast.LENGTH_SHORT);
                        TIMER = 0;
                        mHandler.sendEmptyMessage(UPDATE_WHAT);
                    }
                } else {
                    // On a failure the view is redrawn, and no toast is shown for a failed query.
                    mHandler.sendEmptyMessage(UPDATE_WHAT);
                    if (operation != 1) {
                        // For these three codes the message is timeout unless the stored status
                        // marks the device offline; other codes show operationFailed instead of
                        // timeout.
                        if (cdOperation == -20 || cdOperation == -19 || cdOperation == -13) {
                            int status = new GatewayDao(context).queryStatusByUid(uid);
                            // 2 表示离线
                            if (status == 2) {
                                ToastUtil.show(context, mHandler, R.string.offline, Toast.LENGTH_LONG);
                            } else {
                                ToastUtil.show(context, mHandler, R.string.timeout, Toast.LENGTH_LONG);
                            }
                        } else {
                            int status = new GatewayDao(context).queryStatusByUid(uid);
                            if (status == 2) {
                                ToastUtil.show(context, mHandler, R.string.offline, Toast.LENGTH_LONG);
                            } else {
                                ToastUtil.show(context, mHandler, R.string.operationFailed, Toast.LENGTH_LONG);
                            }
                        }
                    }
                }
            }
        };

    };

    /**
     * 判断倒计时是是否生效
     *
     * @return
     */
    private boolean isTheCountdown() {
        // Drives button visibility and the start button text; it becomes false when TimerThread
        // reaches 0.
        return (TIMER > 0);
    }

    /**
     * Counts TIMER down in one-second steps and posts UPDATE_WHAT on each step. It stops at 0 or
     * when interrupted.
     */
    class TimerThread extends Thread {

        @Override
        public void run() {
            try {
                while (TIMER > 0) {
                    TIMER--;
                    mHandler.sendEmptyMessage(UPDATE_WHAT);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }
}
