/*
 * Lets the user name a new backup, checks the name, and starts the backup through Backup with the
 * account taken from the userInfo intent extra. confirm needs a network and a valid name; it then
 * shows the wait dialog and calls startBackup. The Backup callback forwards its result code as a
 * message to mHandler, which closes the dialog. It then either finishes with result 0 or shows a
 * toast chosen by the code.
 */
package com.zenlavex.irhost;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.control.Backup;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.ToastUtil;

/**
 * 备份
 * 
 */
public class BackUpActivity extends BaseActivity {
    private static final String TAG = BackUpActivity.class
            .getSimpleName();
    private Backup mBackup;
    private UserInfo userInfo;
    private EditText backupName_et;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        // Supplies the account name and MD5 password that confirm sends with each backup.
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
        backupName_et = (EditText) findViewById(R.id.backupName_et);

        mBackup = new Backup() {
            public void onBackupResult(int id, int backupResult) {
                LogUtil.d(TAG, "onBackupResult()-id:" + id
                        + ",backupResult:" + backupResult);
                // The result code becomes msg.what, so it is handled on mHandler's thread, the
                // main thread on which the activity was constructed, where views and toasts may be
                // touched.
                mHandler.sendEmptyMessage(backupResult);
            }
        };

    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            int backupResult = msg.what;
            // The wait dialog is closed for every code, including unlisted ones, which fall
            // through to backup_fail.
            dismissWiWoDialog();
            // 0: success, 14: too many backups, 4: illegal characters, 3: empty
            if (backupResult == 0) {
                setResult(0);
                finish();
            } else if (backupResult == 14) {
                // The maximum shown in this message is BackUpListActivity.BACKUP_MAX_COUNT (5),
                // passed as a format argument.
                ToastUtil.show(
                        mContext,
                        getString(R.string.backup_max_error,
                                BackUpListActivity.BACKUP_MAX_COUNT), Toast.LENGTH_LONG);
            } else if(backupResult == 4) {
                ToastUtil.show(mContext, R.string.backup_word_error, Toast.LENGTH_LONG);
            } else if(backupResult == 3) {
                ToastUtil.show(mContext, R.string.backup_empty, Toast.LENGTH_LONG);
            } else {
                ToastUtil.show(mContext, R.string.backup_fail,
                        Toast.LENGTH_LONG);
            }

        }
    };

    public void confirm(View v) {
        if (NetUtil.checkNet(mContext) == -1) {
            ToastUtil.show(mContext, R.string.net_not_connect,
                    Toast.LENGTH_LONG);
        } else {

            String backupName = backupName_et.getText().toString().trim();
            if (checkName(backupName)) {

                showWiWoDialog();
                // If startBackup throws, the dialog is closed here, so it does not stay up after
                // the exception.
                try {
                    mBackup.startBackup(mContext, userInfo.getName(),
                            userInfo.getMd5Password(), 0, backupName);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissWiWoDialog();
                }
            }
        }
    }

    /**
     * Every check runs even after one fails, so one name can raise several toasts. The result is
     * false if any check fails.
     */
    private boolean checkName(String name) {
        boolean valid = true;
        if (name == null) {
            ToastUtil.showToast(this, getString(R.string.add_name_null));
            valid = false;
        } else {

            String s = name.trim();
            int len;
            try {
                // Length is counted in GBK bytes: an ASCII letter is 1 byte and a Chinese
                // character is 2. So 16 letters or 8 Chinese characters pass, while 9 Chinese
                // characters (18 bytes) fail. If GBK is unavailable, the platform default charset
                // is used.
                len = s.getBytes("GBK").length;
            } catch (Exception e) {
                len = s.getBytes().length;
            }

            if (s.equals("")) {
                ToastUtil.showToast(this, getString(R.string.add_name_null));
                valid = false;
            }
            if (len > 16) {
                ToastUtil.showToast(this, getString(R.string.add_name_toolong));
                valid = false;
            }
           // The name passes only when checkInvalidChars returns 0 and isConSpeCharacters returns
           // true.
           if (!(StringUtil.checkInvalidChars(s)==0&&StringUtil.isConSpeCharacters(s))) {
                ToastUtil
                        .showToast(this, getString(R.string.add_name_illegal));
                valid = false;
            }

        }

        return valid;
    }

    @Override
    protected void onDestroy() {
        if (mBackup != null) {
            // Any backup still running is cancelled when the screen is destroyed.
            mBackup.cancel();
        }
        super.onDestroy();
    }

}
