/*
 * Robolectric tests for the socket's countdown and timing screens, each starting from a home
 * screen where the StandIn's socket is stored and logged in. A test opens a screen by tapping its
 * home button, sets times by dragging the wheel widgets and taps start or save. It then checks the
 * toast or screen text together with what the socket device recorded, and for timings what
 * TimingDao holds. Screens are driven through ActivityControllers whose lifecycle the helpers step
 * by hand: the screen that starts another is paused, and it is resumed after the started one is
 * destroyed, so it reloads as on a real return.
 */
package com.zenlavex.irhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lee.wheel.widget.TosGallery;
import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.data.Global;
import com.zenlavex.standin.Device;
import com.zenlavex.standin.StandIn;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The socket's countdown (TimerActivity) and timings (TimingActivity, AddTimingActivity, WeekActivity). */
@RunWith(RobolectricTestRunner.class)
public class TimerTimingTest {

	private StandIn standIn;
	private Device socket;
	/**
	 * Set by home() and used by open() to find the buttons, so open() works only after home() has
	 * run.
	 */
	private Activity home;

	@Before
	public void setUp() throws Exception {
		AppEnv.reset();
		standIn = StandIn.start();
		socket = standIn.socket();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/** A countdown of 1 min 30 s that switches the socket off: set, read back on the next visit, cancelled. */
	@Test
	public void countdownSetReadBackAndCancelled() {
		home(true);
		ActivityController<? extends Activity> timer = open(R.string.timer_title);
		Activity a = timer.get();
		a.findViewById(R.id.trigger_create).performClick();
		// Minute 1 and second 30 make a 90 s countdown; no hour is set.
		spin(a, R.id.wheel_minute, 1);
		spin(a, R.id.wheel_second, 30);
		assertEquals(a.getString(R.string.off), text(a, R.id.timer_action_tv));
		a.findViewById(R.id.timer_start).performClick();
		assertTrue(AppEnv.waitFor(() -> a.getString(R.string.successfullySet).equals(AppEnv.toast()), 20000));
		// countdownCommand is 0 after setting, while it must be 0xFF when nothing was sent or
		// after a cancel. A remaining time above 80 allows up to about 10 s between the set and
		// this read.
		assertEquals(0, socket.countdownCommand());
		assertTrue(socket.countdownRemaining() > 80);
		// The first screen is taken through pause, stop and destroy, so the next open is a fresh
		// TimerActivity that must show what it reads back.
		timer.pause().stop().destroy();

		Activity b = open(R.string.timer_title).get();
		// The cancel button turning visible marks that the read-back has arrived, so the wheels
		// are checked only after it.
		assertTrue(AppEnv.waitFor(() -> b.findViewById(R.id.timer_cancel).getVisibility() == View.VISIBLE, 20000));
		assertEquals(0, wheel(b, R.id.wheel_hour));
		assertEquals(1, wheel(b, R.id.wheel_minute));
		// The second wheel must show at least 20, that is 30 minus up to 10 s elapsed; the value
		// is passed as the message so a failure shows what was read.
		assertTrue(String.valueOf(wheel(b, R.id.wheel_second)), wheel(b, R.id.wheel_second) >= 20);
		assertTrue(((CheckBox) b.findViewById(R.id.trigger_create)).isChecked());
		assertEquals(b.getString(R.string.off), text(b, R.id.timer_action_tv));
		b.findViewById(R.id.timer_cancel).performClick();
		assertTrue(AppEnv.waitFor(() -> b.getString(R.string.cancleCountdownSuccess).equals(AppEnv.toast()), 20000));
		assertEquals(0xFF, socket.countdownCommand());
		assertEquals(View.VISIBLE, b.findViewById(R.id.timer_start).getVisibility());
	}

	/** The on-screen countdown stops with its screen. */
	@Test
	public void countdownStopsWhenTheScreenCloses() {
		home(true);
		ActivityController<? extends Activity> timer = open(R.string.timer_title);
		Activity a = timer.get();
		a.findViewById(R.id.trigger_create).performClick();
		// Only the second wheel is moved, giving a 30 s countdown.
		spin(a, R.id.wheel_second, 30);
		a.findViewById(R.id.timer_start).performClick();
		assertTrue(AppEnv.waitFor(() -> a.getString(R.string.successfullySet).equals(AppEnv.toast()), 20000));
		// updateThread is a private field read by reflection, so renaming it breaks this test. The
		// thread must be running within 3 s of the set and must end within 3 s of the screen's
		// destruction.
		assertTrue(AppEnv.waitFor(() -> {
			Thread t = ReflectionHelpers.getField(a, "updateThread");
			return t != null && t.isAlive();
		}, 3000));
		Thread countdown = ReflectionHelpers.getField(a, "updateThread");
		timer.pause().stop().destroy();
		assertTrue(AppEnv.waitFor(() -> !countdown.isAlive(), 3000));
	}

	/** Off the socket's Wi-Fi the countdown is refused before anything is sent. */
	@Test
	public void countdownOffWifiRefused() {
		// home(false) makes the active network a connected mobile network, so the app sees no
		// Wi-Fi even though the gateway is stored and logged in.
		home(false);
		Activity a = open(R.string.timer_title).get();
		a.findViewById(R.id.timer_start).performClick();
		// The toast is checked with no wait, so the refusal happens within the click. The 1 s idle
		// then gives any late send a chance to show before countdownCommand must still read 0xFF.
		assertEquals(a.getString(R.string.modifyCountdownNotWifi), AppEnv.toast());
		AppEnv.idle(1000);
		assertEquals(0xFF, socket.countdownCommand());
	}

	/** Two timings with different days are written to the socket and listed; one is deleted. */
	@Test
	public void timingsAddedListedAndDeleted() {
		home(true);
		ActivityController<? extends Activity> list = open(R.string.timing_title);
		// The first timing keeps the default action and every day. The second is switched to off,
		// with rows 0 and 6 of the week list unticked. socket.timings() is keyed by timing number,
		// here 1 and 2 in the order the timings were added.
		addTiming(list, 7, 30, false);
		addTiming(list, 22, 15, true, 0, 6); // off, Sunday and Saturday unticked
		Activity l = list.get();
		Map<Integer, byte[]> rows = socket.timings();
		assertEquals(2, rows.size());
		assertEquals(0xFF, rows.get(1)[25] & 0xFF); // week: every day
		assertEquals(0x9F, rows.get(2)[25] & 0xFF); // flag + Mon..Fri
		String screen = AppEnv.screen(l);
		// Both checks rely on AppEnv.screen putting each row's time, action and days on
		// consecutive lines. The weekday names in the second check are written out literally
		// rather than read from resources.
		assertTrue(screen, screen.contains("07:30\n" + l.getString(R.string.on) + "\n" + l.getString(R.string.add_timing_everyday)));
		assertTrue(screen, screen.contains("22:15\n" + l.getString(R.string.off) + "\nMon Tue Wed Thu Fri"));

		ListView lv = (ListView) l.findViewById(R.id.device_timing_lv);
		// The first child row is taken to be the 07:30 timing, as the wait below expects that time
		// to vanish. Afterwards only timing number 2 may remain on the socket and in TimingDao,
		// and 22:15 must still be listed.
		lv.getChildAt(0).findViewById(R.id.timing_delete_btn).performClick();
		assertTrue(AppEnv.waitFor(() -> !AppEnv.screen(l).contains("07:30"), 20000));
		assertEquals(Collections.singleton(2), socket.timings().keySet());
		assertEquals(1, new TimingDao(l).queryTimingNum(socket.uid()));
		assertTrue(AppEnv.screen(l).contains("22:15"));
	}

	/** A timing the socket does not take (gone offline) is reported and neither stored nor listed. */
	@Test
	public void timingNotTakenNotStored() {
		home(true);
		ActivityController<? extends Activity> list = open(R.string.timing_title);
		Activity l = list.get();
		AppEnv.click(l, l.getString(R.string.timing_add));
		assertTrue(AppEnv.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null, 20000));
		list.pause();
		Activity a = next(l).get();
		// The add screen is reached as in addTiming, but the socket is made silent and offline
		// before save, so the save cannot be confirmed. The screen must stay open after the
		// offline toast, and nothing may be written to TimingDao or the socket.
		socket.setSilent(true);
		socket.setOffline(true);
		AppEnv.click(a, a.getString(R.string.save));
		assertTrue(AppEnv.waitFor(() -> a.getString(R.string.offline).equals(AppEnv.toast()), 30000));
		assertTrue(!a.isFinishing());
		assertEquals(0, new TimingDao(a).queryTimingNum(socket.uid()));
		assertTrue(socket.timings().isEmpty());
	}

