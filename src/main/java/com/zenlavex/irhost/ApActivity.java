/*
 * Passes a chosen Wi-Fi name and password to APConnect, follows its progress callbacks in a status
 * line, and runs a device search after a reported success. At start the network shown is the one
 * the phone is connected to, or else the one ApUtil has stored. The user may pick another network
 * from a popup list fed by WifiHelper's refresh listener, which keeps mAccessPointAdapter current
 * while the activity is resumed. The OK button is enabled for an open network, or once a password
 * is typed. SearchDevices' result closes the progress dialog and, on success, finishes the screen
 * and broadcasts to_home.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.ap.APConnect;
import com.zenlavex.irhost.ap.AccessPointAdapter;
import com.zenlavex.irhost.ap.WifiHelper;
import com.zenlavex.irhost.ap.util.ApUtil;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.control.SearchDevices;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.PopupWindowUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.util.List;

public class ApActivity extends Activity implements View.OnClickListener {
    public static final String TAG = ApActivity.class.getSimpleName();

    private EditText mPasswordEditText;
    private Button mChooseButton, mOkButton, mCancelButton;
    private CheckBox mShowPasswordCheckBox;
    private TextView mConfigStatus_tv;
    /**
     * The network name shown on mChooseButton; it is passed through removeDoubleQuotes before
     * display and again before OK sends it to APConnect.
     */
    private String mShowingSSID;
    private WifiManager mWifiManager;
    /**
     * Stays null until WifiHelper delivers its first refresh; after that it is refreshed in place
     * and reused by every list popup.
     */
    private AccessPointAdapter mAccessPointAdapter;
    /**
     * Created on the first OK press and reused for later presses; onDestroy cancels it and calls
     * exit.
     */
    private APConnect mApConnect;
    /**
     * Shown while a configuration and the following search run; cancelling it by the user cancels
     * mApConnect.
     */
    private Dialog proDialog;
    /**
     * 选择wifi列表
     */
    private PopupWindow wifilessPopup;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.ap);
        setProgressBarIndeterminateVisibility(true);

        mContext = this;
        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // A scan is started at once so that getScanResults can have data when isEmptyPwd checks
        // the starting network.
        mWifiManager.startScan();

        setupViews();
        // The stored SSID is only a fallback, and a live connection overrides it.
        String curSSID = ApUtil.getSettingApSSID(this);
        if (getCurrentSSID() != null) {
            curSSID = getCurrentSSID();
        }
        mShowingSSID = curSSID;
        if (!StringUtil.isEmpty(mShowingSSID)) {
            // WifiInfo.getSSID wraps names in double quotes, for example "HomeNet" with its
            // quotes, so they are removed before the name is shown.
            mShowingSSID = ApUtil.removeDoubleQuotes(mShowingSSID);
            mChooseButton.setText(mShowingSSID);
        }

        WifiHelper.getInstance(this).setOnWifiRefreshListener(
                new WifiHelper.OnWifiRefreshListener() {

                    @Override
                    public void onWifiRefresh(List<WifiHelper.Wifi> wifis) {
                        // The first refresh builds the adapter with the current SSID as its
                        // selection, and later refreshes only swap in the new list.
                        if (mAccessPointAdapter == null) {
                            mAccessPointAdapter = new AccessPointAdapter(ApActivity.this, wifis,
                                    mShowingSSID);
                        } else {
                            mAccessPointAdapter.refreshWifis(wifis);
                        }
                    }
                });
        // The password box and OK button start in the state that matches the starting network's
        // security.
        setPwdEnable(isEmptyPwd(mShowingSSID));

        proDialog = MyDialog.getMyDialog(this);
        proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog stops the running configuration and clears the
                // status text. A timeout, an error or the search's result only dismisses it, so
                // their status stays shown.
                mApConnect.cancel();
                mConfigStatus_tv.setText("");
            }
        });
    }

    /**
     * Returns true when the scan result list is null, and false when a non-null list has no entry
     * with exactly this SSID. Otherwise it returns whether WifiHelper.getSecurity is 0 for the
     * first matching entry. So with no scan list yet the network counts as open, but with a list
     * that lacks it, it counts as secured.
     */
    private boolean isEmptyPwd(String ssid) {
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults != null) {
            int count = scanResults.size();
            for (int i = 0; i < count; i++) {
                ScanResult s = scanResults.get(i);
                if (s.SSID.equals(ssid)) {
                    return WifiHelper.getSecurity(s) == 0;
                }
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Returns the SSID as WifiInfo reports it, quotes included, or null when there is no
     * connection info or the name is reported as unknown.
     */
    private String getCurrentSSID() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // Newer systems report "<unknown ssid>" instead of null when the name is not known.
        if (wifiInfo != null && !"<unknown ssid>".equals(wifiInfo.getSSID())) {
            return wifiInfo.getSSID();
        } else {
            return null;
        }
    }

    /**
     * For a secured network the box is enabled and focused, and OK stays off until the text
     * watcher sees a character. For an open network the box is disabled and OK is enabled at once.
     */
    private void setPwdEnable(boolean isEmptyPwd) {
        mPasswordEditText.setEnabled(!isEmptyPwd);
        mOkButton.setEnabled(isEmptyPwd);
        if (!isEmptyPwd) {
            mPasswordEditText.requestFocus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IrHostApp.getInstance().setActivityFlag(14);
        // Wi-Fi list refreshing runs only while the activity is in the foreground, because onPause
        // stops it.
        WifiHelper.getInstance(this).startRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WifiHelper.getInstance(this).stopRefresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change delivered here starts the app's launch activity again with
        // FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task is brought forward and the
        // activities above it are closed.
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view == mChooseButton) {
            // 1: connected through wifi
            if (NetUtil.checkNet(this) == 1) {
                showWifiListView();
            } else {
                ToastUtil.show(this, R.string.net_not_wifi, Toast.LENGTH_LONG);
            }
        } else if (view == mOkButton) {
            // With no network chosen, the toast says why: there is no Wi-Fi connection, or there
            // is Wi-Fi but nothing has been picked.
            if (StringUtil.isEmpty(mShowingSSID)) {
                if (NetUtil.checkNet(this) != 1) {
                    ToastUtil.show(this, R.string.net_not_wifi, Toast.LENGTH_LONG);
                } else {
                    ToastUtil.show(this, R.string.choose_wifi, Toast.LENGTH_LONG);
                }
            } else {
                mShowingSSID = ApUtil.removeDoubleQuotes(mShowingSSID);

                // The dialog is shown before the connection starts, so the user can cancel it
                // during any phase.
                proDialog.show();
                if (mApConnect == null) {
                    // The listener is built only once. Its status texts go through setStatus,
                    // which posts to the UI thread, so those updates work from whatever thread
                    // APConnect calls back on.
                    mApConnect = new APConnect(this) {

                        @Override
                        public void onStartConnectAP(String ssid) {
                            String txt = String.format(
                                    mContext.getString(R.string.ap_start_connect), ssid);
                            setStatus(txt);
                        }

                        @Override
                        public void onStartConfig() {
                            setStatus(mContext.getString(R.string.ap_start_config));
                        }

                        @Override
                        public void onScanAP() {
                            setStatus(mContext.getString(R.string.ap_scan));
                        }

                        @Override
                        public boolean onNotFoundAP() {
                            setStatus(mContext.getString(R.string.ap_scan_fail));
                            return true;
                        }

                        @Override
                        public void onConnectedAP(String ssid) {
                            String txt = String.format(
                                    mContext.getString(R.string.ap_ap_connected), ssid);
                            setStatus(txt);
                        }

                        @Override
                        public void onConfigTimeout() {
                            setStatus(mContext.getString(R.string.ap_timeout));
                            proDialog.dismiss();
                        }

                        @Override
                        public void onConfigSuccess(String uid) {
                            String txt = String.format(
                                    mContext.getString(R.string.ap_wifi_connected), uid);
                            setStatus(txt);
                            // Success does not close the dialog; it stays up through the device
                            // search, and the search result closes it.
                            search();
                        }

                        @Override
                        public void onConfigError(int errorCode) {
                            String txt = String.format(mContext.getString(R.string.ap_error),
                                    errorCode);
                            setStatus(txt);
                            proDialog.dismiss();
                        }
                    };
                }
                // Spaces around the password are trimmed before it is sent.
                String password = mPasswordEditText.getText().toString().trim();
                mApConnect.startConnect(mShowingSSID, password);
            }

        } else if (view == mCancelButton) {
            finish();
        }
    }

    /**
     * runOnUiThread runs the update at once when already on the UI thread and posts it otherwise.
     */
    private void setStatus(final String status) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mConfigStatus_tv.setText(status);
            }
        });
    }

    /**
     * The dismiss is posted to the UI thread and checks proDialog for null there, so searchResult
     * can call it from any thread.
     */
    private void dismissDialog() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (proDialog != null) {
                    proDialog.dismiss();
                }
            }
        });

    }

    public void back(View v) {
        finish();
    }

    /**
     * The SearchDevices object is created on the UI thread. Its searchResult first closes the
     * progress dialog and then reports the outcome.
     */
    private void search() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                LogUtil.e(TAG, "search()-start");
                new SearchDevices() {
                    public void searchResult(int result) {
                        dismissDialog();
                        proResult(result);
                        LogUtil.e(TAG, "search()-end");
                    }
                }.search(ApActivity.this);
            }
        });
    }

    /**
     * Any result other than 0 only shows find_fail and leaves the screen and its status text in
     * place.
     */
    private void proResult(int result) {
        runOnUiThread(new Runnable() {
            public void run() {
                // 0: device found
                if (result == 0) {
                    ToastUtil.show(mContext, R.string.find_success, Toast.LENGTH_LONG);
                    finish();
                    Intent intent = new Intent("to_home");
                    intent.putExtra("showMenu", false);
                    BroadcastUtil.sendBroadcast(mContext, intent);
                } else {
                    ToastUtil.show(mContext, R.string.find_fail, Toast.LENGTH_LONG);
                }
            }
        });
    }

    private void setupViews() {
        mPasswordEditText = (EditText) findViewById(R.id.editText2);
        mChooseButton = (Button) findViewById(R.id.button1);
        mOkButton = (Button) findViewById(R.id.button2);
        mCancelButton = (Button) findViewById(R.id.button3);
        mConfigStatus_tv = (TextView) findViewById(R.id.textView1);
        mShowPasswordCheckBox = (CheckBox) findViewById(R.id.checkBox1);

        if (!StringUtil.isEmpty(mShowingSSID)) {
            mChooseButton.setText(mShowingSSID);
        }

        final TextWatcher passwordTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled exactly when the box holds at least one character. A password of
                // only spaces enables OK but is sent as an empty string after the trim in onClick.
                mOkButton.setEnabled(s.toString().length() > 0);
            }
        };

        mPasswordEditText.addTextChangedListener(passwordTextWatcher);
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focusing the box puts the cursor after the last character.
                    mPasswordEditText.setSelection(mPasswordEditText.getText().length());
                }

            }
        });

        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The watcher is detached for the input-type switch and attached again after it,
                // so afterTextChanged does not fire for anything the switch itself changes.
                mPasswordEditText.removeTextChangedListener(passwordTextWatcher);

                // Because | binds tighter than ?:, unchecked gives TYPE_CLASS_TEXT |
                // TYPE_TEXT_VARIATION_PASSWORD (masked), and checked gives plain visible text.
                mPasswordEditText.setInputType(
                        isChecked ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // The cursor is put back after the last character once the new input type is
                // applied.
                mPasswordEditText.setSelection(mPasswordEditText.getText().length());

                mPasswordEditText.addTextChangedListener(passwordTextWatcher);

            }
        });

        mChooseButton.setOnClickListener(this);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

    }

    /**
     * Each call closes any earlier list popup and builds a new one around the shared adapter, with
     * mShowingSSID marked as selected.
     */
    private void showWifiListView() {
        WifiHelper.getInstance(this).startRefresh();
        PopupWindowUtil.disPopup(wifilessPopup);

        mAccessPointAdapter.setSelectedSSID(mShowingSSID);
        View view = LayoutInflater.from(this).inflate(R.layout.wifiless_list, null);
        ListView listView = (ListView) view.findViewById(R.id.wifiless_lv);
        listView.setAdapter(mAccessPointAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's content description is taken as its SSID. Concatenating with ""
                // turns a null description into the text "null".
                mAccessPointAdapter.setSelectedSSID("" + view.getContentDescription());

            }
        });

        TextView choiceWifiConfirm_tv = (TextView) view.findViewById(R.id.confirm_tv);
        choiceWifiConfirm_tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String ssid = mAccessPointAdapter.getSelectedSSID();
                if (StringUtil.isEmpty(ssid)) {
                    ToastUtil.show(ApActivity.this, R.string.wifi_no_select, Toast.LENGTH_LONG);
                } else {
                    // Confirming the network already shown just closes the popup. A different
                    // network clears the password and sets the enabled state from the adapter's
                    // isEmptyPwd before mShowingSSID is replaced.
                    if (!ssid.equals(mShowingSSID)) {
                        mChooseButton.setText(ssid);
                        if (mPasswordEditText != null) {
                            mPasswordEditText.setText("");
                        }
                        setPwdEnable(mAccessPointAdapter.isEmptyPwd());
                        mShowingSSID = ssid;
                    }
                    PopupWindowUtil.disPopup(wifilessPopup);
                }
            }
        });
        view.findViewById(R.id.cancle_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindowUtil.disPopup(wifilessPopup);
            }
        });
        // MATCH_PARENT in both directions, so the list popup fills the window.
        wifilessPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        Drawable backgroundDrawable = getResources().getDrawable(R.drawable.tran_bg);
        PopupWindowUtil.initPopup(wifilessPopup, backgroundDrawable, 1);
        wifilessPopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed so its window does not outlive the activity, and APConnect is
        // cancelled before exit is called.
        if (proDialog != null) {
            proDialog.dismiss();
        }
        if (mApConnect != null) {
            mApConnect.cancel();
            mApConnect.exit();
        }
        super.onDestroy();
    }
}
