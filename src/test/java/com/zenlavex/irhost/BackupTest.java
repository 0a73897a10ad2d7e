/*
 * Tests the cloud backup screens against a server and devices kept by s: the user account and its
 * backups live in s, while the app's SQLite database holds the gateways, devices, timings and IR
 * codes a backup carries. Setup stores two gateways, a socket and an IR host, before any screen
 * starts, so each launch has data to back up. Most tests log in by writing the user to
 * UserInfoCache, open the list through the home menu and create backups through BackUpActivity,
 * then check both the screen and s.backups("ann"). dump turns the tables into text, so a restore
 * is compared row for row with the state at backup time.
 */
package com.zenlavex.irhost;

import static com.zenlavex.irhost.AppEnv.app;
import static com.zenlavex.irhost.AppEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.bo.UserInfo;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.data.ServerHostCache;
import com.zenlavex.irhost.data.UserInfoCache;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.standin.IrCodes;
import com.zenlavex.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Cloud backup from the home menu: log in, create, list, delete, restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	private StandIn s;
	private Activity home;
	/**
	 * Uids of the stored socket and IR host, used to change and check their rows.
	 */
	private String socket, irHost;

	@Before
	public void start() throws Exception {
		AppEnv.reset();
		s = StandIn.start();
		s.addUser("ann", "secret");
		// the stored IR host's MAC ends in 0A: a uid with a hex letter, as real ones have
		while (s.devices().size() < 9) {
			s.addDevice("SOC021", false);
		}
		com.zenlavex.standin.Device ir = s.addDevice("IRD013", false);
		socket = s.socket().uid();
		irHost = ir.uid();
		AppEnv.wifiOn();
		AppEnv.guided();
		// Both gateways go into the database before launch; the device rows the restore test reads
		// come from this store, as no test adds them.
		AppEnv.storeGateways(s.socket(), ir);
	}

	@After
	public void stop() {
		s.stop();
	}

	@Test
	public void logsInFromTheMenuThenOpensTheList() {
		home();
		// A wrong password first: the app must show user_login_fail, cache no user and start no
		// screen.
		login("secret!");
		assertTrue(waitFor(() -> text(R.string.user_login_fail).equals(AppEnv.toast()), 30000));
		assertNull(UserInfoCache.getUser(app()));
		assertNull(shadowOf(home).getNextStartedActivity());

		// login reopens the dialog if it closed; the right password then opens the list.
		login("secret");
		// peek leaves the intent in place, so the next line can take and check it.
		assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null, 30000));
		assertEquals(BackUpListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		UserInfo user = UserInfoCache.getUser(app());
		assertEquals("ann", user.getName());
		// The cache keeps the MD5 of the password, matched against StandIn.md5 of the same text.
		assertEquals(StandIn.md5("secret"), user.getMd5Password());
	}

	@Test
	public void createsBackupsAndListsThem() {
		Activity list = openList();
		backup(list, "home1");
		assertTrue(AppEnv.screen(list), AppEnv.screen(list).contains("home1"));
		backup(list, "home2");
		String screen = AppEnv.screen(list);
		assertTrue(screen, screen.contains("home1") && screen.contains("home2"));
		// The server keeps the backups in creation order.
		assertEquals(Arrays.asList("home1", "home2"), names());
		// The first backup's data holds the socket's uid in lower case, showing the gateways went
		// into it.
		assertTrue(s.backups("ann").get(0).data().contains(socket.toLowerCase()));
	}

	@Test
	public void deletesABackup() {
		Activity list = openList();
		backup(list, "home1");
		backup(list, "home2");
		row(list, "home1").findViewById(R.id.recovery_delete_btn).performClick();
		// The delete confirmation is the latest popup window the app opened.
		View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.ui_delete_ok).performClick();
		// Waits for the row to go, then checks the toast and that home2 stays on screen and on the
		// server.
		assertTrue(waitFor(() -> !AppEnv.screen(list).contains("home1"), 30000));
		assertEquals(text(R.string.backup_delete_success), AppEnv.toast());
		assertTrue(AppEnv.screen(list).contains("home2"));
		assertEquals(Arrays.asList("home2"), names());
	}

	/** The list is reloaded while a delete is under way, so the delete's answer finds no row to drop. */
	@Test
	public void deleteAnsweredAfterAReload() throws Exception {
		Activity list = openList();
		backup(list, "home1");
		backup(list, "home2");
		row(list, "home1").findViewById(R.id.recovery_delete_btn).performClick();
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.ui_delete_ok).performClick();
		// the main looper stands still: the answer and the reloaded list wait for it in this order
		for (long end = System.currentTimeMillis() + 30000; names().contains("home1") && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		// The list's RF refresh is delivered synchronously, so its receiver runs now while the
		// delete's answer is still queued.
		LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent(BackUpListActivity.RF));
		// Two seconds off the looper give the reload's answer time to be queued after the
		// delete's.
		Thread.sleep(2000);
		// The delete's answer must still toast success, and the row must go.
		assertTrue(waitFor(() -> text(R.string.backup_delete_success).equals(AppEnv.toast()), 30000));
		assertTrue(waitFor(() -> !AppEnv.screen(list).contains("home1"), 30000));
		assertTrue(AppEnv.screen(list).contains("home2"));
	}

	@Test
	public void restoresTheChosenBackupAndReconnects() {
		// Type 5 and type 6 rows are taken as the air and TV entries of the IR host.
		List<Device> devices = new DeviceDao(app()).queryAllDevices();
		Device air = type(devices, 5), tv = type(devices, 6);
		// The TV gets a code file, TV_LUMINA_1.db, plus a code for each key in IrCodes, and the
		// air entry one learned code, so the backup carries both kinds.
		new DeviceDao(app()).updStandardIR(irHost, tv.getDeviceIndex(), 1, "TV_LUMINA_1.db");
		List<Infrared> codes = new ArrayList<Infrared>();
		for (String key : IrCodes.TV_KEYS) {
			codes.add(code(tv, key, IrCodes.code("TV_LUMINA_1.db", key)));
		}
		codes.add(code(air, "2110026", new byte[] {1, 2, 3, 4, 5}));
		new InfraredDao(app()).insInfrareds(codes);
		Activity list = openList();
		backup(list, "home1");
		// The timing is added after home1 but before home2, so only home2 holds it; before records
		// the state home2 is made from.
		new TimingDao(app()).insTiming(timing(socket, 1, 7, 30));
		String before = dump();
		backup(list, "home2");

		// Changes after the backup delete a gateway and the air codes and add a timing, so the
		// restore must both add and remove rows.
		new GatewayDao(app()).delGatewayByUid(socket);
		new InfraredDao(app()).delInfrareds(irHost, air.getDeviceIndex());
		new TimingDao(app()).insTiming(timing(irHost, 2, 22, 0));
		assertNotEquals(before, dump());
		ListView lv = (ListView) list.findViewById(R.id.recoveryList_lv);
		View row = row(list, "home2");
		// home2 is clicked as position 1, the second row in creation order.
		lv.performItemClick(row, 1, 1);
		// In Robolectric uptimeMillis follows the looper's clock, which idling advances, so the
		// difference measures the app's own timers.
		long start = SystemClock.uptimeMillis();
		ShadowDialog.getLatestDialog().findViewById(R.id.ui_common_ok).performClick();
		assertTrue(waitFor(list::isFinishing, 60000));
		// Load reported before the screen's 20 s fallback (the looper's clock)
		assertTrue(SystemClock.uptimeMillis() - start < 20000);
		assertEquals(text(R.string.recovery_success), AppEnv.toast());
		// The tables match the home2 state exactly: the deleted rows are back and the later timing
		// is gone.
		assertEquals(before, dump());
		assertEquals("127.0.0.2", MinaService.ipsMap.get(socket));
		assertEquals("127.0.0.2", MinaService.ipsMap.get(irHost));
	}

	@Test
	public void refusesEmptyAndLongNames() {
		Activity list = openList();
		Activity b = openBackUp(list);
		// Blanks alone count as empty; "abcdefghijklmnopq" has 17 characters and is refused, while
		// the 16 of "abcdefghijklmnop" are accepted and saved.
		name(b, "   ");
		assertEquals(text(R.string.add_name_null), AppEnv.toast());
		name(b, "abcdefghijklmnopq");
		assertEquals(text(R.string.add_name_toolong), AppEnv.toast());
		name(b, "abcdefghijklmnop");
		assertTrue(waitFor(b::isFinishing, 30000));
		assertEquals(Arrays.asList("abcdefghijklmnop"), names());
	}

	@Test
	public void emptyBackupShowsWhy() {
		Activity list = openList();
		// With both gateways deleted there is nothing to back up; 2000 ms of idling lets the app
		// show backup_empty, and no backup reaches the server.
		new GatewayDao(app()).delGatewayByUid(socket);
		new GatewayDao(app()).delGatewayByUid(irHost);
		Activity b = openBackUp(list);
		name(b, "home1");
		AppEnv.idle(2000);
		assertEquals(text(R.string.backup_empty), AppEnv.toast());
		assertTrue(names().isEmpty());
	}

	@Test
	public void refusesASixthBackup() {
		Activity list = openList();
		// Five backups fill the account; the add button then shows backup_max_error with 5 and
		// starts no screen.
		for (int i = 1; i <= 5; i++) {
			backup(list, "home" + i);
		}
		AppEnv.click(list, text(R.string.backup_add));
		assertEquals(list.getString(R.string.backup_max_error, 5), AppEnv.toast());
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(5, names().size());
	}

	// ---- helpers ----

	private void home() {
		home = AppEnv.launch();
		// Waits up to 60000 ms for the server host to be cached before the menu is used.
		assertTrue(waitFor(() -> ServerHostCache.getServerHost(app()) != null, 60000));
		AppEnv.menu(home, R.string.menu_backup);
	}

	/** Fills and confirms the login dialog. */
	private void login(String password) {
		// The backup item is tapped only when no dialog is showing, so a dialog still open after a
		// failed login is reused.
		if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
			AppEnv.click(home, text(R.string.menu_backup));
		}
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> fields = new ArrayList<EditText>();
		// Text fields are collected in view order: the first is taken as the name, the second as
		// the password.
		edits(d.getWindow().getDecorView(), fields);
		fields.get(0).setText("ann");
		fields.get(1).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The list as a logged-in user reaches it from the home menu. */
	private Activity openList() {
		// Saving a user in UserInfoCache skips the login dialog, so the backup menu item goes
		// straight to the list.
		UserInfo user = new UserInfo();
		user.setName("ann");
		user.setMd5Password(StandIn.md5("secret"));
		UserInfoCache.saveUser(app(), user);
		home();
		Activity list = AppEnv.next(home).get();
		assertEquals(BackUpListActivity.class, list.getClass());
		// The list counts as loaded once its ListView has an adapter.
		assertTrue(waitFor(() -> list.findViewById(R.id.recoveryList_lv) != null
				&& ((ListView) list.findViewById(R.id.recoveryList_lv)).getAdapter() != null, 30000));
		return list;
	}

	private Activity openBackUp(Activity list) {
		AppEnv.click(list, text(R.string.backup_add));
		Activity b = AppEnv.next(list).get();
		assertEquals(BackUpActivity.class, b.getClass());
		return b;
	}

	/** Names a new backup on BackUpActivity, then returns to the list and waits for it there. */
	private void backup(Activity list, String name) {
		Activity b = openBackUp(list);
		name(b, name);
		assertTrue(waitFor(b::isFinishing, 30000));
		// Robolectric does not pass a finished screen's result back by itself, so the result code
		// is handed to the list before waiting for the new row.
		shadowOf(list).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), null);
		assertTrue(waitFor(() -> row(list, name) != null, 30000));
	}

	private void name(Activity b, String name) {
		((EditText) b.findViewById(R.id.backupName_et)).setText(name);
		AppEnv.click(b, text(R.string.confirm));
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (StandIn.Backup b : s.backups("ann")) {
			names.add(b.name());
		}
		return names;
	}

	/** The list row of this backup, or null. */
	private View row(Activity list, String name) {
		ListView lv = (ListView) list.findViewById(R.id.recoveryList_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are built through the adapter rather than read from the screen, so a row not
			// laid out still counts.
			View row = lv.getAdapter().getView(i, null, lv);
			if (AppEnv.find(row, name) != null) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Collects EditTexts depth first; an EditText's own children are not searched.
	 */
	private static void edits(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				edits(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private static String text(int res) {
		return app().getString(res);
	}

	/**
	 * First device of the type in list order, or null if none.
	 */
	private static Device type(List<Device> devices, int type) {
		for (Device d : devices) {
			if (d.getDeviceType() == type) {
				return d;
			}
		}
		return null;
	}

	private static Infrared code(Device d, String command, byte[] ir) {
		Infrared i = new Infrared();
		i.setUid(d.getUid());
		i.setDeviceIndex(d.getDeviceIndex());
		i.setRfid(d.getRfid());
		i.setCommand(command);
		i.setIr(ir);
		// The length is set from the array, so the two always agree.
		i.setLength(ir.length);
		return i;
	}

	/**
	 * An active timing on a fixed date with week 0x7F and cmd 1; only uid, number, hour and minute
	 * vary between calls.
	 */
	private static Timing timing(String uid, int no, int hour, int minute) {
		Timing t = new Timing();
		t.setUid(uid);
		t.setTimingNo(no);
		t.setName("");
		t.setYear(2027);
		t.setMonth(1);
		t.setDay(2);
		t.setHour(hour);
		t.setMinute(minute);
		t.setWeek(0x7F);
		t.setActiveFlag(1);
		t.setCmd(1);
		return t;
	}

	/** What a restore must bring back: gateways, devices, timings and IR codes. */
	private static String dump() {
		// Each query fixes its columns and sorts its rows, so equal data gives equal text; ifnull
		// counts a missing standardIRFlag as 0 and trim ignores padding around the model.
		String[] queries = {
				"select uid, trim(model), localPassword, rfid from gateway order by uid",
				"select uid, deviceIndex, deviceName, deviceType, RFKey, rfid, model, ifnull(standardIRFlag, 0), filename from device order by deviceIndex",
				"select timingNo, name, uid, command, year, month, day, hour, minute, second, week, deviceIndex, activeFlag,"
						+ " taskType, cmd, data, rfid from timing order by uid, timingNo",
				"select uid, deviceIndex, command, hex(ir) from irLearn order by uid, deviceIndex, command"};
		StringBuilder sb = new StringBuilder();
		SQLiteDatabase db = DBHelper.GetInstance(app()).getReadDb();
		for (String q : queries) {
			Cursor c = db.rawQuery(q, null);
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Columns are joined with | and each row ends in a newline, giving one line
					// per row, such as uid|model|localPassword|rfid for a gateway.
					sb.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
				}
			}
			c.close();
		}
		db.close();
		return sb.toString();
	}
}
