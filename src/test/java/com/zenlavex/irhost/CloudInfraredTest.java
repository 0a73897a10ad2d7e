/*
 * Drives the home screen's cloud code buttons against a StandIn IR host and checks the exact IR
 * bytes the host receives. The setup method resets the app, stores the IR host, launches home and
 * waits for the host's status to reach 3 before any screen opens. start finds the button that
 * opens a wanted screen and builds that screen from the started intent, and open waits until the
 * code set has loaded. send and assertSent tap a button and compare the one new code the host
 * recorded with IrCodes' code for that set and command. Saved sets are checked through DeviceDao
 * and InfraredDao.
 */
package com.zenlavex.irhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.InfraredProduct;
import com.zenlavex.irhost.control.LoadInfrared;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.standin.IrCodes;
import com.zenlavex.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Cloud IR code sets tested and saved from the home screen's air conditioner and TV. */
@RunWith(RobolectricTestRunner.class)
public class CloudInfraredTest {

	/** The sets StandardIR.jsp lists first for air and TV (all match 0, so library order). */
	private static final String AIR_SET = "AC_POLARIS_1.db", TV_SET = "TV_LUMINA_1.db";
	private StandIn s;
	private Activity home;

	@Before
	public void start() throws Exception {
		// app statics outlive a test: a fresh database and no login yet
		AppEnv.reset();
		s = StandIn.start();
		AppEnv.wifiOn();
		com.zenlavex.standin.Device ir = s.irHost();
		AppEnv.storeGateways(ir);
		AppEnv.guided();
		home = AppEnv.launch();
		// the user opens a screen once the home has logged the IR host in
		assertTrue(AppEnv.waitFor(() -> Integer.valueOf(3).equals(Global.statusMap.get(ir.uid())), 20000));
	}

	@After
	public void stop() {
		s.stop();
	}

