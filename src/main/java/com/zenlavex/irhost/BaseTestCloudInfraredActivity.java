/*
 * Loads one cloud infrared code set for the device in the "device" extra and lets subclasses test
 * and adopt it. onCreate asks loadInfrared for the set links of the device type. onLoadUrlResult
 * downloads the set at index loadIr, and onLoadInfraredResult parses the file into mInfrareds and
 * reports through loadFinish. irControl sends one command's code through icControl, and
 * confirmChoiceInfrared replaces the stored codes with the set. Every callback reaches the UI
 * through mHandler, whose messages all dismiss the shared progress dialog first.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.bo.InfraredProduct;
import com.zenlavex.irhost.control.ControlTools;
import com.zenlavex.irhost.control.IcControl;
import com.zenlavex.irhost.control.LoadInfrared;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.infrared.ParseCommand;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.NetUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.MyDialog;

import java.util.List;

/**
 * 测试云端红外码：打开时按设备类型（5空调，6电视）从云端下载一套标准红外码，
 * irControl 发送其中对应命令的码，confirmChoiceInfrared 把这套码保存为设备的红外码。
 * Subclasses set their own layout after super.onCreate.
 */
public class BaseTestCloudInfraredActivity extends Activity {

	private static final String TAG = "BaseTestCloudInfraredActivity";
	private static final int LOAD_WHAT = 1;
	private static final int IR_RESULT_WHAT = 2;
	private static final int SAVE_WHAT = 3;
	/** 没有该命令的红外码 */
	private static final int NOT_LEARNED = -23;

	/** 要测试的云端码组序号（服务器按匹配度排序，0为第一组） */
	protected int loadIr;
	protected Dialog progDialog;

