/*
 * Starts apk downloads by handing a link, an optional report URL map and a user agent to
 * BxmDownloadService, and checks whether the active network is Wi-Fi.
 */
package com.zennerix.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 *	下载工具类,通过BxmDownloadService下载apk
 */
public class DownloadUtil {
	
	private String link;
	private Context mContext = null;
	private HashMap<String, ArrayList<String>> reportArrayListMap;
	private String userAgent;

	/**
	 * With this constructor the map and user agent stay null and are sent as null extras.
	 */
	public DownloadUtil(String link, Context context) {
		mContext = context;
		this.link = link;
	}
	public DownloadUtil(String link, Context context, HashMap<String, ArrayList<String>> map, String ua) {
		mContext = context;
		this.link = link;
		reportArrayListMap = map;
		userAgent = ua;
	}
	public void downloadApk() {
	     try{
			// Any exception from the toast or startService is swallowed, so a failed start gives
			// no signal.
			Toast.makeText(mContext, "\u5f00\u59cb\u4e0b\u8f7d", Toast.LENGTH_SHORT).show();
			Intent i = new Intent(mContext, BxmDownloadService.class);
			i.putExtra("download_url", link);
			i.putExtra("report_array_list_map", reportArrayListMap);
			i.putExtra("user_agent", userAgent);
			mContext.startService(i);
	    }catch(Exception e){

	     }
	} 
	/**
	 * True only for a connected TYPE_WIFI network; no active network, mobile and every other type
	 * give false. It uses the context passed in, not mContext.
	 */
	public boolean isNetWorkWifi(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnected())
			return false;
		int nType = networkInfo.getType();
		switch (nType) {
		case ConnectivityManager.TYPE_MOBILE:// 2g 3g or other
			return false;
		case ConnectivityManager.TYPE_WIFI: // wifi
			return true;
		default:
			return false;
		}
	}
}
