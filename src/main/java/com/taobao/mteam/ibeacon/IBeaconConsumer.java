package com.taobao.mteam.ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Provides access to the iBeacon service.
 *
 */
public interface IBeaconConsumer {

	/**
	 * Called when the the iBeacon service is ready
	 */
	public void onIBeaconServiceConnect();
	
	/**
	 * Binds an Android context to the Beacon service.
	 */
	public boolean bindService(Intent serviceIntent, ServiceConnection serviceConnection, int mode);

	/**
	 * An Activity already has this method and the bind and unbind methods, so it can implement
	 * this interface with no extra code.
	 */
	public Context getApplicationContext();
	
	/**
	 * Unbinds an Android context from the Beacon Service.
	 */
	public void unbindService(ServiceConnection connection);
	
}
