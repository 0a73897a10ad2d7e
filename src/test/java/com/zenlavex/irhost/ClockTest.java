package com.zenlavex.irhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.MyTimeZone;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.standin.Device;
import com.zenlavex.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The clock check at start with its popup, and the time zone screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockTest.TokyoGeocoder.class)
public class ClockTest {

	/**
	 * Seconds between the 1900 epoch the devices count from and the Unix epoch; adding it to
	 * System.currentTimeMillis() / 1000 gives device time.
	 */
	private static final long EPOCH_1900 = 2208988800L;

	/** Geocoding as a phone in Tokyo gets it (Robolectric's own ShadowGeocoder answers per instance). */
	@Implements(Geocoder.class)
	public static class TokyoGeocoder {
		/**
		 * Robolectric applies this shadow to every Geocoder, so whatever coordinates are passed,
		 * one English Address with country JP and locality Tokyo comes back.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.ENGLISH);
			a.setCountryCode("JP");
			a.setLocality("Tokyo");
			return Collections.singletonList(a);
		}
	}

	/**
	 * Started fresh in setUp and stopped in tearDown.
	 */
	private StandIn s;
	/**
	 * The JVM default zone from before setUp; TimeZone.setDefault is process wide, so tearDown
	 * must put it back.
	 */
	private TimeZone zone;

	@Before
	public void setUp() throws Exception {
		// Clears the database and app statics left by an earlier test.
		AppEnv.reset();
		zone = TimeZone.getDefault();
		// The phone sits in UTC+8, which is why store(..., 8) counts as a matching zone and why
		// the Shanghai rows start checked on the time zone screen.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		s = StandIn.start();
		AppEnv.wifiOn();
		AppEnv.guided();
	}

	@After
	public void tearDown() {
		s.stop();
		TimeZone.setDefault(zone);
	}

	/** The phone clock in the devices' seconds since 1900. */
	private static long phoneClock() {
		// Whole seconds only, and read again at each assertion, so callers allow 30 seconds of
		// slack. For example, 1000 ms after the Unix epoch gives 1 + 2208988800.
		return System.currentTimeMillis() / 1000 + EPOCH_1900;
	}

	private void store(Device d, int firmware, int timeZone) {
		Gateway g = new Gateway();
		g.setUid(d.uid());
		g.setModel(d.model());
		g.setLocalPassword(d.localPassword());
		g.setRemotePassword(d.remotePassword());
		g.setName(d.model());
		g.setStaticServerIP("7f000003");
		g.setStaticServerPort(StandIn.PORT);
		g.setDomainName("cloud.example");
		g.setDomainServerPort(StandIn.PORT);
		// Firmware decides how the time zone screen reaches the device: in
		// timeZoneScreenSetsEachGateway, firmware 21 gets a zone record with offsets, while
		// firmware 10 gets an hour zone and a clock.
		g.setFirmwareVersion(firmware);
		g.setTimeZone(timeZone);
		g.setDST(1);
		g.setUdpIp("");
		g.setNewFlag(1);
		// insGateway returns 0 on success, so a failed insert stops the test here rather than at a
		// later wait.
		assertEquals(0, new GatewayDao(AppEnv.app()).insGateway(g));
	}

	/**
	 * Polls for up to 20 seconds until the latest popup is showing and holds a yes button, which
	 * marks it as the sync popup; the test fails if none appears.
	 */
	private PopupWindow syncPopup() {
		assertTrue(AppEnv.waitFor(() -> {
			PopupWindow p = shadowOf(AppEnv.app()).getLatestPopupWindow();
			return p != null && p.isShowing() && p.getContentView().findViewById(R.id.yes_btn) != null;
		}, 20000));
		return shadowOf(AppEnv.app()).getLatestPopupWindow();
	}

	/** From the home menu to the time zone screen. */
	private TimeZoneActivity openTimeZones(Activity home) {
		AppEnv.idle(2000); // the home's service starts and logs the gateways in
		AppEnv.menu(home, R.string.menu_timezone);
		// The cast fails the test if the menu entry started any screen other than
		// TimeZoneActivity.
		return (TimeZoneActivity) AppEnv.next(home).get();
	}

