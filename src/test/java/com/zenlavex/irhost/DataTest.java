/*
 * Checks the data layer with no network traffic: the gateway, version, device, infrared and timing
 * DAOs on a database reset before each test; the JSON backup round trip across DBTool.clearDB; the
 * command packets CmdUtil builds; and WeekUtil against WeekActivity's week encoding. storeFound
 * feeds two found gateways through GatewayDao.initData, the path that also creates an IR host's
 * default devices, and several tests start from it. Packets are read back with the StringUtil
 * readers the receiving code uses, so a change of byte layout on either side shows up here.
 */
package com.zenlavex.irhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mirinix.irhost.R;
import com.zenlavex.irhost.application.IrHostApp;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.dao.VersionDao;
import com.zenlavex.irhost.db.DBHelper;
import com.zenlavex.irhost.db.DBTool;
import com.zenlavex.irhost.json.JsonTool;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.CmdUtil;
import com.zenlavex.irhost.util.StringUtil;
import com.zenlavex.irhost.util.WeekUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The data, byte and week helpers the jobs stand on. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	private static final String IR_UID = "ACCF23AABB01202020202020";
	private static final String SOC_UID = "ACCF23AABB02202020202020";
	private Context c;

	@Before
	public void emptyDb() {
		c = AppEnv.app();
		AppEnv.reset();
	}

	/** How a search stores the devices it found (SearchDevices). */
	private void storeFound() {
		new GatewayDao(c).initData(c, Arrays.asList(gateway(IR_UID, "IRD013"), gateway(SOC_UID, "SOC021")));
	}

	private static Gateway gateway(String uid, String model) {
		Gateway g = new Gateway();
		g.setUid(uid);
		g.setLocalPassword("31323334353637383930aabb");
		g.setModel(model);
		// The trailing space is kept on purpose: the tests expect the stored address trimmed.
		g.setUdpIp("127.0.0.2 ");
		g.setTime(3900000000L);
		return g;
	}

	@Test
	public void newGatewayIsStoredWithItsDefaultDevices() {
		storeFound();
		GatewayDao gatewayDao = new GatewayDao(c);
		Gateway ir = gatewayDao.queryGatewayByUid(IR_UID);
		assertEquals("127.0.0.2", ir.getUdpIp());
		// New flag 1 marks a gateway stored for the first time.
		assertEquals(1, gatewayDao.queryNewFlagByUid(IR_UID));
		assertEquals(2, gatewayDao.queryallGateways().size());
		// Version rows are created for the socket gateway too, four of them.
		assertEquals(4, new VersionDao(c).queryVerionByUid(SOC_UID).size());
		// Only the IR host gets the TV, air conditioner and set-top box, tied to it by uid and rfid.
		List<Device> devices = new DeviceDao(c).queryAllDevices();
		// Three devices, all belonging to the IR host; the socket gateway gets none.
		assertEquals(3, devices.size());
		int[] types = { 6, 5, 18 };
		int[] names = { R.string.new_tv, R.string.new_air, R.string.new_stb };
		for (int i = 0; i < 3; i++) {
			Device d = devices.get(i);
			assertEquals(IR_UID, d.getUid());
			assertEquals(ir.getRfid(), d.getRfid());
			assertEquals(types[i], d.getDeviceType());
			assertEquals(c.getString(names[i]), d.getName());
			// Device indexes run consecutively from the first one, in the order TV, air
			// conditioner, set-top box.
			assertEquals(devices.get(0).getDeviceIndex() + i, d.getDeviceIndex());
		}
	}

	@Test
	public void updatesStoreWhatTheyAreGiven() {
		storeFound();
		// A search that finds a stored gateway again refreshes it (SearchDevices).
		GatewayDao gatewayDao = new GatewayDao(c);
		gatewayDao.updGateway(SOC_UID, "31323334353637383930aabb", "SOC022", 3900000060L, 0, "127.0.0.2", 10000);
		Gateway soc = gatewayDao.queryGatewayByUid(SOC_UID);
		assertEquals("SOC022", soc.getModel());
		assertEquals("127.0.0.2", soc.getUdpIp());
		// A table read stores the new version of that table only (RtControl).
		VersionDao versionDao = new VersionDao(c);
		// updVersion returns 0 on success and touches table 4 only; table 1 keeps 0.
		assertEquals(0, versionDao.updVersion(SOC_UID, 4, 7));
		assertEquals(7, versionDao.queryVersion(SOC_UID, 4).getTableVersion());
		assertEquals(0, versionDao.queryVersion(SOC_UID, 1).getTableVersion());
	}

	@Test
	public void failedBatchInsertEndsItsTransaction() {
		// A restored gateway without an address (JsonTool.parseGatewayJson reads it as null).
		Gateway g = gateway(SOC_UID, "SOC021");
		// A null address breaks the insert; the test checks only that no transaction is left open
		// afterwards.
		g.setUdpIp(null);
		new GatewayDao(c).insGateways(Arrays.asList(g));
		SQLiteDatabase db = DBHelper.GetInstance(c).getWriteDb();
		// A transaction left open would block other writers on the shared database.
		assertFalse(db.inTransaction());
		db.close();
	}

	@Test
	public void backupJsonReadsBackAfterClearDB() throws Exception {
		storeFound();
		GatewayDao gatewayDao = new GatewayDao(c);
		// The fields the gateway table read fills in.
		Gateway g = gatewayDao.queryGatewayByUid(IR_UID);
		g.setName("Hall");
		g.setRemotePassword("remote1");
		g.setHardwVersion(3);
		g.setTimeZone(8);
		g.setZoneOffset(-3600);
		g.setDstStartTime("2026-03-29 02:00");
		gatewayDao.updGateway(g);
		// The second device in creation order is the air conditioner.
		int deviceIndex = new DeviceDao(c).queryAllDevices().get(1).getDeviceIndex();
		// Zero, 0x7F and high-bit bytes, so the hex text must keep signs and zeros; they appear as
		// 269a007fff in the JSON.
		byte[] code = { 0x26, (byte) 0x9A, 0, 0x7F, (byte) 0xFF };
		Infrared infrared = new Infrared();
		infrared.setIrIndex(1);
		infrared.setUid(IR_UID);
		infrared.setDeviceIndex(deviceIndex);
		infrared.setCommand("2PMWDTT");
		infrared.setIr(code);
		infrared.setLength(code.length);
		new InfraredDao(c).insInfrareds(Arrays.asList(infrared));
		Timing t = new Timing();
		t.setTimingNo(2);
		t.setName("morning");
		t.setUid(IR_UID);
		t.setCommand("2PMWDTT");
		t.setYear(2026);
		t.setMonth(12);
		t.setDay(16);
		t.setHour(7);
		t.setMinute(30);
		// 0x83 sets bits 0, 1 and 7, and it must come back unchanged.
		t.setWeek(0x83);
		t.setDeviceIndex(deviceIndex);
		t.setActiveFlag(1);
		t.setTaskType(1);
		t.setIr(code);
		t.setIrLen(code.length);
		t.setRfid(g.getRfid());
		assertEquals(0, new TimingDao(c).insTiming(t));

		String json = JsonTool.toJson(c, "user", "pwd", 0, "backup");
		assertTrue(json, json.contains("\"Hall\"") && json.contains("\"morning\"") && json.contains("269a007fff"));
		// clearDB returns 0 on success, and an export of the empty database gives "-1".
		assertEquals(0, new DBTool(c).clearDB());
		assertEquals("-1", JsonTool.toJson(c, "user", "pwd", 0, "backup"));
		// parseJson rebuilds every table from the text, and 0 means success.
		assertEquals(0, JsonTool.parseJson(c, json));
		// The same rows again: exporting them gives the same document.
		assertEquals(json, JsonTool.toJson(c, "user", "pwd", 0, "backup"));
		assertEquals(3, new DeviceDao(c).queryAllDevices().size());
		assertArrayEquals(code, new InfraredDao(c).queryInfrared(IR_UID, deviceIndex, "2PMWDTT").getIr());
		Timing back = new TimingDao(c).queryAllTimings(IR_UID, deviceIndex).get(0);
		assertArrayEquals(code, back.getIr());
		assertEquals(0x83, back.getWeek());
		// A negative zone offset survives the round trip.
		assertEquals(-3600, gatewayDao.queryGatewayByUid(IR_UID).getZoneOffset());
	}

	@Test
	public void cmdUtilPacketsReadBackWithTheReceiversReaders() {
		// The high bit is set, so the value is negative as an int, and the readback must keep all
		// 32 bits and the sign.
		int session = 0x8A5B0C01;
		// The app's stored session, which the packets built from a Context (ls, ic, ts) must
		// carry, since they get no session argument.
		IrHostApp.getInstance().setSessionId(c, session);
		Infrared infrared = new Infrared();
		infrared.setUid(IR_UID);
		infrared.setIr(new byte[] { 1, 2, 3, (byte) 0x90 });
		byte[] rt = CmdUtil.getReadTableCmd(IR_UID, session, 3, 513, 1, 2);
		byte[] cd = CmdUtil.getCoutdownCmd(IR_UID, 1, 0, 3599, session);
		byte[] cs = CmdUtil.getClockSynchronizationCmd(IR_UID, session, 3900000000L);
		byte[] ic = CmdUtil.getIrCtrlCmd(c, infrared);
		byte[] ts = CmdUtil.getTimezoneSet(c, IR_UID, 310, 2026, -18000, 3600);
		// With a session id at [18..21].
		Object[][] withSession = { { "dc", CmdUtil.getSocketCtrlCmd(IR_UID, 1, session) },
				{ "dc", CmdUtil.getRfCtrlCmd(IR_UID, session, 1, 2, 77) }, { "cd", cd },
				{ "hb", CmdUtil.getHeartBeetCmd(IR_UID, session) }, { "rt", rt }, { "cs", cs },
				{ "mp", CmdUtil.getModifyRemotePasswordCmd(IR_UID, "old", "new", session) },
				{ "ls", CmdUtil.getIrLearnCmd(c, IR_UID, 1) }, { "ic", ic }, { "ts", ts } };
		// Packets that carry the uid but no session.
		Object[][] uidOnly = { { "qg", CmdUtil.getQueryAssignOutletCmd(IR_UID) },
				{ "cl", CmdUtil.getUdpLoginCmd(IR_UID, "31323334353637383930aabb") },
				{ "cl", CmdUtil.getTcpLoginCmd(c, IR_UID, "remote1") },
				{ "lt", CmdUtil.getUdpLogoutCmd(IR_UID) }, { "rs", CmdUtil.getResetCmd(IR_UID) } };
		// Every packet starts with the letters hd, then a two-byte length at offset 2 equal to the
		// whole buffer, a two-letter type at 4 and the 12-byte uid at 6, read as hex.
		for (Object[][] group : new Object[][][] { withSession, uidOnly }) {
			for (Object[] p : group) {
				byte[] buf = (byte[]) p[1];
				String what = p[0] + " " + StringUtil.bytes2HexString(buf);
				assertEquals(what, "hd", StringUtil.bytesToString(buf, 2, 0));
				assertEquals(what, p[0], StringUtil.bytesToString(buf, 2, 4));
				assertEquals(what, buf.length, StringUtil.byte2Int(buf, 2));
				// trim and toUpper bring the hex into the form of the upper-case constant before
				// comparing.
				assertEquals(what, IR_UID, AppTool.toUpper(StringUtil.bytesToHexString(buf, 6, 12).trim()));
				if (group == withSession) {
					assertEquals(what, session, StringUtil.bytes2Int2(buf, 18));
				}
			}
		}
		// Little-endian fields, read as RtControl, CdControl, QgControl and the ic reply do.
		assertEquals(3, StringUtil.byte2Int2(rt, 22));
		// byte2Int2 reads two bytes low first: 513 is 0x0201, so the bytes hold 01, then 02.
		assertEquals(513, StringUtil.byte2Int2(rt, 24));
		// Offset 27, not 26: one byte at 26 lies between the two fields.
		assertEquals(2, StringUtil.byte2Int2(rt, 27));
		assertEquals(3599, StringUtil.byte2Int2(cd, 24));
		// 3900000000 is above Integer.MAX_VALUE, so it reads back only if the field is taken wider
		// than a signed int.
		assertEquals(3900000000L, StringUtil.bytes2Long(cs, 22));
		// The length of the IR code, 4, sits at 24, and the raw bytes follow at 26, 0x90 included.
		assertEquals(4, StringUtil.byte2Int2(ic, 24));
		assertEquals("01020390", StringUtil.bytesToHexString(ic, 26, 4));
		assertEquals(310, StringUtil.byte2Int2(ts, 22));
		assertEquals(2026, StringUtil.byte2Int2(ts, 24));
		// Offsets use the signed reader, so -18000 keeps its sign.
		assertEquals(-18000, StringUtil.bytes2Int2(ts, 26));
		assertEquals(3600, StringUtil.bytes2Int2(ts, 30));
		// The logout without uid carries its session at [6..9].
		byte[] lt = CmdUtil.getTcpLogoutCmd(session);
		assertEquals(lt.length, StringUtil.byte2Int(lt, 2));
		assertEquals(session, StringUtil.bytes2Int2(lt, 6));
	}

	@Test
	public void weekIntToMapInvertsGetWeekInt() {
		// Every set of days WeekActivity can build: day key k holds 8 - k, key 0 is the flag.
		for (int days = 0; days < 128; days++) {
			Map<Integer, Integer> weekMap = new HashMap<Integer, Integer>();
			// For example, days 5 (bits 0 and 2) gives {0=1, 1=7, 3=5}, and days 0 gives {0=0}.
			weekMap.put(0, days == 0 ? 0 : 1);
			for (int k = 1; k <= 7; k++) {
				if ((days & (1 << (k - 1))) != 0) {
					weekMap.put(k, 8 - k);
				}
			}
			// getWeekInt packs the map, and weekIntToMap must rebuild it exactly, flag included.
			int weekInt = WeekActivity.getWeekInt(weekMap);
			assertEquals(weekMap, WeekUtil.weekIntToMap(weekInt));
		}
		// -1 decodes to an empty map, with no days and no flag.
		assertEquals(0, WeekUtil.weekIntToMap(-1).size());
	}
}
