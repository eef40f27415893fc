package com.taobao.mteam.blelocater;

import com.taobao.mteam.blelocater.service.LocationData;

/**
 * Callback through which LocaterPacageManager passes on each location update from its service.
 */
public interface LocaterLocationNotify {
	public void onLocationChanged(LocationData ld);
}
