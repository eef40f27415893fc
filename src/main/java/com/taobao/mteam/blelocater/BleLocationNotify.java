package com.taobao.mteam.blelocater;

import com.taobao.mteam.blelocater.service.LocationData;

/**
 * Callback through which BleLocationManager sends location updates and announces newer map data
 * for download.
 */
public interface BleLocationNotify {
	public void onLocationChanged(LocationData ld);
	public void updateDataRequired(String url, int currentVersion, BleLocationManager bleLocationManager);
}