	private Device mDevice;
	/** 下载并解析好的红外码，未加载完成时为null */
	private volatile List<Infrared> mInfrareds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice = (Device) getIntent().getSerializableExtra("device");
		// The "LoadIr" extra picks the set; without it, the first set, 0, is tested.
		loadIr = getIntent().getIntExtra("LoadIr", 0);
		progDialog = MyDialog.getMyDialog(this);
		// Offline, nothing is requested and mInfrareds stays null. irControl then sends with no
		// code, and confirmChoiceInfrared shows the no-network toast.
		if (NetUtil.checkNet(this) == -1) {
			ToastUtil.show(this, R.string.net_not_connect, Toast.LENGTH_LONG);
		} else {
			MyDialog.show(this, progDialog);
			// Only the code set links are asked for; the chosen set is downloaded alone.
			loadInfrared.loadUrl(this, String.valueOf(mDevice.getDeviceType()), "", "", null, false);
		}
	}

	@Override
	protected void onDestroy() {
		loadInfrared.cancleLoad(this);
		icControl.mFinish();
		// Pending messages are removed so that a late SAVE_WHAT cannot toast or call finish after
		// destroy.
		mHandler.removeCallbacksAndMessages(null);
		MyDialog.dismiss(progDialog);
		super.onDestroy();
	}

	/**
	 * 发送云端码组中 command 对应的红外码
	 */
	protected void irControl(String command) {
		Infrared infrared = null;
		// The field is read once into a local so the loop sees one list while the load callback
		// may replace it. The first entry whose command matches and whose code is non-null wins.
		// With no match, or before loading ends, null is passed and the reported result decides
		// the toast.
		List<Infrared> infrareds = mInfrareds;
		if (infrareds != null) {
			for (Infrared ir : infrareds) {
				if (command.equals(ir.getCommand()) && ir.getIr() != null) {
					infrared = ir;
					break;
				}
			}
		}
		icControl.control(this, mDevice.getUid(), infrared, true);
	}

	/**
	 * 保存：用下载的码组替换设备原有的红外码，并记下设备使用的标准码文件
	 */
	protected void confirmChoiceInfrared() {
		final List<Infrared> infrareds = mInfrareds;
		if (infrareds == null || infrareds.isEmpty()) {
			ToastUtil.show(this, NetUtil.checkNet(this) == -1 ? R.string.net_not_connect : R.string.load_fail,
					Toast.LENGTH_LONG);
			return;
		}
		MyDialog.show(this, progDialog);
		final Context context = this;
		new Thread() {
			public void run() {
				InfraredDao infraredDao = new InfraredDao(context);
				// Deleting by uid and device index before inserting keeps the old and new sets
				// from mixing. The standard flag 1 and the file name set in onLoadInfraredResult
				// record which cloud file the codes came from.
				infraredDao.delInfrareds(mDevice.getUid(), mDevice.getDeviceIndex());
				infraredDao.insInfrareds(infrareds);
				new DeviceDao(context).updStandardIR(mDevice.getUid(), mDevice.getDeviceIndex(), 1,
						mDevice.getFilename());
				mHandler.sendEmptyMessage(SAVE_WHAT);
			}
		}.start();
	}

	private void irResult(int result) {
		// The result rides in arg1 so that the toast choice runs on the main thread.
		Message msg = mHandler.obtainMessage(IR_RESULT_WHAT);
		msg.arg1 = result;
		mHandler.sendMessage(msg);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Context context = BaseTestCloudInfraredActivity.this;
			MyDialog.dismiss(progDialog);
			if (msg.what == LOAD_WHAT) {
				if (msg.arg1 != 0) {
					ToastUtil.show(context, R.string.load_fail, Toast.LENGTH_LONG);
				}
			} else if (msg.what == IR_RESULT_WHAT) {
				if (msg.arg1 == 0) {
					ToastUtil.show(context, R.string.success_ctrl, Toast.LENGTH_SHORT);
				} else if (msg.arg1 == NOT_LEARNED) {
					ToastUtil.show(context, R.string.ir_not_learned, Toast.LENGTH_SHORT);
				} else {
					ControlTools.dcErrorToastUtil(context, this, mDevice.getUid(), msg.arg1);
				}
			} else if (msg.what == SAVE_WHAT) {
				ToastUtil.show(context, R.string.test_ir_saved, Toast.LENGTH_SHORT);
				finish();
			}
		}
	};

	private void loadFinish(boolean success) {
		Message msg = mHandler.obtainMessage(LOAD_WHAT);
		msg.arg1 = success ? 0 : 1;
		mHandler.sendMessage(msg);
	}

	private LoadInfrared loadInfrared = new LoadInfrared() {

		@Override
		public void onLoadUrlResult(List<InfraredProduct> infraredProducts) {
			LogUtil.d(TAG, "onLoadUrlResult()-" + infraredProducts);
			int index = BaseTestCloudInfraredActivity.this.loadIr;
			// Example: loadIr 2 with only two sets (indexes 0 and 1) fails the load instead of
			// downloading.
			if (infraredProducts != null && index >= 0 && index < infraredProducts.size()) {
				loadIR(BaseTestCloudInfraredActivity.this, infraredProducts.get(index).getUrl(), true);
			} else {
				loadFinish(false);
			}
		}

		@Override
		public void onLoadInfraredResult(String url, String fileName, int result) {
			List<Infrared> infrareds = null;
			if (result == 0) {
				// The file name is set on the device before parsing, and confirmChoiceInfrared
				// later stores it. A failed download or an empty parse leaves mInfrareds null or
				// empty and reports failure.
				mDevice.setFilename(fileName);
				infrareds = ParseCommand.parseInfraredsByFile(BaseTestCloudInfraredActivity.this, mDevice);
			}
			mInfrareds = infrareds;
			loadFinish(infrareds != null && !infrareds.isEmpty());
		}

		@Override
		public void onLoadResult(List<InfraredProduct> infraredProducts, int result) {
			// Reached only when the link request fails.
			loadFinish(false);
		}
	};

	private IcControl icControl = new IcControl() {
		@Override
		public void icResult(String uid, int result) {
			irResult(result);
		}
	};
}
