package com.zenlavex.irhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.standin.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test and start helpers: the phone's network, the main looper in step with real time, the screen as text. */
public class AppEnv {

	/** 127.0.0.2 as Android's little-endian int. */
	public static final int DEVICE_IP = 0x0200007F;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wi-Fi connected, with a DHCP info whose broadcast address is the device stand-in. */
	public static void wifiOn() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = DEVICE_IP;
		dhcp.netmask = 0xFFFFFFFF;
		dhcp.gateway = DEVICE_IP;
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	public static void netOff() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Creates the services the app asked to start (Robolectric only records startService). */
	public static void startServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ComponentName c = intent.getComponent();
			try {
				Class<? extends android.app.Service> cls = Class.forName(c.getClassName())
						.asSubclass(android.app.Service.class);
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper in step with real time for ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Idles until the condition holds; false after ms milliseconds. */
	public static boolean waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean()) {
				return true;
			}
			step();
		}
		return condition.getAsBoolean();
	}

	private static void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		startServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The launcher activity, found through the manifest's launch intent. */
	public static Activity launch() {
		resetStatics();
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		try {
			Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			// as on a phone, the services it starts exist before the rest of its start-up runs
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).create();
			startServices();
			return c.start().postCreate(null).resume().visible().topActivityResumed(true).get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Static state of the app outlives a test in Robolectric's class loader; a new start begins without it. */
	public static void resetStatics() {
		com.zenlavex.irhost.data.Global.statusMap.clear();
		com.zenlavex.irhost.mina.MinaService.ipsMap.clear();
		com.zenlavex.irhost.mina.MinaService.rIpsMap.clear();
		com.zenlavex.irhost.mina.MinaService.timeMap.clear();
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(com.zenlavex.irhost.data.ReconnectCache.class, "statusMap").clear();
	}

	/** For a test's set-up: no app state of earlier tests (statics, the database and Wi-Fi helper singletons). */
	public static void reset() {
		resetStatics();
		ReflectionHelpers.setStaticField(com.zenlavex.irhost.db.DBHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(com.zenlavex.irhost.ap.WifiHelper.class, "instance", null);
		ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
	}

	/** Skips the first-run guide: the launcher shows the home screen. */
	public static void guided() {
		app().getSharedPreferences("WiWo", Context.MODE_PRIVATE).edit().putBoolean("guided", true).commit();
	}

	/** Stores the stand-in's devices as found gateways (as SearchDevices does), with their remote password. */
	public static void storeGateways(Device... devices) {
		List<Gateway> gateways = new ArrayList<Gateway>();
		for (Device d : devices) {
			Gateway g = new Gateway();
			g.setUid(d.uid());
			g.setLocalPassword(d.localPassword());
			g.setModel(d.model());
			g.setUdpIp("127.0.0.2");
			gateways.add(g);
		}
		GatewayDao dao = new GatewayDao(app());
		dao.initData(app(), gateways);
		for (Device d : devices) {
			dao.updPassword(d.uid(), d.remotePassword());
		}
	}

	/** The latest toast's text (ToastUtil shows it in a TextView), or "". */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t != null && t.getView() instanceof TextView ? ((TextView) t.getView()).getText().toString() : "";
	}

	/** The view under v showing this text, or null. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the view showing this text. */
	public static void click(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError(text + " in\n" + screen(a));
		}
		v.performClick();
	}

	/** Opens the home menu and taps an item. */
	public static void menu(Activity home, int item) {
		home.findViewById(R.id.menu_btn).performClick();
		click(home, home.getString(item));
	}

	/** The screen the activity started last, created and resumed. */
	public static ActivityController<? extends Activity> next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The texts of the shown views, one per line. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		dump(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), sb);
			}
		}
	}
}
