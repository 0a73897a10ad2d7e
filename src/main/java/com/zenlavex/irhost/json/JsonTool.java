/*
 * Converts the app's stored configuration into one JSON string and back again, for backup and
 * restore. toJson reads each table through its DAO, turns each list into a JSONArray with a
 * matching *ToJson helper and stores it under a fixed key. parseJson reads those same keys,
 * rebuilds the objects with the matching parse*Json helper and inserts them through the DAOs. Each
 * writer and reader pair must agree on key names and value types: a key renamed on one side is
 * either ignored or makes the reader reject its whole section. Uids are written in lower case and
 * read back in upper case, except scene bind uids, which keep their case both ways.
 */
package com.zenlavex.irhost.json;

import android.content.Context;

import com.zenlavex.irhost.bo.CustomInfrared;
import com.zenlavex.irhost.bo.CustomInfraredAction;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Gateway;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.bo.Scene;
import com.zenlavex.irhost.bo.SceneBind;
import com.zenlavex.irhost.bo.Timing;
import com.zenlavex.irhost.bo.Version;
import com.zenlavex.irhost.dao.CustomInfraredActionDao;
import com.zenlavex.irhost.dao.CustomInfraredDao;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.GatewayDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.dao.SceneBindDao;
import com.zenlavex.irhost.dao.SceneDao;
import com.zenlavex.irhost.dao.TimingDao;
import com.zenlavex.irhost.dao.VersionDao;
import com.zenlavex.irhost.mina.MinaService;
import com.zenlavex.irhost.util.AppTool;
import com.zenlavex.irhost.util.LogUtil;
import com.zenlavex.irhost.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json转化工具类
 * 
 */
public class JsonTool {

	/**
	 * Tag passed to LogUtil for every log line in this class.
	 */
	private static final String TAG = "JsonTool";

	/**
	 * Returns the string "-1" instead of JSON when no gateway is stored, so callers must test for
	 * that value before using the result as JSON. Only context is read from the parameters, and
	 * any DAO or JSON error reaches the caller as an Exception.
	 */
	public static String toJson(Context context, String name, String pwd, int sessionId, String backupName) throws Exception {
		JSONObject jsonObject = new JSONObject();

		// 查询网关信息，没有网关时返回"-1"
		GatewayDao gatewayDao = new GatewayDao(context);
		List<Gateway> gateways = gatewayDao.queryallGateways();
		// A null list and an empty list both return here, before any other table is queried.
		if (null == gateways || gateways.size() <= 0) {
			return "-1";
		}

		// 导出设备信息
		DeviceDao deviceDao = new DeviceDao(context);
		List<Device> devices = deviceDao.queryDevices();
		// deviceToJson and most other writers loop over the list directly, so they need a non-null
		// list from the DAO. sceneToJson and sceneBindToJson are the only writers that check for
		// null.
		JSONArray deviceList = deviceToJson(devices);
		jsonObject.put("deviceList", deviceList);

		// 导出customInfrared信息
		CustomInfraredDao customInfraredDao = new CustomInfraredDao(context);
		List<CustomInfrared> customInfrareds = customInfraredDao
				.selAllCustomInfrareds();
		JSONArray customInInfraredList = customInInfraredToJson(customInfrareds);
		jsonObject.put("customInfraredList", customInInfraredList);

		// 导出customIRAction信息
		CustomInfraredActionDao customInfraredActionDao = new CustomInfraredActionDao(
				context);
		List<CustomInfraredAction> customInfraredActions = customInfraredActionDao
				.selAllCustomInfraredActions();
		JSONArray customInInfraredActionList = customInInfraredActionToJson(customInfraredActions);
		jsonObject.put("customInfraredActionList",
				customInInfraredActionList);

		// 导红外信息
		InfraredDao irDao = new InfraredDao(context);
		List<Infrared> irLearns = irDao.queryAllInfrared();
		JSONArray jsonInfrareds = irToJson(irLearns);
		jsonObject.put("irList", jsonInfrareds);

		// 导出版本信息
		VersionDao versionDao = new VersionDao(context);
		List<Version> versions = versionDao.queryAllVerion();
		JSONArray jsonVersions = versionToJson(versions);
		jsonObject.put("versionList", jsonVersions);

		// 导出定时信息
		TimingDao timingDao = new TimingDao(context);
		List<Timing> timings = timingDao.queryAllTiming();
		//设备model
		Map<String,String> uidModelMap = gatewayDao.queryAllUidAndModel();
		JSONArray jsonTimings = timingToJson(timings,uidModelMap);
		jsonObject.put("timingList", jsonTimings);
		
		// json中写入网关信息
		JSONArray gatewaylist = gatewayToJson(gateways);
		jsonObject.put("gatewayList", gatewaylist);
		
		//导出情景
		SceneDao sceneDao = new SceneDao(context);
		List<Scene> scenes = sceneDao.selAllScene();
		// sceneToJson returns null when there are no scenes, and JSONObject.put with a null value
		// removes the key. A backup with no scenes therefore has no "sceneList" entry at all, and
		// parseJson's isNull check skips that section.
		JSONArray jsonScenes = sceneToJson(scenes);
		jsonObject.put("sceneList", jsonScenes);
		
		//导出情景绑定
		SceneBindDao sceneBindDao = new SceneBindDao(context);
		List<SceneBind> sceneBinds = sceneBindDao.selAllSceneBinds();
		// As with scenes, an empty bind list yields null here, so the "sceneBindList" key is left
		// out of the result.
		JSONArray jsonSceneBinds = sceneBindToJson(sceneBinds);
		jsonObject.put("sceneBindList", jsonSceneBinds);
		
		return jsonObject.toString();
	}