	@Test
	public void airButtonsSendCodeOfNewState() {
		// Each tap sends the code for the state after it, so the expected commands build on one
		// another, and the order of these sends matters.
		TestAirActivity air = open(TestAirActivity.class);
		send(air, R.id.bt_power, AIR_SET, "2200023");
		send(air, R.id.bt_mode, AIR_SET, "2210023");
		send(air, R.id.bt_windValue, AIR_SET, "2211023");
		send(air, R.id.bt_windDir, AIR_SET, "2211123");
		// a tap on the dial at the right, level with its centre, sets 28
		View bar = air.findViewById(R.id.air_bar);
		// Counted here because the dial touch goes through dispatchTouchEvent rather than send.
		int n = s.irHost().irSent().size();
		ShadowToast.reset();
		// Down, then up, at the right edge less one pixel and half the height, so the point lies
		// inside the view.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			long t = SystemClock.uptimeMillis();
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
		}
		assertSent(n, air, AIR_SET, "2211128");
	}

	@Test
	public void airSaveLetsHomeControlIt() {
		// Before any save, the home's power button finds no stored code and reports
		// ir_not_learned.
		home.findViewById(R.id.bt_power).performClick();
		assertTrue(AppEnv.waitFor(() -> home.getString(R.string.ir_not_learned).equals(AppEnv.toast()), 20000));
		TestAirActivity air = open(TestAirActivity.class);
		// The right title button saves the loaded set, and the screen finishes once the save is
		// done.
		air.findViewById(R.id.device_right).performClick();
		assertTrue(AppEnv.waitFor(air::isFinishing, 20000));
		assertEquals(air.getString(R.string.test_ir_saved), AppEnv.toast());
		Device device = device(5);
		assertEquals(AIR_SET, device.getFilename());
		// This command was never sent in this test, yet its code is stored, so saving keeps the
		// whole set and not only the codes tried.
		assertArrayEquals(IrCodes.code(AIR_SET, "2213030"),
				new InfraredDao(air).queryInfrared(device.getUid(), device.getDeviceIndex(), "2213030").getIr());
		// the home's power button (on, then off again) now sends the saved code of 2100023
		send(home, R.id.bt_power, AIR_SET, "2100023");
	}

	@Test
	public void tvKeySendsAndSaves() {
		TestTvActivity tv = open(TestTvActivity.class);
		// TV keys are found by their tag, which is the command string.
		View key = tv.getWindow().getDecorView().findViewWithTag("100005");
		int n = s.irHost().irSent().size();
		ShadowToast.reset();
		key.performClick();
		assertSent(n, tv, TV_SET, "100005");
		tv.findViewById(R.id.device_right).performClick();
		assertTrue(AppEnv.waitFor(tv::isFinishing, 20000));
		Device device = device(6);
		// 100001 was never pressed, yet its code is stored with the set.
		assertArrayEquals(IrCodes.code(TV_SET, "100001"),
				new InfraredDao(tv).queryInfrared(device.getUid(), device.getDeviceIndex(), "100001").getIr());
	}

	@Test
	public void codeSetsWithoutOrder() {
		final List<List<InfraredProduct>> found = new ArrayList<List<InfraredProduct>>();
		// An anonymous LoadInfrared records what loadUrl passes to onLoadUrlResult; onLoadResult
		// stays empty because only the URL listing is checked.
		new LoadInfrared() {
			@Override
			public void onLoadResult(List<InfraredProduct> products, int result) {
			}

			@Override
			public void onLoadUrlResult(List<InfraredProduct> products) {
				found.add(products);
			}
		}.loadUrl(home, "5", "", null, null, false);
		assertTrue(AppEnv.waitFor(() -> !found.isEmpty(), 20000));
		// Three sets come back for "5", and the first URL ends with AIR_SET.
		assertEquals(3, found.get(0).size());
		assertTrue(found.get(0).get(0).getUrl().endsWith("/" + AIR_SET));
	}

	@Test
	public void noNetworkShowsNetNotConnect() {
		// Each check below reads the toast immediately, so net_not_connect must be shown at once,
		// with no wait.
		AppEnv.netOff();
		String notConnected = home.getString(R.string.net_not_connect);
		TestAirActivity air = (TestAirActivity) start(TestAirActivity.class);
		assertEquals(notConnected, AppEnv.toast());
		ShadowToast.reset();
		air.findViewById(R.id.bt_power).performClick();
		assertEquals(notConnected, AppEnv.toast());
		start(TestTvActivity.class);
		assertEquals(notConnected, AppEnv.toast());
		// A short idle lets any queued send run before checking that the host got nothing.
		AppEnv.idle(1000);
		assertTrue(s.irHost().irSent().isEmpty());
	}

	/** Taps the home's "Cloud codes" button that opens cls and creates that screen. */
	private Activity start(Class<? extends Activity> cls) {
		// Tries each cloud codes button in devices_ll in turn and passes over any whose started
		// intent names another screen; the throw at the end fails the test if none opens cls.
		ViewGroup list = (ViewGroup) home.findViewById(R.id.devices_ll);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			if (v instanceof Button && home.getString(R.string.test_cloud_ir).contentEquals(((Button) v).getText())) {
				v.performClick();
				Intent intent = shadowOf(home).getNextStartedActivity();
				if (intent.getComponent().getClassName().equals(cls.getName())) {
					// setup runs create through resume, so the screen is ready to tap.
					return Robolectric.buildActivity(cls, intent).setup().get();
				}
			}
		}
		throw new AssertionError("no cloud codes button for " + cls);
	}

	/** Opens the screen and waits until its code set is loaded. */
	private <T extends BaseTestCloudInfraredActivity> T open(Class<T> cls) {
		T a = cls.cast(start(cls));
		// The set counts as loaded once progDialog is no longer showing; the wait is 10 seconds at
		// most.
		assertTrue(AppEnv.waitFor(() -> !a.progDialog.isShowing(), 10000));
		return a;
	}

	private void send(Activity a, int button, String set, String command) {
		// Counted, and the toast cleared, before the tap, so only this tap's toast and code count.
		int n = s.irHost().irSent().size();
		ShadowToast.reset();
		a.findViewById(button).performClick();
		assertSent(n, a, set, command);
	}

	/** Waits for the screen's success toast, then checks the device got one code: set's code of command. */
	private void assertSent(int n, Activity a, String set, String command) {
		String success = a.getString(R.string.success_ctrl);
		assertTrue(command + ": " + AppEnv.toast(), AppEnv.waitFor(() -> success.equals(AppEnv.toast()), 20000));
		List<byte[]> sent = s.irHost().irSent();
		// Exactly one new code, and the one at index n is the first after the count taken before
		// the tap.
		assertEquals(n + 1, sent.size());
		assertArrayEquals(command, IrCodes.code(set, command), sent.get(n));
	}

	private static Device device(int type) {
		// Returns the first stored device of the type, in queryAllDevices order.
		for (Device d : new DeviceDao(AppEnv.app()).queryAllDevices()) {
			if (d.getDeviceType() == type) {
				return d;
			}
		}
		throw new AssertionError("no device of type " + type);
	}
}