	@Test
	public void syncPopupYesSetsZoneAndClock() {
		Device socket = s.socket(), ir = s.irHost();
		store(socket, 21, 0); // zone differs
		store(ir, 13, 8); // zone agrees, clock an hour off
		// Both gateways are out of step, for different reasons, so yes must correct a zone on one
		// and a clock on the other.
		ir.setClock(phoneClock() + 3600);
		Activity home = AppEnv.launch();
		PopupWindow popup = syncPopup();
		popup.getContentView().findViewById(R.id.yes_btn).performClick();
		String ok = home.getString(R.string.clock_synchronization_success);
		// The wait needs both the toast and the closed popup, so a success toast with the popup
		// still up fails.
		assertTrue(AppEnv.waitFor(() -> ok.equals(AppEnv.toast()) && !popup.isShowing(), 15000));
		// The socket's zone 0 is replaced by the phone's 8, and each clock lands within 30 seconds
		// of phoneClock.
		assertEquals(8, socket.timeZone());
		assertEquals(phoneClock(), socket.clock(), 30);
		assertEquals(phoneClock(), ir.clock(), 30);
	}

	/** Only new gateways more than 5 minutes off, or in another zone, are synced. */
	@Test
	public void syncSkipsCloseClockAndOldGateway() {
		// Three devices cover the skip rules: the socket in another zone, the IR host in the right
		// zone but 200 s ahead, and a third socket whose new flag is cleared.
		Device socket = s.socket(), ir = s.irHost(), known = s.addDevice("SOC021", false);
		store(socket, 21, 0);
		store(ir, 13, 8);
		ir.setClock(phoneClock() + 200);
		store(known, 21, 0);
		// Cleared after store, so this gateway counts as already known and is skipped, whatever
		// its zone.
		new GatewayDao(AppEnv.app()).updNewFlag(known.uid(), 0);
		Activity home = AppEnv.launch();
		syncPopup().getContentView().findViewById(R.id.yes_btn).performClick();
		String ok = home.getString(R.string.clock_synchronization_success);
		assertTrue(AppEnv.waitFor(() -> ok.equals(AppEnv.toast()), 15000));
		assertEquals(8, socket.timeZone());
		// Still 200 s ahead; 200 is below the 300 seconds of five minutes, so no clock was sent.
		assertEquals(phoneClock() + 200, ir.clock(), 30);
		// Zone 0 survives because gateways with new flag 0 are left out.
		assertEquals(0, known.timeZone());
	}

	/** A device that failed to sync is synced when the user taps the button again. */
	@Test
	public void syncPopupYesAgainRetriesFailedDevice() {
		Device socket = s.socket();
		// The zone matches and the clock is an hour behind, so only the clock is out.
		store(socket, 21, 8);
		socket.setClock(phoneClock() - 3600);
		Activity home = AppEnv.launch();
		PopupWindow popup = syncPopup();
		// Silenced after the popup is up, so the first tap of yes gets no reply.
		socket.setSilent(true);
		popup.getContentView().findViewById(R.id.yes_btn).performClick();
		String fail = home.getString(R.string.clock_synchronization_all_fail);
		// The long wait leaves room for the unanswered requests to time out.
		assertTrue(AppEnv.waitFor(() -> fail.equals(AppEnv.toast()), 60000));
		// After a full failure the popup stays up, so yes can be tapped again.
		assertTrue(popup.isShowing());
		socket.setSilent(false);
		popup.getContentView().findViewById(R.id.yes_btn).performClick();
		String ok = home.getString(R.string.clock_synchronization_success);
		assertTrue(AppEnv.waitFor(() -> ok.equals(AppEnv.toast()) && !popup.isShowing(), 60000));
		assertEquals(phoneClock(), socket.clock(), 30);
	}

