/*
 * Shows the list of backups fetched for the cached user and lets them start a backup, restore one
 * or delete one. Requests go out through the control classes. Their result callbacks post codes
 * (UPDATA, BACKUP_FAIL and so on) to mHandler, which dismisses the progress dialog, closes popups
 * and updates the list or shows a toast. Four broadcast receivers are registered only between
 * onResume and onPause. They reload the list, start a backup, or open the restore or delete
 * confirmation. After a successful restore, a Load runs and the activity finishes on LOAD_FINISH,
 * or after MAX_LOAD_TIME if Load never reports.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.adapter.RecoveryAdapter;
import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.control.BackUpList;
import com.zenlavex.irhost.control.Backup;
import com.zenlavex.irhost.control.BackupDelete;
import com.zenlavex.irhost.control.Load;
import com.zenlavex.irhost.control.RecoveryData;
import com.zenlavex.irhost.data.RecoveryInfo;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.ui.BackupPopup;
import com.zenlavex.irhost.ui.CommonDialog;
import com.zenlavex.irhost.ui.DeletePopup;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.util.VibratorUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.util.ArrayList;

public class BackUpListActivity extends Activity implements
		AdapterView.OnItemClickListener {
	private static final String TAG = "BackUpActivity";
	private ListView backup_lv;
	/**
	 * Broadcast actions heard while resumed: RF reloads the list, BU starts a backup, RY asks to
	 * confirm a restore, and DE (below) asks to confirm a delete.
	 */
	public static final String RF = "refush";
	public static final String BU = "backup";
	public static final String RY = "recovery";

	public static final String DE = "delete";
	/**
	 * Latest list from the server; null until the first successful load, replaced on each reload
	 * and edited in place after a delete.
	 */
	private ArrayList<RecoveryInfo> recoveryInfos;
	private Context context;
	/**
	 * Created in init, shown before each request and dismissed by the handler when a result or
	 * failure arrives.
	 */
	private Dialog progDialog;

	private RecoveryAdapter recoveryAdapter;
	/**
	 * Restore confirmation; the backup id is attached with setObject right after show and read
	 * back as an Integer in onConfirm.
	 */
	private CommonDialog recoveryDialog = new CommonDialog() {

		@Override
		public void onConfirm() {
			// A result of -1 is treated as no connection: the user is told and no request is sent.
			if (NetUtil.checkNet(context) == -1) {
				ToastUtil.show(context, R.string.net_not_connect,Toast.LENGTH_LONG);
				return;
			}
			VibratorUtil.setVirbrator(context);
			MyDialog.dismiss(progDialog);
			MyDialog.show(context, progDialog);
			UserInfo user = UserInfoCache.getUser(context);
			// The result arrives in Recovery.onRecoveryResult, which posts RECOVERY_SUCCESS or
			// RECOVERY_FAIL to the handler.
			new Recovery().startRecovery(context, (Integer) this.getObject(), 0,
					user.getName(), user.getMd5Password());
		}

	};
	
	private BackupPopup backupPopup = new BackupPopup() {

		@Override
		public void onConfirm(String backupName) {
			if (NetUtil.checkNet(context) == -1) {
				ToastUtil.show(context, R.string.net_not_connect,Toast.LENGTH_LONG);
				return;
			} else if(BackUpListActivity.this.checkName(backupName)){
				MyDialog.show(context, progDialog);
				Time t = new Time();
				t.setToNow(); 
				UserInfo user = UserInfoCache.getUser(context);
				try {
					new StarBackup().startBackup(context, user.getName(),
							user.getMd5Password(), 0,backupName);
				} catch (Exception e) {
					e.printStackTrace();
					MyDialog.dismiss(BackUpListActivity.this.progDialog);
				}
			}
		}

	};
	/**
	 * Id of the backup pending deletion, set by deReceiver or removeBackup before the popup opens;
	 * the confirm callback deletes this id.
	 */
	private int id;

	private DeletePopup deletePopup = new DeletePopup() {
		
		@Override
		public void confirm() {
			if (NetUtil.checkNet(context) == -1) {
				ToastUtil.show(context, R.string.net_not_connect,Toast.LENGTH_LONG);
				return;
			}
			VibratorUtil.setVirbrator(context);
			MyDialog.show(context, progDialog);
			UserInfo user = UserInfoCache.getUser(context);
			new BackupDelete() {

				@Override
				public void onDeleteResult(int resultId, int deleteResult) {
					// Only a result for the id still pending is reported, so an answer for an id
					// that has since been replaced is dropped.
					if (mHandler != null && id == resultId) {
						// Zero means success; arg1 carries the id so the handler can remove that
						// row locally.
						if (deleteResult == 0) {
							Message msg = mHandler.obtainMessage();
							msg.what = DELETE_SUCCESS;
							msg.arg1 = resultId;
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(DELETE_FAIL);
						}
					}
				}
			}.delete(context, id, user.getName(), user.getMd5Password(),
					0);
		}
	};

	/**
	 * Created without a Looper argument, so it runs on the main thread that builds the activity;
	 * the control callbacks post here before any view is touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if(mHandler != null){
				if (msg.what == UPDATA) {
					MyDialog.dismiss(progDialog);
					if(deletePopup != null){
						deletePopup.dismiss();
					}
					if(backupPopup != null){
						backupPopup.close();
					}
					
					// obj is the same list GetBackUpList has just stored in recoveryInfos.
					refreshBackupList((ArrayList<RecoveryInfo>) msg.obj);
				} else if (msg.what == LOADFAIL) {
					MyDialog.dismiss(progDialog);
					if(deletePopup != null){
						deletePopup.dismiss();
					}
					if(backupPopup != null){
						backupPopup.close();
					}
					ToastUtil.show(BackUpListActivity.this, R.string.load_fail, Toast.LENGTH_LONG);
				} else if (msg.what == BACKUP_SUCCESS) {
					// A finished backup triggers a fresh list request; the progress dialog stays
					// up until UPDATA or LOADFAIL arrives.
					UserInfo user = UserInfoCache.getUser(context);
					new GetBackUpList().getBackUpList(BackUpListActivity.this, 1,
							MinaService.Version, 0, user.getName(),
							user.getMd5Password());
					
				} else if(msg.what == BACKUP_FAIL){
					if(backupPopup != null){
						backupPopup.close();
					}
					MyDialog.dismiss(progDialog);
					// Codes 14, 4 and 3 each get their own message; any other nonzero code gets
					// the generic failure toast.
					if(msg.arg1 == 14L){
						ToastUtil.show(context, getString(R.string.backup_max_error,BACKUP_MAX_COUNT), Toast.LENGTH_LONG);
					}else if(msg.arg1 == 4L){
						ToastUtil.show(context, R.string.backup_word_error, Toast.LENGTH_LONG);
					}else if(msg.arg1 == 3L){
						ToastUtil.show(context, R.string.backup_empty, Toast.LENGTH_LONG);
					}else{

						ToastUtil.show(BackUpListActivity.this, R.string.backup_fail, Toast.LENGTH_LONG);
					
					}
				} else if (msg.what == RECOVERY_SUCCESS) {
					// Timeout guard: LOAD_FINISH is scheduled MAX_LOAD_TIME ms ahead so the
					// activity still finishes if Load never reports.
					mHandler.sendEmptyMessageDelayed(LOAD_FINISH, MAX_LOAD_TIME);
					// The shared ipsMap and timeMap are emptied before the load starts.
					MinaService.ipsMap.clear();
					MinaService.timeMap.clear();
					new Load(BackUpListActivity.this.context) {

						@Override
						public void onLoadFinish(boolean isFinish) {
							// An unfinished load does nothing here and leaves the delayed
							// LOAD_FINISH to fire.
							if (!isFinish) {
								return;
							}

							if (mHandler != null) {
								BroadcastUtil.sendBroadcast(BackUpListActivity.this.context,
										MinaService.START_HEARTBEET_FLAG, "MinaService");
								// The delayed copy is dropped and an immediate one sent, so
								// LOAD_FINISH is handled once.
								mHandler.removeMessages(LOAD_FINISH);
								mHandler.sendEmptyMessage(LOAD_FINISH);
							}
						}
					}.load();
						
				} else if(msg.what == RECOVERY_FAIL){
					MyDialog.dismiss(progDialog);
					if(recoveryDialog != null){
						recoveryDialog.close();
					}
					ToastUtil.show(BackUpListActivity.this, R.string.recovery_fail, Toast.LENGTH_LONG);
				} else if(msg.what == DELETE_SUCCESS){
					MyDialog.dismiss(progDialog);
					if(deletePopup != null){
						deletePopup.dismiss();
					}
					// The deleted backup's id, set by onDeleteResult.
					int backupId = msg.arg1;
					if(recoveryInfos != null && recoveryInfos.size() > 0 && backupId > 0){
						int pos = 0;
						// pos ends at the index of the entry whose Id equals backupId, or at the
						// list's size when no entry has it; the local list and the adapter are
						// updated without reloading from the server.
						for (RecoveryInfo recoveryInfo : recoveryInfos) {
							if(backupId == recoveryInfo.Id){
								break;
							}
							pos ++;
						}
						// Example: ids [7, 9, 12] with backupId 9 give pos 1 and remove 9;
						// backupId 20 gives pos 3, equal to size, so nothing is removed.
						if (pos < recoveryInfos.size()) {
							recoveryInfos.remove(pos);
							recoveryAdapter.refresh(recoveryInfos);
						}
					} 
					
					ToastUtil.show(BackUpListActivity.this, R.string.backup_delete_success, Toast.LENGTH_LONG);
					
				} else if(msg.what == DELETE_FAIL){
					MyDialog.dismiss(progDialog);
					if(deletePopup != null){
						deletePopup.dismiss();
					}
					ToastUtil.show(BackUpListActivity.this, R.string.backup_delete_fail, Toast.LENGTH_LONG);
					
				}else if (msg.what == LOAD_FINISH) {
					MyDialog.dismiss(progDialog);
					if(recoveryDialog != null){
						recoveryDialog.close();
					}
					// Clears any still-pending timeout copy so the success toast and finish happen
					// once.
					mHandler.removeMessages(LOAD_FINISH);
					ToastUtil.show(BackUpListActivity.this, R.string.recovery_success, Toast.LENGTH_LONG);
					back(null);
				}
			}
		}
	};
	/**
	 * Entry picked for restore; its Label fills the confirmation text.
	 */
	private RecoveryInfo mCurRecoveryInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		init();
		// No request is made when the cached user or its name is missing.
		MyDialog.show(this, progDialog);
		UserInfo user = UserInfoCache.getUser(context);
		String name = user != null ? user.getName() : null;
		if (user != null && name != null) {
			new GetBackUpList().getBackUpList(this, 1, MinaService.Version, 0,
					name, user.getMd5Password());
		}
	}

	private void init() {
		// Receivers reach this through BackUpListActivity.this.context because their own context
		// parameter shadows it.
		context = this;
		progDialog = MyDialog.getMyDialog(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the unregister calls in onPause, so broadcasts only act while the screen is
		// in front.
		BroadcastUtil.recBroadcast(rfReceiver, context, RF);
		BroadcastUtil.recBroadcast(buReceiver, context, BU);
		BroadcastUtil.recBroadcast(ryReceiver, context, RY);
		BroadcastUtil.recBroadcast(deReceiver, context, DE);
	}

	private BroadcastReceiver rfReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			UserInfo user = UserInfoCache.getUser(BackUpListActivity.this.context);
			String name = user != null ? user.getName() : null;
			if (user != null && name != null) {
				new GetBackUpList().getBackUpList(BackUpListActivity.this.context, 1,
						MinaService.Version, 0, name, user.getMd5Password());
			}
		}
	};

	private BroadcastReceiver buReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			backup(null);
		}
	};
	
	/**
	 * A result of 0 with a non-null list is stored and posted as UPDATA; any other outcome posts
	 * LOADFAIL.
	 */
	private class GetBackUpList extends BackUpList {

		@Override
		public void onRecoveryResult(int recoveryResult,
				ArrayList<RecoveryInfo> datas) {
			LogUtil.d(TAG, "onRecoveryResult()-recoveryResult:"
					+ recoveryResult + ",datas:" + datas);
			if (recoveryResult == 0 && datas != null) {
				recoveryInfos = datas;
				Message msg = mHandler.obtainMessage();
				msg.what = UPDATA;
				msg.obj = datas;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(LOADFAIL);
			}
		}
	}

	private BroadcastReceiver ryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetUtil.checkNet(BackUpListActivity.this.context) == -1) {
				ToastUtil.show(BackUpListActivity.this.context,
						R.string.net_not_connect, Toast.LENGTH_LONG);
				return;
			}
			// -1 means the intent carried no id, so it is ignored.
			int id = intent.getIntExtra("id", -1);
			if (id == -1) {
				return;
			}
			mCurRecoveryInfo = null;
			// Looks up the entry by Id only to get its label; an id not in the list opens no
			// dialog.
			for (RecoveryInfo info : recoveryInfos) {
				if (id == info.Id) {
					mCurRecoveryInfo = info;
					break;
				}
			}
			if (mCurRecoveryInfo != null) {
				String content = String.format(
						getString(R.string.br_recovery_toast),
						mCurRecoveryInfo.Label);
				recoveryDialog.show(BackUpListActivity.this.context, R.drawable.icon_allone, content,
						R.string.backup_yes, R.string.backup_no, true);
				recoveryDialog.setObject(id);
			}
		}
	};
	private BroadcastReceiver deReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (NetUtil.checkNet(BackUpListActivity.this.context) == -1) {
				ToastUtil.show(BackUpListActivity.this.context,
						R.string.net_not_connect,Toast.LENGTH_LONG);
				return;
			}
			// Written to the shared field that deletePopup.confirm reads; ids of 0 or below open
			// nothing.
			id = intent.getIntExtra("id", -1);
			if (id > 0) {
				// An open popup is dismissed first so a second one is not stacked on it.
				if (deletePopup.isShowing()) {
					deletePopup.dismiss();
				}
				deletePopup.showPopup((Activity) BackUpListActivity.this.context,
						R.string.br_delete_toast, R.string.confirm,
						R.string.cancle);
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		BroadcastUtil.unregisterBroadcast(rfReceiver, context);
		BroadcastUtil.unregisterBroadcast(buReceiver, context);
		BroadcastUtil.unregisterBroadcast(ryReceiver, context);
		BroadcastUtil.unregisterBroadcast(deReceiver, context);
	}

	private void refreshBackupList(ArrayList<RecoveryInfo> datas) {
		// The first successful load creates the adapter and binds the ListView with this activity
		// as click listener; later loads only refresh the data.
		if (recoveryAdapter == null) {
			recoveryAdapter= new RecoveryAdapter(BackUpListActivity.this, datas, 0);
			backup_lv = (ListView) findViewById(R.id.recoveryList_lv);
			backup_lv.setOnItemClickListener(this);
			backup_lv.setAdapter(recoveryAdapter);
		} else {
			recoveryAdapter.refresh(datas);

		}

	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any configuration change restarts the whole app instead of rebuilding this screen.
		AppTool.reStartApp(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {

		if (NetUtil.checkNet(this) == -1) {
			ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
			return;
		}
		// Each row view carries its RecoveryInfo as a tag under tag_backup.
		mCurRecoveryInfo = (RecoveryInfo) view.getTag(R.id.tag_backup);
		// "-2" marks the entry that starts a new backup
		if("-2".equals("" + view.getContentDescription())){
			backup(null);
		}else{
			String content = String.format(
					getString(R.string.br_recovery_toast),
					mCurRecoveryInfo.Label);
	
			// The id passed to the dialog comes from the adapter by position, not from the tag.
			int  id = recoveryAdapter.getid(position);
			recoveryDialog.show(context, R.drawable.icon_allone, content,
					R.string.backup_yes, R.string.backup_no, true);
			recoveryDialog.setObject(id);
		}
	}

	/**
	 * backup() refuses once the adapter reports BACKUP_MAX_COUNT + 1 rows, that is 6 or more.
	 */
	public static final int BACKUP_MAX_COUNT = 5;
	
	public void backup(View v) {
		if (NetUtil.checkNet(this) == -1) {
			ToastUtil.show(context, R.string.net_not_connect, Toast.LENGTH_LONG);
			return;
		}else if(recoveryAdapter != null && recoveryAdapter.getCount() >= BACKUP_MAX_COUNT + 1){
			ToastUtil.show(context, getString(R.string.backup_max_error,BACKUP_MAX_COUNT), Toast.LENGTH_LONG);
			return;
		}
		// The cached user travels as the userInfo extra; request code 0 is matched in
		// onActivityResult.
		Intent intent = new Intent(this, BackUpActivity.class);
		intent.putExtra("userInfo", UserInfoCache.getUser(context));
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 with result code 0 counts as a finished backup and reloads the list through
		// BACKUP_SUCCESS.
		if (requestCode == 0 && resultCode == 0) {
			mHandler.sendEmptyMessage(BACKUP_SUCCESS);
		}
	}

	public void removeBackup(View v) {
		// The view's content description holds the backup id as text; text that is not a number
		// throws NumberFormatException here.
		id = Integer.valueOf(""+v.getContentDescription());
		if (NetUtil.checkNet(context) == -1) {
			ToastUtil.show(context, R.string.net_not_connect,Toast.LENGTH_LONG);
			return;
		}
		if (id > 0) {
			if (deletePopup.isShowing()) {
				deletePopup.dismiss();
			}
			deletePopup.showPopup((Activity) context,
					R.string.br_delete_toast, R.string.confirm,
					R.string.cancle);
		}
		
	}

	public void back(View v) {
		finish();
	}
	
	/**
	 * Result 0 posts BACKUP_SUCCESS; any other value posts BACKUP_FAIL with the code in arg1 for
	 * the handler's message choice.
	 */
	private class StarBackup extends Backup {

		@Override
		public void onBackupResult(int id, int backupResult) {
			LogUtil.i("youga", "backup-code = " + backupResult);
			if (backupResult == 0) {
				mHandler.sendEmptyMessage(BACKUP_SUCCESS);
			} else {
				Message msg = mHandler.obtainMessage();
				msg.arg1 = backupResult;
				msg.what = BACKUP_FAIL;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same pattern as StarBackup: 0 posts RECOVERY_SUCCESS, otherwise RECOVERY_FAIL with the code
	 * in arg1.
	 */
	private class Recovery extends RecoveryData {

		@Override
		public void onRecoveryResult(int id, int recoveryResult) {
			if (recoveryResult == 0) {
				mHandler.sendEmptyMessage(RECOVERY_SUCCESS);
			} else {
				Message msg = mHandler.obtainMessage();
				msg.what = RECOVERY_FAIL;
				msg.arg1 = recoveryResult;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Each failed check shows its own toast, so an empty name can raise more than one; the name is
	 * valid only if every check passes.
	 */
	private boolean checkName(String name){
		boolean valid = true;
		if(name == null){
			ToastUtil.showToast(this, getString(R.string.add_name_null));
			valid = false;
		}else{
			name = name.trim();
			int len;
			try {
				// Length is counted in GBK bytes, where a Chinese character takes two. Eight such
				// characters give 16 and pass, nine give 18 and fail. If GBK is unavailable, the
				// platform default encoding is used.
				len = name.getBytes("GBK").length;
			} catch (Exception e) {
				len = name.getBytes().length;
			}
			
			if(name.equals("")){
				ToastUtil.showToast(this, getString(R.string.add_name_null));
				valid = false;
			}
			if (len > 16) {
				ToastUtil.showToast(this, getString(R.string.add_name_toolong));
				valid = false;
			}
			if(StringUtil.checkInvalidChars(name) != 0 
					|| ! StringUtil.isConSpeCharacters(name)){
				ToastUtil.showToast(this, getString(R.string.add_name_illegal));
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * What codes for mHandler; MAX_LOAD_TIME is in milliseconds.
	 */
	private static final int UPDATA = 100;
	private static final int LOADFAIL = 101;
	private static final int BACKUP_SUCCESS = 102;
	private static final int BACKUP_FAIL = 103;
	public static final int DELETE_SUCCESS = 104;
	public static final int DELETE_FAIL = 105;
	private static final int RECOVERY_SUCCESS = 106;
	private static final int RECOVERY_FAIL = 107;
	private static final int LOAD_FINISH = 108;
	private static final int MAX_LOAD_TIME = 20000;

}
