package com.zenlavex.irhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.control.BaseSceneControl;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The socket, RF switch and air conditioner on the home screen; a scene. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	private static final int RFID = 0x123456, RF_KEY = 3, RF_INDEX = 77;
	/**
	 * The bytes stored as the learned code for 2200023; a sent code equal to them proves that the
	 * stored row was used.
	 */
	private static final byte[] AIR_CODE = { 1, 2, 3, 4, 5, 6, 7, 8 };
	private StandIn s;
	private String socket, irHost;

	@Before
	public void setUp() throws Exception {
		s = StandIn.start();
		socket = s.socket().uid();
		irHost = s.irHost().uid();
		AppEnv.wifiOn();
		AppEnv.guided();
		AppEnv.reset();
		AppEnv.storeGateways(s.socket(), s.irHost());
		Device rf = new Device();
		rf.setUid(irHost);
		rf.setDeviceIndex(RF_INDEX);
		rf.setDeviceType(0);
		rf.setRfid(RFID);
		rf.setRfKey(RF_KEY);
		rf.setName("lamp");
		new DeviceDao(AppEnv.app()).insDevices(Arrays.asList(rf));
		Infrared ir = new Infrared();
		ir.setUid(irHost);
		// air() finds the air conditioner row already present after storeGateways.
		ir.setDeviceIndex(air().getDeviceIndex());
		ir.setCommand("2200023");
		ir.setIr(AIR_CODE);
		ir.setLength(AIR_CODE.length);
		new InfraredDao(AppEnv.app()).insInfrareds(Arrays.asList(ir));
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/** The launcher, once both gateways have logged in. */
	private Activity home() {
		Activity home = AppEnv.launch();
		assertTrue("login", AppEnv.waitFor(() -> Integer.valueOf(3).equals(Global.statusMap.get(socket))
				&& Integer.valueOf(3).equals(Global.statusMap.get(irHost)), 20000));
		return home;
	}

	private static Device air() {
		for (Device d : new DeviceDao(AppEnv.app()).queryAllDevices()) {
			if (d.getDeviceType() == 5) {
				return d;
			}
		}
		throw new AssertionError("no air conditioner");
	}

	/** Waits for a toast with this text, then forgets it. */
	private static void awaitToast(Activity a, int text, long ms) {
		String want = a.getString(text);
		assertTrue("toast " + want + ", have " + AppEnv.toast(), AppEnv.waitFor(() -> want.equals(AppEnv.toast()), ms));
		ShadowToast.reset();
	}

	private static int color(View v) {
		// The cast holds only while the background is a plain ColorDrawable; any other drawable
		// makes it throw.
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void socketTapTurnsOnThenOffAndFollowsSf() {
		Activity home = home();
		View button = home.findViewById(R.id.socket_action_bt);
		// The page color follows the socket: red while it is off, green while it is on.
		View page = (View) button.getParent();
		int green = home.getResources().getColor(R.color.green), red = home.getResources().getColor(R.color.red);
		assertEquals(red, color(page));
		button.performClick();
		awaitToast(home, R.string.success, 8000);
		assertTrue(s.socket().isOn());
		assertTrue(AppEnv.waitFor(() -> color(page) == green, 20000));
		button.performClick();
		awaitToast(home, R.string.success, 8000);
		assertFalse(s.socket().isOn());
		assertTrue(AppEnv.waitFor(() -> color(page) == red, 20000));
	}

	/** A rename reaches each device shown once, however often the home came back, and none while it is away. */
	@Test
	public void renameReachesEachDeviceOnceWhileShown() {
		// Built step by step so the services start after create and before start.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		AppEnv.startServices();
		Activity home = c.start().postCreate(null).resume().visible().get();
		// Two extra pause and resume cycles; the counts below must still come to one per shown
		// name.
		for (int i = 0; i < 2; i++) {
			c.pause().resume();
		}
		List<TextView> names = new ArrayList<TextView>();
		views(home.getWindow().getDecorView(), R.id.device_name, names);
		assertEquals(3, names.size());
		// An array, so the anonymous watchers can add to it.
		final int[] sets = new int[1];
		for (TextView name : names) {
			name.addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence c, int a, int b, int d) { }
				public void onTextChanged(CharSequence c, int a, int b, int d) { }
				public void afterTextChanged(Editable e) {
					sets[0]++;
				}
			});
		}
		rename("den");
		// One text change per name, three in all.
		assertEquals(3, sets[0]);
		for (TextView name : names) {
			assertEquals("den", name.getText().toString());
		}
		c.pause();
		// While the home is paused, the broadcast must change nothing, so the count stays at 3.
		rename("hall");
		assertEquals(3, sets[0]);
		c.resume();
	}

	private static void rename(String name) {
		Intent rename = new Intent("rename");
		rename.putExtra("name", name);
		// sendBroadcastSync delivers before it returns, so the counts can be checked straight
		// after.
		LocalBroadcastManager.getInstance(AppEnv.app()).sendBroadcastSync(rename);
	}

	/**
	 * Depth-first collection of every view with this id, each assumed to be a TextView.
	 */
	private static void views(View v, int id, List<TextView> out) {
		if (v.getId() == id) {
			out.add((TextView) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), id, out);
		}
	}

	private static void tap(View v, float x, float y) {
		// A down and an up at the same point, 50 ms apart, sharing one down time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void rfSwitchOnAndOffReachDeviceWithRfidAndKey() {
		Activity home = home();
		View sw = home.findViewById(R.id.switch_layout);
		int w = sw.getWidth(), h = sw.getHeight();
		// The view must be laid out, or every quarter point would be 0.
		assertTrue("switch size " + w + "x" + h, w > 0 && h > 0);
		tap(sw, w / 4f, h / 4f); // the "on" half, lying or standing
		awaitToast(home, R.string.success, 12000);
		assertEquals(Integer.valueOf(1), s.irHost().rfState(RFID));
		assertEquals(Integer.valueOf(RF_KEY), s.irHost().rfKey(RFID));
		// The opposite quarter is the off half.
		tap(sw, w * 3 / 4f, h * 3 / 4f);
		awaitToast(home, R.string.success, 12000);
		assertEquals(Integer.valueOf(0), s.irHost().rfState(RFID));
	}

	@Test
	public void airConditionerSendsStoredCodeOrSaysNotLearned() {
		Activity home = home();
		home.findViewById(R.id.bt_power).performClick(); // off -> on: "2200023", stored
		awaitToast(home, R.string.success_ctrl, 8000);
		assertEquals(1, s.irHost().irSent().size());
		// The exact stored bytes, so the code came from the database.
		assertArrayEquals(AIR_CODE, s.irHost().irSent().get(0));
		home.findViewById(R.id.bt_mode).performClick(); // "2010023", not stored
		awaitToast(home, R.string.ir_not_learned, 8000);
		// Still one: a command with no stored code sends nothing.
		assertEquals(1, s.irHost().irSent().size());
	}

	/** A socket that takes the packets for ip:10000 and answers none. */
	private static DatagramSocket sink(String ip) throws IOException {
		// Created unbound, because reuse must be set before bind to take effect.
		DatagramSocket d = new DatagramSocket(null);
		d.setReuseAddress(true);
		d.bind(new InetSocketAddress(ip, StandIn.PORT));
		return d;
	}

	@Test
	public void controlWithoutDeviceEndsInTimeout() throws IOException {
		Activity home = home();
		// Stopped after login, so the tap goes to addresses that nobody answers.
		s.stop();
		// Device and cloud gone. On loopback the app's own 0.0.0.0:10000 would get its packets
		// back, unless something holds their addresses.
		try (DatagramSocket device = sink(s.deviceIp()); DatagramSocket cloud = sink(s.cloudIp())) {
			home.findViewById(R.id.socket_action_bt).performClick();
			// A long wait, 40 seconds, so the app's own time limit can pass.
			awaitToast(home, R.string.timeout, 40000);
		}
	}

	@Test
	public void sceneRunsSocketAndIrSteps() {
		Activity home = home();
		final List<Map<Integer, Integer>> reported = new ArrayList<Map<Integer, Integer>>();
		// An anonymous BaseSceneControl queues its own two steps from its initializer: the socket
		// command at once, and the air conditioner code after IR_DELAY_TIME.
		new BaseSceneControl(home) {
			{
				toast = true;
				// Both steps start at -1, and the report must show each at 0.
				resultMap.put(1, -1);
				resultMap.put(2, -1);
				step(1, socket, -1, "1", 0);
				step(2, irHost, air().getDeviceIndex(), "2200023", IR_DELAY_TIME);
			}

			private void step(int index, String uid, int deviceIndex, String command, long delay) {
				Bundle b = new Bundle();
				b.putInt("index", index);
				b.putString("uid", uid);
				b.putInt("deviceIndex", deviceIndex);
				b.putString("command", command);
				// Each step is a SCENE_CTRL_WHAT message with its index, uid, device index and
				// command in a Bundle.
				Message msg = mHandler.obtainMessage(SCENE_CTRL_WHAT);
				msg.setData(b);
				mHandler.sendMessageDelayed(msg, delay);
			}

			@Override
			public void onControlResult(String cmd, Map<Integer, Integer> resultMap) {
				// Records every report before the base class handles it, so the test can count
				// them.
				reported.add(resultMap);
				super.onControlResult(cmd, resultMap);
			}
		};
		awaitToast(home, R.string.scene_ctrl_success_all, 12000);
		// A single report, with both steps at 0.
		assertEquals("[{1=0, 2=0}]", String.valueOf(reported));
		assertTrue(s.socket().isOn());
		assertArrayEquals(AIR_CODE, s.irHost().irSent().get(0));
	}
}
