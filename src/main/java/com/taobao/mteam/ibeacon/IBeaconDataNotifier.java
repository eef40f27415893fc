package com.taobao.mteam.ibeacon;

import com.taobao.mteam.ibeacon.client.DataProviderException;

/**
 * Used asynchronously to indicate when data for an iBeacon has been synchronized
 */
public interface IBeaconDataNotifier {
	/**
	 * Called when iBeacon data has been synchronized.
	 * @param iBeacon the iBeacon whose data has been synchronized
	 * @param iBeaconData the iBeacon's data. If synchronization failed, this might be null.
	 * @param e exception of type DataProviderException if there was a problem synchronizing the data
	 */
	public void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData iBeaconData, DataProviderException e);
	
}
