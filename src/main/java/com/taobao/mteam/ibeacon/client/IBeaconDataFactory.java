package com.taobao.mteam.ibeacon.client;

import com.taobao.mteam.ibeacon.IBeacon;
import com.taobao.mteam.ibeacon.IBeaconDataNotifier;

/**
 * Interface for objects that provide iBeacon data given an {@link IBeacon} definition.
 *
 */
public interface IBeaconDataFactory {
	/**
	 * Requests an asynchronous call back to provide iBeacon data for a given {@link IBeacon} definition.  
	 * @param iBeacon the iBeacon whose data you are interested in retrieving
	 * @param iBeaconDataNotifier a object implements the IBeaconDataNotifier to get the result asynchronously
	 */
	public void requestIBeaconData(IBeacon iBeacon, IBeaconDataNotifier iBeaconDataNotifier);
}
