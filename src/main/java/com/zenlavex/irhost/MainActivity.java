/*
 * Runs the app's home screen. On first start it shows the guide until enter() stores the "guided"
 * flag. After that, showHome builds the side menu, starts MinaService and the heartbeat, and
 * obtains the server host; once the host arrives, it logs in to each stored gateway. Each login
 * reports to loggedIn, which counts down loginCount on the main thread and runs the clock check
 * after the last report. showDevices rebuilds the device list from the database at start and on
 * every "to_home" broadcast, keeping the added fragments so the next rebuild can remove them.
 */
package com.zenlavex.irhost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.control.CheckCommunicationModel;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.control.SyncClock;
import com.zenlavex.irhost.control.UlControl;
import com.zenlavex.irhost.core.ObtainServerHost;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.fragment.AirCodeFragment;
import com.zenlavex.irhost.fragment.SocketFragment;
import com.zenlavex.irhost.fragment.SwitchFragment;
import com.zenlavex.irhost.mina.HeartbeetTask;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.residemenu.ResideMenu;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.BroadcastUtil;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.ToastUtil;
import com.zenlavex.irhost.view.Guide;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：首次启动显示引导页；之后启动服务、心跳和服务器地址获取，登录每个网关，
 * 显示每个设备的界面和打开各功能的菜单。
 */
