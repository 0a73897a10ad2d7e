/*
 * Holds the fixed server endpoints for the backup, restore and host-lookup requests. It also
 * builds the two URLs that depend on input: a place-id lookup and an IR code library download.
 */
package com.zenlavex.irhost.constants;

import android.net.Uri;

import com.zenlavex.irhost.util.StringUtil;

/**
 * 描述：服务器地址
 *
 */
public class WUrl {
	public static final String SERVER_HOST_LIST = "http://irhost.example/getHostList?source=WiWo";	
	public static final String SERVER_HOST = "http://irhost.example/getHost";		
	public static final String RECOVERY = "https://irhost.example/jsp/getBackup.jsp";
	public static final String URL_BACKUP = "https://irhost.example/jsp/backup.jsp";
	public static final String URL_OBTAIN_BACKUPS = "https://irhost.example/jsp/getBackupList.jsp";
	public static final String URL_DELETE = "https://irhost.example/jsp/delBackup.jsp";
	
	
	/**获取城市placeId地址*/
	public static String getCityPlaceIdURL(String country, String city) {
		// Both values go through Uri.encode, so "New York" is sent as "New%20York" and an "&"
		// inside a name cannot split the query.
		return "http://irhost.example/getPlaceId?country="+Uri.encode(country)+"&city="+Uri.encode(city);
	}
		
	/** 根据fileName获取下载码地址
	 * @param fileName 码库文件名
	 * @param type 设备类型（5：空调，6：电视）
	 * @return 下载地址，无法识别时为null
	 */
	public static String getLoadIrURLByFileName(String fileName,int type) {
		if(!StringUtil.isEmpty(fileName)){
			
			// The check matches ".db" anywhere in the name, not only at its end, so "remote"
			// becomes "remote.db" while "remote.db" is left as it is.
			if (fileName.indexOf(".db") < 0) {
				fileName += ".db";
			}

			if(type==5){
				return "http://irhost.example/irCode/"+fileName;
			}else if(type==6){
				
				// Example for type 6: "sony" becomes "sony.db" and then
				// ".../irCode/tv/TV_sony.db"; a name already holding "TV_" is used unchanged.
				if (fileName.indexOf("TV_") >= 0) {
					return "http://irhost.example/irCode/tv/"+fileName;
				}else{
					return "http://irhost.example/irCode/tv/"+"TV_"+fileName;
				}
				
			}
		}

		// Reached for an empty name or for any type other than 5 or 6.
		return null;
	}

}
