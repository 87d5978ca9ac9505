/*
 * Reads the BSSID of the current Wi-Fi connection through WifiManager, logs it, and returns it in
 * a WifiInfo under the field mac.
 */
package com.example.arcgis.bean;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.Serializable;

public class WiFiInfoManager implements Serializable {
	private static final long serialVersionUID = -4582739827003032383L;
	private Context context;

	public WiFiInfoManager(Context context) {
		this.context = context;
	}

	public WifiInfo getWifiInfo() {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = new WifiInfo();
		info.mac = wifi.getConnectionInfo().getBSSID();
		Log.i("WIFI MACis", "WIFI MACis:" + info.mac);

		return info;
	}

	/**
	 * Non-static inner class, so each instance keeps a reference to its manager.
	 */
	public class WifiInfo {
		public String mac;

	}

}