public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";
	private ResideMenu resideMenu;
	private LinearLayout devicesLl;
	private Guide guide;
	private CheckCommunicationModel checkModel;
	/**
	 * Fragments added by the last showDevices, which the next one's transaction removes.
	 */
	private final List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Gateways still to report in the current login round; changed only on the main thread inside
	 * loggedIn.
	 */
	private int loginCount;
	/** Held while its requests run (their handlers are held only through it). */
	private ObtainServerHost serverHost;

	/** "to_home": a device was added; the home shows it with the menu closed. */
	private BroadcastReceiver homeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// showMenu defaults to true, so only a sender that passes false closes the menu; the
			// list is rebuilt either way.
			if (!intent.getBooleanExtra("showMenu", true)) {
				resideMenu.closeMenu();
			}
			showDevices();
		}
	};

	/** Results of the clock check (36 need sync, 37 none, 38 done, 39 declined). */
	private Handler syncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LogUtil.d(TAG, "syncClock:" + msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("WiWo", MODE_PRIVATE);
		// Only enter() writes this flag, so the guide shows until its start button has been
		// pressed once.
		if (sp.getBoolean("guided", false)) {
			showHome();
		} else {
			setContentView(R.layout.guide);
			ImageView[] balls = { (ImageView) findViewById(R.id.guide_ball1), (ImageView) findViewById(R.id.guide_ball2) };
			guide = new Guide(this, (ViewPager) findViewById(R.id.guide_vp), balls, true);
		}
	}

	/** 引导页的“开始体验” */
	public void enter(View v) {
		// commit, unlike apply, writes synchronously, so the flag is stored before the home is
		// built.
		getSharedPreferences("WiWo", MODE_PRIVATE).edit().putBoolean("guided", true).commit();
		guide.clearResource();
		guide = null;
		showHome();
	}

	private void showHome() {
		setContentView(R.layout.main);
		resideMenu = (ResideMenu) findViewById(R.id.resideMenu);
		devicesLl = (LinearLayout) findViewById(R.id.devices_ll);
		resideMenu.addMenuItem(R.string.menu_add_device, open(ApActivity.class));
		resideMenu.addMenuItem(R.string.menu_timezone, open(TimeZoneActivity.class));
		resideMenu.addMenuItem(R.string.menu_backup, openBackup());
		resideMenu.addMenuItem(R.string.menu_about, open(AboutActivity.class));
		resideMenu.addMenuItem(R.string.menu_user_guide, open(UserGuideActivity.class));
		resideMenu.addMenuItem(R.string.menu_exit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exit goes out as a broadcast carrying MinaService.EXIT_APP_FLAG to
				// MinaService.ME instead of finishing this activity.
				BroadcastUtil.sendBroadcast(MainActivity.this, MinaService.EXIT_APP_FLAG, MinaService.ME);
			}
		});
		BroadcastUtil.recBroadcast(homeReceiver, this, "to_home");
		startService(new Intent(this, MinaService.class));
		new HeartbeetTask().startHb(this, 0);
		// login waits for the server host, but showDevices below does not, so stored devices show
		// before any gateway responds.
		serverHost = new ObtainServerHost() {
			@Override
			public void onServerHost(String ip) {
				login();
			}
		};
		serverHost.obtain(this);
		showDevices();
	}

	/** Checks how each stored gateway is reached; a local one then logs in, a remote one is logged in by the check. */
	private void login() {
		List<Gateway> gateways = new GatewayDao(this).queryallGateways();
		// With no stored gateways, loginCount is 0 and loggedIn is never called, so the clock
		// check does not run.
		loginCount = gateways.size();
		LogUtil.d(TAG, "login()-gateways:" + loginCount);
		checkModel = new CheckCommunicationModel(this);
		for (Gateway gateway : gateways) {
			final String uid = gateway.getUid();
			// Listeners are keyed by uid so each gateway's outcome is told apart. No network gives
			// -3, and a remote model counts as logged in (0). A local model reconnects and passes
			// on its result, and an error passes on its code.
			checkModel.setOnCheckCommunicationModelListener(uid, new CheckCommunicationModel.OnCheckCommunicationModelListener() {
				@Override
				public void onNetworkNotConnect() {
					loggedIn(uid, -3);
				}

				@Override
				public void onRemoteModel(String uid) {
					loggedIn(uid, 0);
				}

				@Override
				public void onLocalModel(String uid) {
					new Reconnect() {
						@Override
						public void reconnectResult(String uid, int result) {
							loggedIn(uid, result);
						}
					}.reconnect(MainActivity.this, uid, true);
				}

				@Override
				public void onError(int errorCode) {
					loggedIn(uid, errorCode);
				}
			});
			checkModel.checkModel(uid);
		}
	}

	/** After the last gateway's login the clock check runs. */
	private void loggedIn(final String uid, final int result) {
		// Callbacks arrive from the checkers and from Reconnect; running on the UI thread makes
		// the loginCount countdown single-threaded.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LogUtil.d(TAG, "loggedIn()-" + uid + ":" + result);
				if (result == 0) {
					Global.statusMap.put(uid, 3);
				}
				// Example: three gateways, one failing with -3. Status 3 is set for the two with
				// result 0, and the clock check runs after the third call whatever the results. A
				// finishing activity skips the check.
				if (--loginCount == 0 && !isFinishing()) {
					new SyncClock(MainActivity.this).checkSyncClock(syncHandler);
				}
			}
		});
	}

	/** One fragment per device: sockets (from their gateways), RF switches and the air conditioner. */
	private void showDevices() {
		// One transaction removes the old fragments and adds the new ones. The container views are
		// cleared first, so each device appears once.
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		for (Fragment f : fragments) {
			ft.remove(f);
		}
		fragments.clear();
		devicesLl.removeAllViews();
		for (Gateway gateway : new GatewayDao(this).queryallGateways()) {
			// Only gateways whose model gives product 0 are shown as sockets. Each Device is built
			// from the gateway's fields, with its status as the value, and gets timer and timing
			// buttons.
			if (AppTool.obtainProduct(gateway.getModel()) == 0) {
				Device socket = new Device();
				socket.setUid(gateway.getUid());
				socket.setName(gateway.getName());
				socket.setModel(gateway.getModel());
				socket.setValue(gateway.getStatus());
				addFragment(ft, new SocketFragment(socket));
				addButton(R.string.timer_title, TimerActivity.class, socket);
				addButton(R.string.timing_title, TimingActivity.class, socket);
			}
		}
		for (Device device : new DeviceDao(this).queryAllDevices()) {
			// Type 5 gets a fragment and a TestAirActivity button, type 6 only a name and a
			// TestTvActivity button, and types 0, 1 and 4 a SwitchFragment; other types are not
			// shown.
			int type = device.getDeviceType();
			if (type == 5) {
				addFragment(ft, new AirCodeFragment(device));
				addButton(R.string.test_cloud_ir, TestAirActivity.class, device);
			} else if (type == 6) {
				TextView name = new TextView(this);
				name.setText(device.getName());
				devicesLl.addView(name);
				addButton(R.string.test_cloud_ir, TestTvActivity.class, device);
			} else if (type == 0 || type == 1 || type == 4) {
				addFragment(ft, new SwitchFragment(device));
			}
		}
		// commitAllowingStateLoss lets a rebuild triggered by the broadcast after the state was
		// saved go through without an exception.
		ft.commitAllowingStateLoss();
	}

	private void addFragment(android.app.FragmentTransaction ft, Fragment fragment) {
		FrameLayout frame = new FrameLayout(this);
		// Each frame gets a generated id, so every fragment has its own container to be added
		// into.
		frame.setId(View.generateViewId());
		devicesLl.addView(frame);
		ft.add(frame.getId(), fragment);
		fragments.add(fragment);
	}

	private void addButton(int text, final Class<?> screen, final Device device) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The device travels as the "device" extra, which the opened screens read with
				// getSerializableExtra.
				startActivity(new Intent(MainActivity.this, screen).putExtra("device", device));
			}
		});
		devicesLl.addView(button);
	}

	private View.OnClickListener open(final Class<?> screen) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		};
	}

	/** 云备份：没有保存的用户时先输入用户名和密码登录(ul) */
	private View.OnClickListener openBackup() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A cached user skips the login dialog; after a successful login, the list opens
				// the same way.
				if (UserInfoCache.getUser(MainActivity.this) != null) {
					startActivity(new Intent(MainActivity.this, BackUpListActivity.class));
					return;
				}
				LinearLayout form = new LinearLayout(MainActivity.this);
				form.setOrientation(LinearLayout.VERTICAL);
				final EditText name = new EditText(MainActivity.this);
				name.setHint(R.string.user_name);
				final EditText password = new EditText(MainActivity.this);
				password.setHint(R.string.user_password);
				password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				form.addView(name);
				form.addView(password);
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.user_login).setView(form)
						.setNegativeButton(R.string.cancle, null)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The name is trimmed, but the password is sent as typed. ulResult
								// is moved to the UI thread, where 0 opens the backup list, -3
								// shows no network and any other code shows login failed.
								new UlControl() {
									@Override
									public void ulResult(final int result) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (result == 0) {
													startActivity(new Intent(MainActivity.this, BackUpListActivity.class));
												} else {
													ToastUtil.show(MainActivity.this, result == -3 ? R.string.net_not_connect
															: R.string.user_login_fail, Toast.LENGTH_LONG);
												}
											}
										});
									}
								}.login(MainActivity.this, name.getText().toString().trim(), password.getText().toString());
							}
						}).show();
			}
		};
	}

	/** 打开或关闭菜单 */
	public void menu(View v) {
		if (resideMenu.isOpened()) {
			resideMenu.closeMenu();
		} else {
			resideMenu.openMenu();
		}
	}

	/** The air conditioner's shared layout has a back button; on the home it closes the menu. */
	public void back(View v) {
		resideMenu.closeMenu();
	}

	@Override
	protected void onDestroy() {
		BroadcastUtil.unregisterBroadcast(homeReceiver, this);
		super.onDestroy();
	}
}
