/*
 * Restores a user's data from a server backup and, where needed, rebuilds infrared codes,
 * reporting through onRecoveryResult. startRecovery posts the credentials on a worker thread; on a
 * successful response the local database is backed up, cleared and refilled from the backup's
 * JSON, and restored from the backup if parsing fails. initInfrared then writes generated codes
 * for device types 20 and 21 and starts one download per distinct file for standard-IR devices.
 * Each download callback updates modelMap and infrareds, and downFinish reports success once
 * modelMap is empty. Cancellation through isCanceled suppresses every report.
 */
package com.zenlavex.irhost.control;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlavex.irhost.bo.Device;
import com.zenlavex.irhost.bo.Infrared;
import com.zenlavex.irhost.bo.InfraredProduct;
import com.zenlavex.irhost.constants.WUrl;
import com.zenlavex.irhost.dao.DeviceDao;
import com.zenlavex.irhost.dao.InfraredDao;
import com.zenlavex.irhost.db.DBBackup;
import com.zenlavex.irhost.db.DBTool;
import com.zenlavex.irhost.infrared.InfraredCode;
import com.zenlavex.irhost.infrared.ParseCommand;
import com.zenlavex.irhost.json.FileHelper;
import com.zenlavex.irhost.json.JsonTool;
import com.zenlavex.irhost.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecoveryData extends BaseBackupAndRecovery {

	private static final String TAG = "RecoveryData";

	/**
	 * Callback target for downloads started in downInfrareds; this object also serves as the lock
	 * in getIrs, since callbacks for several files may arrive separately.
	 */
	private LoadInfrared loadInfrared = new LoadInfrared() {

		@Override
		public void onLoadResult(List<InfraredProduct> arrayList, int result) {
		}

		@Override
		public void onLoadInfraredResult(String url, String fileName, int result) {
			// A failed or nameless download drops the file from modelMap so the remaining
			// downloads can still complete the run.
			if (result == 0 && fileName != null && fileName.length() > 0) {
				getIrs(fileName);
			} else {
				modelMap.remove(fileName);
				downFinish();
			}
		}
	};
	
	/**
	 * Pending downloads keyed by file name; the run finishes when this becomes empty.
	 */
	private Map<String, Device> modelMap;
	/**
	 * Codes collected from all downloaded files, written in one batch by downFinish.
	 */
	private List<Infrared> infrareds;
	private List<Device> irDevices;
	/**
	 * User id echoed in successful results; failures report 0 instead.
	 */
	private int id;
	
	/**
	 * 开始还原数据
	 * @param context
	 * @param id 还原数据用户id
	 * @param sessionId  sessionId
	 * @param name
	 * @param password
	 */
	public void startRecovery(final Context context, final int id, final int sessionId,
			final String name, final String password) {
		// Any null among context, name and password reports result 1 without a request.
		if(context != null && name != null && password != null){
			this.context = context;
			this.id = id;
			isCanceled = false;
			new Thread(){
				@Override
				public void run() {
					RequestParams params = new RequestParams();
					params.put("Name", name);
					params.put("Password", password);
					params.put("Id", id + "");
					params.put("sessionId", Integer.valueOf(sessionId));
					if(!isCanceled && context != null){
						client = new AsyncHttpClient();
						client.setURLEncodingEnabled(true);
						client.setTimeout(30000);
						LogUtil.d(TAG, "startRecovery()-url:" + WUrl.RECOVERY);
						client.post(WUrl.RECOVERY, params, new AsyncHttpResponseHandler() {

							@Override
							public void onSuccess(String content) {
								if(!isCanceled){
									try {
										// Expected response shape: a "Backup" object with
										// "errorcode" and, when it is 0, a "backupList" whose
										// first entry holds the data string.
										JSONObject backup = new JSONObject(content).getJSONObject("Backup");
										int Errorcode = backup.getInt("errorcode");
										if(Errorcode == 0){
											JSONArray array = backup.getJSONArray("backupList");
											if(array != null && array.length() > 0){
												JSONObject obj = array.getJSONObject(0);
												String data = obj.getString("data");
												//备份数据库
												new DBBackup(context).execute(new String[]{"backupDB"});
												//清除数据库
												new DBTool(context).clearDB();
												//解析json
												int parseResult = JsonTool.parseJson(context, data.replace("\\", ""));
												// Any nonzero parse result is reported as 3 after
												// the database backup is restored.
												if(parseResult != 0){
													parseResult = 3;
													//还原数据失败则还原备份的数据库
													new DBBackup(context).execute(new String[]{"restroeDB"});
												}else{
													//生成空调红外码并下载红外码文件
													if(initInfrared()){
														// When downloads were started, the result comes
														// later from downFinish instead of here.
														return;
													}
												}
												returnResult(id, parseResult);
											}else{
												// No backup data to restore, reported as a failed parse.
												returnResult(id, 3);
											}
										}else{
											// Server error codes are passed through unchanged with
											// id 0.
											returnResult(0, Errorcode);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										// -28 reports a response that is not the expected JSON.
										returnResult(0, -28);
									}
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								if(!isCanceled){
									// A status code of 0, meaning no HTTP response, is reported as
									// 1.
									returnResult(0, statusCode == 0
											? 1 
											: statusCode);
								}
							}
						});
					}
				}
			}.start();
		}else{
			returnResult(0, 1);
		}
	}
	
	/**
	 * 筛选需要下载的红外码
	 */
	private boolean initInfrared() {
		// Returns true only when downloads were started, telling the caller to wait for
		// downFinish.
		boolean result = false;
		DeviceDao dao = new DeviceDao(context);
		List<Device> devices = dao.queryAllDevices();
		if(devices != null){
			if(irDevices != null){
				irDevices.clear();
			}else{
				irDevices = new ArrayList<Device>();
			}
			List<Infrared> infrareds = new ArrayList<Infrared>();
			// Base index from the current time in milliseconds without its first four digits; a
			// 13-digit time leaves 9 digits, at most 999,999,999, which fits an int.
			int irIndex = Integer.valueOf(new StringBuilder(String.valueOf(System.currentTimeMillis())).toString().substring(4));
			for(Device device : devices){
				int deviceType = device.getDeviceType();
				// Devices with a standard-IR file are downloaded; others of type 20 or 21 get
				// built-in codes.
				if(device.getStandardIRFlag() == 1 && device.getFilename() != null && device.getFilename().length() > 0){
					irDevices.add(device);
				}else if(deviceType == 20 || deviceType == 21){
					String model = "36000";
					int length = 9;
					// Type 20 gets commands "360000" to "360008" (9 codes) and type 21 gets
					// "350000" to "350006" (7 codes).
					if(deviceType == 21){
						model = "35000";
						length = 7;
					}
					int deviceIndex = device.getDeviceIndex();
					String uid = device.getUid();
					int rfid = device.getRfid();
					for(int i = 0; i < length; i++){
						Infrared infrared = new Infrared();
						infrared.setCommand(model + i);
						infrared.setDeviceIndex(deviceIndex);
						infrared.setRfid(rfid);
						infrared.setUid(uid);
						byte[] ir = InfraredCode.getCode(model + i);
						// Commands without a built-in code are skipped, but their index numbers
						// stay reserved.
						if(ir != null){
							infrared.setIrIndex(irIndex + i);
							infrared.setIr(ir);
							infrared.setLength(ir.length);
							
							infrareds.add(infrared);
						}
					}
					// Each device gets its own block of indexes; e.g. base 123456789 gives the
					// first type-20 device 123456789 to 123456797 and the next device starts at
					// 123456798.
					irIndex += length;
				}
			}
			if(infrareds.size() > 0){
				InfraredDao infraredDao = new InfraredDao(context);
				infraredDao.insInfrareds(infrareds);
			}
			if(irDevices.size() > 0){
				result = true;
				downInfrareds(irDevices);
			}
		}
		return result;
	}
	
	/**
	 * 转换成modelMap，key为文件名，value为从设备
	 * 并下载红外码
	 */
	private void downInfrareds(List<Device> devices){
		if(modelMap != null){
			modelMap.clear();
		} else {
			modelMap = new HashMap<String, Device>();
		}
		for(Device device : devices){
			// Devices sharing a file collapse to one entry, so each file is downloaded once; the
			// value kept is the last device with that file.
			modelMap.put(device.getFilename(), device);
		}
		if(infrareds == null){
			infrareds = new ArrayList<Infrared>();
		}else{
			infrareds.clear();
		}
		for (Map.Entry<String, Device> entry : modelMap.entrySet()) {
			String fileName = entry.getKey();
			Device device = entry.getValue();
			// Results arrive in loadInfrared.onLoadInfraredResult.
			loadInfrared.loadIR(context, WUrl.getLoadIrURLByFileName(fileName, device.getDeviceType()), true);
		}
	}
	
	/**
	 * 获取已经下载的红外码
	 * @param fileName 文件名
	 */
	private void getIrs(String fileName) {
		synchronized (loadInfrared) {
			List<Device> devices = new ArrayList<Device>();
			for(Device device : irDevices){
				if(fileName.equals(device.getFilename())){
					devices.add(device);
				}
			}
			int count = devices.size();
			if(count > 0){
				Device device = devices.get(0);
				int deviceIndex = device.getDeviceIndex();
				// The file is parsed once, for the first device using it.
				List<Infrared> irs = ParseCommand.parseInfraredsByFile(context, device);
				if(irs != null){
					// The file's codes replace the copies the backup's irList brought back.
					InfraredDao infraredDao = new InfraredDao(context);
					for(Device d : devices){
						infraredDao.delInfrareds(d.getUid(), d.getDeviceIndex());
					}
					infrareds.addAll(irs);
					// Other devices on the same file get copies of each parsed code with their own
					// uid, rfid and deviceIndex and fresh irIndex values; devices with the first
					// device's deviceIndex are skipped.
					if(count > 1){
						List<Infrared> irsList = new ArrayList<Infrared>();
						int irIndex = Integer.valueOf(new StringBuilder(String.valueOf(System.currentTimeMillis())).toString().substring(4));
						for(Device d : devices){
							if(deviceIndex != d.getDeviceIndex()){
								int index = d.getDeviceIndex();
								int rfid = d.getRfid();
								String uid = d.getUid();
								for(Infrared ir : irs){
									Infrared infrared = new Infrared();
									infrared.setCommand(ir.getCommand());
									infrared.setDeviceIndex(index);
									byte[] ircode = ir.getIr();
									infrared.setIr(ircode);
									infrared.setIrIndex(irIndex++);
									infrared.setLength(ircode == null ? 0 : ircode.length);
									infrared.setRfid(rfid);
									infrared.setUid(uid);
									irsList.add(infrared);
								}
							}
						}
						infrareds.addAll(irsList);
					}
				}
				// The file counts as done whether or not parsing produced codes.
				modelMap.remove(fileName);
			}
			downFinish();
		}
	}
		
	private void downFinish() {
		// Called after each download; only a call that finds no pending file writes and reports.
		if(modelMap == null || modelMap.size() == 0){
			if(infrareds != null && infrareds.size() > 0){
				InfraredDao dao = new InfraredDao(context);
				dao.insInfrareds(infrareds);
				try {
					// Downloaded files are deleted after their codes are stored; a deletion error
					// is only printed.
					FileHelper.deleteAllInfraredFild(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			returnResult(id ,0);
		}
	}
	
	/**
	 * 返回结果
	 */
	private void returnResult(int id, int result){
		// After cancellation no result is reported.
		if(!isCanceled){
			onRecoveryResult(id, result);
		}
	}
	
	public abstract void onRecoveryResult(int id, int result);
	

}
