/*
 * Drives the add-device screen end to end under Robolectric: each test opens it from the home
 * menu, picks a Wi-Fi network in the popup list, types a password and taps OK, then idles until a
 * toast or status text appears. A TextWatcher on textView1 copies every status text into statuses,
 * which openAp clears, so assertions compare the exact sequence of one run. The private waitFor
 * also acts as the phone's Wi-Fi: each network the app enables through the shadow WifiManager
 * becomes the connection info, which is how the app sees it has joined the device's hotspot and
 * then the home network. The scan list set by scan decides which hotspots the app can find.
 */
package com.zenlavex.irhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/** Adding a device through Wi-Fi provisioning (ApActivity, APConnect) and the search (SearchDevices). */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

	/**
	 * SSID of the home network in every scan list; choose picks it, and the device must end up
	 * joined to it with the typed password.
	 */
	private static final String HOME = "HomeNet";
	private StandIn s;
	private WifiManager wm;
	private Activity home;
	/**
	 * The last enabled-network pair already turned into a connection by waitFor; it is compared by
	 * reference, so a pair already handled is not handled again.
	 */
	private Pair<Integer, Boolean> seenEnable;
	/**
	 * Non-empty texts of the status view in the order they were set on the current add screen.
	 */
	private final List<String> statuses = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The Wi-Fi list keeps the first context it is given: give it this test's.
		AppEnv.reset();
		s = StandIn.start();
		// Only the provisioned device is on the home network.
		s.socket().setSilent(true);
		s.irHost().setSilent(true);
		// The phone starts on Wi-Fi, with DHCP info pointing at the local device address that
		// AppEnv sets.
		AppEnv.wifiOn();
		wm = (WifiManager) AppEnv.app().getSystemService(Context.WIFI_SERVICE);
		// Before launch, the scan lists the home network and the hotspot of s.apDevice(), so the
		// add screen can find that device.
		scan(s.apDevice().apSsid());
		AppEnv.guided();
		home = AppEnv.launch();
		// Lets the home screen's start-up work run for 300 ms before a test begins.
		AppEnv.idle(300);
	}

	@After
	public void tearDown() {
		s.stop();
	}

	@Test
	public void addsSocketThenIrHost() {
		Activity ap = openAp();
		choose(ap, HOME);
		type(ap, "secret 1");
		click(ap, R.id.button2);
		String uid = s.apDevice().uid();
		String apSsid = s.apDevice().apSsid();
		// This is the private waitFor: without it the app's enableNetwork calls never change the
		// connection info. The statuses are the failure message, so a stalled run shows how far it
		// got.
		assertTrue(statuses.toString(), waitFor(() -> AppEnv.toast().equals(ap.getString(R.string.find_success)), 20000));
		// Exact order of statuses by resource: ap_scan, ap_start_connect and ap_ap_connected with
		// the hotspot SSID, ap_start_config, then ap_wifi_connected with the uid.
		assertEquals(Arrays.asList(ap.getString(R.string.ap_scan), ap.getString(R.string.ap_start_connect, apSsid),
				ap.getString(R.string.ap_ap_connected, apSsid), ap.getString(R.string.ap_start_config),
				ap.getString(R.string.ap_wifi_connected, uid)), statuses);
		// The device received the chosen SSID and the typed password, space included.
		assertArrayEquals(new String[] {HOME, "secret 1"}, s.apDevice().joinedNetwork());
		// After provisioning the app enabled the home network again, and waitFor made it the
		// connection.
		assertEquals(HOME, connectedSsid());
		assertTrue(ap.isFinishing());
		// Success stores a gateway row keyed by the device's uid, carrying its model.
		Gateway g = new GatewayDao(ap).queryGatewayByUid(uid);
		assertEquals("SOC021", g.getModel());
		assertTrue(waitFor(() -> AppEnv.screen(home).contains(home.getString(R.string.newOutlet)), 20000));

		// An IR host also gets its default devices, and the known socket's answer does not end the search.
		com.zenlavex.standin.Device ir = s.addDevice("IRD013", true);
		// The new scan list holds the home network and only the IR host's hotspot.
		scan(ir.apSsid());
		Activity ap2 = openAp();
		choose(ap2, HOME);
		type(ap2, "secret 1");
		click(ap2, R.id.button2);
		assertTrue(waitFor(ap2::isFinishing, 20000));
		Set<Integer> types = new HashSet<>();
		// Every device row belongs to the IR host, so the socket added none; the row types must be
		// exactly 5, 6 and 18.
		for (Device d : new DeviceDao(ap2).queryAllDevices()) {
			assertEquals(ir.uid(), d.getUid());
			types.add(d.getDeviceType());
		}
		assertEquals(new HashSet<>(Arrays.asList(5, 6, 18)), types);
		assertTrue(waitFor(() -> AppEnv.screen(home).contains(home.getString(R.string.new_tv)), 20000));
	}

	/** The added device's row holds its gateway table, so the next start's clock sync sets it. */
	@Test
	public void addedDeviceIsSyncedAtNextStart() {
		// The default zone is saved and restored in finally because TimeZone.setDefault changes it
		// for the whole JVM and would carry into later tests.
		TimeZone zone = TimeZone.getDefault();
		// Asia/Shanghai is UTC+8 with no daylight saving, so the offset the device receives is 8
		// whatever the date.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			Activity ap = openAp();
			choose(ap, HOME);
			type(ap, "secret 1");
			click(ap, R.id.button2);
			assertTrue(waitFor(() -> AppEnv.toast().equals(ap.getString(R.string.find_success)), 20000));
			com.zenlavex.standin.Device d = s.apDevice();
			long phoneClock = d.clock();
			// Sets the device's clock 3 * 3600 = 10800 behind the phone's, so the next start finds
			// it out of step.
			d.setClock(phoneClock - 3 * 3600);
			Activity next = AppEnv.launch();
			// The sync prompt is found as the latest popup that is showing and holds yes_btn.
			assertTrue(AppEnv.waitFor(() -> {
				PopupWindow p = shadowOf(AppEnv.app()).getLatestPopupWindow();
				return p != null && p.isShowing() && p.getContentView().findViewById(R.id.yes_btn) != null;
			}, 20000));
			shadowOf(AppEnv.app()).getLatestPopupWindow().getContentView().findViewById(R.id.yes_btn).performClick();
			String ok = next.getString(R.string.clock_synchronization_success);
			assertTrue(AppEnv.waitFor(() -> ok.equals(AppEnv.toast()), 15000));
			// The device ends with zone 8 and a clock within 30 of the phone's earlier reading,
			// the slack covering the time the run takes.
			assertEquals(8, d.timeZone());
			assertEquals(phoneClock, d.clock(), 30);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void okWithoutNetworkAsksToChoose() {
		Activity ap = openAp();
		type(ap, "secret 1");
		click(ap, R.id.button2);
		// Without a chosen network OK only shows choose_wifi, at once and without idling, and sets
		// no status.
		assertEquals(ap.getString(R.string.choose_wifi), AppEnv.toast());
		assertTrue(statuses.isEmpty());
	}

	@Test
	public void deviceMissingFromHomeNetworkIsNotFound() {
		Activity ap = openAp();
		choose(ap, HOME);
		type(ap, "secret 1");
		String joined = ap.getString(R.string.ap_wifi_connected, s.apDevice().uid());
		// The device takes the settings but never shows up on the home network.
		((TextView) ap.findViewById(R.id.textView1)).addTextChangedListener(new Watcher(e -> {
			if (joined.equals(e)) {
				// Silencing the device when the joined status appears lets the hotspot phase
				// succeed while the home-network search gets no answer.
				s.apDevice().setSilent(true);
			}
		}));
		click(ap, R.id.button2);
		// Allows 35000 ms for the search to end in the find_fail toast.
		assertTrue(statuses.toString(), waitFor(() -> AppEnv.toast().equals(ap.getString(R.string.find_fail)), 35000));
		assertTrue(statuses.contains(joined));
		// On failure the screen stays open and no gateway is stored for the uid.
		assertFalse(ap.isFinishing());
		assertEquals(null, new GatewayDao(ap).queryGatewayByUid(s.apDevice().uid()));
	}

	@Test
	public void timeoutStaysShown() {
		// no device hotspot in range
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance(HOME, "02:00:00:00:01:00", "[WPA2-PSK-CCMP][ESS]", -50, 2437)));
		Activity ap = openAp();
		choose(ap, HOME);
		type(ap, "secret 1");
		click(ap, R.id.button2);
		String timeout = ap.getString(R.string.ap_timeout);
		// Allows 75000 ms for the app's own scan to give up and show ap_timeout.
		assertTrue(statuses.toString(), waitFor(() -> statuses.contains(timeout), 75000));
		// Idling 500 ms more checks that no later status replaces the timeout text.
		AppEnv.idle(500);
		assertEquals(timeout, ((TextView) ap.findViewById(R.id.textView1)).getText().toString());
	}

	/** The menu's "Add device", as the home opens it. */
	private Activity openAp() {
		AppEnv.menu(home, R.string.menu_add_device);
		Activity ap = AppEnv.next(home).get();
		assertEquals(ApActivity.class, ap.getClass());
		// Cleared before the watcher is added, so statuses holds only this screen's texts.
		statuses.clear();
		((TextView) ap.findViewById(R.id.textView1)).addTextChangedListener(new Watcher(e -> {
			// Empty texts are skipped, so clearing the status view adds nothing.
			if (!e.isEmpty()) {
				statuses.add(e);
			}
		}));
		return ap;
	}

	/** Sees every status text as it is set. */
	private static class Watcher implements TextWatcher {
		private final java.util.function.Consumer<String> each;

		Watcher(java.util.function.Consumer<String> each) {
			this.each = each;
		}

		public void beforeTextChanged(CharSequence c, int a, int b, int d) { }
		public void onTextChanged(CharSequence c, int a, int b, int d) { }
		public void afterTextChanged(Editable e) {
			each.accept(e.toString());
		}
	}

	/** Taps the network button, the network's row and the list's OK. */
	private void choose(Activity ap, String ssid) {
		click(ap, R.id.button1);
		PopupWindow popup = shadowOf(AppEnv.app()).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.wifiless_lv);
		// Each row is built through the adapter and matched by content description, not by its
		// text; a match is clicked as item i.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (ssid.equals(row.getContentDescription())) {
				list.performItemClick(row, i, i);
			}
		}
		// The popup must close and button1 show the SSID, proving the choice was taken.
		popup.getContentView().findViewById(R.id.confirm_tv).performClick();
		assertFalse(popup.isShowing());
		assertEquals(ssid, ((TextView) ap.findViewById(R.id.button1)).getText().toString());
	}

	private void type(Activity ap, String text) {
		((EditText) ap.findViewById(R.id.editText2)).setText(text);
	}

	private void click(Activity a, int id) {
		View v = a.findViewById(id);
		// A disabled view would ignore the tap without error, so it is asserted enabled first.
		assertTrue(v.isEnabled());
		v.performClick();
	}

	/** Scan results: the home network (WPA2) and a device's soft AP (open). */
	private void scan(String apSsid) {
		shadowOf(wm).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance(HOME, "02:00:00:00:01:00", "[WPA2-PSK-CCMP][ESS]", -50, 2437),
				ShadowScanResult.newInstance(apSsid, "02:00:00:00:02:00", "[ESS]", -40, 2412)));
	}

	private String connectedSsid() {
		String ssid = wm.getConnectionInfo().getSSID();
		// WifiInfo reports the SSID inside double quotes; they are removed for comparison with
		// HOME.
		return ssid.replace("\"", "");
	}

	/** Idles while playing the phone's Wi-Fi: the network the app enables becomes the connection. */
	private boolean waitFor(java.util.function.BooleanSupplier condition, long ms) {
		return AppEnv.waitFor(() -> {
			// On each poll, the shadow's last enableNetwork call is read as a pair of network id
			// and flag.
			Pair<Integer, Boolean> last = shadowOf(wm).getLastEnabledNetwork();
			if (last != null && last != seenEnable) {
				seenEnable = last;
				// The configuration is looked up by that id; if none is found, the connection is
				// still replaced but with no SSID set.
				WifiConfiguration c = shadowOf(wm).getWifiConfiguration(last.first);
				WifiInfo info = ShadowWifiInfo.newInstance();
				if (c != null) {
					// The quotes around a configured SSID are removed, so the connection shows the
					// bare name.
					shadowOf(info).setSSID(c.SSID.replace("\"", ""));
				}
				shadowOf(wm).setConnectionInfo(info);
			}
			return condition.getAsBoolean();
		}, ms);
	}
}