	@Test
	public void syncPopupNoLeavesDevice() {
		Device socket = s.socket();
		store(socket, 21, 0);
		socket.setClock(phoneClock() - 3600);
		AppEnv.launch();
		PopupWindow popup = syncPopup();
		// No closes the popup without sending anything.
		popup.getContentView().findViewById(R.id.no_btn).performClick();
		// A fixed wait rather than a condition, since nothing should happen; it gives any stray
		// send time to land.
		AppEnv.idle(3000);
		assertFalse(popup.isShowing());
		assertEquals(0, socket.timeZone());
		assertEquals(phoneClock() - 3600, socket.clock(), 30);
	}

	@Test
	public void timeZoneScreenSetsEachGateway() {
		// Both gateways share the phone's zone 8, so any change comes from the screen; old is also
		// an hour behind.
		Device socket = s.socket(), old = s.addDevice("SOC010", false);
		store(socket, 21, 8);
		store(old, 10, 8);
		old.setClock(phoneClock() - 3600);
		// The permission and a last known GPS fix let the screen look up the place, and the
		// TokyoGeocoder shadow resolves it as JP, Tokyo.
		shadowOf(AppEnv.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.68);
		here.setLongitude(139.69);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) AppEnv.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		TimeZoneActivity screen = openTimeZones(AppEnv.launch());
		ListView list = (ListView) screen.findViewById(R.id.timezoneList_lv);
		assertEquals(55, list.getAdapter().getCount());
		int tokyo = -1;
		// Walks every row: only rows whose name contains Shanghai may start checked, matching the
		// setUp default. The index of the Tokyo row is kept.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.timezone_name_tv)).getText().toString();
			tokyo = name.equals("Tokyo") ? i : tokyo;
			assertEquals(name, name.contains("Shanghai"), ((CheckBox) row.findViewById(R.id.timezone_cb)).isChecked());
		}
		// The click goes through the list's item listener with no row view; the fresh getView
		// below shows that the adapter now marks Tokyo.
		list.performItemClick(null, tokyo, tokyo);
		assertTrue(((CheckBox) list.getAdapter().getView(tokyo, null, list).findViewById(R.id.timezone_cb)).isChecked());
		AppEnv.click(screen, screen.getString(R.string.confirm));
		String done = screen.getString(R.string.timeZone_synchronization_completed);
		assertTrue(AppEnv.waitFor(() -> done.equals(AppEnv.toast()), 20000));
		// ts: placeId of Tokyo in the stand-in's city table, zone and DST offsets in seconds
		assertArrayEquals(new int[] {501, 0, 32400, 32400}, socket.zone());
		assertEquals(9, old.timeZone()); // tm
		// The old gateway also gets the phone's clock, which removes its hour lag.
		assertEquals(phoneClock(), old.clock(), 30);
	}

	/** Without a place id (no location permission) a 2.0 gateway gets the zone through its table. */
	@Test
	public void timeZoneWithoutPlaceUsesTable() {
		// No location permission is granted here, so no place id is found.
		Device socket = s.socket();
		store(socket, 21, 8);
		TimeZoneActivity screen = openTimeZones(AppEnv.launch());
		ListView list = (ListView) screen.findViewById(R.id.timezoneList_lv);
		int tokyo = 0;
		// Finds Tokyo by zone id through getItem, not by row text.
		while (!"Asia/Tokyo".equals(((MyTimeZone) list.getAdapter().getItem(tokyo)).getId())) {
			tokyo++;
		}
		list.performItemClick(null, tokyo, tokyo);
		AppEnv.click(screen, screen.getString(R.string.confirm));
		String done = screen.getString(R.string.timeZone_synchronization_completed);
		assertTrue(AppEnv.waitFor(() -> done.equals(AppEnv.toast()), 20000));
		// Zone 9, Tokyo's UTC+9, still reaches the device through its table, while the record's
		// place id stays 0.
		assertEquals(9, socket.timeZone());
		assertEquals(0, socket.zone()[0]);
	}

	@Test
	public void timeZoneScreenWithoutGateway() {
		// No gateway is stored, so confirm has nothing to send and must say so.
		TimeZoneActivity screen = openTimeZones(AppEnv.launch());
		AppEnv.click(screen, screen.getString(R.string.confirm));
		String none = screen.getString(R.string.no_socket_error);
		assertTrue(AppEnv.waitFor(() -> none.equals(AppEnv.toast()), 20000));
	}
}