	// 解析JSON并写入数据库：0成功，-1参数为空，-2解析失败
	public static int parseJson(Context context, String json) {
		// Sections are imported in a fixed order: devices, custom infrared, custom infrared
		// actions, infrared codes, versions, timings, gateways, scenes, scene binds. Each section
		// is inserted as soon as it parses, and nothing is rolled back. If a JSONException occurs
		// partway, for example a key that holds a non-array value, the method returns -2 with the
		// earlier sections already written. A missing or null key only skips its own section. Only
		// the length of the json is logged, and a null json is logged as length 0.
		LogUtil.d(TAG , "parseJson()-json length=" + (json == null ? 0 : json.length()));
		int flag = 0;
		// An empty string is treated like a null context or null json and gives -1 without
		// touching the database.
		if(context!=null && json!=null && json.length()>0){
			try {
				// Text that is not a JSON object throws here. The catch below turns that into -2,
				// and nothing has been written yet.
				JSONObject jsonObject = new JSONObject(json);
				if (!jsonObject.isNull("deviceList")) {
					JSONArray deviceList = jsonObject.getJSONArray("deviceList");
					// The parse helpers catch their own JSONException and return null, as do all
					// the parse calls below. So a single malformed element drops its whole section;
					// for the devices the import then returns -2.
					List<Device> devices = parseDeviceJson(deviceList);
					// The length test tells a parse failure apart from an empty array, because
					// parseDeviceJson returns null in both cases. For example, [] gives null with
					// length 0, so flag stays 0. Once flag is -2 it stays -2, even though the
					// later sections are still imported.
					if (devices == null && deviceList.length() > 0) {
						flag = -2;
					}
					LogUtil.d(TAG, "parseJson()-devices[" + devices + "]");
					if (null != devices && devices.size() > 0) {
						DeviceDao deviceDao = new DeviceDao(context);
						deviceDao.insDevices(devices);
					}
				}
				
				if (!jsonObject.isNull("customInfraredList")) {
					JSONArray customInfraredList = jsonObject.getJSONArray("customInfraredList");
					LogUtil.d(TAG, "parseJson()-customInfraredList[" + customInfraredList + "]");
					// From here on, a null result from a parser never changes flag. A malformed
					// non-empty section is skipped, and the method can still return 0.
					List<CustomInfrared> customInfrareds = parseCustomInfraredJson(customInfraredList);
					if (null != customInfrareds && customInfrareds.size() > 0) {
						CustomInfraredDao customInfraredDao = new CustomInfraredDao(context);
						customInfraredDao.insCustominfrareds(customInfrareds);
					}
				}else{
					LogUtil.w(TAG , "parseJson()-customInfrareds is null");
				}
				if (!jsonObject.isNull("customInfraredActionList")) {
					JSONArray customInfraredActionList = jsonObject
							.getJSONArray("customInfraredActionList");
					LogUtil.d(TAG, "parseJson()-customInfraredActionList[" + customInfraredActionList + "]");
					List<CustomInfraredAction> customInfraredActions = parseCustomInfraredActionJson(customInfraredActionList);
					if (null != customInfraredActions
							&& customInfraredActions.size() > 0) {
						CustomInfraredActionDao customInfraredActionDao = new CustomInfraredActionDao(
								context);
						customInfraredActionDao
								.insCustominfraredActions(customInfraredActions);
					}
				}else{
					LogUtil.w(TAG , "parseJson()-customInfraredActionList is null");
				}
				if (!jsonObject.isNull("irList")) {
					JSONArray irLearnList = jsonObject.getJSONArray("irList");
					LogUtil.d(TAG, "parseJson()-irList[" + irLearnList + "]");
					List<Infrared> irLearns = parseInfraredJson(context,irLearnList);
					if (null != irLearns && irLearns.size() > 0) {
						InfraredDao irLearnDao = new InfraredDao(context);
						// insInfrareds receives the decoded byte arrays together with the lengths
						// that parseInfraredJson computed from them.
						irLearnDao.insInfrareds(irLearns);
					}
				}else{
					LogUtil.w(TAG , "parseJson()-irList is null");
				}
				
				if (!jsonObject.isNull("versionList")) {
					JSONArray versionList = jsonObject.getJSONArray("versionList");
					List<Version> versions = parseVersionJson(context,versionList);
					if (null != versions && versions.size() > 0) {
						VersionDao versionDao = new VersionDao(context);
						versionDao.insVersions(versions);
					}
				}
				
				if (!jsonObject.isNull("timingList")) {
					JSONArray timingList = jsonObject.getJSONArray("timingList");
					List<Timing> timings = parseTimingJson(timingList);
					if (null != timings && timings.size() > 0) {
						TimingDao timingDao = new TimingDao(context);
						timingDao.insTimings(timings);
					}
				}
				
				if (!jsonObject.isNull("gatewayList")) {
					JSONArray gatewayList = jsonObject.getJSONArray("gatewayList");
					List<Gateway> gateways = parseGatewayJson(context,gatewayList);
					if (null != gateways && gateways.size() > 0) {
						GatewayDao gatewayDao = new GatewayDao(context);
						// Each imported gateway carries the UDP port that parseGatewayJson took
						// from MinaService at import time, not a port from the backup.
						gatewayDao.insGateways(gateways);
					}
				}
				
				if (!jsonObject.isNull("sceneList")) {
					JSONArray sceneList = jsonObject.getJSONArray("sceneList");
					List<Scene> scenes = parseSceneJson(context,sceneList);
					if (null != scenes && scenes.size() > 0) {
						SceneDao sceneDao = new SceneDao(context);
						sceneDao.insScenes(scenes);
					}
				}
				
				if (!jsonObject.isNull("sceneBindList")) {
					JSONArray sceneBindList = jsonObject.getJSONArray("sceneBindList");
					List<SceneBind> sceneBinds = parseSceneBindJson(context,sceneBindList);
					if (null != sceneBinds && sceneBinds.size() > 0) {
						SceneBindDao sceneBindDao = new SceneBindDao(context);
						sceneBindDao.insSceneBinds(sceneBinds);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				flag = -2;
			}
		}else{
			flag = -1;
		}
		return flag;
	}

	/**
	 * Writes one object per device under the keys that parseDeviceJson reads. The device index is
	 * written as "deviceNo" and the icon type as "icontype". A null device name or model makes put
	 * drop that key, and the parser then leaves the field null.
	 */
	public static JSONArray deviceToJson(List<Device> devices) throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (Device device : devices) {
			JSONObject jsonObject = new JSONObject();
			String uid = device.getUid();
			uid = AppTool.toLower(uid);
			jsonObject.put("uid", uid);
			jsonObject.put("deviceName", device.getName());
			jsonObject.put("deviceNo", device.getDeviceIndex());
			jsonObject.put("deviceType", device.getDeviceType());
			jsonObject.put("rfKey", device.getRfKey());
			jsonObject.put("standardIRFlag", device.getStandardIRFlag());
			jsonObject.put("model", device.getModel());
			jsonObject.put("rfid", device.getRfid());
			jsonObject.put("icontype", device.geticonType());
			String filename = device.getFilename();
			//导出时去掉filename中的.db
			if(!StringUtil.isEmpty(filename) && filename.indexOf(".db")>=0){
				filename = filename.replace(".db", "");
			}
			jsonObject.put("filename", filename);
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
	
	/**
	 * Writes the custom infrared records. The parser treats "customInfraredIndex", "button", "cmd"
	 * and "tag" as optional and requires the other keys written here.
	 */
	public static JSONArray customInInfraredToJson(List<CustomInfrared> customInfrareds) throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (CustomInfrared customInfrared : customInfrareds) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customInfraredIndex", customInfrared.getCustomInfraredIndex());
			jsonObject.put("name", customInfrared.getName());
			jsonObject.put("deviceIndex", customInfrared.getDeviceIndex());
			jsonObject.put("deviceType", customInfrared.getDeviceType());
			jsonObject.put("button", customInfrared.getButton());
			String uid = customInfrared.getUid();
			uid = AppTool.toLower(uid);
			jsonObject.put("uid", uid);
			jsonObject.put("rfid", customInfrared.getRfid());
			jsonObject.put("cmd", customInfrared.getCmd());
			jsonObject.put("tag", customInfrared.getTag());
			jsonArray.put(jsonObject);
		}
		LogUtil.d(TAG , "customInInfraredToJson()-customInInfraredJsonArray["+jsonArray+"]");
		return jsonArray;
	}
	
	/**
	 * Writes the custom infrared actions. The parent record link is read from
	 * getCustomInfraedIndex and written as "customInfraredIndex", and
	 * parseCustomInfraredActionJson passes it back to setCustomInfraedIndex.
	 */
	public static JSONArray customInInfraredActionToJson(
			List<CustomInfraredAction> customInfraredActions) throws Exception {
		JSONArray jsonArray = new JSONArray();
		for (CustomInfraredAction customInfraredAction : customInfraredActions) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customInfraredActionIndex",
					customInfraredAction.getCustomInfraredActionIndex());
			jsonObject.put("customInfraredIndex",
					customInfraredAction.getCustomInfraedIndex());
			jsonObject.put("deviceIndex", customInfraredAction.getDeviceIndex());
			String uid = customInfraredAction.getUid();
			uid = AppTool.toLower(uid);
			jsonObject.put("uid", uid);
			jsonObject.put("button", customInfraredAction.getButton());
			jsonObject.put("command", customInfraredAction.getCommand());
			jsonObject.put("cmd", customInfraredAction.getCmd());
			jsonObject.put("relay", customInfraredAction.getRelay());
			jsonArray.put(jsonObject);
		}
		LogUtil.d(TAG , "customInInfraredActionToJson()-customInInfraredJsonArray["+jsonArray+"]");
		return jsonArray;
	}

	/**
	 * Turns an exported device array back into Device objects. Returns null for a null or empty
	 * array, and also on any JSONException, because the list is only returned after every element
	 * has parsed. So one element missing uid, deviceNo, deviceType, rfKey, rfid or standardIRFlag
	 * loses all devices. The uid, exported in lower case, is read back in upper case as the app
	 * stores uids (the parsers below do the same).
	 */
	public static List<Device> parseDeviceJson(JSONArray devices) {
		if (null != devices) {
			int len = devices.length();
			try {
				if (len > 0) {
					List<Device> devicelist = new ArrayList<Device>();
					JSONObject deviceObject = null;
					Device device = null;
					String uid = "";
					int deviceNo = 0;
					int deviceType = 0;
					int rfKey = 0;
					int standardIRFlag = 0;
					int rfid = 0;
					String deviceName = null;
					String filename = null;
					String model = null;
					int len_dev = devices.length();
					int icontype =0;
					for (int i = 0; i < len_dev; i++) {
						deviceObject = devices.getJSONObject(i);
						uid = AppTool.toUpper(deviceObject.getString("uid"));
						deviceNo = deviceObject.getInt("deviceNo");
						deviceType = deviceObject.getInt("deviceType");
						rfKey = deviceObject.getInt("rfKey");
						rfid = deviceObject.getInt("rfid");
						standardIRFlag = deviceObject.getInt("standardIRFlag");
						// The optional fields are reset for each element, so a missing key cannot
						// inherit the previous device's value.
						model = null;
						if(!deviceObject.isNull("model")){
							model = deviceObject.getString("model");
						}
						deviceName = null;
						if(!deviceObject.isNull("deviceName")){							
							deviceName = deviceObject.getString("deviceName");
						}
						filename = null;
						if (!deviceObject.isNull("filename")) {
							filename = deviceObject.getString("filename");
							//导入时filename补充.db后缀
							if (!StringUtil.isEmpty(filename)
									&& filename.indexOf(".db") < 0) {
								filename = filename + ".db";
							}
						}
						
						icontype = 0;
						// has() only checks that the key is present. A missing icontype gives 0,
						// but an explicit JSON null would make getInt throw and lose the whole
						// device list.
						if (deviceObject.has("icontype")) {
							icontype = deviceObject.getInt("icontype");
						}
						device = new Device();
						device.setUid(uid);
						device.setDeviceIndex(deviceNo);
						device.setDeviceType(deviceType);
						device.setName(deviceName);
						device.setRfKey(rfKey);
						device.setRfid(rfid);
						device.setStandardIRFlag(standardIRFlag);
						device.setFilename(filename);
						device.setModel(model);
						device.seticonType(icontype);
						devicelist.add(device);
					}
					return devicelist;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds the custom infrared records. A null or empty array returns null, and any
	 * JSONException returns null for the whole list. deviceIndex, name, uid, rfid and deviceType
	 * are required. customInfraredIndex defaults to 0 when it is missing or null, cmd defaults to
	 * null, and tag defaults to 0 when absent.
	 */
	public static List<CustomInfrared> parseCustomInfraredJson(JSONArray customInfrareds) {
		if (null != customInfrareds) {
			int len = customInfrareds.length();
			try {
				if (len > 0) {
					List<CustomInfrared> customInfraredList = new ArrayList<CustomInfrared>();
					JSONObject customInfraredObject = null;
					CustomInfrared customInfrared = null;
					int customInfraredIndex = 0;
					int deviceIndex = 0;
					String name = "";
					String uid = null;
					int button = 0;
					int rfid = 0;
					int deviceType = 0;
					String cmd = null;
					int tag=0;
					int len_cus = customInfrareds.length();
					for (int i = 0; i < len_cus; i++) {
						customInfraredObject = customInfrareds.getJSONObject(i);
						LogUtil.d(TAG , "parseCustomInfraredJson()-deviceJsonObject:"+customInfraredObject);
						// The index is reset to 0 each time round, so an element without it does
						// not reuse the previous element's index.
						customInfraredIndex = 0;
						if(!customInfraredObject.isNull("customInfraredIndex")){							
							customInfraredIndex = customInfraredObject.getInt("customInfraredIndex");
						}
						deviceIndex = customInfraredObject.getInt("deviceIndex");
						name = customInfraredObject.getString("name");
						uid = AppTool.toUpper(customInfraredObject.getString("uid"));
						rfid = customInfraredObject.getInt("rfid");
						deviceType = customInfraredObject.getInt("deviceType");
						button = 0;
						// Any failure reading "button", including a missing key, is swallowed and
						// leaves 0. Problems with this field alone never void the list.
						try {
							button = customInfraredObject.getInt("button");
						} catch (Exception e) {
						}
						cmd = null;
						if(!customInfraredObject.isNull("cmd")){							
							cmd = customInfraredObject.getString("cmd");
						}
						tag = 0;
						// Presence only is checked. A JSON null tag would throw in getInt and drop
						// the whole section.
						if(customInfraredObject.has("tag")){
							tag = customInfraredObject.getInt("tag");
						}
						customInfrared = new CustomInfrared();
						customInfrared.setUid(uid);
						customInfrared.setRfid(rfid);
						customInfrared.setButton(button);
						customInfrared.setCustomInfraredIndex(customInfraredIndex);
						customInfrared.setDeviceIndex(deviceIndex);
						customInfrared.setDeviceType(deviceType);
						customInfrared.setName(name);
						customInfrared.setCmd(cmd);
						customInfrared.setTag(tag);
						customInfraredList.add(customInfrared);
					}
					return customInfraredList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds the custom infrared actions. It returns null for a null or empty array and also on
	 * any JSONException. customInfraredActionIndex, deviceIndex, uid, command and relay are
	 * required. customInfraredIndex defaults to 0 when missing or null, button defaults to 0 on
	 * any read failure, and cmd defaults to null.
	 */
	public static List<CustomInfraredAction> parseCustomInfraredActionJson(JSONArray customInfraredActions) {
		if (null != customInfraredActions) {
			int len = customInfraredActions.length();
			try {
				if (len > 0) {
					List<CustomInfraredAction> customInfraredActionList = new ArrayList<CustomInfraredAction>();
					JSONObject customInfraredActionObject = null;
					CustomInfraredAction customInfraredAction = null;
					int customInfraredActionIndex = 0;
					int customInfraredIndex = 0;
					int deviceIndex = 0;
					int button = 0;
					String uid = null;
					String command = null;
					int relay = 0;
					String cmd = null;
					int len_cusAction = customInfraredActions.length();
					for (int i = 0; i < len_cusAction; i++) {
						customInfraredActionObject = customInfraredActions
								.getJSONObject(i);
						LogUtil.d(TAG , "parseCustomInfraredJson()-deviceJsonObject:"+customInfraredActionObject);
						customInfraredActionIndex = customInfraredActionObject
								.getInt("customInfraredActionIndex");
						customInfraredIndex = 0;
						if(!customInfraredActionObject.isNull("customInfraredIndex")){							
							customInfraredIndex = customInfraredActionObject
									.getInt("customInfraredIndex");
						}
						deviceIndex = customInfraredActionObject
								.getInt("deviceIndex");
						uid = AppTool.toUpper(customInfraredActionObject.getString("uid"));
						button = 0;
						// As in parseCustomInfraredJson, every exception here is swallowed, so a
						// missing or non-numeric button becomes 0.
						try {
							button = customInfraredActionObject.getInt("button");
						} catch (Exception e) {
						}
						command = customInfraredActionObject.getString("command");
						relay = customInfraredActionObject.getInt("relay");
						cmd = null;
						if(!customInfraredActionObject.isNull("cmd")){							
							cmd = customInfraredActionObject.getString("cmd");
						}
						customInfraredAction = new CustomInfraredAction();
						customInfraredAction.setCustomInfraredActionIndex(customInfraredActionIndex);
						customInfraredAction.setCustomInfraedIndex(customInfraredIndex);
						customInfraredAction.setDeviceIndex(deviceIndex);
						customInfraredAction.setButton(button);
						customInfraredAction.setUid(uid);
						customInfraredAction.setCommand(command);
						customInfraredAction.setRelay(relay);
						customInfraredAction.setCmd(cmd);
						customInfraredActionList.add(customInfraredAction);
					}
					return customInfraredActionList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Writes each learned code. The raw bytes are written as hex text from
	 * StringUtil.bytesToHexString, the command as "order" and the device index as "deviceNo". No
	 * length is written; parseInfraredJson recomputes it from the decoded bytes.
	 */
	public static JSONArray irToJson(List<Infrared> irLearns) throws Exception {
		JSONArray jsonArray = new JSONArray();	
		for(Infrared learn : irLearns){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("irIndex", learn.getIrIndex());
			String uid = learn.getUid();
			uid = AppTool.toLower(uid);
			jsonObject.put("uid", uid);
			jsonObject.put("deviceNo", learn.getDeviceIndex());
			jsonObject.put("order", learn.getCommand());
			jsonObject.put("turn", learn.getTurn());
			jsonObject.put("turnStatus", learn.getTurnStatus());
			jsonObject.put("previousStatus", learn.getPreviousStatus());
			byte[] ir = learn.getIr();
			String irStr = StringUtil.bytesToHexString(ir);
			jsonObject.put("ir", irStr);
			jsonArray.put(jsonObject);
		}
		LogUtil.i(TAG , "irToJson()-irLearnJsonArray["+jsonArray+"]");
		return jsonArray;
	}

	/**
	 * irIndex, deviceNo, uid and ir are required. order is optional and defaults to null. turn,
	 * turnStatus and previousStatus default to 0 when the key is absent.
	 */
	public static List<Infrared> parseInfraredJson(Context context,JSONArray irLearns){
		if(null != irLearns){
			int len = irLearns.length();
			try {
				if(len > 0 ){
					List<Infrared> infrareds = new ArrayList<Infrared>();
					JSONObject irLearnObject = null;
					Infrared infrared = null;
					int irIndex =0;
					int deviceIndex = 0;
					String uid = "";
					String command = null;
					String irStr = null;
					byte[] ir = null;
					int turn = 0;
					int turnStatus = 0;
					int previousStatus = 0;
					int len_ir = irLearns.length();
					for (int i = 0; i < len_ir; i++) {
						irLearnObject = irLearns.getJSONObject(i);
						irIndex = irLearnObject.getInt("irIndex");
						deviceIndex = irLearnObject.getInt("deviceNo");
						uid = AppTool.toUpper(irLearnObject.getString("uid"));
						command = null;
						if(!irLearnObject.isNull("order")){							
							command = irLearnObject.getString("order");
						}
						// The hex text is decoded with StringUtil.hexStringToBytes. setLength
						// below takes the decoded byte count, or 0 when decoding yields null.
						irStr = irLearnObject.getString("ir");
						ir = StringUtil.hexStringToBytes(irStr);	
						// The three turn fields are reset before each element, so a code without
						// them gets 0 rather than the previous code's values.
						turn = 0;
						if(irLearnObject.has("turn")){
							turn = irLearnObject.getInt("turn");
						}
						turnStatus = 0;
						if(irLearnObject.has("turnStatus")){
							turnStatus = irLearnObject.getInt("turnStatus");
						}
						previousStatus = 0;
						if(irLearnObject.has("previousStatus")){
							previousStatus = irLearnObject.getInt("previousStatus");
						}
						infrared = new Infrared();
						infrared.setIrIndex(irIndex);
						infrared.setUid(uid);
						infrared.setDeviceIndex(deviceIndex);
						infrared.setCommand(command);
						infrared.setIr(ir);
						infrared.setLength(ir==null?0:ir.length);
						infrared.setTurn(turn);
						infrared.setTurnStatus(turnStatus);
						infrared.setPreviousStatus(previousStatus);
						infrareds.add(infrared);
					}
					return  infrareds;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Writes the uid, table number and table version of each version row. rfid is not written.
	 */
	public static JSONArray versionToJson(List<Version> versions) throws Exception {
		JSONArray jsonArray = new JSONArray();	
		for(Version version : versions){
			JSONObject jsonObject = new JSONObject();
			String uid = version.getUid();
			uid = AppTool.toLower(uid);
			jsonObject.put("uid", uid);
			jsonObject.put("tableNo", version.getTableNo());
			jsonObject.put("tableVersion", version.getTableVersion());
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
	/**
	 * tableNo, tableVersion and uid are all required, so one incomplete row makes this return null
	 * and no versions are imported.
	 */
	public static List<Version> parseVersionJson(Context context,JSONArray versions){
		if(null != versions){
			int len = versions.length();
			try {
				if(len > 0 ){
					List<Version> versionList = new ArrayList<Version>();
					JSONObject versionObject = null;
					Version version = null;
					String uid = "";
					int tableNo = 0;
					int tableVersion = 0;
					int len_version = versions.length();
					for (int i = 0; i < len_version; i++) {
						versionObject = versions.getJSONObject(i);
						tableNo = versionObject.getInt("tableNo");
						tableVersion = versionObject.getInt("tableVersion");
						uid = AppTool.toUpper(versionObject.getString("uid"));
						version = new Version();
						// rfid is not part of the export, so every imported version row gets 0
						// whatever it held before the backup.
						version.setRfid(0);
						version.setTableNo(tableNo);
						version.setTableVersion(tableVersion);
						version.setUid(uid);
						versionList.add(version);
					}
					return versionList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * Writes each timing. The command is written as "timingOrder", and the IR bytes are written as
	 * "irData" through irByteArray2String, which returns null for a null or empty array, so the
	 * key is then left out. The "model" value comes from modelMap and is only informational,
	 * because parseTimingJson does not read it back.
	 */
	public static JSONArray timingToJson(List<Timing> timings,Map<String,String> modelMap) throws Exception {
		JSONArray jsonArray = new JSONArray();	
		for(Timing timing : timings){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("timingNo", timing.getTimingNo());
			jsonObject.put("name", timing.getName());
			String uid = timing.getUid();
			uid = AppTool.toLower(uid);
			jsonObject.put("uid", uid);
			try {
				// The lookup uses the uid as stored, so the map keys must be in the same case. A
				// null map throws NullPointerException, which is caught here. A missing entry
				// gives null, which drops the "model" key. In each case the timing itself is still
				// written.
				jsonObject.put("model", modelMap.get(timing.getUid()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			jsonObject.put("timingOrder", timing.getCommand());
			jsonObject.put("year", timing.getYear());
			jsonObject.put("month", timing.getMonth());
			jsonObject.put("day", timing.getDay());
			jsonObject.put("hour",timing.getHour());
			jsonObject.put("minute", timing.getMinute());
			jsonObject.put("second", timing.getSecond());
			jsonObject.put("week", timing.getWeek());
			jsonObject.put("deviceIndex", timing.getDeviceIndex());
			jsonObject.put("activeFlag", timing.getActiveFlag());
			jsonObject.put("taskType", timing.getTaskType());
			String irStr= irByteArray2String(timing.getIr());
			jsonObject.put("irData", irStr);
			jsonObject.put("cmd", timing.getCmd());
			jsonObject.put("data", timing.getData());
			jsonObject.put("rfid", timing.getRfid());
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}
	
	/**
	 * Every field is required except name, timingOrder (a relay timing has none) and irData.
	 * "model" is written by timingToJson but never read back here. A single element missing a
	 * required field makes this return null, and no timings are imported.
	 */
	public static List<Timing> parseTimingJson(JSONArray timings){
		if(null != timings){
			int len = timings.length();
			try {
				if(len > 0 ){
					List<Timing> timingList = new ArrayList<Timing>();
					JSONObject timingObject = null;
					Timing timing = null;
					int timingNo = 0;
					String name = null;
					String uid = null;
					String command = null;
					int year = 0;
					int month = 0;
					int day = 0;
					int hour = 0;
					int minute = 0;
					int second = 0;
					int week = 0;
					int deviceIndex = 0;
					int activeFlag = 0;
					int taskType = 0;
					String  irString = null;
					byte[] ir = null;
					int cmd = 0;
					int data = 0;
					int rfid = 0;
					int len_timing = timings.length();
					for (int i = 0; i < len_timing; i++) {
						timingObject = timings.getJSONObject(i);
						timingNo = timingObject.getInt("timingNo");
						name = null;
						if(!timingObject.isNull("name")){							
							name = timingObject.getString("name");
						}
						// The uid is required and is upper-cased back, mirroring the toLower in
						// timingToJson.
						uid = AppTool.toUpper(timingObject.getString("uid"));
						command = timingObject.optString("timingOrder", null);
						irString = null;
						// A timing exported without IR data has no "irData" key, so irString stays
						// null.
						if(!timingObject.isNull("irData")){
							irString = timingObject.getString("irData");
						}
						year = timingObject.getInt("year");
						month = timingObject.getInt("month");
						day = timingObject.getInt("day");
						hour = timingObject.getInt("hour");
						minute = timingObject.getInt("minute");
						second = timingObject.getInt("second");
						week = timingObject.getInt("week");
						deviceIndex = timingObject.getInt("deviceIndex");
						activeFlag = timingObject.getInt("activeFlag");
						taskType = timingObject.getInt("taskType");
						cmd = timingObject.getInt("cmd");
						data = timingObject.getInt("data");
						rfid = timingObject.getInt("rfid");
						timing = new Timing();
						timing.setTimingNo(timingNo);
						timing.setName(name);
						timing.setUid(uid);
						timing.setCommand(command);
						timing.setYear(year);
						timing.setMonth(month);
						timing.setDay(day);
						timing.setHour(hour);
						timing.setMinute(minute);
						timing.setSecond(second);
						timing.setWeek(week);
						timing.setDeviceIndex(deviceIndex);
						timing.setActiveFlag(activeFlag);
						timing.setTaskType(taskType);
						timing.setCmd(cmd);
						timing.setData(data);
						timing.setRfid(rfid);
						// irString2ByteArray returns null for a null or empty string. irLen
						// follows the decoded length, so a timing without IR data gets length 0.
						ir = irString2ByteArray(irString);
						timing.setIr(ir);
						timing.setIrLen(ir==null?0:ir.length);
						timingList.add(timing);
					}
					return timingList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Writes every gateway setting under the keys parseGatewayJson reads, including both passwords
	 * as stored. Keys such as "CC3000_irmwareVersion", "static_ServerPort" and "discover_Mode"
	 * must be spelled identically on both sides. The UDP port is not written.
	 */
	public static JSONArray gatewayToJson(List<Gateway> gateways) throws Exception {
		JSONArray jsonArray = new JSONArray();
		for(Gateway gateway:gateways){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("gatewayNo", gateway.getGatewayIndex());
			jsonObject.put("versionId", gateway.getVersionID());
			jsonObject.put("model", gateway.getModel());
			String uid = gateway.getUid();
			uid = AppTool.toLower(uid);
			jsonObject.put("uid", uid);
			jsonObject.put("localPassword", gateway.getLocalPassword());
			jsonObject.put("remotePassword", gateway.getRemotePassword());
			//gw name
			jsonObject.put("name", gateway.getName());
			jsonObject.put("operateType", gateway.getOperateType());
			//HOST
			jsonObject.put("hardwareVersion", gateway.getHardwVersion());
			jsonObject.put("firmwareVersion", gateway.getFirmwareVersion());
			//CC3000
			jsonObject.put("CC3000_irmwareVersion", gateway.getCC3000FirmwareVersion());
			//static_server
			jsonObject.put("static_ServerPort", gateway.getStaticServerPort());
			jsonObject.put("static_ServerIP", gateway.getStaticServerIP());
			//static_domainName
			jsonObject.put("domainName", gateway.getDomainName());
			//static_local
			jsonObject.put("localStaticIP", gateway.getLocalStaticIP());
			jsonObject.put("localGateway", gateway.getLocalGateway());
			jsonObject.put("localNetMask", gateway.getLocalNetMask());
			jsonObject.put("DST", gateway.getDST());
			jsonObject.put("discover_Mode", gateway.getDiscoverMode());
			jsonObject.put("timeZoneSet", gateway.getTimeZoneSet());
			jsonObject.put("timeZone", gateway.getTimeZone());
			jsonObject.put("countdownType", gateway.getCountdownType());
			jsonObject.put("command", gateway.getCommand());
			jsonObject.put("second", gateway.getSecond());
			jsonObject.put("rfid", gateway.getRfid());
			jsonObject.put("status", gateway.getStatus());
			jsonObject.put("udpIp", gateway.getUdpIp());
			jsonObject.put("placeId", gateway.getPlaceId());
			//时区时间属性
			jsonObject.put("zoneYear", gateway.getZoneYear());
			jsonObject.put("zoneOffset", gateway.getZoneOffset());
			jsonObject.put("dstTotalOffset", gateway.getDstTotalOffset());
			jsonObject.put("dstStartTime", gateway.getDstStartTime());
			jsonObject.put("dstEndTime",gateway.getDstEndTime());
			jsonArray.put(jsonObject);
		}
		return jsonArray;
	}

	/**
	 * Rebuilds the gateways. gatewayNo, versionId, model, uid, localPassword, command,
	 * operateType, hardwareVersion, firmwareVersion, CC3000_irmwareVersion, static_ServerPort,
	 * discover_Mode, timeZoneSet, timeZone, countdownType, second, rfid and status are required. A
	 * single gateway missing any of them makes the method return null, and no gateways are
	 * imported.
	 */
	public static List<Gateway> parseGatewayJson(Context context,JSONArray gateways){
		if(null != gateways){
			int len = gateways.length();
			try {
				if(len > 0 ){
					List<Gateway> gatewayList = new ArrayList<Gateway>();
					JSONObject gatewayObject = null;
					Gateway gateway = null;
					int gatewayNo = 0;
					int versionID = 0;
					String model = null;
					String uid = "";
					String localPassword = null;
					String remotePassword = null;
					String name = null;
					int operateType = 0;
					int hardwVersion = 0;
					int firmwareVersion = 0;
					int CC3000FirmwareVersion = 0;
					int staticServerPort = 0;
					String staticServerIP = null;
					String static_domainName = null;
					String local_ip = null;
					String local_gateway = null;
					String local_netmask = null;
					int DST = 1;
					int discover_Mode = 0;
					int timeZoneSet = 0;
					int timeZone = 0;
					int countdownType = 0;
					int command = 0;
					int second = 0;
					int rfid = 0;
					int status = 0;
					String udpIp = null;
					int len_gateway = gateways.length();
					for (int i = 0; i < len_gateway; i++) {
						gatewayObject = gateways.getJSONObject(i);
						gatewayNo = gatewayObject.getInt("gatewayNo");
						versionID = gatewayObject.getInt("versionId");
						model = gatewayObject.getString("model");
						uid = AppTool.toUpper(gatewayObject.getString("uid"));
						localPassword = gatewayObject
								.getString("localPassword");
						// Each optional string is reset to null before it is read, so a missing or
						// null key never keeps the previous gateway's value.
						remotePassword = null;
						if(!gatewayObject.isNull("remotePassword")){							
							remotePassword = gatewayObject
									.getString("remotePassword");
						}
						name = null;
						if(!gatewayObject.isNull("name")){							
							name = gatewayObject.getString("name");
						}
						static_domainName = null;
						if(!gatewayObject.isNull("domainName")){							
							static_domainName = gatewayObject.getString("domainName");
						}
						local_ip = null;
						if(!gatewayObject.isNull("localStaticIP")){							
							local_ip = gatewayObject.getString("localStaticIP");
						}
						local_gateway = null;
						if(!gatewayObject.isNull("localGateway")){							
							local_gateway = gatewayObject.getString("localGateway");
						}
						local_netmask = null;
						if(!gatewayObject.isNull("localNetMask")){							
							local_netmask = gatewayObject.getString("localNetMask");
						}
						staticServerIP = null;
						if(!gatewayObject.isNull("static_ServerIP")){							
							staticServerIP = gatewayObject.getString("static_ServerIP");
						}
						udpIp = null;
						if(!gatewayObject.isNull("udpIp")){							
							udpIp = gatewayObject.getString("udpIp");
						}
						command = gatewayObject.getInt("command");
						operateType = gatewayObject.getInt("operateType");
						hardwVersion = gatewayObject.getInt("hardwareVersion");
						firmwareVersion = gatewayObject.getInt("firmwareVersion");
						CC3000FirmwareVersion = gatewayObject.getInt("CC3000_irmwareVersion");
						staticServerPort = gatewayObject.getInt("static_ServerPort");
						// DST defaults to 1, not 0, when the key is absent. A key that is present
						// but null would make getInt throw and void the list.
						DST = 1;
						if(gatewayObject.has("DST")){							
							DST = gatewayObject.getInt("DST");
						}
						discover_Mode = gatewayObject.getInt("discover_Mode");
						timeZoneSet = gatewayObject.getInt("timeZoneSet");
						timeZone = gatewayObject.getInt("timeZone");
						countdownType = gatewayObject.getInt("countdownType");
						second = gatewayObject.getInt("second");
						rfid = gatewayObject.getInt("rfid");
						status = gatewayObject.getInt("status");
						// The Gateway is created before the plain setters, so that placeId and the
						// time-zone fields are set only when present and non-null. Otherwise they
						// keep whatever value the Gateway constructor gives them.
						gateway = new Gateway();
						if (!gatewayObject.isNull("placeId")) {
							int placeId = gatewayObject.getInt("placeId");
							gateway.setPlaceId(placeId);
						}
						//时区时间属性
						if (!gatewayObject.isNull("zoneYear")) {
							int zoneYear = gatewayObject.getInt("zoneYear");
							gateway.setZoneYear(zoneYear);
						}
						if (!gatewayObject.isNull("zoneOffset")) {
							int zoneOffset = gatewayObject.getInt("zoneOffset");
							gateway.setZoneOffset(zoneOffset);
						}
						if (!gatewayObject.isNull("dstTotalOffset")) {
							int dstTotalOffset = gatewayObject.getInt("dstTotalOffset");
							gateway.setDstTotalOffset(dstTotalOffset);
						}
						if (!gatewayObject.isNull("dstStartTime")) {
							String dstStartTime = gatewayObject.getString("dstStartTime");
							gateway.setDstStartTime(dstStartTime);
						}
						if (!gatewayObject.isNull("dstEndTime")) {
							String dstEndTime = gatewayObject.getString("dstEndTime");
							gateway.setDstEndTime(dstEndTime);
						}
						gateway.setGatewayIndex(gatewayNo);
						gateway.setVersionID(versionID);
						gateway.setModel(model);
						gateway.setUid(uid);
						gateway.setLocalPassword(localPassword);
						gateway.setRemotePassword(remotePassword);
						gateway.setName(name);
						gateway.setOperateType(operateType);
						gateway.setHardwVersion(hardwVersion);
						gateway.setFirmwareVersion(firmwareVersion);
						gateway.setCC3000FirmwareVersion(CC3000FirmwareVersion);
						gateway.setStaticServerPort(staticServerPort);
						gateway.setStaticServerIP(staticServerIP);
						gateway.setDomainName(static_domainName);
						gateway.setLocalStaticIP(local_ip);
						gateway.setLocalGateway(local_gateway);
						gateway.setLocalNetMask(local_netmask);
						gateway.setDST(DST);
						gateway.setDiscoverMode(discover_Mode);
						gateway.setTimeZoneSet(timeZoneSet);
						gateway.setTimeZone(timeZone);
						gateway.setCountdownType(countdownType);
						gateway.setCommand(command);
						gateway.setSecond(second);
						gateway.setRfid(rfid);
						gateway.setStatus(status);
						gateway.setUdpIp(udpIp);
						// The UDP port is not in the backup. Each imported gateway gets the value
						// MinaService.udpPort holds at the time of the call.
						gateway.setUdpPort(MinaService.udpPort);
						gatewayList.add(gateway);
					}
					return gatewayList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Writes sceneIndex, sceneName and picId for each scene. It returns null rather than an empty
	 * array for a null or empty list, which leaves the key out of the toJson result.
	 */
	public static JSONArray sceneToJson(List<Scene> scenes) throws Exception {
		JSONArray jsonArray = null;
		if(scenes!=null && scenes.size()>0){
			jsonArray = new JSONArray();
			for(Scene scene:scenes){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("sceneIndex", scene.getSceneIndex());
				jsonObject.put("sceneName", scene.getSceneName());
				jsonObject.put("picId", scene.getPicId());
				jsonArray.put(jsonObject);
			}
		}
		return jsonArray;
	}

	/**
	 * sceneIndex and picId are required and sceneName is optional. A null or empty array, or any
	 * JSONException, gives null.
	 */
	public static List<Scene> parseSceneJson(Context context,JSONArray scenes){
		if(null != scenes){
			int len = scenes.length();
			try {
				if(len > 0 ){
					List<Scene> scenelist = new ArrayList<Scene>();
					JSONObject sceneObject = null;
					Scene scene = null;
					int sceneIndex=0;
					int picId=0;
					String sceneName=null;
					int len_scene = scenes.length();
					for (int i = 0; i < len_scene; i++) {
						sceneObject = scenes.getJSONObject(i);
						sceneIndex = sceneObject.getInt("sceneIndex");
						picId = sceneObject.getInt("picId");
						sceneName = null;
						if(!sceneObject.isNull("sceneName")){							
							sceneName = sceneObject.getString("sceneName");
						}
						scene = new Scene();
						scene.setSceneIndex(sceneIndex);
						scene.setPicId(picId);
						scene.setSceneName(sceneName);
						scenelist.add(scene);
					}
					return scenelist;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null or empty list, like sceneToJson. The uid is written as stored, with
	 * no lower-casing.
	 */
	public static JSONArray sceneBindToJson(List<SceneBind> sceneBinds) throws Exception {
		JSONArray jsonArray = null;
		if(sceneBinds !=null && sceneBinds.size()>0){
			jsonArray = new JSONArray();
			for(SceneBind sceneBind:sceneBinds){
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("scenebindIndex", sceneBind.getScenebindIndex());
				jsonObject.put("sceneIndex", sceneBind.getSceneIndex());
				jsonObject.put("deviceIndex", sceneBind.getDeviceIndex());
				jsonObject.put("command", sceneBind.getCommand());
				jsonObject.put("delay", sceneBind.getDelay());
				jsonObject.put("rfid", sceneBind.getRfid());
				jsonObject.put("uid", sceneBind.getUid());
				jsonObject.put("deviceName", sceneBind.getDeviceName());
				jsonArray.put(jsonObject);
			}
		}
		return jsonArray;
	}

	/**
	 * Every key except deviceName is required, including command and uid. The uid is read without
	 * upper-casing, so it comes back in the same case it was exported in. Any JSONException drops
	 * every bind.
	 */
	public static List<SceneBind> parseSceneBindJson(Context context,JSONArray sceneBinds){
		if(null != sceneBinds){
			int len = sceneBinds.length();
			try {
				if(len > 0 ){
					List<SceneBind> scenBindelist = new ArrayList<SceneBind>();
					JSONObject sceneBindObject = null;
					SceneBind sceneBind = null;
					int scenebindIndex=0;
					int sceneIndex=0;
					int deviceIndex=0;
					int delay=0;
					int rfid=0;
					String command=null;
					String uid=null;
					String deviceName=null;
					int len_sceneBind = sceneBinds.length();
					for (int i = 0; i < len_sceneBind; i++) {
						sceneBindObject = sceneBinds.getJSONObject(i);
						scenebindIndex = sceneBindObject.getInt("scenebindIndex");
						sceneIndex = sceneBindObject.getInt("sceneIndex");
						deviceIndex = sceneBindObject.getInt("deviceIndex");
						delay = sceneBindObject.getInt("delay");
						rfid = sceneBindObject.getInt("rfid");
						command = sceneBindObject.getString("command");
						uid = sceneBindObject.getString("uid");
						// deviceName is reset per element and left null when the key is missing or
						// null.
						deviceName = null;
						if(!sceneBindObject.isNull("deviceName")){							
							deviceName = sceneBindObject.getString("deviceName");
						}
						sceneBind = new SceneBind();
						sceneBind.setScenebindIndex(scenebindIndex);
						sceneBind.setSceneIndex(sceneIndex);
						sceneBind.setDeviceIndex(deviceIndex);
						sceneBind.setDeviceName(deviceName);
						sceneBind.setDelay(delay);
						sceneBind.setRfid(rfid);
						sceneBind.setCommand(command);
						sceneBind.setUid(uid);
						scenBindelist.add(sceneBind);
					}
					return scenBindelist;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * <p>
	 * irByteArray2String:将红外数据转换为字符串类型<br>
	 * </p>
	 * @param irByteArray
	 * @return String
	 */
	private static String irByteArray2String(byte[] irByteArray){
		// Returns null for a null or zero-length array, so "no IR data" and "empty IR data" export
		// the same way. The conversion uses StringUtil.bytes2HexString, whereas irToJson uses
		// bytesToHexString.
		String irStr = null;
		if(irByteArray!=null && irByteArray.length>0){
			irStr = StringUtil.bytes2HexString(irByteArray);
		}
		return irStr;
	}
	
	/**
	 * <p>
	 * irString2ByteArray:将字符串类型数据转换为byte数组<br>
	 * </p>
	 * @param irString
	 * @return byte[]
	 */
	private static byte[] irString2ByteArray(String irString){
		// Returns null for a null or empty string, so a timing without "irData" imports with a
		// null IR array. Otherwise the text is decoded with the same hexStringToBytes that
		// parseInfraredJson uses.
		byte[] irBytes = null;
		if(irString!=null && irString.length()>0){
			irBytes= StringUtil.hexStringToBytes(irString);
		}
		return irBytes;
	}

}