	/** With ten timings stored, adding another shows timingMax and opens nothing. */
	@Test
	public void eleventhTimingRefused() {
		// Ten timings numbered 1 to 10 are written straight into TimingDao before home(), so the
		// limit is reached without sending anything to the socket.
		for (int no = 1; no <= 10; no++) {
			Timing t = new Timing();
			t.setUid(socket.uid());
			t.setTimingNo(no);
			t.setWeek(0xFF);
			new TimingDao(AppEnv.app()).insTiming(t);
		}
		home(true);
		Activity l = open(R.string.timing_title).get();
		AppEnv.click(l, l.getString(R.string.timing_add));
		assertTrue(AppEnv.waitFor(() -> l.getString(R.string.timingMax).equals(AppEnv.toast()), 20000));
		// getNextStartedActivity returning null shows that the tap started no screen.
		assertNull(shadowOf(l).getNextStartedActivity());
	}

	// ---- helpers ----

	/** Adds a timing from the list screen: time on the wheels, off if asked, days unticked by row, save. */
	private void addTiming(ActivityController<? extends Activity> list, int hour, int minute, boolean off, int... untick) {
		Activity l = list.get();
		AppEnv.click(l, l.getString(R.string.timing_add));
		// The list is paused only after the add screen has been started, the order Android uses
		// when one screen opens another.
		assertTrue(AppEnv.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null, 20000));
		list.pause();
		ActivityController<? extends Activity> add = next(l);
		Activity a = add.get();
		spin(a, R.id.wheel_hour, hour);
		spin(a, R.id.wheel_minute, minute);
		// Tapping the parent row of timing_action_tv once switches the default on action to off.
		if (off) {
			((View) a.findViewById(R.id.timing_action_tv).getParent()).performClick();
		}
		// The week screen is opened only when days are to be unticked; with none, the every-day
		// default is saved, as for the first timing in timingsAddedListedAndDeleted.
		if (untick.length > 0) {
			((View) a.findViewById(R.id.timing_week_tv).getParent()).performClick();
			add.pause();
			ActivityController<? extends Activity> week = next(a);
			ListView days = (ListView) week.get().findViewById(R.id.listview);
			// Each number is a row index in the week list. The 200 ms idle lets the clicks be
			// handled before back is tapped.
			for (int row : untick) {
				shadowOf(days).performItemClick(row);
			}
			AppEnv.idle(200);
			// Back is found by the add screen's string; the week screen is then destroyed and the
			// add screen resumed, as on a return from it.
			AppEnv.click(week.get(), a.getString(R.string.back));
			week.pause().stop().destroy();
			add.resume();
		}
		AppEnv.click(a, a.getString(R.string.save));
		// Saving must finish the add screen within 20 s; the list is then resumed so it reloads
		// and shows the new time.
		assertTrue(AppEnv.waitFor(a::isFinishing, 20000));
		add.pause().stop().destroy();
		list.resume();
		// %02d pads to two digits, so hour 7 and minute 30 give "07:30", the form the list shows.
		String time = String.format("%02d:%02d", hour, minute);
		assertTrue(AppEnv.waitFor(() -> AppEnv.screen(l).contains(time), 20000));
	}

	/** The home screen with the stand-in's socket stored, logged in. */
	private void home(boolean wifi) {
		Context app = AppEnv.app();
		AppEnv.guided();
		// The gateway takes the socket device's own uid, model and passwords, so the stored
		// gateway matches the device. The empty UDP address and firmware 21 are fixed literals.
		Gateway g = new Gateway();
		g.setUid(socket.uid());
		g.setModel(socket.model());
		g.setName("Socket");
		g.setLocalPassword(socket.localPassword());
		g.setRemotePassword(socket.remotePassword());
		g.setUdpIp("");
		g.setFirmwareVersion(21);
		new GatewayDao(app).insGateway(g);
		if (wifi) {
			AppEnv.wifiOn();
		} else {
			// Without Wi-Fi, the active network becomes a connected TYPE_MOBILE NetworkInfo built
			// by ShadowNetworkInfo.
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(cm).setActiveNetworkInfo(mobile);
		}
		home = AppEnv.launch();
		// Integer.valueOf(3).equals is used instead of ==, because statusMap.get gives null until
		// the app writes the uid, and unboxing that null would throw inside the wait.
		assertTrue("login", AppEnv.waitFor(() -> Integer.valueOf(3).equals(Global.statusMap.get(socket.uid())), 30000));
	}

	/** Taps the home button with the text and opens the screen it starts. */
	private ActivityController<? extends Activity> open(int text) {
		AppEnv.click(home, home.getString(text));
		return next(home);
	}

	/** The screen the activity started last, once a query it sends at start is answered. */
	private static ActivityController<? extends Activity> next(Activity from) {
		ActivityController<? extends Activity> c = AppEnv.next(from);
		// Passes once no dialog is showing, either because none was ever shown or because the
		// latest one is dismissed, with a 30 s limit.
		assertTrue(AppEnv.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 30000));
		// the reply's screen update follows the dismissal from the control's thread
		AppEnv.idle(500);
		return c;
	}

	/** Drags the wheel slowly until it shows the position, then lets go and waits for it to settle. */
	private static void spin(Activity a, int id, int position) {
		TosGallery wheel = (TosGallery) a.findViewById(id);
		// Every event shares t0 as its down time and advances its own event time by 100 ms per
		// step, so the wheel sees a slow drag.
		long t0 = SystemClock.uptimeMillis(), t = t0;
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Each move lifts the finger 1 px, which the gesture detector reports as a positive dy
		// that the wheel adds to its scroll, so the selection only advances. Starting from
		// position 0, it reaches position p once scroll rounds to p, after about (p - 0.5) times
		// the item height in moves. The 20000 cap ends the loop if the position never shows, and
		// the assertion below then fails.
		for (int n = 0; n < 20000 && wheel.getSelectedItemPosition() != position; n++) {
			t += 100;
			y -= 1;
			wheel.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The extra move 1000 ms later at the same point brings the release velocity near zero.
		// The lift then ends in a snap to the nearest item rather than a fling that could carry
		// the wheel past the position, and the 500 ms idle lets the snap finish.
		t += 1000;
		wheel.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_MOVE, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t0, t, MotionEvent.ACTION_UP, x, y, 0));
		AppEnv.idle(500);
		assertEquals(position, wheel.getSelectedItemPosition());
	}

	private static int wheel(Activity a, int id) {
		return ((TosGallery) a.findViewById(id)).getSelectedItemPosition();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
