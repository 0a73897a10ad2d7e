/*
 * Robolectric tests that launch the app's home screen with the socket and IR host devices of a
 * StandIn object stored as gateways and Wi-Fi on. They then watch the app's static state to see
 * the gateways log in, answer heartbeats, reconnect after connectivity broadcasts and log out on
 * exit. Most checks poll with AppEnv.waitFor under a timeout. Work that the app times on the main
 * looper is pushed on with idleFor, which moves Robolectric's clock instead of waiting in real
 * time. Two tests call the Reconnect class directly and never launch the home screen.
 */
package com.zenlavex.irhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.control.Reconnect;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.data.ReconnectCache;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.SocketModelCahce;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.Permission;
import java.time.Duration;

/** The home screen starts the service, finds the server and keeps the gateways logged in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCoreTest {

	private StandIn standIn;
	/**
	 * The uids are read from the StandIn devices in setUp, so every assertion names the gateways
	 * that the devices themselves report.
	 */
	private String socketUid, irUid;

	@Before
	public void setUp() throws Exception {
		AppEnv.reset();
		standIn = StandIn.start();
		socketUid = standIn.socket().uid();
		irUid = standIn.irHost().uid();
		AppEnv.wifiOn();
		AppEnv.storeGateways(standIn.socket(), standIn.irHost());
		AppEnv.guided();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	/**
	 * A gateway counts as logged in only when three things agree: the cached model equals the
	 * expected one, GatewayDao's status for it is not 2, and Global.statusMap has an entry for the
	 * uid. The tests pass model 1 when the device answers and 2 when the socket is made silent.
	 */
	private boolean loggedIn(String uid, int model) {
		return SocketModelCahce.getModel(AppEnv.app(), uid) == model && new GatewayDao(AppEnv.app()).queryStatusByUid(uid) != 2
				&& com.zenlavex.irhost.data.Global.statusMap.containsKey(uid);
	}

	@Test
	public void gatewaysLogInLocally() {
		AppEnv.launch();
		assertTrue(AppEnv.waitFor(() -> loggedIn(socketUid, 1) && loggedIn(irUid, 1), 60000));
		// Once both gateways are in, the address recorded for the socket in ipsMap and the cached
		// server host must equal these exact literals.
		assertEquals("127.0.0.2", MinaService.ipsMap.get(socketUid));
		assertEquals("127.0.0.3", com.zenlavex.irhost.data.ServerHostCache.getServerHost(AppEnv.app()));
	}

	@Test
	public void silentGatewayLogsInThroughServer() {
		// Silencing the socket before launch changes its expected model from 1 to 2, while the IR
		// host must still log in with 1. A nonzero session id is then required, and the wait is 90
		// s here against 60 s elsewhere.
		standIn.socket().setSilent(true);
		AppEnv.launch();
		assertTrue(AppEnv.waitFor(() -> loggedIn(socketUid, 2) && loggedIn(irUid, 1), 90000));
		assertNotEquals(0, IrHostApp.getInstance().getSessionId(AppEnv.app()));
	}

	@Test
	public void heartbeatsAreAnswered() {
		AppEnv.launch();
		assertTrue(AppEnv.waitFor(() -> loggedIn(socketUid, 1), 60000));
		// The first sweep runs 30 s after the start; the fake clock jumps there.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// After the 31 s jump, the StandIn must have received at least two "hb" messages and
		// timeMap must hold an entry for each gateway.
		assertTrue(AppEnv.waitFor(() -> standIn.received("hb") >= 2 && MinaService.timeMap.containsKey(socketUid)
				&& MinaService.timeMap.containsKey(irUid), 60000));
	}

	@Test
	public void heartbeatsGoOnForEveryGatewayAfterScreenLock() {
		AppEnv.launch();
		assertTrue(AppEnv.waitFor(() -> loggedIn(socketUid, 1) && loggedIn(irUid, 1), 60000));
		// the sweep arms one check per gateway, 30 s on; both fire while the screen is locked
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// The keyguard shadow reports restricted input mode during the second 31 s jump, so the
		// checks armed by the first jump fire while the screen counts as locked.
		KeyguardManager keyguard = (KeyguardManager) AppEnv.app().getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		shadowOf(keyguard).setinRestrictedInputMode(false);
		// stale is epoch seconds minus 60; for example, 1,000,000 s gives 999,940. Overwriting
		// both timeMap entries with it means the wait below passes only if heartbeats after the
		// unlock write a newer time for each gateway.
		int stale = (int) (System.currentTimeMillis() / 1000) - 60;
		MinaService.timeMap.put(socketUid, stale);
		MinaService.timeMap.put(irUid, stale);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(AppEnv.waitFor(() -> MinaService.timeMap.get(socketUid) > stale && MinaService.timeMap.get(irUid) > stale, 30000));
	}

	@Test
	public void unknownServerNameAndShortPacketAreDropped() throws Exception {
		AppEnv.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppEnv.launch();
		assertTrue(AppEnv.waitFor(() -> loggedIn(socketUid, 1) && loggedIn(irUid, 1), 60000));
		String serverHost = ServerHostCache.getServerHost(AppEnv.app());
		// nohost.invalid lies under the reserved .invalid top-level domain, which never resolves,
		// so sending the logout command must fail with -1. The saved host is put back right after,
		// so the later reconnect can reach the server again.
		ServerHostCache.saveServerHost(AppEnv.app(), "nohost.invalid");
		assertEquals(-1, MinaService.mSend(AppEnv.app(), CmdUtil.getUdpLogoutCmd(socketUid)));
		ServerHostCache.saveServerHost(AppEnv.app(), serverHost);
		// A 7-byte datagram goes from a separate socket to loopback port 10000. The app must keep
		// working afterwards, which is shown by both gateways reappearing in ipsMap after the
		// connectivity broadcast below.
		byte[] shortQg = { 'h', 'd', 0, 40, 'q', 'g', 'g' };
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket(shortQg, shortQg.length, InetAddress.getByName("127.0.0.1"), 10000));
		}
		AppEnv.idle(3000);
		// Clearing ipsMap before the broadcast means only work started by that broadcast can put
		// both uids back.
		MinaService.ipsMap.clear();
		AppEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(AppEnv.waitFor(() -> MinaService.ipsMap.containsKey(socketUid) && MinaService.ipsMap.containsKey(irUid), 60000));
	}

	@Test
	public void networkChangeReconnects() {
		// A real phone delivers the sticky connectivity state on registration; the receiver skips it.
		AppEnv.app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppEnv.launch();
		assertTrue(AppEnv.waitFor(() -> loggedIn(socketUid, 1) && loggedIn(irUid, 1), 60000));
		AppEnv.idle(3000);
		MinaService.ipsMap.clear();
		AppEnv.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(AppEnv.waitFor(() -> MinaService.ipsMap.containsKey(socketUid) && MinaService.ipsMap.containsKey(irUid), 60000));
	}

	@Test
	public void remoteLoginWithoutNetworkReportsIt() {
		AppEnv.netOff();
		final int[] result = { 0 };
		// The result is checked right after connectTcp returns, with no wait. So -3 must reach
		// reconnectResult on the calling thread before connectTcp returns, and the uid must no
		// longer be marked as reconnecting.
		new Reconnect() {
			@Override
			public void reconnectResult(String uid, int r) {
				result[0] = r;
			}
		}.connectTcp(AppEnv.app(), socketUid);
		assertEquals(-3, result[0]);
		assertFalse(ReconnectCache.isReconnecting(AppEnv.app(), socketUid));
	}

	@Test
	public void reconnectWaitingForAnotherGetsItsResult() {
		standIn.socket().setSilent(true);
		// Both slots start at 0 to mean "not yet reported", so the waits pass only for a nonzero
		// result. The second reconnect for the same uid must report the same value as the first,
		// within 5 s of it.
		final int[] results = { 0, 0 };
		for (int i = 0; i < 2; i++) {
			final int n = i;
			new Reconnect() {
				@Override
				public void reconnectResult(String uid, int r) {
					results[n] = r;
				}
			}.reconnect(AppEnv.app(), socketUid, false);
		}
		assertTrue(AppEnv.waitFor(() -> results[0] != 0, 60000));
		assertTrue(AppEnv.waitFor(() -> results[1] == results[0], 5000));
	}

	@Test
	public void exitLogsOutAndStopsTheService() {
		Activity home = AppEnv.launch();
		assertTrue(AppEnv.waitFor(() -> loggedIn(socketUid, 1) && loggedIn(irUid, 1), 60000));
		SecurityManager before = System.getSecurityManager();
		final int[] exitStatus = { -1 };
		// The manager allows every permission and turns System.exit into a recorded status plus a
		// SecurityException, so the test JVM keeps running. It records -2 instead of the status
		// while any live thread's class is a nested or anonymous class of AppTool, so the wait for
		// 0 passes only for an exit made after such threads have ended.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = Thread.getAllStackTraces().keySet().stream()
						.anyMatch(t -> t.getClass().getName().startsWith(AppTool.class.getName() + "$")) ? -2 : status;
				throw new SecurityException("exit");
			}
		});
		try {
			// the gateway table's lock holds the logout thread back for a while
			synchronized ("lock") {
				AppEnv.menu(home, R.string.menu_exit);
				AppEnv.idle(2000);
			}
			assertTrue(AppEnv.waitFor(() -> exitStatus[0] == 0, 30000));
		} finally {
			// Restored in finally, so a failed wait does not leave the exit-trapping manager
			// installed for later tests.
			System.setSecurityManager(before);
		}
		// After exit, the app must flag itself as exiting, MinaService must be the next stopped
		// service, and the StandIn must have received at least two "lt" messages.
		assertTrue(IrHostApp.getInstance().isExitApp());
		Intent stopped = shadowOf(AppEnv.app()).getNextStoppedService();
		assertEquals(MinaService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(AppEnv.waitFor(() -> standIn.received("lt") >= 2, 30000));
	}
}
